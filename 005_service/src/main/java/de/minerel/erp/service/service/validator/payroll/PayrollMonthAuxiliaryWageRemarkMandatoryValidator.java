/*
 * Checks the remarks on auxiliary-wage items against two flags on their payroll item type. If the
 * type takes remarks from a dictionary, a non-blank remark must equal one of the dictionary item
 * names stored for that type. Otherwise, if remarks are mandatory, the remark must not be blank.
 * validate gathers both kinds of offender in one pass, then throws for missing remarks first. It
 * throws for remarks not in the dictionary only when no remark is missing.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.generic.DictionaryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.service.handler.DictionaryItemHandler;

import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Checks, if all payroll items of type "auxiliary wage" have a remark set (if the type requests this)
 *
 */
@Service
@Order(1)
public class PayrollMonthAuxiliaryWageRemarkMandatoryValidator extends PayrollBeforeMergeValidator {

    /**
     * Joins entries with a bare comma and no space.
     */
    public static final Joiner MESSAGE_JOINER = Joiner.on( ',' ).skipNulls();

    /**
     * Used only to load the dictionary items of a payroll item type.
     */
    private final DictionaryItemHandler dictionaryItemHandler;

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket) {

        // for each payroll item, which is of type "Zusatzlohn",
        // ensure that "remark" is not null if "isremarksMandatory" is active on type

        final Iterable<PayrollMonthItemUpdateBucket> auxiliaryWagePayrollItemsBuckets = updateBucket.getAuxiliaryWagePayrollItemsBuckets();

        // Holds one type per item whose mandatory remark is blank.
        final ImmutableList.Builder<PayrollItemType> payrollItemRemarksMissingBuilder = ImmutableList.builder();
        // Pairs each type with the remark that failed the dictionary check, so the message can
        // show both.
        final ImmutableList.Builder<Pair<PayrollItemType, String>> payrollItemRemarksNotInDictionaryBuilder = ImmutableList.builder();

        for(final PayrollMonthItemUpdateBucket auxiliaryWagePayrollItemsBucket : auxiliaryWagePayrollItemsBuckets) {

            final PayrollItemType payrollItemType = auxiliaryWagePayrollItemsBucket.getPayrollItemType();
            final PayrollItemUpdateItem payrollItemUpdateItem = auxiliaryWagePayrollItemsBucket.getPayrollItemUpdateItem();
            // Each item bucket must hold a non-null update item, because the remark is read before
            // the type check.
            final String remarks = payrollItemUpdateItem.getRemarks();

            // Items without a type are never checked.
            if(null != payrollItemType) {

                // Objects.equals turns a null flag into false, for both flags.
                final boolean remarksMandatory = Objects.equals(payrollItemType.getFlagRemarksMandatory(), true);
                final boolean remarksFromDictionary = Objects.equals(payrollItemType.getFlagRemarksFromDictionary(), true);
                // Whitespace-only remarks count as blank, the same as null or "".
                final boolean remarkIsBlank = StringUtils.isBlank( remarks );

                // A blank remark on a dictionary type drops to the mandatory check below. If that
                // type is not mandatory, the item passes with no remark at all.
                if (remarksFromDictionary && !remarkIsBlank) {

                    // check against dictionary

                    final Long id = payrollItemType.getId();
                    // The dictionary is loaded again for every checked item, even when several
                    // items share one type id. The "" and false arguments are passed as they
                    // stand.
                    final Iterable<DictionaryItem> dictionaryItems = dictionaryItemHandler.allForEntity(EEntityClass.PAYROLL_ITEM_TYPE, id, "", false);
                    // Null names are filtered out before collecting, because an ImmutableSet
                    // cannot hold nulls.
                    final ImmutableSet<String> availableValues = Streams.stream(dictionaryItems)
                            .map(DictionaryItem::getName)
                            .filter(Objects::nonNull)
                            .collect(ImmutableSet.toImmutableSet());

                    // Matching is exact and case-sensitive with no trimming, so "night" or "
                    // Night" does not match "Night".
                    if(!availableValues.contains(remarks)) {

                        payrollItemRemarksNotInDictionaryBuilder.add(Pair.of(payrollItemType, remarks));

                    }

                }
                else if (remarksMandatory && remarkIsBlank) {

                    // Reached when the type does not use a dictionary, or when the remark is
                    // blank.
                    payrollItemRemarksMissingBuilder.add(payrollItemType);

                }

            }

        }

        final ImmutableList<PayrollItemType> payrollItemTypesMissingRemark = payrollItemRemarksMissingBuilder.build();
        final ImmutableList<Pair<PayrollItemType, String>> payrollItemRemarksNotInDictionary = payrollItemRemarksNotInDictionaryBuilder.build();

        // Missing remarks are reported first. If this throws, dictionary mismatches from the same
        // update are not reported in that call.
        if(!payrollItemTypesMissingRemark.isEmpty()) {

            final ImmutableSet<String> payrollItemTypesMissingNames = payrollItemTypesMissingRemark.stream()
                    .map(PayrollItemType::getName)
                    .collect(ImmutableSet.toImmutableSet());
            final String payrollItemTypesMissingNamesJoined = MESSAGE_JOINER.join(payrollItemTypesMissingNames);

            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__AUXILIARY_WAGE__REMARK),
                    payrollItemTypesMissingNamesJoined,
                    String.format("Payroll Month cannot be updated, auxiliary wages require a remark set for: %s",
                            payrollItemTypesMissingNamesJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_AUXILIARY_WAGE_MISSING_REMARK,
                            ImmutableList.of(
                                    payrollItemTypesMissingNamesJoined
                            ))
            );

        }

        if(!payrollItemRemarksNotInDictionary.isEmpty()) {

            // Each entry reads "type name: remark". A "Bonus" item with remark "xyz" gives "Bonus:
            // xyz", and identical pairs collapse into one entry.
            final ImmutableSet<String> payrollItemTypesNotInDictionaryNames = payrollItemRemarksNotInDictionary.stream()
                    .map( item -> {
                        final PayrollItemType payrollItemType = item.getLeft();
                        final String remarkInUpdate = item.getRight();

                        return String.format( "%s: %s", payrollItemType.getName(), remarkInUpdate);
                    } )
                    .collect(ImmutableSet.toImmutableSet());
            // Holds the joined name-and-remark entries, for example "Bonus: xyz,Travel: abc", not
            // just type names.
            final String payrollItemTypesMissingNamesJoined = MESSAGE_JOINER.join(payrollItemTypesNotInDictionaryNames);

            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__AUXILIARY_WAGE__REMARK),
                    payrollItemTypesMissingNamesJoined,
                    String.format("Payroll Month cannot be updated, auxiliary wages require a remark from Dictionary: %s",
                            payrollItemTypesMissingNamesJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_AUXILIARY_WAGE_REMARK_NOT_IN_DICTIONARY,
                            ImmutableList.of(
                                    payrollItemTypesMissingNamesJoined
                            ))
            );

        }

        // Reached only when no remark is missing and every dictionary remark matched.
        return true;

    }

    /**
     * With this as the only constructor, Spring passes the DictionaryItemHandler bean in when it
     * creates this service.
     */
    public PayrollMonthAuxiliaryWageRemarkMandatoryValidator(final DictionaryItemHandler dictionaryItemHandler) {
        this.dictionaryItemHandler = dictionaryItemHandler;
    }

}
