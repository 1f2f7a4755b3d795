/*
 * Builds a single TR export row for one quotation stage. er2Rows wraps the stage and a configured
 * number prefix in an ER2StageInputBucket, then walks the ER2TR constants in declaration order and
 * applies each constant's value function to that bucket. Each value is trimmed, filtered to the
 * constant's allowed characters and cut to its maximum length, which gives one string per column.
 * The character sets are the STR, INT and DEC matchers inherited from the parent class, and the
 * result is a list wrapping that one row.
 */
package de.minerel.erp.service.service.service.er2;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.model.internal.quotation.ER2StageInputBucket;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * creates a line representation for an ER2 Export
 * for ER2Types {@link Quotation} we have separate entries cost unit data
 */
@Service
public class StageER2CostUnitExportService extends StageER2ExportService {

    /**
     * Supplies the stage or entity number prefix that er2Rows places into the input bucket on each
     * export.
     */
    private final ConfigService configService;

    @Autowired
    public StageER2CostUnitExportService(@NonNull final ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Delegates to er2Rows, so every call yields a list holding exactly one row.
     */
    @Override
    @Nonnull
    public Iterable<Iterable<String>> generate(@NonNull final Quotation stage) {
        return er2Rows(stage);
    }

    // columns of the TR record, in export order: fallback, value function, max length, allowed characters
    private enum ER2TR {
        /**
         * Declaration order is the output column order because er2Rows iterates values();
         * inserting, removing or moving a constant shifts every later column.
         */
        ER2TYPE(         "TR",  x -> "TR",                           2, STR),
        ZERO(             "0",  x -> "0",                            1, STR),
        COST_UNIT(       "",    ER2Helper::costUnit,               12, STR),
        TYPE(            "",    x -> "J",                            1, STR),
        ORDER_DESCRIPTION( "",  ER2TR::orderDescription,            30, STR),
        PERSON_RESPONSIBLE( "", ER2TR::personResponsible,           30, STR),
        /**
         * Columns whose function returns an empty string still take a position in the row, which
         * keeps the column count fixed at the number of constants.
         */
        ORG_1(           "",    x -> "",                             4, INT),
        ORG_2(           "",    x -> "",                             4, INT),
        ORG_3(           "",    x -> "",                             4, INT),
        ORG_4(           "",    x -> "",                             4, INT),
        ORG_5(           "",    x -> "",                             4, INT),
        UNIT(            "",    x -> "",                             8, STR),
        STAGE_ALIAS(     "",    x -> x.getStage().getAlias(),       30, STR),
        MATCH_CODE(      "",    ER2TR::customerName,                20, STR),
        FLAG_DELETE(     "",    x -> "",                             1, STR),
        FLAG_ACCOUNT(    "",    x -> "",                             1, STR),
        CONTROLLING(     "",    x -> "",                            20, STR),
        COST_UNIT_SECURITY("",  x -> "",                             8, INT),
        VALID_FROM(      "",    x -> "",                             8, INT),
        VALID_TO(        "",    x -> "",                             8, INT),
        NOTES(           "",    ER2TR::notes,                      255, STR),
        PROJECT_NUMBER(  "",    ER2TR::projectNumber,               12, STR),
        STATIC(          "",    x -> "",                             1, DEC),
        COMPANY_OBJECT(  "",    x -> "",                             1, STR),
        FLAG_INDIVIDUAL( "",    x -> "",                             1, STR),
        BUSINESS_SEGMENT("",    x -> "",                             8, STR),
        BUSINESS_UNIT(   "",    x -> "",                             8, INT),
        VALID_FROM_PERIOD("",   x -> "",                             6, INT),
        DEBTOR(           "",   x -> "",                            12, STR),
        ;

        /**
         * Joins today's date with whichever of primary order number, customer description and
         * internal description are non-blank, separated by " | ". The date is always the first
         * part, so with only a customer description X the result is the date, " | ", then X;
         * er2Rows later cuts the whole string to 255 characters.
         */
        @Nonnull
        private static String notes(@NonNull final ER2StageInputBucket er2StageInputBucket) {
            final Quotation stage = er2StageInputBucket.getStage();
            final String dateAsString = DateTimeHelperService.germanDate(DateTimeHelper.today());
            final String primaryOrderNumber = StringUtils.trimToEmpty(stage.getPrimaryOrderNumber());
            final String orderDescriptionCustomer = StringUtils.trimToEmpty(stage.getOrderDescriptionCustomer());
            final String orderDescriptionInternal = StringUtils.trimToEmpty(stage.getOrderDescriptionInternal());
            final List<String> parts = Lists.newArrayList();
            parts.add(dateAsString);

            if (StringUtils.isNotBlank(primaryOrderNumber)) {
                parts.add(primaryOrderNumber);
            }
            if (StringUtils.isNotBlank(orderDescriptionCustomer)) {
                parts.add(orderDescriptionCustomer);
            }
            if (StringUtils.isNotBlank(orderDescriptionInternal)) {
                parts.add(orderDescriptionInternal);
            }
            return StringUtils.join(parts, " | ");
        }

        /**
         * Strips leading zeros from the project reference id, so 000123 becomes 123. A missing
         * project or a null reference id both give an empty string, because trimToEmpty turns the
         * null from stripStart into "".
         */
        @Nonnull
        private static String projectNumber(@NonNull final ER2StageInputBucket er2StageInputBucket) {
            final Quotation stage = er2StageInputBucket.getStage();
            final Project project = stage.getProject();
            if (null != project) {
                return StringUtils.trimToEmpty(StringUtils.stripStart(project.getReferenceId(), "0"));
            } else {
                return "";
            }
        }

        /**
         * Uses the trimmed customer name as the match code; a missing customer or null name gives
         * "", and er2Rows keeps only the first 20 retained characters.
         */
        @Nonnull
        private static String customerName(@NonNull final ER2StageInputBucket er2StageInputBucket) {
            final Quotation stage = er2StageInputBucket.getStage();
            final Customer customer = stage.getCustomer();
            if (null != customer) {
                return StringUtils.trimToEmpty(customer.getName());
            } else {
                return "";
            }
        }

        /**
         * For stages whose state is in ACCOUNTABLE_STAGE_STATES, returns the first non-blank of
         * primary order number, customer description and internal description, or "" when all are
         * blank. Every other state yields the fixed text NICHT BEAUFTRAGT instead.
         */
        @Nonnull
        private static String orderDescription(@NonNull final ER2StageInputBucket er2StageInputBucket) {
            final Quotation stage = er2StageInputBucket.getStage();
            final EQStageState stageState = stage.getStageState();
            if (Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState)) {
                final String primaryOrderNumber = StringUtils.trimToEmpty(stage.getPrimaryOrderNumber());
                final String orderDescriptionCustomer = StringUtils.trimToEmpty(stage.getOrderDescriptionCustomer());
                final String orderDescriptionInternal = StringUtils.trimToEmpty(stage.getOrderDescriptionInternal());
                if (StringUtils.isNotBlank(primaryOrderNumber)) {
                    return primaryOrderNumber;
                }
                if (StringUtils.isNotBlank(orderDescriptionCustomer)) {
                    return orderDescriptionCustomer;
                }
                if (StringUtils.isNotBlank(orderDescriptionInternal)) {
                    return orderDescriptionInternal;
                }
                return "";
            } else {
                return "NICHT BEAUFTRAGT";
            }
        }

        /**
         * Collects the non-blank full names of the stage's responsible users into an
         * insertion-ordered ImmutableSet, so a repeated name appears once, and joins them with
         * ";". A null user set, a null user and a blank name are each skipped rather than failing.
         */
        @Nonnull
        private static String personResponsible(@NonNull final ER2StageInputBucket er2StageInputBucket) {
            final Quotation stage = er2StageInputBucket.getStage();
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            final Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.<StageResponsibleUser>of());
            for (final StageResponsibleUser stageResponsibleUser : stageResponsibleUsers) {
                final User user = stageResponsibleUser.getUser();
                if (null != user) {
                    final String fullName = user.getFullName();
                    if (StringUtils.isNotBlank(fullName)) {
                        builder.add(fullName);
                    }
                }
            }
            final ImmutableSet<String> fullNames = builder.build();
            return StringUtils.trimToEmpty(StringUtils.join(fullNames, ";"));
        }

