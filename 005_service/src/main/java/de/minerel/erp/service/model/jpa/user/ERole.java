/*
 * Defines the user roles and serves as their Spring Security authority. getAuthority returns the
 * constant name, the static block indexes every role by that name trimmed and lower-cased, and
 * lookup resolves text against that index, logging a warning on each miss.
 */
package de.minerel.erp.service.model.jpa.user;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;

@SuppressWarnings("java:S115")
public enum ERole implements GrantedAuthority {

    /**
     * Each value string equals the lower-cased constant name and so matches the lookup key, but
     * the lookup keys come from getAuthority, not from value.
     */
    ROLE_NONE("role_none"),
    ROLE_ADMIN("role_admin"),

    ROLE_TECHNICIAN("role_technician"),

    ROLE_SITE_MANAGER("role_site_manager"),

    ROLE_PROJECT_MANAGER("role_project_manager"),
    ROLE_BUSINESS_UNIT_MANAGER("role_business_unit_manager"),
    ROLE_ACCOUNTING("role_accounting"),

    @Deprecated
    ROLE_REFRESH_TOKEN("role_refresh_token"),

    /**
     * For external Customer API Access
     */
    ROLE_READONLY_API("role_readonly_api"),

    /**
     * disabled account
     */
    ROLE_DISABLED("role_disabled"),
    ;

    private static final Logger log = LogManager.getLogger(ERole.class);

    private final String value;

    private static final Map<String, ERole> LOOKUP;

    static {
        var b = ImmutableMap.<String, ERole>builder();
        for (var v : values()) {
            var key = key(v);
            b.put(key, v);
        }
        LOOKUP = b.build();
    }

    ERole(@NonNull final String value) {
        this.value = value;
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static ERole lookup(@NonNull final String candidate, @NonNull final ERole defaultValue) {
        // The warning from the Optional variant is logged here too, even when a default is
        // supplied.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<ERole> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        final Optional<ERole> value = Optional.ofNullable(LOOKUP.get(key));
        if(value.isEmpty()){
            log.warn("ERole for Candidate: {} not found", candidate);
        }
        return value;
    }

    @Nonnull
    private static String key(@NonNull final ERole eRole) {
        return key(eRole.getAuthority());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Contains seven roles and leaves out ROLE_REFRESH_TOKEN, ROLE_READONLY_API and ROLE_DISABLED.
     */
    @Nonnull
    public static final Iterable<ERole> REAL_USER_ROLES_VALID = ImmutableSet.of(
            ROLE_NONE,
            ROLE_ADMIN,
            ROLE_TECHNICIAN,
            ROLE_SITE_MANAGER,
            ROLE_PROJECT_MANAGER,
            ROLE_BUSINESS_UNIT_MANAGER,
            ROLE_ACCOUNTING
    );

    @Override
    @Nonnull

    public String getAuthority() {
        // Returning name() gives authorities such as "ROLE_ADMIN", which is the prefixed form that
        // Spring Security's hasRole checks compare against.
        return name();
    }

    public String getValue() {
        return value;
    }

}
