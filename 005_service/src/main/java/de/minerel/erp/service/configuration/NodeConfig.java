/*
 * Holds this node's name and its sync settings, logs them once after injection, and builds a
 * bounded, time-expiring cache of recent measurement ids whose lifetime equals the sync overlap.
 */
package de.minerel.erp.service.configuration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@Log4j2
public class NodeConfig implements InitializingBean {

   public static final String RECENT_MEASUREMENT_IDS_CACHE = "recent_measurement_ids_cache";

   @Value("${node.name}")
   private String nodeName;

   @Value("${sync.overlap.seconds}")
   private int syncOverlapSeconds;

   @Value("${sync.batch.size}")
   private int syncBatchSize;

   /**
    * Left empty; the loaded values are logged in postConstruct.
    */
   @Override
   public void afterPropertiesSet() {
   }

   @PostConstruct
   public void postConstruct() {

      // The Lombok @Data toString lists every injected field.
      log.info("Loaded NodeConfiguration: {}", this);

   }

   @Bean(name = RECENT_MEASUREMENT_IDS_CACHE)
   public Cache<Long, LocalDateTime> recentIdsCache() {

      // Holds at most 100 ids, and each entry is dropped syncOverlapSeconds after it is written;
      // with an overlap of 30, an id put at 12:00:00 is gone by 12:00:30.
      return CacheBuilder.newBuilder()
                         .maximumSize(100)
                         .expireAfterWrite(this.syncOverlapSeconds, TimeUnit.SECONDS)
                         .build();
   }
}
