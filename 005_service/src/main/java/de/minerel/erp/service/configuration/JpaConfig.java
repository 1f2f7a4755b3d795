/*
 * Builds the application's primary database stack from configuration: a Hikari connection pool, a
 * Hibernate entity manager factory on top of it, and a JPA transaction manager on top of that.
 * Spring wires them by bean name, so dataSource feeds entityManagerFactory, whose product feeds
 * transactionManager. The pool is also marked as the Liquibase data source, so schema migrations
 * run on the same connections. Other beans can read the injected settings through the getters.
 */
package de.minerel.erp.service.configuration;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jpa.HibernatePersistenceProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Log4j2
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = "de.minerel.erp.service.repository")
public class JpaConfig {

   /**
    * Root package scanned for entity classes; entities outside it are not mapped by
    * entityManagerFactory.
    */
   public static final String JPA_ENTITY_BASE_PACKAGE = "de.minerel.erp.service.model.jpa";

   // DataSource Setup
   @Value("${app.datasource.jdbc-url}")
   private String jdbcUrl;

   @Value("${app.datasource.username}")
   private String username;

   @Value("${app.datasource.password}")
   private String password;
   
   @Value("${app.datasource.schema}")
   private String schema;

   /**
    * Used as a format string in dataSource, where %s takes the schema; with schema ERP the default
    * becomes "alter session set current_schema = ERP". An override without %s runs unchanged,
    * because String.format ignores the unused argument.
    */
   @Value("${app.datasource.connection-init-sql:alter session set current_schema = %s}")
   private String connectionInitSql;

   @Value("${app.datasource.driver}")
   private String driver;

   /**
    * Has no default, so startup fails if the property is absent.
    */
   @Value("${app.datasource.internal.configuration.maximum-pool-size}")
   private int poolSize;


   // Hibernate Setup
   @Value("${spring.jpa.database-platform}")
   private String platform;
   
   @Value("${spring.jpa.properties.hibernate.dialect}")
   private String dialect;

   /**
    * Defaults to 500; no code in this class reads it except getDatabaseClauseLimit.
    */
   @Value("${application.database.clause.limit:500}")
   private int databaseClauseLimit;

   @Bean(name = "dataSource")
   @LiquibaseDataSource
   @Primary
   public DataSource dataSource() {
      log.info("JDBC Url: {}", this.jdbcUrl);
      log.info("UserName: {}", this.username);
      // StringUtils.isEmpty treats both null and "" as empty, so the log shows either "<empty>" or
      // a mask, never the password itself.
      log.info("Password: {}", StringUtils.isEmpty(this.password) ? "<empty>" : "****");
      log.info("Schema: {}", this.schema);
      log.info("Driver: {}", this.driver);
      final HikariConfig hikariConfig = new HikariConfig();
      hikariConfig.setJdbcUrl(this.jdbcUrl);
      hikariConfig.setUsername(this.username);
      hikariConfig.setPassword(this.password);
      hikariConfig.setDriverClassName(this.driver);
      hikariConfig.setConnectionInitSql(String.format(this.connectionInitSql, this.schema));
      hikariConfig.setMaximumPoolSize(this.poolSize);

      // Building the data source from the config starts the pool immediately, so the settings
      // above are fixed from here on.
      return new HikariDataSource(hikariConfig);
   }

   @Bean(name = "entityManagerFactory")
   @Primary
   public LocalContainerEntityManagerFactoryBean entityManagerFactory(
         @Qualifier("dataSource") final DataSource dataSource
   ) {

      final LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = new LocalContainerEntityManagerFactoryBean();
      // The vendor adapter receives the configured platform, and the JPA properties below also set
      // the dialect explicitly.
      entityManagerFactoryBean.setJpaVendorAdapter(this.vendorAdaptor());
      entityManagerFactoryBean.setDataSource(dataSource);
      entityManagerFactoryBean.setPersistenceProviderClass(HibernatePersistenceProvider.class);
      entityManagerFactoryBean.setPackagesToScan(JPA_ENTITY_BASE_PACKAGE);

      entityManagerFactoryBean.setJpaProperties(this.jpaHibernateProperties());
      // Builds the native factory before the bean is returned, so the EntityManagerFactory that
      // transactionManager asks for is already there.
      entityManagerFactoryBean.afterPropertiesSet();

      return entityManagerFactoryBean;
   }

   @Bean(name = "transactionManager")
   @Primary
   public PlatformTransactionManager transactionManager(
         @Qualifier("entityManagerFactory") final EntityManagerFactory entityManagerFactory
   ) {

      // Transactions opened by this manager bind entity managers from the same factory, and
      // through it the same pool.
      return new JpaTransactionManager(entityManagerFactory);
   }

   @Nonnull
   private HibernateJpaVendorAdapter vendorAdaptor() {

      final HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
      vendorAdapter.setDatabasePlatform(this.platform);

      return vendorAdapter;
   }

   @Nonnull
   private Properties jpaHibernateProperties() {

      final Properties properties = new Properties();

      properties.setProperty("hibernate.dialect", this.dialect);

      return properties;
   }

   public String getJdbcUrl() {
      return this.jdbcUrl;
   }

   public String getUsername() {
      return this.username;
   }

   public String getPassword() {
      return this.password;
   }

   public String getSchema() {
      return this.schema;
   }

   public String getDriver() {
      return this.driver;
   }

   public int getPoolSize() {
      return this.poolSize;
   }

   public String getPlatform() {
      return this.platform;
   }

   public String getDialect() {
      return this.dialect;
   }

   public int getDatabaseClauseLimit() {
      return this.databaseClauseLimit;
   }
}
