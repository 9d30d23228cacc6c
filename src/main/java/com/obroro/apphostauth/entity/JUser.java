/*
 * A JPA entity mapped to table "user" that also acts as the Spring Security UserDetails for a
 * login. It holds the identity fields (username, email and phone are unique and validated), a
 * write-only password, and a set of ERole values stored in a side table. It also holds one
 * nullable role column per feature. Each per-feature getter falls back to an element of that set
 * when its column is null. Authorities are rebuilt from the role set on each request, and the
 * account-status flags live only in memory.
 */
package com.obroro.apphostauth.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obroro.apphostauth.validation.UniqueLogin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Entity
@Table(name = "user")
public class JUser implements Serializable, UserDetails {

    /**
     * The database assigns the key on insert, so id stays null until the entity has been
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @Size(min = 3, max = 250)
    private String name;

    // Login
    @Column(nullable = false, unique = true)
    @NotBlank
    @Size(min = 3, max = 250)
    @UniqueLogin
    private String username;

    @Column(unique = true)
    @Email
    @UniqueLogin
    private String email;

    /**
     * Jackson accepts the password from incoming JSON but never writes it out; the 3 to 250 length
     * bounds apply to whatever string is stored here.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @NotBlank
    @Column(nullable = false)
    @Size(min = 3, max = 250)
    private String password;

    /**
     * A comma-separated list kept as one string; getTagAsList and containsTag split it on each
     * call.
     */
    @Column
    private String tag;

    @Column(unique = true)
    @UniqueLogin
    private String phone;

    /**
     * Roles are stored by enum name in user_user_role, keyed by juser_id. They are fetched
     * eagerly, so the set is already loaded when the role getters and getAuthorities read it.
     */
    @ElementCollection(targetClass = ERole.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "user_user_role", joinColumns = @JoinColumn(name = "juser_id"))
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private Set<ERole> userRole;

    /**
     * Each per-feature role column below is nullable; null means the matching getter returns an
     * element of userRole instead.
     */
    @Column(name = "general_role")
    @Enumerated(EnumType.STRING)
    private ERole generalRole;

    @Column(name = "ultra_rec_role")
    @Enumerated(EnumType.STRING)
    private ERole ultraRecRole;

    @Column(name = "voice_mail_role")
    @Enumerated(EnumType.STRING)
    private ERole voiceMailRole;

    @Column(name = "user_manager_role")
    @Enumerated(EnumType.STRING)
    private ERole userManagerRole;

    @Column(name = "phone_report_role")
    @Enumerated(EnumType.STRING)
    private ERole phoneReportRole;

    @Column(name = "phone_analytics_role")
    @Enumerated(EnumType.STRING)
    private ERole phoneAnalyticsRole;

    @Column(name = "guest_center_role")
    @Enumerated(EnumType.STRING)
    private ERole guestCenterRole;

    @Column(name = "phone_book_role")
    @Enumerated(EnumType.STRING)
    private ERole phonebookRole;

    @Column(name = "contact_message_role")
    @Enumerated(EnumType.STRING)
    private ERole contactMessageRole;

    @Column(name = "flux_manager_role")
    @Enumerated(EnumType.STRING)
    private ERole fluxManagerRole;

    @Column(name = "call_center_agent_role")
    @Enumerated(EnumType.STRING)
    private ERole callCenterAgentRole;

    @Column(name = "call_center_supervisor_role")
    @Enumerated(EnumType.STRING)
    private ERole callCenterSupervisorRole;

    @Column(name = "flux_general_role")
    @Enumerated(EnumType.STRING)
    private ERole fluxGeneralRole;

    @Column(name = "flux_lrec_role")
    @Enumerated(EnumType.STRING)
    private ERole fluxLrecRole;

    @Column(name = "flux_lcdr_role")
    @Enumerated(EnumType.STRING)
    private ERole fluxLcdrRole;

    /**
     * Persisted in column "agent"; its accessors are isIsAgent and setIsAgent.
     */
    @Column(name = "agent")
    private boolean isAgent;

    @Column
    @Pattern(regexp = "[0-9]{0,5}", message = "{validation.OnlyNumber.message}")
    private String extension;

    /**
     * With no annotation, JPA maps token to a column by default, while its getter is hidden from
     * JSON.
     */
    private String token;

    /**
     * Stored as MEDIUMTEXT and limited to 65535 characters by validation.
     */
    @Column(columnDefinition = "MEDIUMTEXT")
    @Size(min = 0, max = 65535, message = "Este campo aceita no máximo 65535 caracteres")
    private String image;

