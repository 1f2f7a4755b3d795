/*
 * Holds the data of one sale-out invoice as a mutable bean with no behaviour of its own. Lombok
 * generates accessors, equals, hashCode and toString, and values are set one by one after the
 * no-argument constructor.
 */
package de.minerel.erp.service.model.internal.invoice;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class DailySaleOutInvoice {
    @NonNull
    private String debtorAccountNumber;
    @NonNull
    private String invoiceNumber;
    @Nullable
    private LocalDate accountingDate;
    @Nullable
    private LocalDate postingDate;
    @NonNull
    private String financeAccount;
    @NonNull
    private String costCenter;
    @NonNull
    private String costUnit;
    @NonNull
    private String voucherNumber;
    @NonNull
    private String financeAccountingText;
    @NonNull
    private Integer financeTimeForPayment;
    @Nullable
    private Integer financeCashDiscountTime1;
    @Nullable
    private BigDecimal financeCashDiscount1;
    @Nullable
    private Integer financeCashDiscountTime2;
    @Nullable
    private BigDecimal financeCashDiscount2;
    @NonNull
    private String zipCode;
    @NonNull
    private String city;
    @NonNull
    private String bankCode;
    @NonNull
    private BigDecimal materialSellingPriceOverall;
    @NonNull
    private String invoiceName;
    @NonNull
    private String invoiceAddressSuffix;
    @NonNull
    private BigDecimal subtotalWithoutDiscountValueNet;
    @NonNull
    private BigDecimal subtotalWithDiscountValueNet;
    @NonNull
    private BigDecimal totalDiscountValueNet;
    @NonNull
    private BigDecimal totalValueNet;
    @NonNull
    private BigDecimal totalValueGross;
    @NonNull
    private BigDecimal vatPercent;
    @NonNull
    private BigDecimal vatValue;
    @NonNull
    private BigDecimal invoiceDueValueGross;
    @NonNull
    private Boolean flagSecurityRetention;
    @NonNull
    private BigDecimal warrantySecurityRetentionPercent;
    @NonNull
    private BigDecimal warrantySecurityRetentionValue;
    @NonNull
    private BigDecimal fulfillmentSecurityRetentionValue;
    @NonNull
    private BigDecimal totalValueGrossCumulative;
    @NonNull
    private Iterable<String> measurementNumbers;
}
