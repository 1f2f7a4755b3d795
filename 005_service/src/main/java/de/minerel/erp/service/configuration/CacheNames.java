/*
 * Bean names for the in-memory caches; CacheConfig implements this interface and uses each
 * constant as a bean name.
 */
package de.minerel.erp.service.configuration;

/**
 * Names of in-memory caches.
 */
public interface CacheNames {

    String BUSINESS_UNIT_TREE_CACHE = "business_unit_tree_cache";
    String ROLE_CACHE = "role_cache";
    String USER_HIERARCHY_CACHE = "user_hierarchy_cache";
    String USER_VALID_AT_MONTH_CACHE = "user_valid_at_month_cache";
    String USER_VALID_IN_RANGE_CACHE = "user_valid_in_range_cache";
    String USER_PRIVILEGE_CACHE = "user_privilege_cache";
}