        @SuppressWarnings("UnstableApiUsage")
        private final String fallback;
        /**
         * Computes the raw column value from the shared input bucket; er2Rows trims the result
         * before filtering it.
         */
        private final Function<ER2StageInputBucket, String> fn;
        /**
         * Maximum column length; longer values keep their leftmost characters and lose the rest.
         */
        private final int len;
        /**
         * Characters allowed in the column; every other character is removed before truncation, so
         * the length limit counts only retained characters.
         */
        @SuppressWarnings("UnstableApiUsage")
        private final CharMatcher charMatcher;

        @SuppressWarnings("UnstableApiUsage")
        ER2TR( @NonNull final String fallback,
               @NonNull final Function<ER2StageInputBucket, String> fn,
               final int len,
               final CharMatcher charMatcher) {

            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        public String getFallback() {
            return fallback;
        }

        public Function<ER2StageInputBucket, String> getFn() {
            return fn;
        }

        public int getLen() {
            return len;
        }

        @SuppressWarnings("UnstableApiUsage")
        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Filtering runs before truncation, so a disallowed character never uses up length. For
     * example, a customer description "A, B" under STR loses its comma and becomes "A B", while a
     * 35-character order description keeps its first 30 characters.
     */
    @Nonnull
    @SuppressWarnings({"UnstableApiUsage", "unchecked"})
    private Iterable<Iterable<String>> er2Rows(@NonNull final Quotation stage) {

            final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
            // The bucket pairs the prefix with the stage and is the single input handed to every
            // column function.
            final ER2StageInputBucket er2StageInputBucket = ER2StageInputBucket.of(stageOrEntityNumberPrefix, stage);
            final ImmutableList.Builder<Iterable<String>> rowsBuilder = ImmutableList.builder();
            final ImmutableList.Builder<String> trPartsBuilder = ImmutableList.builder();
            for (final ER2TR er2TR : ER2TR.values()) {
                final int maxLength = er2TR.getLen();
                final CharMatcher charMatcher = er2TR.getCharMatcher();
                // trimToEmpty turns a null function result into "", so retainFrom never receives
                // null.
                final String originalValue = StringUtils.trimToEmpty(er2TR.getFn().apply(er2StageInputBucket));
                final String cleanedValue = charMatcher.retainFrom(originalValue);
                final String ensuredLength = StringUtils.left(cleanedValue, maxLength);
                trPartsBuilder.add(ensuredLength);
            }
            final ImmutableList<String> trParts = trPartsBuilder.build();
            // Only the TR row is added, so the returned list holds exactly one row.
            rowsBuilder.add(trParts);
            return rowsBuilder.build();
    }
}
