/*
 * Registers header-based locale resolution and six UTF-8 message sources, one for each bundle
 * family under classpath:i18n. Each source is a bean named by one of the constants, so a consumer
 * selects a bundle by qualifying on that name.
 */
package de.minerel.erp.service.configuration;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

@Configuration
public class LocaleAndMessagingConfiguration {

   /**
    * Bean names for the message sources; STANDARD is messageSource, the name Spring looks up as
    * the context's own message source.
    */
   public static final String STANDARD          = "messageSource";
   public static final String HISTORY           = "messageSourceHistory";
   public static final String PRIVILEGES        = "messageSourcePrivileges";
   public static final String PAYROLL_MONTH     = "messageSourcePayrollMonth";
   public static final String PRINT             = "messageSourcePrint";
   public static final String INDEX_FIELDS      = "messageSourceIndexFields";

   @Bean(name = "localeResolver")
   public LocaleResolver localeResolver() {

      // The locale comes from the request's Accept-Language header and cannot be changed by a
      // session or cookie.
      return new AcceptHeaderLocaleResolver();

   }

   @Bean(name = STANDARD)
   public MessageSource messageSource() {

      final ReloadableResourceBundleMessageSource messageResource = new ReloadableResourceBundleMessageSource();
      messageResource.setBasename("classpath:i18n/messages");
      messageResource.setDefaultEncoding("UTF-8");
      // When no bundle exists for the requested locale, the base file is used instead of the
      // server JVM's default locale, so output does not depend on the host's settings.
      messageResource.setFallbackToSystemLocale(false);
      return messageResource;
   }

   @Bean(name = HISTORY)
   public MessageSource messageSourceHistory() {

      // Same setup as messageSource, but read from the history_fields bundle.
      final ReloadableResourceBundleMessageSource messageResource = new ReloadableResourceBundleMessageSource();
      messageResource.setBasename("classpath:i18n/history_fields");
      messageResource.setDefaultEncoding("UTF-8");
      messageResource.setFallbackToSystemLocale(false);
      return messageResource;
   }

   @Bean(name = INDEX_FIELDS)
   public MessageSource messageResourceIndexFields() {

      // Same setup, read from the index_fields bundle.
      final ReloadableResourceBundleMessageSource messageResource = new ReloadableResourceBundleMessageSource();
      messageResource.setBasename("classpath:i18n/index_fields");
      messageResource.setDefaultEncoding("UTF-8");
      messageResource.setFallbackToSystemLocale(false);
      return messageResource;
   }

   @Bean(name = PRIVILEGES)
   public MessageSource messageResourcePrivileges() {

      // Same setup, read from the privileges bundle.
      final ReloadableResourceBundleMessageSource messageResource = new ReloadableResourceBundleMessageSource();
      messageResource.setBasename("classpath:i18n/privileges");
      messageResource.setDefaultEncoding("UTF-8");
      messageResource.setFallbackToSystemLocale(false);
      return messageResource;
   }

   @Bean(name = PRINT)
   public MessageSource messageResourcePrint() {

      // Same setup, read from the stage_print_boiler_plate bundle.
      final ReloadableResourceBundleMessageSource messageResource = new ReloadableResourceBundleMessageSource();
      messageResource.setBasename("classpath:i18n/stage_print_boiler_plate");
      messageResource.setDefaultEncoding("UTF-8");
      messageResource.setFallbackToSystemLocale(false);
      return messageResource;
   }

   @Bean(name = PAYROLL_MONTH)
   public MessageSource messageResourcePayrollMonth() {

      // Same setup, read from the payroll_month bundle.
      final ReloadableResourceBundleMessageSource messageResource = new ReloadableResourceBundleMessageSource();
      messageResource.setBasename("classpath:i18n/payroll_month");
      messageResource.setDefaultEncoding("UTF-8");
      messageResource.setFallbackToSystemLocale(false);
      return messageResource;
   }
}
