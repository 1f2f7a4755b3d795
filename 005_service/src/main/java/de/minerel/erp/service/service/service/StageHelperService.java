package de.minerel.erp.service.service.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderBudgetCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderBudgetListCommon;
import de.minerel.erp.service.model.internal.quotation.StageBudget;
import de.minerel.erp.service.model.internal.quotation.StageBudgetResult;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.psx.PsxReleaseOrderClientService;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Budget selection for stages and recognition of entity, stage and cost unit numbers typed into
 * queries.
 */
@Service
public class StageHelperService
    {

    private final ConfigService configService;
    private final StageHandler stageHandler;

    /**
     * Patterns without the prefix: bare digits only, six for an entity number and ten for a stage
     * number.
     */
    private final Pattern entityNumberWOQMatcher = Pattern.compile("[0-9]{6}");
    private final Pattern stageNumberWOQMatcher  = Pattern.compile("[0-9]{10}");

    private final PsxReleaseOrderClientService psxReleaseOrderClientService;

    /*
     * This special matcher must be initialized lazily, since it depends
     * on the stage number prefix that is configurable.
     */
    private Pattern entityNumberWQMatcher = null;
    private Pattern stageNumberWQMatcher  = null;

    @Autowired
    public StageHelperService(final ConfigService configService,
                              final StageHandler stageHandler,
                              final PsxReleaseOrderClientService psxReleaseOrderClientService)
    {
        this.configService              = configService;
        this.stageHandler               = stageHandler;
        this.psxReleaseOrderClientService = psxReleaseOrderClientService;
    }

    /**
     * Returns a Predicate term, that can be used to filter
     * a list of {@link StageBudget} to get only relevant
     * stages for budget calculation.<br>
     * For information about how to use this preconfigured predicate
     * have a look to any place where it is being used.
     *
     * @return see description above
     */
    private static Predicate<StageBudget> stageBudgetFN()
    {
        return (item) ->
            {
            final boolean isCommType = Iterables.contains(EQStageType.BUDGET_TYPES_COMMISSION, item.getStageType());
            final boolean isAddType  = Iterables.contains(EQStageType.BUDGET_TYPES_ADDENDUM, item.getStageType());
            // Commission types always count. Addenda count only when flagged budget relevant, and
            // a null flag counts as not relevant.
            return isCommType || (isAddType && MoreObjects.firstNonNull(item.getFlagBudgetRelevant(), false));
            };
    }

    /**
     * Returns the BigDecimal value to be used by each element item
     * of traversed predicates on adding up all budget values.
     * this value will be ZERO if non is set.
     */
    private static final Function<StageBudget, BigDecimal> FN = (input) ->
    {
    final BigDecimal orderValue         = input.getOrderValue();
    final BigDecimal orderValueEstimate = input.getOrderValueEstimate();

    // A final order value wins over the estimate. If both are null the stage adds zero. Example:
    // order value null and estimate 50 gives 50.
    return (null != orderValue) ? orderValue : ((null != orderValueEstimate) ? orderValueEstimate : BigDecimal.ZERO);
    };

    /**
     * Calculates the budget value currently visible in the
     * current version of the given stage merged with all <b>commission</b>
     * stages of the same Entity.
     * Of all addendums only those will be considered that are marked as flagBudgetRelevant.
     *
     * @param stage Stage to be considered. May be a commission stage or a sub stage (addendum, additional-desire, ...),
     *              in both cases the correct set of budget relevant stage values are selected.
     * @return The sum of the order values (or their estimates) of all budget relevant stages.
     */
    @Nonnull
    public BigDecimal budget(@NonNull final Quotation stage)
    {
    final Iterable<StageBudget> stageBudgets = budgets(stage)
        .getStageBudgets();

    // No relevant stages gives ZERO, never null.
    return Streams.stream(stageBudgets)
        .map(FN)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Returns all known {@link StageBudget} items that are related to the given stage
     * so that it possible to perform calculations over budget values.<br>
     * The selection of stages to be returned follows the following rules:
     *
     * <table>
     *     <tr>
     *         <td>Stage Type</td>
     *         <td>Cross Version Budget Value marked</td>
     *         <td>Commission Type</td>
     *         <td>Released Output</td>
     *     </tr>
     *     <tr>
     *         <td>Commission</td>
     *         <td>yes</td>
     *         <td>!= Release order contract</td>
     *         <td>All stages merged over time until the current active stage</td>
     *     </tr>
     *     <tr>
     *         <td>Commission</td>
     *         <td>no</td>
     *         <td>!= Release order contract</td>
     *         <td>All stages of the current stages version merged with all
     *         addendums of the same version marked as 'flagBudgetRelevant'.</td>
     *     </tr>
     *     <tr>
     *         <td>any</td>
     *         <td>any</td>
     *         <td>== Release order contract</td>
     *         <td>Sum of the existing release orders
     *         related to the given stage
     *     </tr>
     *     <tr>
     *         <td>Sub-Stages</td>
     *         <td>any</td>
     *         <td>!= Release order contract</td>
     *         <td>Just the given Stage, including
     *         estimated and final orderValues</td>
     *     </tr>
     * </table>
     *
     * @return A {@link StageBudgetResult} object, that provides access on Budget related
     * {@link StageBudget}s in two different view.
     */
    @Nonnull
    public StageBudgetResult budgets(@NonNull final Quotation stage)
    {
    final EQStageType stageType      = stage.getStageType();
    final EQStageState stageState    = stage.getStageState();
    final ECommissionType commissionType = stage.getCommissionType();

    final boolean isCommission              = EQStageType.COMMISSION == stageType;
    final boolean isReleaseOrderContract    = ECommissionType.RELEASE_ORDER_CONTRACT == commissionType;

    // The four branches cover every combination of the commission and release order contract
    // flags, and each one returns.
    if (isCommission && !isReleaseOrderContract)
        {
        // Commission stage, but not a release order contract
        final boolean flagCrossVersionOrderValue = MoreObjects.firstNonNull(stage.getFlagCrossVersionOrderValue(), false);

        if (flagCrossVersionOrderValue)
            {
            // If this flag is set,
            // we will sum up all places where this orderValue or its estimate is discoverable,
            final QEntity entity = stage.getQEntity();
            final Iterable<StageBudget> allBudgets = (null == entity) ? ImmutableList.of() : this.stageHandler.budgets(
                ImmutableList.of(),
                ImmutableSet.of(entity),
                EQStageType.BUDGET_TYPES_ALL,
                EQStageState.BUDGET_STATES__IGNORE_VERSION
                                                                              );

            final ImmutableList<StageBudget> stageBudgets = Streams.stream(allBudgets)
                .filter(stageBudgetFN())
                .collect(ImmutableList.toImmutableList());

            return StageBudgetResult.of(stageBudgets, allBudgets);
            }
        else
            {
            // Get The current version that this commission is currently referenced by
            final Integer version = stage.getVersion();

            final QEntity entity = stage.getQEntity();

            // A stage without an entity yields empty budget lists rather than a query.
            final Iterable<StageBudget> allBudgets = (null != entity)
                                                        ? this.stageHandler.budgets(
                ImmutableList.of(),
                ImmutableSet.of(entity),
                EQStageType.BUDGET_TYPES_ALL,
                EQStageState.BUDGET_STATES__CONSIDER_VERSION
                                                                                   )
                                                        : ImmutableList.of();

            final ImmutableList<StageBudget> stageBudgets = Streams.stream(allBudgets)
                .filter(stageBudgetFN())
                .filter((item) -> Objects.equals(version, item.getVersion()))
                .collect(ImmutableList.toImmutableList());

            return StageBudgetResult.of(stageBudgets, allBudgets);
            }
        }
    else if (!isCommission && !isReleaseOrderContract)
        {
        // Any type but commission-stage without release-order type must be
        // streamed as-it-is directly into budget calculations
        final long stageId       = stage.getId();
        final Integer version    = stage.getVersion();
        // Null flags are stored as false, so StageBudget never carries a null for them.
        final Boolean flagBudgetRelevant = MoreObjects.firstNonNull(stage.getFlagBudgetRelevant(), false);
        final Boolean flagCrossVersionOrderValue = MoreObjects.firstNonNull(stage.getFlagCrossVersionOrderValue(), false);

        final StageBudget stageBudget = new StageBudget(
            stageId,
            version,
            stageType,
            stageState,
            flagBudgetRelevant,
            flagCrossVersionOrderValue,
            // Values for budget calculations
            stage.getOrderValue(),
            stage.getOrderValueEstimate(),
            // Budget allowance, when defined
            stage.getBudgetAllowedOverdraftPercent(),
            stage.getBudgetAllowedOverdraftValue()
        );

        // The single stage serves as both the filtered and the full view.
        return StageBudgetResult.of(ImmutableSet.of(stageBudget),
                                    ImmutableSet.of(stageBudget));
        }
    else if (isCommission && isReleaseOrderContract)
        {
        // Actual call off contracts are placed under COMMISSION STAGES
        final boolean flagCrossVersionOrderValue = MoreObjects.firstNonNull(stage.getFlagCrossVersionOrderValue(), false);

        if (flagCrossVersionOrderValue)
            {
            // returns all available release orders merged to a compact budget value
            final BigDecimal totalOrderValue         = calculateOrderValueFromReleaseOrders(stage, true);
            final BigDecimal totalOrderValueEstimate = calculateEstimateFromReleaseOrders(stage, true);

            final StageBudget stageBudget = new StageBudget(
                stage.getId(),
                stage.getVersion(),
                stageType,
                stageState,
                true,
                flagCrossVersionOrderValue,
                totalOrderValue,
                totalOrderValueEstimate,
                stage.getBudgetAllowedOverdraftPercent(),
                stage.getBudgetAllowedOverdraftValue()
            );

            return StageBudgetResult.of(ImmutableSet.of(stageBudget),
                                        ImmutableSet.of(stageBudget));
            }
        else
            {
            // returns all available release orders merged to a compact budget value
            final BigDecimal totalOrderValue         = calculateOrderValueFromReleaseOrders(stage, false);
            final BigDecimal totalOrderValueEstimate = calculateEstimateFromReleaseOrders(stage, false);

            final StageBudget stageBudget = new StageBudget(
                stage.getId(),
                stage.getVersion(),
                stageType,
                stageState,
                true,
                flagCrossVersionOrderValue,
                totalOrderValue,
                totalOrderValueEstimate,
                stage.getBudgetAllowedOverdraftPercent(),
                stage.getBudgetAllowedOverdraftValue()
            );

            return StageBudgetResult.of(ImmutableSet.of(stageBudget),
                                        ImmutableSet.of(stageBudget));
            }
        }
    else if (!isCommission && isReleaseOrderContract)
        {
        // A release order budget.
        // returns ONLY the RELEASE ORDER budget value without any commission or version influence.
        final BigDecimal totalOrderValue         = calculateOrderValueFromReleaseOrders(stage, false);
        final BigDecimal totalOrderValueEstimate = calculateEstimateFromReleaseOrders(stage, false);

        final StageBudget stageBudget = new StageBudget(
            stage.getId(),
            stage.getVersion(),
            stageType,
            stageState,
            true,
            false,
            totalOrderValue,
            totalOrderValueEstimate,
            stage.getBudgetAllowedOverdraftPercent(),
            stage.getBudgetAllowedOverdraftValue()
        );

        return StageBudgetResult.of(ImmutableSet.of(stageBudget),
                                    ImmutableSet.of(stageBudget));
        }

    // Reached only if the branches above stop covering all four flag combinations.
    throw new IllegalStateException("Unhandled combination of stageType and commissionType.");
    }

    @Nonnull
    private BigDecimal calculateOrderValueFromReleaseOrders(@NonNull final Quotation stage,
                                                            final boolean ignoreVersion)
    {
    final ExtPsxReleaseOrderBudgetListCommon allBudgets = this.psxReleaseOrderClientService.budgets(stage.getId());
    // Items without an order value are skipped. With no items the sum is ZERO.
    final BigDecimal sumBudget = allBudgets.getItems()
        .stream()
        .map(ExtPsxReleaseOrderBudgetCommon::getOrderValue)
        .filter(Objects::nonNull)
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    return sumBudget;
    }

    private BigDecimal calculateEstimateFromReleaseOrders(Quotation stage, boolean ignoreVersion)
    {
    return BigDecimal.ZERO;
    }

    /**
     * Returns a precompiled entityNumberWQMatcher.
     * This special matcher must be initialized lazily, since it depends
     * on the stage number prefix that is configurable.
     *
     * @return see description above
     */
    @Nonnull
    public Pattern entityNumberWQMatcher()
    {
    // Compiled on first use and then cached, so the prefix is read from the configuration only
    // once. Later prefix changes are not picked up.
    if (null == this.entityNumberWQMatcher)
        {
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();
        this.entityNumberWQMatcher = Pattern.compile("(?i)" + stageOrEntityNumberPrefix + "[0-9]{6}");
        }
    return this.entityNumberWQMatcher;
    }

    /**
     * Returns a precompiled stageNumberWQMatcher.
     * This special matcher must be initialized lazily, since it depends
     * on the stage number prefix that is configurable.
     *
     * @return see description above
     */
    @Nonnull
    public Pattern stageNumberWQMatcher()
    {
    // Same lazy caching as the entity matcher, using the same prefix followed by ten digits.
    if (null == this.stageNumberWQMatcher)
        {
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();
        this.stageNumberWQMatcher = Pattern.compile("(?i)" + stageOrEntityNumberPrefix + "[0-9]{10}");
        }
    return this.stageNumberWQMatcher;
    }

    /**
     * Checks, if the query string matches an entity number pattern:
     * either the configured prefix and 6 digits or simply 6 digits, alone.
     *
     * @param query query string to check whether it matches
     * @return true, if it matches, else false
     */
    public boolean entityNumberPattern(@NonNull final String query)
    {
    final int length = StringUtils.length(query);
    // The length check runs before the regex, so the prefixed pattern is built only for a seven
    // character query. For example "q123456" can match only when the configured prefix is one
    // character long.
    return (length == 7 && entityNumberWQMatcher().matcher(StringUtils.lowerCase(query)).matches()) ||
        (length == 6 && entityNumberWOQMatcher.matcher(StringUtils.lowerCase(query)).matches());
    }

    public boolean stageNumberPattern(final String query)
    {
    final int length = StringUtils.length(query);

    return (length == 11 && stageNumberWQMatcher().matcher(query).matches()) ||
        (length == 10 && stageNumberWOQMatcher.matcher(query).matches());
    }

    public static final Pattern COST_UNIT_NUMBER_WD_MATCHER = Pattern.compile("[0-9]{2}/[0-9]{3}/[0-9]{3}");
    /**
     * Equivalent to eight digits in a row, the cost unit written without division marks.
     */
    public static final Pattern COST_UNIT_NUMBER_WOD_MATCHER = Pattern.compile("[0-9]{2}[0-9]{3}[0-9]{3}");

    public boolean costUnitNumberPattern(@NonNull final String query)
    {
    final int length = StringUtils.length(query);

    // Ten characters means the form with slashes, e.g. "12/345/678". Eight means the bare digits,
    // e.g. "12345678".
    return (length == 10 && COST_UNIT_NUMBER_WD_MATCHER.matcher(query).matches()) ||
        (length == 8 && COST_UNIT_NUMBER_WOD_MATCHER.matcher(query).matches());
    }

    /**
     * Method extracts the costUnit from a value, that may be both:
     * Either a valid stageNumber with quotation prefix or a valid costUnitNumber either with and without division marks.
     *
     * @param costUnitCandidate object that may contain the costUnit in each variable described above.
     *
     * @return extracted cost unit without any modifier letters.
     */
    @Nonnull
    public String costUnit(@NonNull final String costUnitCandidate)
    {
    final boolean isStageNumberPattern = stageNumberPattern(costUnitCandidate);
    final boolean isCostUnitNumberPattern = costUnitNumberPattern(costUnitCandidate);

    String costUnit = costUnitCandidate;
    if (isStageNumberPattern)
        {
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();

        // A stage number loses the configured prefix. The cost unit branch below starts again from
        // the untouched candidate, and a value matching neither pattern is returned as given.
        costUnit = StringUtils.removeStartIgnoreCase(costUnitCandidate, stageOrEntityNumberPrefix);
        }
    if (isCostUnitNumberPattern)
        {
        // Division marks are dropped, e.g. "12/345/678" becomes "12345678". The lengths keep the
        // two patterns apart: a ten character value with slashes is a cost unit and ten digits are
        // a stage number.
        costUnit = StringUtils.remove(costUnitCandidate, "/");
        }

    return costUnit;
    }

    }
