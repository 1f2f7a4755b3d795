/*
 * Builds the named in-memory Guava caches as Spring beans. Each bean name comes from the
 * CacheNames constants that this class inherits. Every cache uses the same concurrency level and a
 * write-based expiry read from properties. Lombok generates accessors and toString, and toString
 * is used to log the loaded settings.
 */
package de.minerel.erp.service.configuration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.minerel.erp.service.model.internal.businessunit.BusinessUnitTree;
import de.minerel.erp.service.model.internal.role.CachedRole;
import de.minerel.erp.service.model.internal.user.CachedAutoCompleteUser;
import de.minerel.erp.service.model.internal.user.CachedUser;
import de.minerel.erp.service.model.jpa.user.EPrivilege;

import jakarta.annotation.PostConstruct;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Guava cache configuration
 */
@Configuration

@Getter

@Setter

@EqualsAndHashCode

@ToString
public class CacheConfig implements InitializingBean, CacheNames {

    /**
     * Passed to every cache builder as the expected number of concurrently updating threads.
     */
    public static final int CONCURRENCY_LEVEL = 16;
    private static final Logger log = LogManager.getLogger(CacheConfig.class);
    /**
     * None of these four properties has a default, so a missing key makes placeholder resolution
     * fail at startup.
     */
    @Value("${cache.business.unit.tree.evict.after.write.seconds}")
    private int businessUnitTreeCacheEvictAfterWriteSeconds;
    @Value("${cache.user.assigned.to.evict.after.write.seconds}")
    private int userHierarchyCacheEvictAfterWriteSeconds;
    @Value("${cache.user.privilege.evict.after.write.seconds}")
    private int userPrivilegeCacheEvictAfterWriteSeconds;
    @Value("${cache.role.evict.after.write.seconds}")
    private int roleCacheEvictAfterWriteSeconds;

    /**
     * Left empty; the settings are logged in postConstruct instead.
     */
    @Override
    public void afterPropertiesSet() {
    }

    /**
     * Entries expire the given number of seconds after they were written, whether or not they are
     * read in between. For example, 300 keeps a tree for five minutes. Zero keeps nothing, and a
     * negative value makes Guava throw IllegalArgumentException.
     */
    @Bean(BUSINESS_UNIT_TREE_CACHE)
    public Cache<String, BusinessUnitTree> businessUnitTreeCache() {
        return CacheBuilder.newBuilder()
                           .concurrencyLevel(CONCURRENCY_LEVEL)
                           .expireAfterWrite(this.businessUnitTreeCacheEvictAfterWriteSeconds, TimeUnit.SECONDS)
                           .build();
    }

    @Bean(ROLE_CACHE)
    public Cache<String, CachedRole> roleCache() {
        return CacheBuilder.newBuilder()
                           .concurrencyLevel(CONCURRENCY_LEVEL)
                           .expireAfterWrite(this.roleCacheEvictAfterWriteSeconds, TimeUnit.SECONDS)
                           .build();
    }

    @Bean(USER_HIERARCHY_CACHE)
    public Cache<String, Iterable<CachedUser>> userHierarchyCache() {
        return CacheBuilder.newBuilder()
                           .concurrencyLevel(CONCURRENCY_LEVEL)
                           .expireAfterWrite(this.userHierarchyCacheEvictAfterWriteSeconds, TimeUnit.SECONDS)
                           .build();
    }

    /**
     * Keyed by date and reuses the user-hierarchy expiry, so changing that property also changes
     * this cache.
     */
    @Bean(USER_VALID_AT_MONTH_CACHE)
    public Cache<LocalDate, Iterable<CachedUser>> userValidAtCache() {
        return CacheBuilder.newBuilder()
                           .concurrencyLevel(CONCURRENCY_LEVEL)
                           .expireAfterWrite(this.userHierarchyCacheEvictAfterWriteSeconds, TimeUnit.SECONDS)
                           .build();
    }

    /**
     * Also uses the user-hierarchy expiry rather than a setting of its own.
     */
    @Bean(USER_VALID_IN_RANGE_CACHE)
    public Cache<String, Iterable<CachedAutoCompleteUser>> usersValidInDateRangeCache() {
        return CacheBuilder.newBuilder()
                           .concurrencyLevel(CONCURRENCY_LEVEL)
                           .expireAfterWrite(this.userHierarchyCacheEvictAfterWriteSeconds, TimeUnit.SECONDS)
                           .build();
    }

    @Bean(USER_PRIVILEGE_CACHE)
    public Cache<String, Iterable<EPrivilege>> userPrivilegeCache() {
        return CacheBuilder.newBuilder()
                           .concurrencyLevel(CONCURRENCY_LEVEL)
                           .expireAfterWrite(this.userPrivilegeCacheEvictAfterWriteSeconds, TimeUnit.SECONDS)
                           .build();
    }

    /**
     * The Lombok toString includes the four expiry values, because static fields such as the
     * logger are excluded.
     */
    @PostConstruct
    public void postConstruct() {
        log.info("Loaded CacheConfig: {}", this);
    }

}
