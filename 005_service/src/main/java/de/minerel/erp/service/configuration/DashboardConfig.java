/*
 * Holds page-size limits for dashboard construction-site and recent-measurement queries, injected
 * from properties. Lombok generates accessors, equality and toString, and toString is logged after
 * construction.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@ToString
@Getter
@Setter
@EqualsAndHashCode
public class DashboardConfig implements InitializingBean {

    private static final Logger log = LogManager.getLogger(DashboardConfig.class);

    /**
     * None of these properties has a default, so each must be defined or startup fails on the
     * unresolved placeholder.
     */
    @Value("${dashboard.construction.site.all.page.size}")
    private int constructionSiteAllPageSize;

    @Value("${dashboard.construction.site.filtered.max.page.size}")
    private int constructionSiteFilteredMaxPageSize;

    @Value("${dashboard.construction.site.unfiltered.max.page.size}")
    private int constructionSiteUnfilteredMaxPageSize;

    @Value("${dashboard.measurement.recent.page.size}")
    private int measurementRecentPageSize;

    /**
     * Left empty; logging happens in postConstruct.
     */
    @Override
    public void afterPropertiesSet() {
    }

    @PostConstruct
    public void postConstruct() {
        log.info("Loaded DashboardConfig: {}", this);
    }
}
