/*
 * Converts payroll-month entities into response objects and merges client updates back into those
 * entities. Read paths go through mapHead: a page maps each entry to header fields only, plus
 * business-unit and labor-union statistics. The single-entry map adds attendances, three item
 * lists split by item class, and the user's wage-account figures. merge changes the given
 * PayrollMonth and WageAccount in place, in a fixed order: scalar fields first, then the
 * attendance and per-class item merges, then the wage-account merge. After that it attaches added
 * children and detaches deleted ones. The stage-wage methods form a separate, sorted read-only
 * mapping.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.employee.payroll.PayrollMonthUpdateItem;
import de.minerel.erp.common.response.employee.attendance.AttendancesListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthBusinessUnitStatisticCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthBusinessUnitStatisticsCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthLaborUnionContractStatisticCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthLaborUnionContractStatisticsCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthPageCommon;
import de.minerel.erp.common.response.employee.wagedistribution.QuotationWageDetailCommon;
import de.minerel.erp.common.response.employee.wagedistribution.StageWageCommon;
import de.minerel.erp.common.response.employee.wagedistribution.StageWageListCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.employee.QuotationWageDetail;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthBusinessUnitStatistic;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemsUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthLaborUnionContractStatistic;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccountTransaction;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is the three injected child mappers, which Lombok's constructor
 * wires in, so one instance can be shared between callers.
 */
@Log4j2
@Service
@AllArgsConstructor
public class PayrollMonthMapper {

    /**
     * Maps and merges attendances; both the detail view and merge rely on it.
     */
    private final AttendanceMapper attendanceMapper;
    /**
     * Maps and merges payroll items per item class; merge calls it once for each of the three
     * classes.
     */
    private final PayrollMonthItemMapper payrollMonthItemMapper;
    /**
     * Applies merged wage-account items to the wage account, which can change the account balance
     * that merge logs.
     */
    private final WageAccountMapper wageAccountMapper;

    /**
     * Page mapping without statistics: the two empty lists produce statistic containers whose
     * count is 0 and whose list is empty, rather than null.
     */
    @Nonnull
    public PayrollMonthPageCommon map(@NonNull final Page<PayrollMonth> page) {

        return this.map(page, ImmutableList.of(), ImmutableList.of());

    }

    /**
     * Both statistic sets are converted once, before the page is mapped. The same two objects are
     * then passed into the page response that BaseMapper builds from the page numbers and the
     * items mapped through mapHead. List entries therefore carry no attendances, items or
     * wage-account figures.
     */
    @Nonnull
    public PayrollMonthPageCommon map(@NonNull final Page<PayrollMonth> page,
                                      @NonNull final Iterable<PayrollMonthBusinessUnitStatistic> businessUnitStatistics,
                                      @NonNull final Iterable<PayrollMonthLaborUnionContractStatistic> laborUnionStatistics) {

        final PayrollMonthBusinessUnitStatisticsCommon businessUnitStatisticsCommon = this.mapBusinessUnit(businessUnitStatistics);
        final PayrollMonthLaborUnionContractStatisticsCommon laborUnionStatisticsCommon = this.mapLaborUnionContract(laborUnionStatistics);

        return BaseMapper.map(page, this::mapHead,
                              (pageNumber, pageSize, totalItemCount, totalPages, items) ->
                                      new PayrollMonthPageCommon(pageNumber,
                                                                 pageSize,
                                                                 totalPages,
                                                                 totalItemCount,
                                                                 items,
                                                                 businessUnitStatisticsCommon,
                                                                 laborUnionStatisticsCommon));
    }

