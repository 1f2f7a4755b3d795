/*
 * Binds application settings from Spring properties into one configuration bean whose getters
 * other components read: feature switches, measurement validation day ranges, JWT key and token
 * lifetimes, stage percentages, print logo values, scheduler delay and search timeout.
 * Placeholders with a value after the colon fall back to that value when the property is absent;
 * every other placeholder must resolve, or the context fails to start. After injection Spring runs
 * postConstruct, which logs the bean, and then afterPropertiesSet, which derives the Base64
 * secretKey from the plain key.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Base64;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Lombok equality and hashing cover every instance field, while toString leaves out the two key
 * fields so the startup log shows no key material.
 */
@Configuration
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ApplicationConfig implements InitializingBean {

    private static final Logger log = LogManager.getLogger(ApplicationConfig.class);

    /**
     * Fixed in code rather than read from properties; because the field is final, Lombok generates
     * only a getter for it despite the class-level Setter.
     */
    @Getter
    private final LocalDate defaultEndDate = LocalDate.of(2049, 12, 31);

    @Getter
    @Setter
    @Value("${security.auth.password.encoding.enabled}")
    private boolean securityAuthPasswordEncodingEnabled;

    @Getter
    @Setter
    @Value("${security.cors.enabled}")
    private boolean securityCorsEnabled;

    /**
     * The day ranges are held as long, and the properties must therefore parse as whole numbers.
     */
    @Getter
    @Setter
    @Value("${application.measurement.validation.accounting.range.minusday:180}")
    private long validationAccountingMinusDays;

    @Getter
    @Setter
    @Value("${application.measurement.validation.accounting.range.plusday:180}")
    private long validationAccountingPlusDays;

    @Getter
    @Setter
    @Value("${application.measurement.validation.construction.range.minusday:365}")
    private long validationConstructionMinusDays;

    @Getter
    @Setter
    @Value("${application.measurement.validation.construction.range.plusday:730}")
    private long validationConstructionPlusDays;

    @Getter
    @Setter
    @Value("${application.measurement.validation.construction-accounting.range.minus:30}")
    private long validationConstructionAccountingMinusDays;

    @Getter
    @Setter
    @Value("${application.measurement.validation.construction-accounting.range.plusday:90}")
    private long validationConstructionAccountingPlusDays;

    /**
     * The pattern tells Spring's conversion how to turn the property string, or the dotted
     * day.month.year default, into a LocalDate; text in another layout fails binding at startup.
     */
    @Getter
    @Setter
    @Value("${application.invoice.double.final.invoice.validation.min.date:01.01.1900}")
    @DateTimeFormat(pattern = "dd.MM.yyyy")
    private LocalDate validationDoubleFinalInvoiceValidationMinDate;

    @Getter
    @Setter
    @Value("${application.quotation.position.degree-of-fulfilment.batch.size:1000}")
    private int quotationPositionDegreeOfFulfilmentBatchSize;

    @Getter
    @Setter
    @Value("${application.measurement.listing.recent.days:90}")
    private int measurementListingRecentDays;

    @Getter
    @Setter
    @Value("${application.entity.usage.tracking}")
    private boolean entityUsageTracking;

    @Getter
    @Setter
    @Value("${application.entity.usage.tracking.cleanup.ttl.hours}")
    private int entityUsageTrackingCleanupTTLHours;

    @Getter
    @Setter
    @Value("${application.invoice.attachment.cleanup.enabled}")
    private boolean invoiceAttachmentCleanup;

    @Getter
    @Setter
    @Value("${application.invoice.attachment.cleanup.ttl.hours}")
    private int invoiceAttachmentCleanupTTLHours;

    @Getter
    @Setter
    @Value("${application.restrict.measurement.access.enabled}")
    private boolean restrictMeasurementAccessEnabled;

    /**
     * Excluded from toString so the log line written in postConstruct cannot print the key.
     */
    @Getter
    @Setter
    @ToString.Exclude
    @Value("${security.jwt.token.secret-key}")
    private String secretKeyPlain;

    @Getter
    @Setter
    @Value("${security.jwt.access-token.expire-length}")
    private long accessTokenValidityInSeconds;

    @Getter
    @Setter
    @Value("${security.jwt.refresh-token.expire-length}")
    private long refreshTokenValidityInSeconds;

    @Getter
    @Setter
    @Value("${queue.processing.max-tries}")
    private int queueProcessingMaxTries;

    /**
     * Has no property of its own; it stays null until afterPropertiesSet fills it, and the setter
     * can replace it afterwards.
     */
    @Getter
    @Setter
    @ToString.Exclude
    private String secretKey;

    /**
     * BigDecimal keeps the decimal digits of the property text exactly, with no binary
     * floating-point rounding.
     */
    @Getter
    @Setter
    @Value("${stage.material_percentage.min}")
    private BigDecimal stageMaterialPercentageMin;

    @Getter
    @Setter
    @Value("${stage.material_percentage.standard}")
    private BigDecimal stageMaterialPercentageStandard;

    @Getter
    @Setter
    @Value("${stage.wage_percentage.min}")
    private BigDecimal stageWagePercentageMin;

    @Getter
    @Setter
    @Value("${stage.wage_percentage.standard}")
    private BigDecimal stageWagePercentageStandard;

    @Getter
    @Setter
    @Value("${stage.websocket.filter_myself:true}")
    private boolean stageWebSocketFilterMyself;

    @Getter
    @Setter
    @Value("${stage.websocket.filter_myself_duplicate:false}")
    private boolean stageWebSocketFilterMyselfDuplicate;

    @Getter
    @Setter
    @Value("${stage.websocket.filter_duplicate:true}")
    private boolean stageWebSocketFilterDuplicate;

    @Getter
    @Setter
    @Value("${user.wage_account.default.limit}")
    private BigDecimal userWageAccountDefaultLimit;

    @Getter
    @Setter
    @Value("${application.print.with.label.logo.blue}")
    private String measurementPrintLogoDefault;

    @Getter
    @Setter
    @Value("${application.print.without.label.logo.gray}")
    private String invoicePrintLogoDefault;

    @Getter
    @Setter
    @Value("${application.print.without.label.logo.blue}")
    private String stagePrintLogoDefault;

    @Getter
    @Setter
    @Value("${application.print.default.transparent}")
    private String printDefaultTransparent;

    @Getter
    @Setter
    @Value("${scheduler.stage.propagation.ms}")
    private int stagePropagationJobDelayMS;

    @Getter
    @Setter
    @Value("${global.search.auto.complete.max.timeout.ms}")
    private int globalSearchAutoCompleteMaxTimeoutMS;

    /**
     * Base64-encodes the plain text key
     */
    @Override
    public void afterPropertiesSet() {
        // Encodes the platform-default-charset bytes of the plain key, so for example the plain
        // text abc becomes YWJj; the encoded form is not written back to secretKeyPlain.
        secretKey = Base64.getEncoder().encodeToString(secretKeyPlain.getBytes());
    }

    @Nonnull
    private File applyFolderString(@NonNull
                                   final String folderString,
                                   @NonNull
                                   final String variable) {
        // A relative path is resolved against the process working directory.
        final File dataFolderCandidate = new File(folderString);
        // A path that exists but is a regular file is rejected just like a missing one.
        if (dataFolderCandidate.exists() && dataFolderCandidate.isDirectory()) {
            return dataFolderCandidate;
        }
        // The message names both the failing path and the setting it came from, so the operator
        // knows which value to correct.
        throw new IllegalArgumentException(String.format("%s is not accessible or not a folder, please check: %s", folderString, variable));
    }

    @Nonnull
    private File applyFileString(@NonNull
                                 final String fileString,
                                 @NonNull
                                 final String variable) {
        // Same check as applyFolderString, but it requires a regular file, so a directory path is
        // rejected.
        final File fileCandidate = new File(fileString);
        if (fileCandidate.exists() && fileCandidate.isFile()) {
            return fileCandidate;
        }
        // The File is formatted via its toString, which yields the path it was built from.
        throw new IllegalArgumentException(String.format("%s is not accessible or not a file, please check: %s", fileCandidate, variable));
    }

    @PostConstruct
    public void postConstruct() {
        // Spring calls this before afterPropertiesSet, so secretKey is still null here; both key
        // fields are excluded from the output anyway.
        log.info("Loaded ApplicationConfig: {}", this);
    }

}
