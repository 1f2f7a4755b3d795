/*
 * Turns payroll month item entities, squad leader attendances and grouped payroll items into the
 * response objects sent to clients, and merges client update requests back onto payroll month item
 * entities. The read paths map each entity to a common object, order the list with one of the two
 * static comparators and wrap it with its size. The write path, merge, splits an update request
 * into items to add, update and delete. It reuses the private per-item merge for adds and updates,
 * and passes removed items to the persistence helper. Cost centres are looked up per accounting
 * month through EmployeeHelper and fall back to "n/a" when none is found. Wage account items get
 * special sender and recipient labels in both the list view and the project based export.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemGroupCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemGroupListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;
import de.minerel.erp.common.response.employee.payroll.SquadLeaderWageAggregatedCommon;
import de.minerel.erp.common.response.employee.payroll.SquadLeaderWageCommon;
import de.minerel.erp.common.response.employee.payroll.SquadLeaderWageListCommon;
import de.minerel.erp.common.response.employee.payroll.WagesAssignedToPayrollCommon;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemsUpdateBucket;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthItemGroupBU;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthItemGroupCC;
import de.minerel.erp.service.model.internal.payroll.ProjectBasedWageIncentiveWageItem;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthMessageKeys;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.StandardPersistenceHelper;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * This Mapper contains functions to transform {@link PayrollMonthItem}s to either {@link PayrollMonthItemListCommon} or
 * {@link PayrollMonthItemGroupListCommon}s.
 * <p>
 * Payroll month item lists are sorted based on their {@link PayrollMonthItem#getSequentialNumber}s and "in a second step"
 * based on their {@link PayrollMonthItem#getId}s
 */
@Service
public class PayrollMonthItemMapper {

    /**
     * Shown as the counterparty, and used as the default stage number, for wage account items in
     * mapToProjectBasedWageIncentiveWageItem; the client list built in mapPayrollMonthItem uses
     * localised labels from the message service instead.
     */
    public final static String WAGE_ACCOUNT_NAME = "Guthaben";

    /**
     * Told about changed entities by the private merge and about removed ones by the public merge;
     * all three collaborators are set once by the constructor at the end of the class.
     */
    private final StandardPersistenceHelper standardPersistenceHelper;
    /**
     * Supplies the fresh PayrollMonthItem instance that merge fills for each added bucket.
     */
    private final EntityFactory entityFactory;
    /**
     * Resolves the wage account, deposit and payout labels used for wage account items in
     * mapPayrollMonthItem.
     */
    private final MessageService messageService;

    /**
     * Natural ordering that places null after every non-null value, so both comparators accept a
     * missing sequence number, id, date or name without throwing.
     */
    private final static Ordering<Comparable<?>> COMPARABLE_ORDERING = Ordering.natural()
            .nullsLast();

    /**
     * Orders by sequential number first and uses the id only to break ties, nulls last on both
     * keys. Example: (seq 1, id 7), (seq 1, id 3) and (seq null, id 1) sort as id 3, id 7, id 1,
     * because the null sequence number already loses before ids are compared.
     */
    private final static Comparator<PayrollMonthItemCommon> PAYROLL_ITEM_COMPARATOR = (left, right) -> {
        final Integer sequentialNumberLeft = left.getSequentialNumber();
        final Integer sequentialNumberRight = right.getSequentialNumber();

        final int compareResult1st = COMPARABLE_ORDERING.compare(sequentialNumberLeft, sequentialNumberRight);

        if (0 == compareResult1st) {
            final Long idLeft = left.getId();
            final Long idRight = right.getId();
            return COMPARABLE_ORDERING.compare(idLeft, idRight);
        } else {
            return compareResult1st;
        }
    };

    /**
     * Orders squad leader wages by date and, on the same date, by the sender's full name, nulls
     * last on both keys. Two entries on the same day keep their senders in alphabetical order, and
     * an entry without a date comes after all dated ones.
     */
    private final static Comparator<SquadLeaderWageCommon> SQUAD_LEADER_WAGE_COMPARATOR = (left, right) -> {
        final LocalDate dateLeft = left.getDate();
        final LocalDate dateRight = right.getDate();

        final int compareResult1st = COMPARABLE_ORDERING.compare(dateLeft, dateRight);

        if (0 == compareResult1st) {
            final String nameLeft = left.getFromEmployeeFullName();
            final String nameRight = right.getFromEmployeeFullName();
            return COMPARABLE_ORDERING.compare(nameLeft, nameRight);
        } else {
            return compareResult1st;
        }
    };

    /**
     * Maps every item first and sorts the mapped commons rather than the entities, so the
     * comparator sees the sequential number and id copied onto each common. The returned count
     * equals the list size; an empty input yields a count of 0 and an empty list.
     */
    @Nonnull
    public PayrollMonthItemListCommon mapPayrollMonthItems(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
                                                           @NonNull final Function<User, Boolean> fnUserReleased
    ) {
        final ImmutableList<PayrollMonthItemCommon> payrollMonthItemCommons = IterableHelper.stream(payrollMonthItems)
                .map(item -> mapPayrollMonthItem(item, fnUserReleased))
                .sorted(PAYROLL_ITEM_COMPARATOR)
                .collect(ImmutableList.toImmutableList());

        return new PayrollMonthItemListCommon(Iterables.size(payrollMonthItemCommons), payrollMonthItemCommons);
    }

