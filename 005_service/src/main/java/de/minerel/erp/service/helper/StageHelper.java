package de.minerel.erp.service.helper;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.quotation.BidderComplement;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.EntityStatistics;
import de.minerel.erp.service.model.internal.quotation.StageAmountPriceWage;
import de.minerel.erp.service.model.internal.quotation.StageTypeAndState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * a helper to deal with all kind of stages
 */
@Service
public class StageHelper
{

    private static final Logger log = LogManager.getLogger(StageHelper.class);

    /**
     * Common used quotations and commission filter term: only measurement active
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> MEASUREMENT_ACTIVE__QUOTATION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.DESIGNATED_COMMISSION}) //
                    .build();

    /**
     * Common used commission filter term: only measurement active
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> MEASUREMENT_ACTIVE__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.ACTIVE}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.ACTIVE, EQStageState.DESIGNATED_COST_UNIT}) //
                    .build();

    /**
     * Common used quotations and commission filter term: all measurement
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> MEASUREMENT_ALL__QUOTATION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.DESIGNATED_COMMISSION}) //
                    .build();

    /**
     * Common used commission filter term: all measurement
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> MEASUREMENT_ALL__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK, EQStageState.DESIGNATED_COST_UNIT}) //
                    .build();

    /**
     * NAL: Noch abzurechnen, only active stages
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> NAL__QUOTATION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.DESIGNATED_COMMISSION}) //
                    .build();

    /**
     * NAL: Noch abzurechnen, only active stages
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> NAL__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.REWORK, EQStageState.DESIGNATED_COST_UNIT}) //
                    .build();

    /**
     * Common used quotations and commission and addendum filter terms for reporting
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> REPORT__QUOTATION_TYPES_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.SUBMITTED}) //
                    .build();
    /**
     * Common used quotations and commission and addendum filter terms for reporting
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> REPORT__COMMISSION_WITH_ADDENDUM_TYPES_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, new EQStageState[]{EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COST_UNIT__ADDENDUM, new EQStageState[]{EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK, EQStageState.DESIGNATED_COMMISSION}) //
                    .build();

    /**
     * Common used quotations and commission and addendum filter terms for reporting
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> REPORT__COMMISSION_WITHOUT_ADDENDUM_TYPES_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK, EQStageState.DESIGNATED_COMMISSION}) //
                    .build();

    /**
     * Accounting related filter terms
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> ACCOUNTING_COMMISSION_TYPES_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED}) //
                    .build();

    /**
     * data entry commission filter terms
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> STAGE__ALL__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COST_UNIT__ADDENDUM, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK, EQStageState.DESIGNATED_COST_UNIT}) //
                    .putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.DESIGNATED_COMMISSION, EQStageState.COMMISSIONED, EQStageState.SUBMITTED, EQStageState.APPROVED, EQStageState.ARCHIVED}) //
                    .build();

    /**
     * Import specific filter terms for commissions
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> STAGE__IMPORT__CALCULATION_OR_QUOTATION__ADDENDUM__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COST_UNIT__ADDENDUM, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK, EQStageState.DESIGNATED_COST_UNIT}) //
                    .putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.DESIGNATED_COMMISSION, EQStageState.COMMISSIONED, EQStageState.SUBMITTED, EQStageState.APPROVED, EQStageState.ARCHIVED}) //
                    .putAll(EQStageType.CALCULATION, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.ARCHIVED}) //
                    .build();

    /**
     * Import specific filter terms for commissions
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> STAGE__IMPORT__COST_UNIT__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .build();

    /**
     * Import specific filter terms for commissions
     */
    @Nonnull
    public static final ImmutableMultimap<EQStageType, EQStageState> STAGE__IMPORT__COST_ESTIMATE__COMMISSION_TYPE_AND_STATES = //
            ImmutableMultimap.<EQStageType, EQStageState>builder() //
                    .putAll(EQStageType.COMMISSION, new EQStageState[]{EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COST_UNIT__ADDENDUM, new EQStageState[]{EQStageState.SUBMITTED, EQStageState.ACTIVE, EQStageState.ARCHIVED, EQStageState.REWORK}) //
                    .putAll(EQStageType.COMMISSION__COST_UNIT__CE, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.ACTIVE, EQStageState.CLOSED, EQStageState.ARCHIVED, EQStageState.REWORK, EQStageState.DESIGNATED_COST_UNIT}) //
                    .build();

