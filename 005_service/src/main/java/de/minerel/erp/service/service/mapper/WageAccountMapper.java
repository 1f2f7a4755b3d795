/*
 * Applies a merged set of payroll month items, grouped as added, updated and deleted, to one wage
 * account, and returns the matching transactions in the same three groups. An added item gets a
 * new transaction from EntityFactory, an updated item has its linked transaction adjusted, and a
 * deleted item has its transaction unlinked and marked DELETED. Each item's value is booked as a
 * negative amount. The account balance is rewritten after every item, so the groups are processed
 * in that order and each transaction's balanceOld equals the balanceNew of the one before it. A
 * separate map method converts the account for responses.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.response.user.WageAccountCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccountTransaction;
import de.minerel.erp.service.service.handler.EntityFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@SuppressWarnings("unused")
public class WageAccountMapper {

    /**
     * Used only to create the transactions for newly added items.
     */
    private final EntityFactory entityFactory;

    @Nonnull
    public MergedBucket<WageAccountTransaction> merge(
            @NonNull
            final WageAccount wageAccount,
            @NonNull
            final MergedBucket<PayrollMonthItem> wageAccountPayrollItemsMerged
    ) {


        // The three result lists are assigned inside the blocks below, and each block keeps its
        // own builder in scope.
        final ImmutableList<WageAccountTransaction> wageAccountTransactionsAdded;
        final ImmutableList<WageAccountTransaction> wageAccountTransactionsUpdated;
        final ImmutableList<WageAccountTransaction> wageAccountTransactionsDeleted;

        {
            final ImmutableList.Builder<WageAccountTransaction> builder =
                    ImmutableList.builder();

            for (final PayrollMonthItem payrollMonthItem : wageAccountPayrollItemsMerged.getAdded()) {
                final WageAccountTransaction wageAccountTransaction = entityFactory.wageAccountTransaction();

                // A new item has no earlier booking, so nothing is reversed.
                final BigDecimal amountOld = BigDecimal.ZERO;
                // The item value is booked with its sign flipped: a value of 150.00 becomes an
                // amount of -150.00, and a null value becomes 0.
                final BigDecimal amountNew =
                        MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO)
                                .negate();
                // The account balance must not be null here, unlike in map, which defaults it to
                // zero; it is rounded to two decimals HALF_UP, for example 12.345 becomes 12.35.
                final BigDecimal balanceOld =
                        wageAccount.getBalance().setScale(2, RoundingMode.HALF_UP);
                // Example: balanceOld 100.00, amountOld 0 and amountNew -150.00 give a balanceNew
                // of -50.00.
                final BigDecimal balanceNew =
                        balanceOld
                                .subtract(amountOld)
                                .add(amountNew)
                                .setScale(2, RoundingMode.HALF_UP);

                // The balance is written back before the next item so that item starts from this
                // result.
                wageAccount.setBalance(balanceNew);

                wageAccountTransaction.setSender(payrollMonthItem.getSender());
                wageAccountTransaction.setRecipient(payrollMonthItem.getRecipient());
                wageAccountTransaction.setOriginalStage(payrollMonthItem.getQuotation());
                wageAccountTransaction.setBalanceOld(balanceOld);
                wageAccountTransaction.setBalanceNew(balanceNew);
                wageAccountTransaction.setAmount(amountNew);
                wageAccountTransaction.setWageAccount(wageAccount);
                // Only deleted transactions keep a reference in wageAccountOriginal.
                wageAccountTransaction.setWageAccountOriginal(null);

                // The link set here is what the updated and deleted branches later read from the
                // item.
                payrollMonthItem.setWageAccountTransaction(wageAccountTransaction);

                builder.add(wageAccountTransaction);
            }

            wageAccountTransactionsAdded = builder.build();
        }

        {
            final ImmutableList.Builder<WageAccountTransaction> builder =
                    ImmutableList.builder();

            for (final PayrollMonthItem payrollMonthItem : wageAccountPayrollItemsMerged.getUpdated()) {
                // An updated item must already carry a transaction, otherwise getAmount below
                // throws NullPointerException.
                final WageAccountTransaction wageAccountTransaction = payrollMonthItem.getWageAccountTransaction();

                // The previous amount is subtracted to reverse the old booking before the new one
                // is added. Example: balance -50.00, old amount -150.00 and new value 120.00 give
                // -50.00 + 150.00 - 120.00 = -20.00.
                final BigDecimal amountOld =
                        MoreObjects.firstNonNull(wageAccountTransaction.getAmount(), BigDecimal.ZERO);
                final BigDecimal amountNew =
                        MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO)
                                .negate();
                final BigDecimal balanceOld =
                        wageAccount.getBalance().setScale(2, RoundingMode.HALF_UP);
                final BigDecimal balanceNew =
                        balanceOld
                                .subtract(amountOld)
                                .add(amountNew)
                                .setScale(2, RoundingMode.HALF_UP);

                wageAccount.setBalance(balanceNew);

                wageAccountTransaction.setSender(payrollMonthItem.getSender());
                wageAccountTransaction.setRecipient(payrollMonthItem.getRecipient());
                wageAccountTransaction.setOriginalStage(payrollMonthItem.getQuotation());
                wageAccountTransaction.setBalanceOld(balanceOld);
                wageAccountTransaction.setBalanceNew(balanceNew);
                // The account link is not touched here, so it keeps the value set when the
                // transaction was added.
                wageAccountTransaction.setAmount(amountNew);

                payrollMonthItem.setWageAccountTransaction(wageAccountTransaction);

                builder.add(wageAccountTransaction);
            }

            wageAccountTransactionsUpdated = builder.build();
        }

        {
            final ImmutableList.Builder<WageAccountTransaction> builder =
                    ImmutableList.builder();

            for (final PayrollMonthItem payrollMonthItem : wageAccountPayrollItemsMerged.getDeleted()) {
                final WageAccountTransaction wageAccountTransaction = payrollMonthItem.getWageAccountTransaction();

                final BigDecimal amountOld =
                        MoreObjects.firstNonNull(wageAccountTransaction.getAmount(), BigDecimal.ZERO);
                // A deletion books nothing new and only reverses the old amount. Example: balance
                // -20.00 with an old amount of -120.00 gives 100.00.
                final BigDecimal amountNew = BigDecimal.ZERO;
                final BigDecimal balanceOld =
                        wageAccount.getBalance().setScale(2, RoundingMode.HALF_UP);
                final BigDecimal balanceNew =
                        balanceOld
                                .subtract(amountOld)
                                .add(amountNew)
                                .setScale(2, RoundingMode.HALF_UP);

                wageAccount.setBalance(balanceNew);

                wageAccountTransaction.setSender(payrollMonthItem.getSender());
                wageAccountTransaction.setRecipient(payrollMonthItem.getRecipient());
                wageAccountTransaction.setOriginalStage(payrollMonthItem.getQuotation());
                wageAccountTransaction.setBalanceOld(balanceOld);
                wageAccountTransaction.setBalanceNew(balanceNew);
                wageAccountTransaction.setAmount(amountNew);
                // The reversed amount is kept as originalAmount because amount is now zero.
                wageAccountTransaction.setOriginalAmount(amountOld);
                // The transaction is detached from the account but keeps it in
                // wageAccountOriginal, and it is flagged DELETED rather than removed.
                wageAccountTransaction.setWageAccount(null);
                wageAccountTransaction.setWageAccountOriginal(wageAccount);
                wageAccountTransaction.setEntityState(EntityState.DELETED);

                // The item is unlinked so that later merges no longer reach this transaction
                // through it.
                payrollMonthItem.setWageAccountTransaction(null);

                builder.add(wageAccountTransaction);
            }

            wageAccountTransactionsDeleted = builder.build();
        }


        return MergedBucket.of(
                wageAccountTransactionsAdded,
                wageAccountTransactionsUpdated,
                wageAccountTransactionsDeleted
        );
    }

    @Nonnull
    public WageAccountCommon map(
            @NonNull
            final WageAccount entity
    ) {
        final WageAccountCommon common = new WageAccountCommon();

        BaseMapper.map(entity, common);

        common.setId( entity.getId() );
        // A null limit or null balance is reported as zero.
        common.setLimit( MoreObjects.firstNonNull(entity.getLimit(), BigDecimal.ZERO) );
        common.setBalance( MoreObjects.firstNonNull(entity.getBalance(), BigDecimal.ZERO) );

        return common;
    }
}