    /**
     * Builds the client view of one item. The payroll month must be set, since its user becomes
     * the sender and its accounting month selects which cost centre EmployeeHelper reports. Sender
     * and recipient data are filled differently for wage account items, and linked quotation and
     * project data are added last.
     */
    @Nonnull
    private PayrollMonthItemCommon mapPayrollMonthItem(@NonNull final PayrollMonthItem payrollMonthItem,
                                                       @NonNull final Function<User, Boolean> fnUserReleased) {

        final PayrollMonth payrollMonth = payrollMonthItem.getPayrollMonth();

        final User sender = payrollMonth.getUser();
        final User recipient = payrollMonthItem.getRecipient();

        final PayrollItemType payrollItemType = payrollMonthItem.getPayrollItemType();

        final EPayrollItemClazz payrollItemClazz;
        // A null clazz is shown as UNKNOWN, so the name() call and the class comparison below
        // never see null.
        payrollItemClazz = MoreObjects.firstNonNull(payrollMonthItem.getPayrollItemClazz(), EPayrollItemClazz.UNKNOWN);

        final LocalDate accountingMonth = payrollMonth.getAccountingMonth();

        final PayrollMonthItemCommon common = new PayrollMonthItemCommon();

        // Runs before the explicit setters, so any field it fills that is also set below ends up
        // with the value set here.
        BaseMapper.map(payrollMonthItem, common);

        common.setId(payrollMonthItem.getId());
        common.setReferenceId(payrollMonthItem.getReferenceId());
        common.setPayrollMonthId(payrollMonth.getId());
        if (null != payrollItemType) {
            common.setPayrollItemTypeId(payrollItemType.getId());
            common.setPayrollItemTypeName(payrollItemType.getName());
        }
        common.setPayrollItemClazz(payrollItemClazz.name());
        common.setValue(payrollMonthItem.getValue());
        common.setRemarks(payrollMonthItem.getRemarks());
        common.setSequentialNumber(payrollMonthItem.getSequentialNumber());
        common.setCostCenterSquad(payrollMonthItem.getCostCenterSquad());

        // In this branch the payroll month user and the recipient are dereferenced without a null
        // check, and the item value is read for the sign test, so wage account items need all
        // three to be set.
        if (payrollItemClazz == EPayrollItemClazz.WAGE_ACCOUNT) {

            final String senderUserCostCenter;
            senderUserCostCenter = EmployeeHelper.currentCostCenterNotFailing(sender, accountingMonth, true)
                    .orElse("n/a");

            final String recipientUserCostCenter;
            recipientUserCostCenter = EmployeeHelper.currentCostCenterNotFailing(recipient, accountingMonth, true)
                    .orElse("n/a");

            final String wageAccountLabel = messageService.get(EPayrollMonthMessageKeys.WAGE_ACCOUNT);
            final String depositLabel = messageService.get(EPayrollMonthMessageKeys.WAGE_ACCOUNT__DEPOSIT);
            final String payoutLabel = messageService.get(EPayrollMonthMessageKeys.WAGE_ACCOUNT__PAYOUT);

            // A negative value is a deposit into the wage account: the sender keeps their real
            // name, the recipient is shown as the wage account label and the remarks become the
            // deposit label. Zero or a positive value is a payout: the sender is shown as the wage
            // account label and the recipient keeps their name. Example: -50 shows the employee
            // paying into the account, 50 shows the account paying the employee.
            final boolean toWageAccount = payrollMonthItem.getValue().compareTo(BigDecimal.ZERO) < 0;

            final String senderFullName = toWageAccount ? sender.getFullName() : wageAccountLabel;

            final String recipientFullName = toWageAccount ? wageAccountLabel : recipient.getFullName();

            final String remarks = toWageAccount ? depositLabel : payoutLabel;

            common.setSenderUserId(sender.getId());
            common.setSenderUserPersonalNumber(sender.getPersonalNumber());
            common.setSenderUserCostCenter(senderUserCostCenter);
            common.setSenderUserFullName(senderFullName);

            // Overwrites the remarks copied from the entity earlier, so wage account items show
            // the deposit or payout label instead of their stored remarks.
            common.setRemarks(remarks);

            common.setRecipientUserId(recipient.getId());
            common.setRecipientUserFullName(recipientFullName);
            common.setRecipientUserPersonalNumber(recipient.getPersonalNumber());
            // The release flag comes from the caller's function, applied to the recipient in the
            // same way in both branches.
            common.setFlagRecipientUserHasReleased(fnUserReleased.apply(recipient));
            common.setRecipientUserCostCenter(recipientUserCostCenter);
        } else {
            // Items of other classes may lack a sender or recipient; the matching fields,
            // including the release flag, then stay unset on the common.
            if (null != sender) {
                common.setSenderUserId(sender.getId());
                common.setSenderUserFullName(sender.getFullName());
                common.setSenderUserPersonalNumber(sender.getPersonalNumber());

                final String senderUserCostCenter;
                senderUserCostCenter = EmployeeHelper.currentCostCenterNotFailing(sender, accountingMonth, true)
                        .orElse("n/a");

                common.setSenderUserCostCenter(senderUserCostCenter);
            }

            if (null != recipient) {
                common.setRecipientUserId(recipient.getId());
                common.setRecipientUserFullName(recipient.getFullName());
                common.setRecipientUserPersonalNumber(recipient.getPersonalNumber());
                common.setFlagRecipientUserHasReleased(fnUserReleased.apply(recipient));

                final String recipientUserCostCenter;
                recipientUserCostCenter = EmployeeHelper.currentCostCenterNotFailing(recipient, accountingMonth, true)
                        .orElse("n/a");

                common.setRecipientUserCostCenter(recipientUserCostCenter);
            }
        }

        // A linked quotation wins over the free-text quotation number stored on the item; its
        // alias and Q number are trimmed, with null becoming an empty string. The stored number is
        // copied only when no quotation is linked.
        final Quotation stage = payrollMonthItem.getQuotation();
        if (null != stage) {
            common.setQuotationNumber(stage.getQuotationNumber());
            common.setQuotationId(stage.getId());
            common.setAlias(StringUtils.trimToEmpty(stage.getAlias()));
            common.setQentityNumber(StringUtils.trimToEmpty(stage.getQNumber()));
        } else {
            common.setQuotationNumber(payrollMonthItem.getQuotationNumber());
        }

        // Project fields stay unset when no project is linked; otherwise name and reference id are
        // trimmed, with null becoming an empty string.
        final Project project = payrollMonthItem.getProject();

        if (null != project) {
            common.setProjectId(project.getId());
            common.setProjectName(StringUtils.trimToEmpty(project.getName()));
            common.setProjectReferenceId(StringUtils.trimToEmpty(project.getReferenceId()));
        }

        return common;
    }