    /**
     * filter the long text and replaces all bidder complement placeholders with the matching text
     *
     * @param position the position to read long text and bidder complement from
     * @return the text with embedded bidders complement mappings
     */
    @NonNull
    public static String printBidderComplementLongText(@NonNull final QuotationPosition position)
    {
        final String longText = StringUtils.trimToEmpty(position.getLongText());
        final String bidderComplement = StringUtils.trimToEmpty(position.getBidderComplement());

        final Iterable<BidderComplement> bidderComplements = BidderComplementHelper.bidderComplements(bidderComplement);
        // ids and complements come from two passes over the same iterable, so both arrays line up
        // index by index as replaceEach requires; the iterable must give the same order on each
        // pass.
        final String[] ids = Streams.stream(bidderComplements)
                .map(item -> BidderComplementHelper.bidderComplementPlaceHolder(item.getId()))
                .toArray(String[]::new);
        final String[] complements = Streams.stream(bidderComplements)
                .map(BidderComplement::getComplement)
                .toArray(String[]::new);

        // replaceEach swaps every placeholder in one pass, so a complement text that itself
        // contains a placeholder is not replaced again.
        return StringUtils.trimToEmpty(StringUtils.replaceEach(longText, ids, complements));
    }

    /**
     * filter and replaces all bidder complements in the bidder complement field and return the
     * concatenated list of supplements text
     *
     * @param position the position to read the bidder complement from
     * @return the concatenated text of all bidder complements
     */
    @NonNull
    public static String bidderComplementTextOnly(@NonNull final QuotationPosition position)
    {
        final String bidderComplement = StringUtils.trimToEmpty(position.getBidderComplement());

        // An empty or blank bidder complement field gives an empty string; complements are joined
        // with "; ".
        return Streams.stream(BidderComplementHelper.bidderComplements(bidderComplement))
                .map(BidderComplement::getComplement).collect(Collectors.joining("; "));
    }

    /**
     * returns the cost unit code of the stage: the quotation number (V1), the main cost unit (n 0000) of a quotation
     * or the qNumber otherwise
     *
     * @param stage the stage to compute the cost unit for
     * @return the cost unit code
     */
    @Nonnull
    public static String costUnit(@NonNull final Quotation stage)
    {
        final EStageOrigin origin = stage.getOrigin();
        final String stageNumber = stage.getQNumber();
        final EQStageType stageType = stage.getStageType();

        // QUANTE_V1 stages are checked first, so their quotation number is used whatever their
        // stage type.
        if (origin == EStageOrigin.QUANTE_V1) {
            return stage.getQuotationNumber();
        } else if (EQStageType.QUOTATION == stageType) {
            // Keeps the first 7 characters of the qNumber and appends "0000" to name the main cost
            // unit, e.g. "1234567-01" becomes "12345670000"; a qNumber shorter than 7 characters
            // is kept whole, and a null qNumber yields the text "null0000".
            return StringUtils.left(stageNumber, 7) + "0000";
        } else {
            return stageNumber;
        }
    }

    /**
     * ensures a valid quotation number, or generates one
     *
     * @param stage the stage to ensure this number for
     * @return the very same stage with a valid quotation number
     */
    @Nonnull
    public static Quotation ensureQuotationNumber(@NonNull final Quotation stage)
    {
        final EStageOrigin origin = stage.getOrigin();
        final String existingQuotationNumber = stage.getQuotationNumber();
        final String qNumber = stage.getQNumber();

        // Only QUANTE_V2 stages are touched; stages of any other origin are returned unchanged.
        if ((origin == EStageOrigin.QUANTE_V2) && //
            StringUtils.isBlank(existingQuotationNumber) && StringUtils.isBlank(qNumber)) {
            // Only reached when qNumber is blank, so the timestamp fallback is used as the
            // quotation number.
            final String supposedQuotationNumber = StringUtils.defaultIfBlank(qNumber, StringUtils.right(Long.toString(System.currentTimeMillis()), 12));
            stage.setQuotationNumber(supposedQuotationNumber);
        } else if ((origin == EStageOrigin.QUANTE_V2) && StringUtils.isNotBlank(existingQuotationNumber) && //
                StringUtils.isNotBlank(qNumber) && !StringUtils.equalsIgnoreCase(existingQuotationNumber, qNumber)) {
            stage.setQuotationNumber(qNumber);
        }

        return stage;
    }

