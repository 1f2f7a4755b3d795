/*
 * Carries the Q1 request URLs, the timeout and the push switches, and logs them once after
 * injection.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@Log4j2
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Q1Config implements InitializingBean {

   @Value("${q1.measurement.request.url}")
   String measurementRequestUrl;

   @Value("${q1.employee.request.url}")
   String employeeRequestUrl;

   @Value("${q1.request.timeout}")
   long requestTimeout;

   /**
    * Two separate switches, so pushes of measurements and of employees can be turned on or off on
    * their own.
    */
   @Value("${q1.measurement.push.enabled}")
   boolean measurementPushEnabled;

   @Value("${q1.employee.push.enabled}")
   boolean employeePushEnabled;

   @Override
   public void afterPropertiesSet() {
   }

   @PostConstruct
   public void postConstruct() {

      // The @Data toString includes both URLs and both switches in the log line.
      log.info("Loaded Q1Config: {}", this);

   }
}
