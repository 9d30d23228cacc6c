/*
 * Manages users through IUserRepository and serves as the Spring Security UserDetailsService. On
 * save it hashes passwords with JPasswordService, keeps the stored username and hash when an
 * existing user is updated, and normalizes tags. Login and loadUserByUsername both look a user up
 * by a single string that is matched against username, email or phone. findAllUsers builds a JPA
 * Specification from optional filters and combines it with a free-text LIKE search.
 */
package com.obroro.apphostauth.service;

import com.obroro.apphostauth.entity.EModule;
import com.obroro.apphostauth.entity.ERole;
import com.obroro.apphostauth.entity.JUser;
import com.obroro.apphostauth.service.repository.IUserRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class JUserService implements UserDetailsService {

    @Autowired
    private IUserRepository repository;
    @Autowired
    private JPasswordService encoder;

    /**
     * updatePassword controls two things: whether a non-empty password is hashed, and whether an
     * existing user's stored username and hash are merged in. When it is false, the password is
     * stored exactly as given.
     */
    public JUser save(JUser user, boolean updatePassword) {

        // An empty-string password is neither hashed here nor replaced below, because only null
        // triggers the copy from the stored user.
        if (updatePassword && !StringUtils.isEmpty(user.getPassword())) {
            user.setPassword(encoder.hashPassword(user.getPassword()));
        }

        if (updatePassword && user.getId() != null) {
            // get() throws NoSuchElementException when no user has this id. The username always
            // comes from the stored record, so this path cannot rename a user.
            JUser userBD = findOne(user.getId()).get();
            user.setUsername(userBD.getUsername());
            if (user.getPassword() == null) {
                user.setPassword(userBD.getPassword());
            }
        }

        // normalize tags: upper case, comma separated, without duplicates
        if (!StringUtils.isEmpty(user.getTag())) {
            // Trims the tag, turns each run of spaces into one comma and upper-cases it. For
            // example, " vip  sales" becomes "VIP,SALES".
            user.setTag(user.getTag().trim().replaceAll(" +", ",").toUpperCase());
            List<String> tags = new ArrayList<>();
            for (String tag : user.getTagAsList()) {
                // The first occurrence wins, so tags keep their original order with repeats
                // removed.
                if (!tags.contains(tag)) {
                    tags.add(tag);
                }
            }
            // List.toString gives "[VIP, SALES]". Removing the brackets and spaces turns it back
            // into "VIP,SALES".
            user.setTag(tags.toString().replace("[", "").replace("]", "").replaceAll(" +", ""));
        }

        return repository.save(user);
    }

    public List<JUser> findAll() {
        return repository.findAll();
    }

    public Page<JUser> findAll(Pageable pageable) {
        return repository.findAll(pageable);
    }
    
    public Page<JUser> findAll(Specification<JUser> spec, Pageable pageable) {
        return repository.findAll(spec, pageable);
    }

    public List<String> findAllUsername(Boolean isAgent) {
        return repository.findAllUsername(isAgent);
    }

    public List<JUser> findAllAgents(Boolean isAgent) {
        return repository.findAllAgents(isAgent);
    }

    public Optional<JUser> findOne(Long id) {
        return repository.findById(id);
    }

    public void delete(Long id) {
        repository.deleteById(id);
    }

    public void deleteAll() {
        repository.deleteAll();
    }

    public JUser findByUsernameOrEmailOrPhone(String username, String email, String phone) {
        return repository.findByUsernameOrEmailOrPhone(username, email, phone);
    }

    public JUser findByUsername(String username) {
        return repository.findByUsername(username);
    }

    public JUser findByPhone(String phone) {
        return repository.findByPhone(phone);
    }

    public JUser findByEmail(String email) {
        return repository.findByEmail(email);
    }

    public JUser findByExtension(String extension) {
        return repository.findByExtension(extension);
    }

    public JUser login(String login, String password) {
        // The same string is tried as username, email and phone.
        JUser user = findByUsernameOrEmailOrPhone(login, login, login);

        // An unknown login and a wrong password both produce null, so callers cannot tell the two
        // apart.
        if (user != null && !encoder.checkPassword(password, user.getPassword())) {
            return null;
        }

        return user;
    }

    public long count() {
        return repository.count();
    }

    public void updatePassword(String password, JUser user) {
        // Hashes the password and updates it by id directly, without the merging and tag
        // normalization that save performs.
        String hashedPassword = encoder.hashPassword(password);
        repository.updatePassword(hashedPassword, user.getId());
    }

    public Page<JUser> findAllUsers(String query, String nameModule, EnumSet roles, Boolean isAgent, final Pageable pageable, final Boolean advancedCriteria) throws Exception {
        // The Specification lambda runs when the query is built. Every filter that is present is
        // ANDed together, and the text search is added as one OR group.
        return repository.findAll((root, cq, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // advancedCriteria is unboxed, so it must not be null.
            if (advancedCriteria) {
                // An inner join on userRole keeps only users who hold at least one of the roles
                // allowed for advanced search.
                predicates.add(root.join("userRole", JoinType.INNER).in(EnumSet.copyOf(Arrays.asList(ERole.getAvailableRolesForAdvanced()))));
                // a user holding several of these roles joins once per role
                cq.distinct(true);
            }

            if (isAgent != null) {
                predicates.add(cb.equal(root.get("isAgent"), isAgent));
            }

            // unknown module names fall back to the general module
            if (roles != null && !roles.isEmpty()) {
                EModule module;
                try {
                    // A null nameModule also lands in the catch, through the exception from
                    // toUpperCase.
                    module = EModule.valueOf(nameModule.toUpperCase());
                } catch (Exception e) {
                    module = EModule.GENERAL;
                }
                // The module's name is used as the attribute on the user entity, and the user's
                // value there must be one of the requested roles.
                predicates.add(root.get(module.getName()).in(roles));
            }

            // With no predicates, cb.and yields a conjunction that is always true, so every user
            // matches.
            Predicate initialPredicate = cb.and(predicates.toArray(new Predicate[]{}));

            // free text search matches any of the user fields
            if (query != null && !query.isEmpty()) {
                // The query is inserted into the patterns unescaped, so a % or _ typed by the user
                // acts as a LIKE wildcard.
                predicates = new ArrayList<>();
                predicates.add(cb.like(root.get("username"), "%" + query + "%"));
                predicates.add(cb.like(root.get("name"), "%" + query + "%"));
                predicates.add(cb.like(root.get("email"), "%" + query + "%"));
                predicates.add(cb.like(root.get("phone"), "%" + query + "%"));
                predicates.add(cb.like(root.get("extension"), "%" + query + "%"));
                predicates.add(cb.like(root.get("tag"), "%" + query + "%"));
                Predicate finalPredicate = cb.or(predicates.toArray(new Predicate[]{}));
                return cb.and(initialPredicate, finalPredicate);
            }

            return initialPredicate;
        }, pageable);

    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The login string is matched against username, email and phone, as in login.
        JUser user = findByUsernameOrEmailOrPhone(username, username, username);

        if (user == null) {
            throw new UsernameNotFoundException(username);
        }

        // The returned user has the stored password hash and an empty authority list, so Spring
        // Security grants no roles through this object.
        return new User(
                user.getUsername(),
                user.getPassword(),
                new ArrayList<>()
        );
    }
}