    /**
     * Reconciles the stored items of a payroll month with the requested ones. Buckets without an
     * entity become new items. Buckets whose update id matches a stored item are merged onto the
     * entity the bucket carries. Stored items that no bucket names are marked deleted. The three
     * lists are returned separately in one bucket.
     */
    @Nonnull
    public MergedBucket<PayrollMonthItem> merge(@NonNull final PayrollMonthItemsUpdateBucket payrollMonthItemsUpdateBucket) {

        final Iterable<PayrollMonthItemUpdateBucket> payrollMonthItemUpdateBuckets;
        payrollMonthItemUpdateBuckets = payrollMonthItemsUpdateBucket.getPayrollMonthItemUpdateBuckets();

        final Iterable<PayrollMonthItem> payrollMonthItems = payrollMonthItemsUpdateBucket.getPayrollMonthItems();
        final Map<Long, PayrollMonthItem> payrollMonthItemsExistingById;
        // Collectors.toMap throws IllegalStateException when two stored items share an id, so
        // stored ids must be unique.
        payrollMonthItemsExistingById = IterableHelper.stream(payrollMonthItems)
                .collect(Collectors.toMap(PayrollMonthItem::getId, item -> item));

        // A bucket without an entity is treated as a new item, whatever id its update item
        // carries.
        final Iterable<PayrollMonthItemUpdateBucket> payrollItemsToAdd = IterableHelper.stream(payrollMonthItemUpdateBuckets)
                .filter(item -> null == item.getPayrollMonthItem())
                .collect(ImmutableList.toImmutableList());

        // Keyed on the id from the update item, not on the entity's own id; two buckets with the
        // same update id make toMap throw.
        final Map<Long, PayrollMonthItemUpdateBucket> updateBucketsByID = IterableHelper.stream(payrollMonthItemUpdateBuckets)
                .filter(item -> null != item.getPayrollMonthItem())
                .collect(Collectors.toMap(item -> item.getPayrollItemUpdateItem()
                        .getId(), item -> item));

        final Set<Long> payrollMonthItemIdsExisting = payrollMonthItemsExistingById.keySet();
        final Set<Long> payrollMonthItemIdsToUpdate = updateBucketsByID.keySet();

        // Both results are Guava views over the two key sets. A bucket whose update id matches no
        // stored item falls in neither set, so it is neither merged nor added. Example: stored ids
        // {1, 2, 3} and update ids {2, 3, 9} give toUpdate {2, 3} and toRemove {1}, and id 9 takes
        // no part.
        final Set<Long> toUpdate = Sets.intersection(payrollMonthItemIdsToUpdate, payrollMonthItemIdsExisting);
        final Set<Long> toRemove = Sets.difference(payrollMonthItemIdsExisting, payrollMonthItemIdsToUpdate);

        //
        // -- add items
        //
        final ImmutableList.Builder<PayrollMonthItem> addedBuilder = ImmutableList.builder();

        for (final PayrollMonthItemUpdateBucket bucket : payrollItemsToAdd) {
            // Each new entity comes from the entity factory and has its fields filled by the
            // private merge.
            final PayrollMonthItem payrollMonthItem = this.entityFactory.payrollMonthItem();
            addedBuilder.add(merge(payrollMonthItem, bucket));
        }

        final List<PayrollMonthItem> payrollMonthItemsAdded;
        payrollMonthItemsAdded = addedBuilder.build();

        //
        // -- update items
        //
        final ImmutableList.Builder<PayrollMonthItem> updatedBuilder = ImmutableList.builder();

        for (final Long idToUpdate : toUpdate) {
            final PayrollMonthItemUpdateBucket bucket = updateBucketsByID.get(idToUpdate);

            // The entity merged is the one the bucket carries, not the stored item found under the
            // same id; updateBucketsByID was built only from buckets that had an entity.
            final PayrollMonthItem payrollMonthItem = bucket.getPayrollMonthItem();

            if (null != payrollMonthItem) {
                updatedBuilder.add(merge(payrollMonthItem, bucket));
            }
        }

        final List<PayrollMonthItem> payrollMonthItemsUpdated;
        payrollMonthItemsUpdated = updatedBuilder.build();

        //
        // -- remove items
        //
        final ImmutableList.Builder<PayrollMonthItem> deletedBuilder = ImmutableList.builder();

        for (final Long idToRemove : toRemove) {
            final PayrollMonthItem payrollMonthItem = payrollMonthItemsExistingById.get(idToRemove);
            // The item's state is set to DELETED before it is passed to the persistence helper,
            // and it is still returned in the deleted list. Removal order follows the difference
            // view, which iterates in the order of the stored map's key set.
            payrollMonthItem.setEntityState(EntityState.DELETED);
            this.standardPersistenceHelper.deleted(payrollMonthItem);

            deletedBuilder.add(payrollMonthItem);
        }

        final List<PayrollMonthItem> payrollMonthItemsDeleted;
        payrollMonthItemsDeleted = deletedBuilder.build();

        //
        // -- build result bucket
        //
        return MergedBucket.of(payrollMonthItemsAdded, payrollMonthItemsUpdated, payrollMonthItemsDeleted);
    }