    /**
     * Detail view: the header from mapHead plus child collections. fnUserReleased is handed
     * unchanged to the attendance mapper and to each of the three item-list mappings.
     */
    @Nonnull
    public PayrollMonthCommon map(@NonNull final PayrollMonth payrollMonth,
                                  @NonNull final Function<User, Boolean> fnUserReleased) {

        final PayrollMonthCommon common = this.mapHead(payrollMonth);

        // A null attendance collection is treated as empty, so the attendance mapper always
        // receives a list.
        final List<Attendance> attendances = MoreObjects.firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
        // The third argument is a predicate that returns false for every attendance.
        final AttendancesListCommon attendancesListCommon = this.attendanceMapper.map(attendances, fnUserReleased, x -> false);
        common.setAttendances(attendancesListCommon);

        // Items are split by payroll item class. An item whose class is none of the three classes
        // below, or is null, appears in no list. Example: classes [INCENTIVE_PAYMENT,
        // WAGE_ACCOUNT, INCENTIVE_PAYMENT] give 2 incentives, no auxiliary wages and 1
        // wage-account item.
        final List<PayrollMonthItem> payrollMonthItems = MoreObjects.firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());

        final List<PayrollMonthItem> incentivePayrollMonthItems = payrollMonthItems.stream()
                                                                             .filter(item -> EPayrollItemClazz.INCENTIVE_PAYMENT == item.getPayrollItemClazz())
                                                                             .collect(ImmutableList.toImmutableList());

        final List<PayrollMonthItem> auxiliaryWagePayrollMonthItems = payrollMonthItems.stream()
                                                                             .filter(item -> EPayrollItemClazz.AUXILIARY_WAGE == item.getPayrollItemClazz())
                                                                             .collect(ImmutableList.toImmutableList());

        final List<PayrollMonthItem> wageAccountPayrollMonthItems = payrollMonthItems.stream()
                                                                             .filter(item -> EPayrollItemClazz.WAGE_ACCOUNT == item.getPayrollItemClazz())
                                                                             .collect(ImmutableList.toImmutableList());

        final PayrollMonthItemListCommon incentivePayrollMonthItemsCommon =
                this.payrollMonthItemMapper.mapPayrollMonthItems(incentivePayrollMonthItems, fnUserReleased);

        common.setIncentives(incentivePayrollMonthItemsCommon);

        final PayrollMonthItemListCommon auxiliaryWagePayrollMonthItemsCommon =
                this.payrollMonthItemMapper.mapPayrollMonthItems(auxiliaryWagePayrollMonthItems, fnUserReleased);

        common.setAuxiliaryWages(auxiliaryWagePayrollMonthItemsCommon);

        final PayrollMonthItemListCommon wageAccountItems =
                this.payrollMonthItemMapper.mapPayrollMonthItems(wageAccountPayrollMonthItems, fnUserReleased);

        common.setWageAccountWages(wageAccountItems);

        // Balance and limit are set only when both the user and the user's wage account exist;
        // otherwise those two fields are left as the new PayrollMonthCommon holds them.
        final User user = payrollMonth.getUser();

        if (null != user) {

            final WageAccount wageAccount = user.getWageAccount();

            if (null != wageAccount) {

                // A null balance or limit is reported as BigDecimal.ZERO, so the detail view never
                // passes a null amount here once an account exists.
                final BigDecimal balance = MoreObjects.firstNonNull(wageAccount.getBalance(), BigDecimal.ZERO);
                final BigDecimal limit = MoreObjects.firstNonNull(wageAccount.getLimit(), BigDecimal.ZERO);

                common.setWageAccountBalance(balance);
                common.setWageAccountLimit(limit);
            }
        }

