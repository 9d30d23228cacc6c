/*
 * Stores and queries JUser entities keyed by a Long id through Spring Data JPA, combining derived
 * finders with JPQL queries. Single-attribute lookups return one user, while the list and paged
 * queries filter on the isAgent flag and, for pages, on a role set plus a substring search over
 * contact fields.
 */
package com.obroro.apphostauth.service.repository;

import com.obroro.apphostauth.entity.JUser;

import java.util.EnumSet;
import java.util.List;

import javax.persistence.QueryHint;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface IUserRepository extends JpaRepository<JUser, Long>, JpaSpecificationExecutor<JUser> {
    /**
     * Never flushes the session, so that the UniqueLogin check may call it while a user is saved.
     */
    @QueryHints(@QueryHint(name = "org.hibernate.flushMode", value = "COMMIT"))
    JUser findByUsernameOrEmailOrPhone(String username, String email, String phone);

    /**
     * Derived single-result finders return null when nothing matches; Spring Data throws if more
     * than one row matches.
     */
    JUser findByUsername(String username);

    JUser findByExtension(String extension);

    JUser findByEmail(String email);

    JUser findByPhone(String phone);

    /**
     * Unlike the paged queries, this uses plain equality on isAgent, with no null-means-any
     * branch.
     */
    @Query("SELECT u.username from JUser u where u.isAgent = :isAgent")
    List<String> findAllUsername(@Param("isAgent") Boolean isAgent);

    @Query("SELECT u FROM JUser u where u.isAgent = :isAgent")
    List<JUser> findAllAgents(@Param("isAgent") Boolean isAgent);

    /**
     * A bulk JPQL update skips the persistence context, so JUser instances already loaded keep the
     * old password until reloaded.
     */
    @Modifying
    @Transactional
    @Query("UPDATE JUser u set u.password=:password where u.id=:id ")
    void updatePassword(@Param("password") String password, @Param("id") Long id);

    /**
     * A null isAgent matches both agents and non-agents; query is wrapped in wildcards, so "ann"
     * matches a username or email containing "ann".
     */
    @Query(value = "SELECT u FROM JUser u INNER JOIN u.userRole ur WHERE ur IN :roles and (:isAgent is null or u.isAgent = :isAgent) and (u.username like %:query% or u.name like %:query% or u.email like %:query% or u.phone like %:query% or u.extension like %:query% or u.tag like %:query%)")
    public Page<JUser> findAllUsers(@Param("query") String query, @Param("roles") EnumSet roles, @Param("isAgent") Boolean isAgent, Pageable pageable) throws Exception;

    /**
     * Same search as findAllUsers, but rows whose role is ROLE_ROOT or ROLE_ADMIN are excluded
     * even when roles lists them.
     */
    @Query(value = "SELECT u FROM JUser u INNER JOIN u.userRole ur WHERE (ur <> 'ROLE_ROOT' and ur <> 'ROLE_ADMIN' and ur IN :roles) and (:isAgent is null or u.isAgent = :isAgent) and (u.username like %:query% or u.name like %:query% or u.email like %:query% or u.phone like %:query% or u.extension like %:query% or u.tag like %:query%)")
    public Page<JUser> findAllUsersForAdvanced(@Param("query") String query, @Param("roles") EnumSet roles, @Param("isAgent") Boolean isAgent, Pageable pageable) throws Exception;
}