    /**
     * returns the accountable stage states that can be booked to the given stage
     *
     * @param stage the stage to check for
     * @return the stage type states, that can be booked to the given stage
     */
    @Nonnull
    public static ImmutableMultimap<EQStageType, EQStageState> accountableStates(@NonNull final Quotation stage)
    {
        return StageHelper.accountableStates(stage, ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE);
    }

    /**
     * returns the accountable stage states that can be booked to the given stage
     *
     * @param stage             the stage to check for
     * @param costUnitCEViewMode the cost unit CE view mode
     * @return the stage type states, that can be booked to the given stage
     */
    @Nonnull
    public static ImmutableMultimap<EQStageType, EQStageState> accountableStates(@NonNull final Quotation stage, @NonNull final ECostUnitCEViewMode costUnitCEViewMode)
    {

        final EQStageType stageType = stage.getStageType();

        final ImmutableMultimap.Builder<EQStageType, EQStageState> stageTypesAndStatesBuilder = ImmutableMultimap.builder();

        if (stageType == EQStageType.COMMISSION) {

            stageTypesAndStatesBuilder.putAll(EQStageType.COMMISSION, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                    .putAll(EQStageType.COST_UNIT__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES);

        } else if ((stageType == EQStageType.QUOTATION) && Boolean.TRUE.equals(stage.getFlagMeasurementWithoutCommissionNumberAllowed())) {

            // Unlike the other branches this uses a fixed state list instead of
            // ACCOUNTABLE_STAGE_STATES.
            stageTypesAndStatesBuilder.putAll(EQStageType.QUOTATION, new EQStageState[]{EQStageState.TEMPORARY, EQStageState.APPROVED, EQStageState.SUBMITTED, EQStageState.DESIGNATED_COMMISSION});

        } else if (stageType == EQStageType.COMMISSION__COST_UNIT) {

            stageTypesAndStatesBuilder.putAll(EQStageType.COST_UNIT__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES);

        } else if (stageType == EQStageType.COMMISSION__COST_UNIT__CE) {


            // Any view mode other than the two handled here leaves the builder empty, so a CE
            // stage then yields an empty multimap.
            if (ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE == costUnitCEViewMode) {

                stageTypesAndStatesBuilder.putAll(EQStageType.COST_UNIT__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                        .putAll(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES);

            } else if (ECostUnitCEViewMode.COMMISSION == costUnitCEViewMode) {
                stageTypesAndStatesBuilder.putAll(EQStageType.COMMISSION, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                        .putAll(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                        .putAll(EQStageType.COST_UNIT__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES);
            }


        } else {

            stageTypesAndStatesBuilder.putAll(EQStageType.COMMISSION__COST_UNIT, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                    .putAll(EQStageType.COST_UNIT__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES) //
                    .putAll(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACCOUNTABLE_STAGE_STATES);

        }

        return stageTypesAndStatesBuilder.build();
    }

    /**
     * returns the selectable accountable stage states that can be booked to the given stage
     *
     * @param stage                 the stage to check for
     * @param considerCommissionFlag flag to consider the {@link Quotation#getFlagMeasurementWithoutCommissionNumberAllowed()} on
     *                               {@link EQStageType#COMMISSION} or {@link EQStageType#QUOTATION} level
     * @return the stage type states, that can be booked to the given stage
     */
    @Nonnull
    public static Iterable<StageTypeAndState> accountableStates(@NonNull final Quotation stage, final boolean considerCommissionFlag)
    {

        // The result is a set, so an entry added twice with equal contents appears only once.
        final ImmutableSet.Builder<StageTypeAndState> stageTypeAndStateBuilder = ImmutableSet.builder();

        final EQStageType stageType = stage.getStageType();

        if (stageType == EQStageType.COMMISSION) {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION, EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM), EQStageState.ACCOUNTABLE_STAGE_STATES, false));

            // The flagged entry covers only the addendum types, with the states allowed for
            // measurement without a commission number; the boolean true marks it as the flagged
            // entry.
            if (considerCommissionFlag) {
                stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM), EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES, true));
            }

        } else if ((stageType == EQStageType.QUOTATION) && Boolean.TRUE.equals(stage.getFlagMeasurementWithoutCommissionNumberAllowed())) {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.QUOTATION), EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES, true));

        } else if (stageType == EQStageType.COMMISSION__COST_UNIT) {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COST_UNIT__ADDENDUM, EQStageType.COMMISSION__ADDENDUM), EQStageState.ACCOUNTABLE_STAGE_STATES, false));

            if (considerCommissionFlag) {
                stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM), EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES, true));
            }

        } else if (stageType == EQStageType.COMMISSION__COST_UNIT__CE) {

            // CE stages also accept ADDITIONAL_MEASUREMENT_STAGE_STATES on top of the accountable
            // states.
            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COST_UNIT__ADDENDUM, EQStageType.COMMISSION__ADDENDUM), Iterables.concat(EQStageState.ACCOUNTABLE_STAGE_STATES, EQStageState.ADDITIONAL_MEASUREMENT_STAGE_STATES), false));

            if (considerCommissionFlag) {
                stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM), EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES, true));
            }

        } else {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION__COST_UNIT, EQStageType.COST_UNIT__ADDENDUM, EQStageType.COMMISSION__ADDENDUM), EQStageState.ACCOUNTABLE_STAGE_STATES, false));

            if (considerCommissionFlag) {
                stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COST_UNIT__ADDENDUM, EQStageType.COMMISSION__ADDENDUM), EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES, true));
            }

        }

        return stageTypeAndStateBuilder.build();
    }

    /**
     * returns the archive validation stage states that can be booked to the given stage
     *
     * @param stage the stage to check for
     * @return the stage type states, that can be booked to the given stage
     */
    @Nonnull
    public static Iterable<StageTypeAndState> archiveValidationStates(@NonNull final Quotation stage)
    {
        final EQStageType stageType = stage.getStageType();

        final ImmutableSet.Builder<StageTypeAndState> stageTypeAndStateBuilder = ImmutableSet.builder();

        if (stageType == EQStageType.COMMISSION) {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION, EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM), EQStageState.ACCOUNTABLE_STAGE_STATES, false));

        } else if ((stageType == EQStageType.QUOTATION) && Boolean.TRUE.equals(stage.getFlagMeasurementWithoutCommissionNumberAllowed())) {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.QUOTATION), EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES, true));

        } else {

            stageTypeAndStateBuilder.add(StageTypeAndState.of(ImmutableSet.of(EQStageType.COMMISSION__COST_UNIT), EQStageState.ACCOUNTABLE_STAGE_STATES, false));

        }

        return stageTypeAndStateBuilder.build();
    }

    /**
     * returns all states that are valid on the stage
     *
     * @param includeArchived include all archived states as well
     * @return the iterable stage type and states
     */
    @Nonnull
    public static Iterable<StageTypeAndState> allStates(final boolean includeArchived)
    {
        final Iterable<EQStageState> relevantStates = includeArchived ? EQStageState.ALL_VALID : EQStageState.ALL_STATES_WITHOUT_ARCHIVED;
        // EQStageType.ALL is used as the single type, so the entry is not restricted to a stage
        // type.
        return ImmutableSet.of(StageTypeAndState.of(EQStageType.ALL, relevantStates, false));
    }

    /**
     * Whitelist for path segments: ASCII letters, digits and "-_[].". Every other character,
     * including path separators and spaces, becomes "_", so a number cannot add folder levels;
     * dots are kept, so ".." stays as it is.
     */
    private static final CharMatcher FILE_NAME_MATCHER = CharMatcher.inRange('a', 'z').or(CharMatcher.inRange('A', 'Z'))
                                                                    .or(CharMatcher.inRange('0', '9')).or(CharMatcher.anyOf("-_[].")).precomputed();

    /**
     * computes the root path of the given entity below the home folder
     *
     * @param homeFolderPath root path
     * @param entityNumber   entity number to compute the path for
     * @return the entity root path
     */
    @Nonnull
    public static Path entityRootPath(@NonNull final Path homeFolderPath, @NonNull final String entityNumber)
    {
        // Example: entity number "A 12/3" becomes "A_12_3".
        final String entityChildPath = FILE_NAME_MATCHER.negate().replaceFrom(entityNumber, "_");

        return Path.of(homeFolderPath.toString(), entityChildPath);
    }

    /**
     * computes the root path of the given entity below the home folder
     *
     * @param homeFolderPath root path
     * @param entityNumber   entity number to compute the path for
     * @return the entity root path
     */
    @Nonnull
    public static Path entityRootPath(@NonNull final String homeFolderPath, @NonNull final String entityNumber)
    {
        final String entityChildPath = FILE_NAME_MATCHER.negate().replaceFrom(entityNumber, "_");

        return Path.of(homeFolderPath, entityChildPath);
    }

    /**
     * computes the main cost unit path that belongs to the given stage (n) or (n 0000)
     *
     * @param homeFolderPath root path
     * @param entityNumber   entity number to compute the parent path for
     * @return the main cost unit entry
     */
    @Nonnull
    public static Path mainCostUnitPath(@NonNull final Path homeFolderPath, @NonNull final String entityNumber)
    {
        final String entityPathPath = FILE_NAME_MATCHER.negate().replaceFrom(entityNumber, "_");
        // The main cost unit folder is nested inside the entity folder, e.g. "1234567" gives
        // "<home>/1234567/12345670000".
        final String mainCostUnitRootPath = FILE_NAME_MATCHER.negate().replaceFrom(entityNumber + "0000", "_");

        return Path.of(homeFolderPath.toString(), entityPathPath, mainCostUnitRootPath);
    }

    /**
     * @param homeFolderPath  the fixed root path for every entity
     * @param entityNumber the concrete quotation stage number
     * @param stageNumber     the concrete cost unit interal stage number (not the qNumber!)
     * @return the very path for the folder
     */
    @Nonnull
    public static Path costUnitPath(@NonNull final Path homeFolderPath, @NonNull final String entityNumber, @NonNull final String stageNumber)
    {

        final String entityPathPath = FILE_NAME_MATCHER.negate().replaceFrom(entityNumber, "_");
        // stageNumber is the internal stage number, not the qNumber, so folder names stay apart
        // from the displayed number.
        final String costUnitRootPath = FILE_NAME_MATCHER.negate().replaceFrom(stageNumber, "_");

        return Path.of(homeFolderPath.toString(), entityPathPath, costUnitRootPath);
    }

    /**
     * @param homeFolderPath the fixed root path for every entity
     * @param entity          the concrete quotation stage
     * @return the very path for the folder
     */
    @Nonnull
    public static Path inquiryPath(@NonNull final Path homeFolderPath, @NonNull final QEntity entity)
    {

        final Long id = entity.getId();
        final String alias = entity.getAlias();

        // The id is appended in brackets, e.g. alias "Hall" with id 42 gives "Hall_[42]"; the
        // whole name is sanitized, and brackets are allowed characters.
        return entityRootPath(homeFolderPath, alias + "_[" + id + "]");
    }

    /**
     * @param homeFolderPath the fixed root path for every entity
     * @param entity          the concrete quotation stage
     * @return the very path for the folder
     */
    @Nonnull
    public static String inquiryPath(@NonNull final String homeFolderPath, @NonNull final QEntity entity)
    {

        final Long id = entity.getId();
        final String alias = entity.getAlias();
        log.info("inquiryPath: homeFolderPath={}, id={}, alias={}", homeFolderPath, id, alias);

        // Only the alias is sanitized here; the home folder is used as given.
        final String safeAlias = FILE_NAME_MATCHER.negate().replaceFrom(alias, "_");
        log.info("inquiryPath: safeAlias={}", safeAlias);

        // Adds a separator only when the home folder lacks a trailing one, so the result never has
        // a doubled separator at the join.
        if (StringUtils.endsWith(homeFolderPath, File.separator)) {
            final String retval = homeFolderPath + safeAlias + "_[" + id + "]";
            log.info("inquiryPath: retval={}", retval);
            return retval;

        } else {
            final String retval = homeFolderPath + File.separator + safeAlias + "_[" + id + "]";
            log.info("inquiryPath: retval={}", retval);
            return retval;
        }
    }

    /**
     * @param homeFolderPath the fixed root path for every entity
     * @param entity          the concrete quotation entity
     * @return the very path for the folder
     */
    @Nonnull
    public static Path allPath(@NonNull final Path homeFolderPath, @NonNull final QEntity entity)
    {
        return entityRootPath(homeFolderPath, entity.getQNumber());
    }

    /**
     * @param homeFolderPath the fixed root path for every entity
     * @param entity          the concrete quotation entity
     * @return the very path for the folder
     */
    @Nonnull
    public static String allPath(@NonNull final String homeFolderPath, @NonNull final QEntity entity)
    {
        final String entityNumber = entity.getQNumber();
        final String entityChildPath = FILE_NAME_MATCHER.negate().replaceFrom(entityNumber, "_");

        // Same separator handling as the String inquiryPath, using the qNumber without an id
        // suffix.
        if (StringUtils.endsWith(homeFolderPath, File.separator)) {
            return homeFolderPath + entityChildPath;

        } else {
            return homeFolderPath + File.separator + entityChildPath;
        }

    }

    /**
     * Nulls are skipped, so absent parts leave no "null" text and no extra spaces.
     */
    public static final Joiner STAGE_TEXT_JOINER = Joiner.on(' ').skipNulls();

    /**
     * With only one date set, the range has no dash, e.g. "[01.02.2024]" instead of a half range.
     */
    public static final Joiner DATE_RANGE_JOINER = Joiner.on("-").skipNulls();

    /**
     * Generates the stage text with sufficient information, like alias, number, addendum (only on addendum) and version
     *
     * @param stage the stage to generate the text for
     * @return the generated text
     */
    @Nonnull
    public static String stageText(@NonNull final Quotation stage)
    {
        return StageHelper.stageText(stage, false);
    }

    /**
     * Generates the stage text with sufficient information, like alias, number, addendum (only on addendum) and version
     *
     * @param stage           the stage to generate the text for
     * @param includeAddendum flag to include addendum (requires addendum provided by the stage object)
     * @return the generated text
     */
    @Nonnull
    public static String stageText(@NonNull final Quotation stage, final boolean includeAddendum)
    {
        final String alias = stage.getAlias();
        final String qNumber = stage.getQNumber();
        final Long addendumNumber = stage.getAddendumNumber();
        final Integer version = stage.getVersion();

        final LocalDate startDate = stage.getProjectExecutionStartDate();
        final LocalDate endDate = stage.getProjectExecutionEndDate();

        final List<String> dateRangeParts = Lists.newArrayList();

        if (null != startDate) {
            dateRangeParts.add(DateTimeHelperService.germanDate(startDate));
        }
        if (null != endDate) {
            dateRangeParts.add(DateTimeHelperService.germanDate(endDate));
        }

        final String dateRangeString = StageHelper.DATE_RANGE_JOINER.join(dateRangeParts);
        // The date range is bracketed only when at least one date is present; otherwise it is an
        // empty string, which the inner stageText then drops.
        final String dateRangeStringText = StringUtils.isNotBlank(dateRangeString) ? '[' + dateRangeString + ']' : "";

        return stageText(includeAddendum, alias, qNumber, addendumNumber, version, dateRangeStringText);
    }

    /**
     * Generates the entity stage statistics text with minimal information, like alias, number and version
     *
     * @param statistics the statistics entry for an entity
     * @return the generated text
     */
    @Nonnull
    public static String stageText(@NonNull final EntityStatistics statistics)
    {
        final String alias = statistics.getStageAlias();
        final String qNumber = statistics.getStageQNumber();
        final Integer version = statistics.getVersion();

        // Passes addendum 0 and includeAddendum false, so no addendum part is ever written for
        // statistics entries.
        return stageText(false, alias, qNumber, 0L, version, "");
    }

    /**
     * Generates the stage amount/price/wages text with minimal information, like alias, number and version
     *
     * @param stageAmountPriceWage the stage amount/price/wages entry
     * @return the generated text
     */
    @Nonnull
    public static String stageText(@NonNull final StageAmountPriceWage stageAmountPriceWage)
    {
        final String stageAlias = stageAmountPriceWage.getStageAlias();
        final String stageNumber = stageAmountPriceWage.getStageNumber();
        final Integer version = stageAmountPriceWage.getStageVersion();

        return stageText(false, stageAlias, stageNumber, 0L, version, "");
    }

    /**
     * Generates the stage text using an already determined alias, number, addendum number, version and a non-null date range
     * text
     *
     * @param includeAddendum     flag to include the addendum number
     * @param alias               the stage alias
     * @param qNumber             the stage qNumber
     * @param addendumNumber      the stage addendum number (optional)
     * @param version             the stage version
     * @param dateRangeStringText the date range string text
     * @return the generated text
     */
    @Nonnull
    private static String stageText(final boolean includeAddendum, @NonNull final String alias, @NonNull final String qNumber, @Nullable final Long addendumNumber,
                                    @Nullable final Integer version, @NonNull final String dateRangeStringText)
    {
        // A linked set keeps insertion order but drops duplicates, so an alias equal to the
        // qNumber is printed once.
        final Set<String> textParts = Sets.newLinkedHashSet();

        if (StringUtils.isNotBlank(alias)) {
            textParts.add(alias);
        }

        if (StringUtils.isNotBlank(qNumber)) {
            textParts.add(qNumber);
        }

        // Addendum 0 is treated as no addendum, so main stages never get a "/0" suffix.
        if (includeAddendum && (null != addendumNumber) && (0 != addendumNumber)) {
            // Example: alias "Hall", qNumber "1234567", addendum 2, version 3 gives "Hall 1234567
            // /2 V3".
            textParts.add(String.format("/%s", addendumNumber));
        }

        if (null != version) {
            textParts.add(String.format("V%s", version));
        }

        if (StringUtils.isNotBlank(dateRangeStringText)) {
            textParts.add(dateRangeStringText);
        }

        return StageHelper.STAGE_TEXT_JOINER.join(textParts);
    }

    /**
     * Returns the most stage identification number the quotation has
     *
     * @param stage the quotation or commission
     * @return the quotation number (V1) or the QNumber (V2)
     */
    @Nonnull
    public static String quotationOrStageNumber(final Quotation stage)
    {
        final EStageOrigin origin = stage.getOrigin();
        // V1 stages are identified by their quotation number, all other origins by the qNumber;
        // the result may be null if that field is unset.
        if (origin == EStageOrigin.QUANTE_V1) {
            return stage.getQuotationNumber();
        } else {
            return stage.getQNumber();
        }
    }

    /**
     * determines the jumbo root position where to connect addendum positions to, or new jumbo positions
     *
     * @param stagePosition the stage postion to start from
     * @return the jumbo root entry
     */
    @Nonnull
    public static Optional<QuotationPosition> determineJumboPosition(@NonNull final QuotationPosition stagePosition)
    {
        final EPositionType positionType = stagePosition.getPositionType();

        // Internal jumbo types look first at their parent, then follow the reference chain until a
        // JUMBO position is found.
        if ((EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) || (EPositionType.JUMBO_INTERNAL_TYPE_B == positionType)) {

            final QuotationPosition parent = stagePosition.getParent();

            if (null != parent) {
                final EPositionType parentPositionType = parent.getPositionType();
                // A parent of any other type is skipped in favour of the reference position.
                if (EPositionType.JUMBO == parentPositionType) {
                    return Optional.of(parent);
                }
            }

            final QuotationPosition referencePosition = stagePosition.getReferencePosition();

            if (null != referencePosition) {
                // Recursion ends at a JUMBO, at a non-jumbo type, or at a missing reference; a
                // cyclic reference chain among internal jumbo positions would recurse without end.
                return StageHelper.determineJumboPosition(referencePosition);
            }

        } else if (EPositionType.JUMBO == positionType) {

            return Optional.of(stagePosition);

        }

        // Non-jumbo positions, and internal jumbos with neither a JUMBO parent nor a reference,
        // give an empty result.
        return Optional.empty();
    }

}