        return common;
    }

    /**
     * Builds the shared header for both read paths. Each related user, business unit or contract
     * contributes its id and name only when it is non-null, so missing relations leave those
     * fields unset instead of failing.
     */
    @Nonnull
    private PayrollMonthCommon mapHead(@NonNull final PayrollMonth payrollMonth) {

        final PayrollMonthCommon common = new PayrollMonthCommon();

        // Base fields are copied first; the id and reference id set just after it are written over
        // whatever that call put there.
        BaseMapper.map(payrollMonth, common);

        common.setId(payrollMonth.getId());
        common.setReferenceId(payrollMonth.getReferenceId());

        // A null state is reported as UNKNOWN, so the response always carries a state name.
        final EPayrollMonthState payrollMonthState = MoreObjects.firstNonNull(payrollMonth.getPayrollMonthState(),
                                                                              EPayrollMonthState.UNKNOWN);

        final String payrollMonthStateString = payrollMonthState.name();
        common.setPayrollMonthState(payrollMonthStateString);

        final User manager = payrollMonth.getManager();

        if (null != manager) {
            common.setManagerId(manager.getId());
            common.setManagerName(manager.getFullName());
        }

        final User user = payrollMonth.getUser();

        if (null != user) {
            common.setUserId(user.getId());
            common.setUserName(user.getFullName());
            common.setPersonalNumber(user.getPersonalNumber());
        }

        final BusinessUnit businessUnit = payrollMonth.getBusinessUnit();

        if (null != businessUnit) {
            common.setBusinessUnitId(businessUnit.getId());
            // The business unit's short name, not a full name, is used as the displayed name.
            common.setBusinessUnitName(businessUnit.getShortName());
            common.setBusinessUnitCostCenter(businessUnit.getCostCenter());
        }

        final LaborUnionContract laborUnionContract = payrollMonth.getLaborUnionContract();

        if (null != laborUnionContract) {
            common.setLaborUnionContractId(laborUnionContract.getId());
            common.setLaborUnionContractName(laborUnionContract.getName());
        }

        common.setCurrentWage(payrollMonth.getCurrentWage());
        common.setExportedWage(payrollMonth.getExportedWage());
        common.setAccountingMonth(payrollMonth.getAccountingMonth());

        common.setRemarks(payrollMonth.getRemarks());
        common.setCostCenter(payrollMonth.getCostCenter());

        final User releasedBy = payrollMonth.getReleasedBy();

        if (null != releasedBy) {

            common.setReleasedByUserId(releasedBy.getId());
            common.setReleasedByUserName(releasedBy.getFullName());
        }

        common.setReleasedOn(payrollMonth.getReleasedOn());

        final User exportedBy = payrollMonth.getExportedBy();

        if (null != exportedBy) {

            common.setExportedByUserId(exportedBy.getId());
            common.setExportedByUserName(exportedBy.getFullName());
        }

        common.setExportedOn(payrollMonth.getExportedOn());

        final User printedBy = payrollMonth.getSlipPrintedBy();

        if (null != printedBy) {

            common.setSlipPrintedByUserId(printedBy.getId());
            common.setSlipPrintedByUserName(printedBy.getFullName());
        }

        common.setSlipPrintedOn(payrollMonth.getSlipPrintedOn());

        return common;
    }

    /**
     * Applies an update bucket to its payroll month and returns that same entity with the
     * attendance merge result. The bucket must carry a wage account and an update item, because
     * both are dereferenced without a null check. Only added attendances are attached here; the
     * caller gets the full attendance bucket to deal with the rest.
     */
    @Nonnull
    public Pair<PayrollMonth, MergedBucket<Attendance>> merge(@NonNull final PayrollMonthUpdateBucket payrollMonthUpdateBucket) {

        final PayrollMonth payrollMonth = payrollMonthUpdateBucket.getPayrollMonth();
        final WageAccount wageAccount = payrollMonthUpdateBucket.getWageAccount();
        final PayrollMonthUpdateItem payrollMonthUpdateItem = payrollMonthUpdateBucket.getPayrollMonthUpdateItem();
        final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets = payrollMonthUpdateBucket.getAttendanceUpdateBuckets();
        final Iterable<PayrollMonthItemUpdateBucket> incentivePayrollItemsBucket = payrollMonthUpdateBucket.getIncentivePayrollItemsBuckets();
        final Iterable<PayrollMonthItemUpdateBucket> auxiliaryWagePayrollItemsBucket = payrollMonthUpdateBucket.getAuxiliaryWagePayrollItemsBuckets();
        final Iterable<PayrollMonthItemUpdateBucket> wageAccountPayrollItemsBucket = payrollMonthUpdateBucket.getWageAccountItemsUpdateBuckets();
        final String costCenter = payrollMonthUpdateBucket.getCostCenter();
        final LaborUnionContract laborUnionContract = payrollMonthUpdateBucket.getLaborUnionContract();

        // Remarks are trimmed, and null remarks are stored as an empty string.
        payrollMonth.setRemarks(StringUtils.trimToEmpty(payrollMonthUpdateItem.getRemarks()));
        // Contract and cost center are taken from the bucket as they are, so a null there clears
        // the stored value.
        payrollMonth.setLaborUnionContract(laborUnionContract);
        payrollMonth.setCostCenter(costCenter);

        final EPayrollMonthState payrollMonthState = payrollMonthUpdateBucket.getPayrollMonthState();
        payrollMonth.setPayrollMonthState(payrollMonthState);

        // The attendance merge result is logged against the payroll month before any item work
        // starts.
        final MergedBucket<Attendance> attendancesMergeBucket = this.attendanceMapper.merge(attendanceUpdateBuckets);
        MergedBucket.printMergeBucket(payrollMonth, Attendance.class, attendancesMergeBucket);

        // The existing items of each class are copied into immutable lists before the add and
        // remove loops below change the live collection. Each merge therefore compares against the
        // state before this update, and the loops never change a list that is being iterated.
        final Iterable<PayrollMonthItem> auxiliaryPayrollItems = payrollMonth.getPayrollMonthItems().stream()
                .filter(item -> EPayrollItemClazz.AUXILIARY_WAGE == item.getPayrollItemClazz())
                .collect(ImmutableList.toImmutableList());

        final Iterable<PayrollMonthItem> incentivePayrollItems = payrollMonth.getPayrollMonthItems().stream()
                .filter(item -> EPayrollItemClazz.INCENTIVE_PAYMENT == item.getPayrollItemClazz())
                .collect(ImmutableList.toImmutableList());

        final Iterable<PayrollMonthItem> wageAccountPayrollItems = payrollMonth.getPayrollMonthItems().stream()
                .filter(item -> EPayrollItemClazz.WAGE_ACCOUNT == item.getPayrollItemClazz())
                .collect(ImmutableList.toImmutableList());

        // Each merge gets its class, the existing items of that class and the client's update
        // buckets for that class, and it returns the added and deleted items that the loops below
        // apply.
        final MergedBucket<PayrollMonthItem> auxiliaryPayrollItemsMerged =
                this.payrollMonthItemMapper.merge(PayrollMonthItemsUpdateBucket.of(EPayrollItemClazz.AUXILIARY_WAGE,
                                                                                   auxiliaryPayrollItems,
                                                                                   auxiliaryWagePayrollItemsBucket));

        final MergedBucket<PayrollMonthItem> incentivePayrollItemsMerged =
                this.payrollMonthItemMapper.merge(PayrollMonthItemsUpdateBucket.of(EPayrollItemClazz.INCENTIVE_PAYMENT,
                                                                                   incentivePayrollItems,
                                                                                   incentivePayrollItemsBucket));

        final MergedBucket<PayrollMonthItem> wageAccountPayrollItemsMerged =
                this.payrollMonthItemMapper.merge(PayrollMonthItemsUpdateBucket.of(EPayrollItemClazz.WAGE_ACCOUNT,
                                                                                   wageAccountPayrollItems,
                                                                                   wageAccountPayrollItemsBucket));

        // The wage-account merge must follow the wage-account item merge, because it consumes that
        // merged bucket. Reading the balance before and after makes the log show any change that
        // merge made.
        final BigDecimal balanceBefore = wageAccount.getBalance();
        final MergedBucket<WageAccountTransaction> wageAccountTransactionsMerged =
                this.wageAccountMapper.merge(wageAccount, wageAccountPayrollItemsMerged);
        final BigDecimal balanceAfter = wageAccount.getBalance();
        log.info("Wage Account Adjusted: old: {} new: {}", balanceBefore, balanceAfter);
        MergedBucket.printMergeBucket(wageAccount, WageAccountTransaction.class, wageAccountTransactionsMerged);

        //noinspection ConstantConditions
        if (null == payrollMonth.getAttendances()) {
            // Creates the attendance list when it is missing, so the add loop below can append to
            // it.
            payrollMonth.setAttendances(Lists.newArrayList());
        }

        // Each added attendance gets its back-reference to this payroll month before it is
        // appended, so both sides of the relation agree.
        for (final Attendance item : attendancesMergeBucket.getAdded()) {
            item.setPayrollMonth(payrollMonth);
            payrollMonth.getAttendances().add(item);
        }

        //noinspection ConstantConditions
        if (null == payrollMonth.getPayrollMonthItems()) {
            // Creates the item list when it is missing, so the add loops below can append to it.
            payrollMonth.setPayrollMonthItems(Lists.newArrayList());
        }

        // The same pattern is used for every class: added items get the back-reference and are
        // appended, and deleted items have it cleared and are removed. List.remove finds the item
        // through equals and removes only the first match.
        for (final PayrollMonthItem item : incentivePayrollItemsMerged.getAdded()) {
            item.setPayrollMonth(payrollMonth);
            payrollMonth.getPayrollMonthItems().add(item);
        }

        for (final PayrollMonthItem item : incentivePayrollItemsMerged.getDeleted()) {
            item.setPayrollMonth(null);
            payrollMonth.getPayrollMonthItems().remove(item);
        }

        for (final PayrollMonthItem item : auxiliaryPayrollItemsMerged.getAdded()) {
            item.setPayrollMonth(payrollMonth);
            payrollMonth.getPayrollMonthItems().add(item);
        }

        for (final PayrollMonthItem item : auxiliaryPayrollItemsMerged.getDeleted()) {
            item.setPayrollMonth(null);
            payrollMonth.getPayrollMonthItems().remove(item);
        }

        for (final PayrollMonthItem item : wageAccountPayrollItemsMerged.getAdded()) {
            item.setPayrollMonth(payrollMonth);
            payrollMonth.getPayrollMonthItems().add(item);
        }

        for (final PayrollMonthItem item : wageAccountPayrollItemsMerged.getDeleted()) {
            item.setPayrollMonth(null);
            payrollMonth.getPayrollMonthItems().remove(item);
        }

        // The returned pair holds the same payroll month instance that was passed in the bucket,
        // now modified, together with the attendance merge result.
        return Pair.of(payrollMonth, attendancesMergeBucket);
    }

    /**
     * Maps each stage wage and sorts the results by ascending quotation number.
     * Comparator.comparing throws a NullPointerException if any mapped entry has a null quotation
     * number. The count passed to the list equals the number of entries, and empty input gives 0.
     */
    @Nonnull
    public StageWageListCommon mapStageWages(@NonNull final Iterable<StageWage> quotationWages) {

        final ImmutableList<StageWageCommon> stageWageCommons =
                IterableHelper.stream(quotationWages)
                         .map(this::mapQuotationWage)
                         .sorted(Comparator.comparing(StageWageCommon::getQuotationNumber))
                         .collect(ImmutableList.toImmutableList());

        return new StageWageListCommon(Iterables.size(stageWageCommons), stageWageCommons);
    }

    /**
     * Copies one stage wage field by field. The stage number goes into the qentity-number field,
     * and the measurement and paid wage sums go into the overall and paid amounts.
     */
    @Nonnull
    private StageWageCommon mapQuotationWage(@NonNull final StageWage stageWage) {

        final StageWageCommon common = new StageWageCommon();

        common.setQuotationNumber(stageWage.getQuotationNumber());
        common.setQentityNumber(stageWage.getStageNumber());
        common.setAlias(stageWage.getStageAlias());

        common.setVersion(stageWage.getStageVersion());
        common.setProjectName(stageWage.getProjectName());
        common.setProjectReferenceId(stageWage.getProjectReferenceId());
        common.setHasFuturePayments(stageWage.isHasFuturePayments());

        common.setAmountAvailableWithoutFuturePayments(stageWage.getAmountAvailableWithoutFuturePayments());
        common.setAmountOverall(stageWage.getMeasurementWagesSum());
        common.setAmountPaid(stageWage.getPaidWagesSum());
        // The four availability amounts stay separate fields: overall, without the accounting
        // month, without this month, and without the payroll month. Each one is copied from its
        // own getter, and none is computed here.
        common.setAmountAvailable(stageWage.getWageAvailableOverallSum());
        common.setAmountAvailableWithoutAccountingMonth(stageWage.getWageAvailableOverallWithoutAccountingMonthSum());
        common.setAmountAvailableWithoutThisMonth(stageWage.getWageAvailableOverallWithoutThisMonthSum());
        common.setAmountAvailableWithoutPayrollMonth(stageWage.getWageAvailableOverallWithoutPayrollMonth());

        // The details are mapped in their source order; only the outer stage list is sorted.
        final Iterable<QuotationWageDetailCommon> details = this.mapQuotationWageDetail(stageWage.getDetails());
        common.setDetails(details);

        return common;
    }

    /**
     * Maps each detail through the single-detail overload into an immutable list; an empty input
     * gives an empty list.
     */
    @Nonnull
    private Iterable<QuotationWageDetailCommon> mapQuotationWageDetail(@NonNull final Iterable<QuotationWageDetail> details) {

        return IterableHelper.stream(details)
                       .map(this::mapQuotationWageDetail)
                       .collect(ImmutableList.toImmutableList());
    }

    /**
     * Copies three fields from one detail: measurement number, overall incentive wage and
     * accounting month.
     */
    @Nonnull
    private QuotationWageDetailCommon mapQuotationWageDetail(@NonNull final QuotationWageDetail detail) {

        final QuotationWageDetailCommon common = new QuotationWageDetailCommon();

        common.setMeasurementNumber(detail.getMeasurementNumber());
        common.setIncentiveWageOverall(detail.getIncentiveWageOverall());
        common.setAccountingMonth(detail.getAccountingMonth());

        return common;
    }

    /**
     * Wraps the mapped business-unit statistics with their count; empty input gives count 0 and an
     * empty list.
     */
    @Nonnull
    private PayrollMonthBusinessUnitStatisticsCommon mapBusinessUnit(@NonNull final Iterable<PayrollMonthBusinessUnitStatistic> payrollMonthStatistics) {

        final ImmutableList<PayrollMonthBusinessUnitStatisticCommon> commons =
                IterableHelper.stream(payrollMonthStatistics)
                        .map(this::map)
                        .collect(ImmutableList.toImmutableList());

        return new PayrollMonthBusinessUnitStatisticsCommon(Iterables.size(commons), commons);
    }

    /**
     * Passes the statistic's values unchanged, including percent and cost center, so any
     * calculation happens before this mapper.
     */
    @Nonnull
    private PayrollMonthBusinessUnitStatisticCommon map(@NonNull final PayrollMonthBusinessUnitStatistic payrollMonthStatistic) {

        return PayrollMonthBusinessUnitStatisticCommon.of(payrollMonthStatistic.getId(),
                                                payrollMonthStatistic.getName(),
                                                payrollMonthStatistic.getExpected(),
                                                payrollMonthStatistic.getAvailable(),
                                                payrollMonthStatistic.getPercent(),
                                                payrollMonthStatistic.getCostCenter());
    }

    /**
     * Same wrapping as for business units, but for labor-union contract statistics.
     */
    @Nonnull
    private PayrollMonthLaborUnionContractStatisticsCommon mapLaborUnionContract(@NonNull final Iterable<PayrollMonthLaborUnionContractStatistic> payrollMonthStatistics) {

        final ImmutableList<PayrollMonthLaborUnionContractStatisticCommon> commons =
                IterableHelper.stream(payrollMonthStatistics)
                        .map(this::map)
                        .collect(ImmutableList.toImmutableList());

        return new PayrollMonthLaborUnionContractStatisticsCommon(Iterables.size(commons), commons);
    }

    /**
     * Passes the same values as the business-unit overload but without a cost center, which this
     * response type does not take.
     */
    @Nonnull
    private PayrollMonthLaborUnionContractStatisticCommon map(@NonNull final PayrollMonthLaborUnionContractStatistic payrollMonthStatistic) {

        return PayrollMonthLaborUnionContractStatisticCommon.of(payrollMonthStatistic.getId(),
                                                      payrollMonthStatistic.getName(),
                                                      payrollMonthStatistic.getExpected(),
                                                      payrollMonthStatistic.getAvailable(),
                                                      payrollMonthStatistic.getPercent());
    }
}