    /**
     * Not persisted; getAuthorities overwrites it with a fresh list on each call.
     */
    @Transient
    private Collection<? extends GrantedAuthority> authorities;

    /**
     * The account-status flags are transient and start true; nothing in this class changes them,
     * so every instance reports an enabled, unexpired, unlocked account.
     */
    @Transient
    private Boolean enabled = true;

    @Transient
    private Boolean accountNonExpired = true;

    @Transient
    private Boolean accountNonLocked = true;

    @Transient
    private boolean credentialsNonExpired = true;

    /**
     * Users created through this constructor start with the single role ROLE_ROOT in a mutable
     * set.
     */
    public JUser(String name, String username, String email, String password) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.userRole = new HashSet<>(Arrays.asList(ERole.ROLE_ROOT));
        this.username = username;
    }

    /**
     * JPA needs this no-arg constructor; a new user defaults to ROLE_NORMAL, and the persistence
     * provider replaces the set with the stored roles when it loads an entity.
     */
    public JUser() {
        this.userRole = new HashSet<>(Arrays.asList(ERole.ROLE_NORMAL));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Splits on commas and trims each piece. For example, "a, b ,c" gives ["a","b","c"] and "a,,b"
     * gives ["a","","b"], while trailing empty pieces are dropped by split. A null or empty tag
     * returns null rather than an empty array, and Jackson skips the method.
     */
    @JsonIgnore
    public String[] getTagAsList() {
        if (tag != null && !tag.isEmpty()) {
            String[] tags = Stream.of(tag.split(",")).map(tag -> tag.trim()).toArray(String[]::new);
            return tags;
        }
        return null;
    }

    public Set<ERole> getUserRole() {
        return userRole;
    }

    public void setUserRole(Set<ERole> userRole) {
        this.userRole = userRole;
    }

    /**
     * When generalRole is null, the first element the userRole iterator yields is returned. For
     * example, a null column with userRole {ROLE_ADMIN} gives ROLE_ADMIN. With several roles the
     * pick follows the set's iteration order, and an empty set makes next() throw
     * NoSuchElementException. Every per-feature getter below uses this same fallback.
     */
    public ERole getGeneralRole() {
        if (generalRole == null) {
            return this.userRole.iterator().next();
        }
        return generalRole;
    }

    public void setGeneralRole(ERole generalRole) {
        this.generalRole = generalRole;
    }

    public ERole getUltraRecRole() {
        if (ultraRecRole == null) {
            return this.userRole.iterator().next();
        }
        return ultraRecRole;
    }

    public void setUltraRecRole(ERole ultraRecRole) {
        this.ultraRecRole = ultraRecRole;
    }

    public ERole getVoiceMailRole() {
        if (voiceMailRole == null) {
            return this.userRole.iterator().next();
        }
        return voiceMailRole;
    }

    public void setVoiceMailRole(ERole voiceMailRole) {
        this.voiceMailRole = voiceMailRole;
    }

    public ERole getUserManagerRole() {
        if (userManagerRole == null) {
            return this.userRole.iterator().next();
        }
        return userManagerRole;
    }

    public void setUserManagerRole(ERole userManagerRole) {
        this.userManagerRole = userManagerRole;
    }

    public ERole getPhoneReportRole() {
        if (phoneReportRole == null) {
            return this.userRole.iterator().next();
        }
        return phoneReportRole;
    }

    public void setPhoneReportRole(ERole phoneReportRole) {
        this.phoneReportRole = phoneReportRole;
    }

    public ERole getPhoneAnalyticsRole() {
        if (phoneAnalyticsRole == null) {
            return this.userRole.iterator().next();
        }
        return phoneAnalyticsRole;
    }

    public void setPhoneAnalyticsRole(ERole phoneAnalyticsRole) {
        this.phoneAnalyticsRole = phoneAnalyticsRole;
    }

    public ERole getGuestCenterRole() {
        if (guestCenterRole == null) {
            return this.userRole.iterator().next();
        }
        return guestCenterRole;
    }

    public void setGuestCenterRole(ERole guestCenterRole) {
        this.guestCenterRole = guestCenterRole;
    }

    public ERole getPhonebookRole() {
        if (phonebookRole == null) {
            return this.userRole.iterator().next();
        }
        return phonebookRole;
    }

    public void setPhonebookRole(ERole phonebookRole) {
        this.phonebookRole = phonebookRole;
    }

    public ERole getContactMessageRole() {
        if (contactMessageRole == null) {
            return this.userRole.iterator().next();
        }
        return contactMessageRole;
    }

    public void setContactMessageRole(ERole contactMessageRole) {
        this.contactMessageRole = contactMessageRole;
    }

    public ERole getFluxManagerRole() {
        if (fluxManagerRole == null) {
            return this.userRole.iterator().next();
        }
        return fluxManagerRole;
    }

    public void setFluxManagerRole(ERole fluxManagerRole) {
        this.fluxManagerRole = fluxManagerRole;
    }

    public ERole getCallCenterAgentRole() {
        if (callCenterAgentRole == null) {
            return this.userRole.iterator().next();
        }
        return callCenterAgentRole;
    }

    public void setCallCenterAgentRole(ERole callCenterAgentRole) {
        this.callCenterAgentRole = callCenterAgentRole;
    }

    public ERole getCallCenterSupervisorRole() {
        if (callCenterSupervisorRole == null) {
            return this.userRole.iterator().next();
        }
        return callCenterSupervisorRole;
    }

    public void setCallCenterSupervisorRole(ERole callCenterSupervisorRole) {
        this.callCenterSupervisorRole = callCenterSupervisorRole;
    }

    public ERole getFluxGeneralRole() {
        if (fluxGeneralRole == null) {
            return this.userRole.iterator().next();
        }
        return fluxGeneralRole;
    }

    public void setFluxGeneralRole(ERole fluxGeneralRole) {
        this.fluxGeneralRole = fluxGeneralRole;
    }

    public ERole getFluxLrecRole() {
        if (fluxLrecRole == null) {
            return this.userRole.iterator().next();
        }
        return fluxLrecRole;
    }

    public void setFluxLrecRole(ERole fluxLrecRole) {
        this.fluxLrecRole = fluxLrecRole;
    }

    /**
     * As with the other feature getters, a non-null column wins over the role set.
     */
    public ERole getFluxLcdrRole() {
        if (fluxLcdrRole == null) {
            return this.userRole.iterator().next();
        }
        return fluxLcdrRole;
    }

    public void setFluxLcdrRole(ERole fluxLcdrRole) {
        this.fluxLcdrRole = fluxLcdrRole;
    }

    public String getPhone() {
        return phone;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * The field name isAgent combined with the "is" prefix yields the accessor name isIsAgent.
     */
    public boolean isIsAgent() {
        return isAgent;
    }

    public void setIsAgent(boolean isAgent) {
        this.isAgent = isAgent;
    }

    /**
     * A plain membership test on the role set; the per-feature role columns are not consulted.
     */
    public boolean containsRole(ERole role) {
        return this.userRole.contains(role);
    }

    /**
     * Compares the argument to the trimmed stored tags by exact equality, and the argument itself
     * is not trimmed. With tag "sales, support", "support" returns true but " support" returns
     * false. A null or empty tag string always returns false.
     */
    public boolean containsTag(String tag) {
        String[] userTags = getTagAsList();
        if (userTags != null) {
            return Arrays.asList(userTags).contains(tag);
        }
        return false;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }


    /**
     * Like isAdmin, this checks only the role set; both are hidden from JSON.
     */
    @JsonIgnore
    public boolean isRoot() {
        return containsRole(ERole.ROLE_ROOT);
    }

    @JsonIgnore
    public boolean isAdmin() {
        return this.userRole.contains(ERole.ROLE_ADMIN);
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Hidden from JSON output, while setToken keeps the value settable from code.
     */
    @JsonIgnore
    public String getToken() {
        return this.token;
    }

    /**
     * Leaves out the id, password, token, image, phone and roles, so logging the entity does not
     * print the credential fields.
     */
    @Override
    public String toString() {
        return "JUser{" +
            "name=" + name +
            ", user=" + username +
            ", email=" + email +
            ", tag=" + tag +
            '}';
    }

    /**
     * Maps each ERole in userRole to a SimpleGrantedAuthority named after the enum constant, such
     * as ROLE_ADMIN, and returns a new list on every call. The per-feature role columns never
     * become authorities.
     */
    @JsonIgnore
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        authorities = getUserRole().stream().map(role -> new SimpleGrantedAuthority(role.name())).collect(Collectors.toList());
        return authorities;
    }

    /**
     * Each status method unboxes its Boolean field, which this class initialises to true.
     */
    @JsonIgnore
    @Override
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    @JsonIgnore
    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    @JsonIgnore
    @Override
    public boolean isCredentialsNonExpired() {
        // This flag is a primitive boolean, unlike the other three Boolean flags, so it needs no
        // unboxing.
        return credentialsNonExpired;
    }

    @JsonIgnore
    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