    /**
     * Copies every requested field onto the entity and tells the persistence helper about it only
     * if at least one field differed. References such as type, clazz, quotation, project, sender
     * and recipient come already resolved in the bucket, while plain values come from the update
     * item.
     */
    @Nonnull
    private PayrollMonthItem merge(@NonNull final PayrollMonthItem payrollMonthItem,
                                   @NonNull final PayrollMonthItemUpdateBucket bucket) {

        final EPayrollItemClazz payrollItemClazz = bucket.getPayrollItemClazz();
        final PayrollItemType payrollItemType = bucket.getPayrollItemType();
        final PayrollItemUpdateItem updateItem = bucket.getPayrollItemUpdateItem();
        final Quotation quotation = bucket.getQuotation();
        final Project project = bucket.getProject();
        final User recipient = bucket.getRecipient();
        final User sender = bucket.getSender();

        boolean changed = false;

        // The non-short-circuit |= makes every mergeIfDifferent call run even after an earlier one
        // reported a change, so no field is skipped.
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getPayrollItemType, () -> payrollItemType, payrollMonthItem::setPayrollItemType);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getRecipient, () -> recipient, payrollMonthItem::setRecipient);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getSender, () -> sender, payrollMonthItem::setSender);
        // These strings are trimmed, with null becoming empty, so a null quotation number, remark
        // or cost centre squad from the client is stored as an empty string.
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getQuotationNumber, () -> StringUtils.trimToEmpty(updateItem.getQuotationNumber()), payrollMonthItem::setQuotationNumber);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getQuotation, () -> quotation, payrollMonthItem::setQuotation);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getPayrollItemClazz, () -> payrollItemClazz, payrollMonthItem::setPayrollItemClazz);
        // A missing value is stored as zero.
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getValue, () -> MoreObjects.firstNonNull(updateItem.getValue(), BigDecimal.ZERO), payrollMonthItem::setValue);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getRemarks, () -> StringUtils.trimToEmpty(updateItem.getRemarks()), payrollMonthItem::setRemarks);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getCostCenterSquad, () -> StringUtils.trimToEmpty(updateItem.getCostCenterSquad()), payrollMonthItem::setCostCenterSquad);
        // The sequential number is passed through unchanged, so it can be set to null, which
        // places the item last in the sorted list view.
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getSequentialNumber, updateItem::getSequentialNumber, payrollMonthItem::setSequentialNumber);
        changed |= BaseMapper.mergeIfDifferent(payrollMonthItem::getProject, () -> project, payrollMonthItem::setProject);

        // An unchanged item is not reported to the persistence helper, though it still appears in
        // the updated list returned by the public merge.
        if (changed) {
            this.standardPersistenceHelper.updated(payrollMonthItem);
        }

        return payrollMonthItem;
    }

    /**
     * Assembles the wage summary. Both payroll item groups are mapped and sorted like any item
     * list. Squad leader attendances are mapped once, and that same list is both returned and
     * aggregated per cost centre. The two sums are passed through unchanged.
     */
    @Nonnull
    public WagesAssignedToPayrollCommon mapWagesAssignedToPayroll(@NonNull final BigDecimal incentiveWageSum,
                                                                  @NonNull final BigDecimal calculatedWageSum,
                                                                  @NonNull final Iterable<PayrollMonthItem> incentiveWagesAssignedToPayroll,
                                                                  @NonNull final Iterable<PayrollMonthItem> wageAccountAssignedToPayroll,
                                                                  @NonNull final Iterable<Attendance> squadLeaderAttendancesAssignedToPayroll,
                                                                  @NonNull final Function<User, Boolean> fnUserReleased
    ) {

        final PayrollMonthItemListCommon incentivePMIList;
        incentivePMIList = mapPayrollMonthItems(incentiveWagesAssignedToPayroll,
                fnUserReleased);

        final PayrollMonthItemListCommon wageAccountPMIList;
        wageAccountPMIList = mapPayrollMonthItems(wageAccountAssignedToPayroll,
                fnUserReleased);

        final SquadLeaderWageListCommon squadLeaderWageListCommon;
        squadLeaderWageListCommon = mapSquadLeaderWages(squadLeaderAttendancesAssignedToPayroll);

        final Pair<BigDecimal, Iterable<SquadLeaderWageAggregatedCommon>> squadLeaderWagesAggregationResult;
        squadLeaderWagesAggregationResult = aggregateAndMapSquadLeaderWages(squadLeaderWageListCommon);

        final BigDecimal squadLeaderWagesAmount = squadLeaderWagesAggregationResult.getLeft();
        final List<SquadLeaderWageAggregatedCommon> squadLeaderWagesAggregated;
        // Copied into a List because the aggregation returns the groups typed only as an Iterable.
        squadLeaderWagesAggregated = ImmutableList.copyOf(squadLeaderWagesAggregationResult.getRight());

        return WagesAssignedToPayrollCommon.of(incentiveWageSum,
                calculatedWageSum,
                incentivePMIList,
                wageAccountPMIList,
                squadLeaderWageListCommon,
                squadLeaderWagesAmount,
                squadLeaderWagesAggregated
        );

    }

    /**
     * Groups squad leader wages by the sender's cost centre and counts them; each entry adds
     * exactly 1 to its group's amount and to the total. Example: three entries from cost centre A
     * and two from B give group amounts 3 and 2 and a total of 5. An empty list gives no groups
     * and a total of zero.
     */
    @Nonnull
    private Pair<BigDecimal, Iterable<SquadLeaderWageAggregatedCommon>> aggregateAndMapSquadLeaderWages(@NonNull final SquadLeaderWageListCommon squadLeaderWageListCommon) {
        final List<SquadLeaderWageCommon> items = squadLeaderWageListCommon.getItems();
        // Multimaps.index keeps first-seen order for keys and values, so groups appear in the
        // order of each cost centre's earliest entry in the date-sorted list. It rejects null
        // keys; mapSquadLeaderWage puts "n/a" in place of a missing cost centre.
        final ImmutableListMultimap<String, SquadLeaderWageCommon> index = Multimaps.index(items,
                wage -> wage.getFromEmployeeCostCenter());

        final ImmutableMap<String, Collection<SquadLeaderWageCommon>> squadLeaderWageByCC = index.asMap();

        final ImmutableList.Builder<SquadLeaderWageAggregatedCommon> squadLeaderWagesBuilder;
        squadLeaderWagesBuilder = ImmutableList.builder();

        for (final Map.Entry<String, Collection<SquadLeaderWageCommon>> entry : squadLeaderWageByCC.entrySet()) {
            final String fromCostCenter = entry.getKey();
            final List<SquadLeaderWageCommon> squadLeaderWagesInCC = ImmutableList.copyOf(entry.getValue());
            final int size = squadLeaderWagesInCC.size();
            // The amount is the entry count, not a sum of wage values.
            final BigDecimal squadLeaderAmount = BigDecimal.valueOf(size);

            squadLeaderWagesBuilder.add(new SquadLeaderWageAggregatedCommon(size,
                    squadLeaderWagesInCC,
                    fromCostCenter,
                    squadLeaderAmount
            ));
        }

        final ImmutableList<SquadLeaderWageAggregatedCommon> squadLeaderWages = squadLeaderWagesBuilder.build();

        final BigDecimal squadLeaderAmount;
        // Sums the per-group counts, which comes to the number of input entries.
        squadLeaderAmount = squadLeaderWages
                .stream()
                .map(SquadLeaderWageAggregatedCommon::getSquadLeaderAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        return Pair.of(squadLeaderAmount, squadLeaderWages);
    }

    /**
     * Produces one entry per attendance, sorted by date and then by sender name.
     */
    @Nonnull
    public SquadLeaderWageListCommon mapSquadLeaderWages(@NonNull final Iterable<Attendance> attendances) {
        final ImmutableList<SquadLeaderWageCommon> squadLeaderWageCommons = IterableHelper.stream(attendances)
                .map(this::mapSquadLeaderWage)
                .sorted(SQUAD_LEADER_WAGE_COMPARATOR)
                .collect(ImmutableList.toImmutableList());

        return new SquadLeaderWageListCommon(Iterables.size(squadLeaderWageCommons), squadLeaderWageCommons);
    }

    /**
     * The sender is the user of the attendance's payroll month, and the cost centre is looked up
     * for that month's accounting month, so the payroll month and its user must be set.
     */
    @Nonnull
    public SquadLeaderWageCommon mapSquadLeaderWage(@NonNull final Attendance attendance) {
        final PayrollMonth senderPayrollMonth = attendance.getPayrollMonth();
        final LocalDate accountingMonth = senderPayrollMonth.getAccountingMonth();
        final User sender = senderPayrollMonth.getUser();
        final Long senderUserId = sender.getId();
        final Integer senderUserPersonalNumber = sender.getPersonalNumber();
        final String senderUserFullName = sender.getFullName();
        // Uses the two-argument form of the helper, while the item mappers pass true as a third
        // argument.
        final String currentCostCenter = EmployeeHelper.currentCostCenterNotFailing(sender, accountingMonth)
                .orElse("n/a");
        final LocalDate date = attendance.getDate();
        return SquadLeaderWageCommon.of(senderUserId, senderUserPersonalNumber, senderUserFullName, currentCostCenter, date);
    }

    /**
     * Maps each group in input order without sorting; nested children are mapped through
     * mapPayrollMonthItemGroupBU calling back into this method.
     */
    @Deprecated(forRemoval = true)
    @Nonnull
    public PayrollMonthItemGroupListCommon mapPayrollMonthItemGroupsBU(@NonNull final Iterable<PayrollMonthItemGroupBU> payrollMonthItemGroups) {
        final ImmutableList<PayrollMonthItemGroupCommon> commons = IterableHelper.stream(payrollMonthItemGroups)
                .map(this::mapPayrollMonthItemGroupBU)
                .collect(ImmutableList.toImmutableList());

        return new PayrollMonthItemGroupListCommon(commons.size(), commons);
    }

    /**
     * Maps cost centre groups in input order without sorting, recursing into children through
     * mapPayrollMonthItemGroupCC.
     */
    @Nonnull
    public PayrollMonthItemGroupListCommon mapPayrollMonthItemGroupsCC(@NonNull final Iterable<PayrollMonthItemGroupCC> payrollMonthItemGroups) {
        final ImmutableList<PayrollMonthItemGroupCommon> commons = IterableHelper.stream(payrollMonthItemGroups)
                .map(this::mapPayrollMonthItemGroupCC)
                .collect(ImmutableList.toImmutableList());

        return new PayrollMonthItemGroupListCommon(commons.size(), commons);
    }

    /**
     * Build a {@link PayrollMonthItemGroupCommon} from given payrollMonthItemGroup.
     *
     * @param payrollMonthItemGroupBU instance of {@link PayrollMonthItemGroupBU} to transform to a
     *                                {@link PayrollMonthItemGroupCommon}
     * @return instance of {@link PayrollMonthItemGroupCommon}
     */
    @Deprecated(forRemoval = true)
    @Nonnull
    public PayrollMonthItemGroupCommon mapPayrollMonthItemGroupBU(@NonNull final PayrollMonthItemGroupBU payrollMonthItemGroupBU) {
        final PayrollMonthItemGroupCommon common = new PayrollMonthItemGroupCommon();

        final User recipient = payrollMonthItemGroupBU.getRecipient();
        final BusinessUnit recipientBusinessUnit = payrollMonthItemGroupBU.getRecipientBusinessUnit();
        final User sender = payrollMonthItemGroupBU.getSender();
        final BusinessUnit senderBusinessUnit = payrollMonthItemGroupBU.getSenderBusinessUnit();
        final String quotationNumber = StringUtils.trimToEmpty(payrollMonthItemGroupBU.getQuotationNumber());
        final String remarks = StringUtils.trimToEmpty(payrollMonthItemGroupBU.getRemarks());
        final BigDecimal value = payrollMonthItemGroupBU.getValue();

        if (null != recipient) {
            common.setRecipientUserId(recipient.getId());
            common.setRecipientUserFullName(recipient.getFullName());
            common.setRecipientUserPersonalNumber(recipient.getPersonalNumber());
        }

        // Cost centres come from the sender and recipient business units; a missing unit leaves
        // the matching field unset.
        if (null != recipientBusinessUnit) {
            final String recipientUserCostCenter = recipientBusinessUnit.getCostCenter();
            common.setRecipientUserCostCenter(recipientUserCostCenter);
        }

        if (null != sender) {
            common.setSenderUserId(sender.getId());
            common.setSenderUserFullName(sender.getFullName());
            common.setSenderUserPersonalNumber(sender.getPersonalNumber());
        }

        if (null != senderBusinessUnit) {
            final String senderUserCostCenter = senderBusinessUnit.getCostCenter();
            common.setSenderUserCostCenter(senderUserCostCenter);
        }

        final EPayrollItemClazz payrollItemClazz = payrollMonthItemGroupBU.getPayrollItemClazz();

        // The clazz has no fallback here, so it must be set, while mapPayrollMonthItem substitutes
        // UNKNOWN for null.
        common.setPayrollItemClazz(payrollItemClazz.name());
        common.setValue(value);
        common.setQuotationNumber(quotationNumber);
        common.setRemarks(remarks);

        final Iterable<PayrollMonthItemGroupBU> children = payrollMonthItemGroupBU.getChildren();

        // Children are mapped through the list mapper, so every level is handled the same way. A
        // group without children leaves the children field unset instead of setting an empty list.
        if (!Iterables.isEmpty(children)) {
            final Iterable<PayrollMonthItemGroupCommon> childrenCommon = mapPayrollMonthItemGroupsBU(children).getItems();
            common.setChildren(childrenCommon);
        }

        return common;
    }

    /**
     * Build a {@link PayrollMonthItemGroupCommon} from given payrollMonthItemGroup.
     *
     * @param payrollMonthItemGroupCC instance of {@link PayrollMonthItemGroupCC} to transform to a
     *                                {@link PayrollMonthItemGroupCommon}
     * @return instance of {@link PayrollMonthItemGroupCommon}
     */
    @Nonnull
    public PayrollMonthItemGroupCommon mapPayrollMonthItemGroupCC(@NonNull final PayrollMonthItemGroupCC payrollMonthItemGroupCC) {
        final PayrollMonthItemGroupCommon common = new PayrollMonthItemGroupCommon();

        final User recipient = payrollMonthItemGroupCC.getRecipient();
        final String recipientCostCenter = payrollMonthItemGroupCC.getRecipientCostCenter();
        final User sender = payrollMonthItemGroupCC.getSender();
        final String senderCostCenter = payrollMonthItemGroupCC.getSenderCostCenter();
        final String quotationNumber = StringUtils.trimToEmpty(payrollMonthItemGroupCC.getQuotationNumber());
        final String remarks = StringUtils.trimToEmpty(payrollMonthItemGroupCC.getRemarks());
        final BigDecimal value = payrollMonthItemGroupCC.getValue();

        if (null != recipient) {
            common.setRecipientUserId(recipient.getId());
            common.setRecipientUserFullName(recipient.getFullName());
            common.setRecipientUserPersonalNumber(recipient.getPersonalNumber());
        }

        // Cost centres are plain strings on the group and are copied even when null, while the
        // business unit variant skips the setter when the unit is missing.
        common.setRecipientUserCostCenter(recipientCostCenter);

        if (null != sender) {
            common.setSenderUserId(sender.getId());
            common.setSenderUserFullName(sender.getFullName());
            common.setSenderUserPersonalNumber(sender.getPersonalNumber());
        }

        common.setSenderUserCostCenter(senderCostCenter);

        final EPayrollItemClazz payrollItemClazz = payrollMonthItemGroupCC.getPayrollItemClazz();

        // As in the business unit variant, a null clazz is not replaced, so the group's clazz must
        // be set.
        common.setPayrollItemClazz(payrollItemClazz.name());
        common.setValue(value);
        common.setQuotationNumber(quotationNumber);
        common.setRemarks(remarks);

        final Iterable<PayrollMonthItemGroupCC> children = payrollMonthItemGroupCC.getChildren();

        // Recursion ends at groups whose children iterable is empty, since their field is left
        // unset and no further call is made.
        if (!Iterables.isEmpty(children)) {
            final Iterable<PayrollMonthItemGroupCommon> childrenCommon = mapPayrollMonthItemGroupsCC(children).getItems();
            common.setChildren(childrenCommon);
        }

        return common;
    }

    /**
     * Keeps only items whose clazz is in PAYOUT_CONSIDER_INCENTIVE and maps each one in input
     * order; the returned list is immutable and may be empty.
     */
    @Nonnull
    public Iterable<ProjectBasedWageIncentiveWageItem> mapToProjectBasedWageIncentiveWageItem(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems) {
        final ImmutableList.Builder<ProjectBasedWageIncentiveWageItem> projectBasedWageIncentiveWageItemBuilder;
        projectBasedWageIncentiveWageItemBuilder = ImmutableList.builder();

        for (final PayrollMonthItem payrollMonthItem : payrollMonthItems) {

            final EPayrollItemClazz payrollItemClazz;
            payrollItemClazz = payrollMonthItem.getPayrollItemClazz();

            if (Iterables.contains(EPayrollItemClazz.PAYOUT_CONSIDER_INCENTIVE, payrollItemClazz)) {
                final ProjectBasedWageIncentiveWageItem projectBasedWageIncentiveWageItem;
                projectBasedWageIncentiveWageItem = mapToProjectBasedWageIncentiveWageItem(payrollMonthItem);
                projectBasedWageIncentiveWageItemBuilder.add(projectBasedWageIncentiveWageItem);
            }
        }

        return projectBasedWageIncentiveWageItemBuilder.build();
    }

    /**
     * Builds one export row. Sender, recipient and payroll month must be set, since personal
     * numbers and the accounting month are read unconditionally. Stage fields depend on the clazz.
     * Wage account and incentive payment items read the linked quotation and its project, and
     * auxiliary wage items read the item's own project and type. Any other clazz leaves the stage
     * fields empty.
     */
    @Nonnull
    public ProjectBasedWageIncentiveWageItem mapToProjectBasedWageIncentiveWageItem(@NonNull final PayrollMonthItem payrollMonthItem) {
        final EPayrollItemClazz payrollItemClazz;
        payrollItemClazz = MoreObjects.firstNonNull(payrollMonthItem.getPayrollItemClazz(), EPayrollItemClazz.UNKNOWN);

        final User sender = payrollMonthItem.getSender();
        final Integer senderPersonalNumber = sender.getPersonalNumber();
        final String senderCostCenter;
        senderCostCenter = EmployeeHelper.currentCostCenterNotFailing(sender, payrollMonthItem.getPayrollMonth()
                        .getAccountingMonth())
                .orElse("n/a");

        final User recipient = payrollMonthItem.getRecipient();
        final Integer recipientPersonalNumber = recipient.getPersonalNumber();
        final String recipientCostCenter;
        recipientCostCenter = EmployeeHelper.currentCostCenterNotFailing(recipient,
                        payrollMonthItem.getPayrollMonth()
                                .getAccountingMonth())
                .orElse("n/a");
        // A missing value counts as zero, which also decides the wage account direction below.
        final BigDecimal amount = MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO);

        final String stageNumber;
        final String stageAlias;
        final String stageProjectReferenceId;
        final String stageProjectName;
        final String recipientFullName;
        final String senderFullName;

        // Only wage account items fall back to WAGE_ACCOUNT_NAME when no quotation is linked; in
        // the incentive and auxiliary branches this default is the empty string.
        final String stageNumberDefault = payrollItemClazz == EPayrollItemClazz.WAGE_ACCOUNT ? WAGE_ACCOUNT_NAME : "";

        if (payrollItemClazz == EPayrollItemClazz.WAGE_ACCOUNT) {
            final Quotation stage = payrollMonthItem.getQuotation();
            stageNumber = null != stage ? stage.getQNumber() : stageNumberDefault;

            final Project project = null != stage ? stage.getProject() : null;
            stageAlias = null != stage ? stage.getAlias() : "";
            stageProjectReferenceId = null != project ? project.getReferenceId() : "";
            stageProjectName = null != project ? project.getName() : "";

            // Only a strictly positive amount is shown as a payout from the wage account to the
            // recipient; zero and negative amounts show the sender paying into the account.
            // Example: 20 gives WAGE_ACCOUNT_NAME as sender, while 0 or -20 gives
            // WAGE_ACCOUNT_NAME as recipient. mapPayrollMonthItem shows zero as a payout instead.
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                recipientFullName = recipient.getFullName();
                senderFullName = WAGE_ACCOUNT_NAME;
            } else {
                recipientFullName = WAGE_ACCOUNT_NAME;
                senderFullName = sender.getFullName();
            }
        } else if (payrollItemClazz == EPayrollItemClazz.INCENTIVE_PAYMENT) {
            final Quotation stage = payrollMonthItem.getQuotation();
            stageNumber = null != stage ? stage.getQNumber() : stageNumberDefault;

            final Project project = null != stage ? stage.getProject() : null;
            stageAlias = null != stage ? stage.getAlias() : "";
            stageProjectReferenceId = null != project ? project.getReferenceId() : "";
            stageProjectName = null != project ? project.getName() : "";

            recipientFullName = recipient.getFullName();
            senderFullName = sender.getFullName();

        } else if (payrollItemClazz == EPayrollItemClazz.AUXILIARY_WAGE) {
            final Project project = payrollMonthItem.getProject();
            // The stage number is the project's cost bearer and the alias is the payroll item type
            // name, each falling back to an empty string when the project or type is missing.
            stageNumber = null != project ? project.getCostBearer() : stageNumberDefault;

            final PayrollItemType payrollItemType = payrollMonthItem.getPayrollItemType();
            stageAlias = null != payrollItemType ? payrollItemType.getName() : "";

            stageProjectReferenceId = null != project ? project.getReferenceId() : "";
            stageProjectName = null != project ? project.getName() : "";

            recipientFullName = recipient.getFullName();
            senderFullName = sender.getFullName();
        } else {
            // Other clazzes, including UNKNOWN from a null clazz, are exported with empty stage
            // fields and both real names.
            stageNumber = "";
            stageAlias = "";
            stageProjectReferenceId = "";
            stageProjectName = "";

            recipientFullName = recipient.getFullName();
            senderFullName = sender.getFullName();
        }

        return ProjectBasedWageIncentiveWageItem.of(senderPersonalNumber,
                senderFullName,
                senderCostCenter,
                recipientPersonalNumber,
                recipientFullName,
                recipientCostCenter,
                stageNumber,
                stageAlias,
                stageProjectReferenceId,
                stageProjectName,
                amount,
                payrollItemClazz
        );

    }

    /**
     * Constructor injection of the three collaborators; as the only constructor, Spring uses it to
     * create the service.
     */
    public PayrollMonthItemMapper(final StandardPersistenceHelper standardPersistenceHelper,
                                  final EntityFactory entityFactory,
                                  final MessageService messageService) {
        this.standardPersistenceHelper = standardPersistenceHelper;
        this.entityFactory = entityFactory;
        this.messageService = messageService;
    }
}
