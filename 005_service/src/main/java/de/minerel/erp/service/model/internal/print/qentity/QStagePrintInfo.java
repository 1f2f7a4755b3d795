/*
 * Carries every value needed to print a quotation stage: money totals, identifiers, dates,
 * cover-letter texts, sender and recipient data, and position groups. It does no computing, so
 * whoever fills it must supply matching figures. Lombok generates a getter and setter per field,
 * and each setter for a NonNull field throws NullPointerException on a null argument. There is no
 * constructor here, so every field stays null until its setter is called, and the NonNull marks do
 * not guard that gap.
 */
package de.minerel.erp.service.model.internal.print.qentity;

import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.PrintInfo;
import de.minerel.erp.service.model.internal.print.UserPrintInfo;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Currency;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.vandeseer.easytable.structure.Table;

@SuppressWarnings("unused")
@Getter
@Setter
public class QStagePrintInfo extends PrintInfo {

    /**
     * One currency for all the BigDecimal amounts below; the amounts carry no currency of their
     * own.
     */
    @NonNull
    private Currency currency;

    @NonNull
    private BigDecimal financeVAT;

    @NonNull
    private BigDecimal priceWithoutDiscountSum;

    @NonNull
    private BigDecimal vatValueWithoutDiscountSum;

    @NonNull
    private BigDecimal priceGrossWithoutDiscountSum;

    @NonNull
    private BigDecimal discount;

    @NonNull
    private BigDecimal priceWithDiscountSum;

    @NonNull
    private BigDecimal vatValueWithDiscountSum;

    @NonNull
    private BigDecimal priceGrossWithDiscountSum;

    @NonNull
    private BigDecimal companyWageSum;

    @NonNull
    private BigDecimal materialPurchasePriceSum;

    @NonNull
    private BigDecimal materialSellingPriceSum;

    @NonNull
    private BigDecimal externalServicePurchasePriceSum;

    @NonNull
    private BigDecimal externalServiceSellingPriceSum;

    @NonNull
    private BigDecimal wagePercentageWeightedAverage;

    @NonNull
    private BigDecimal materialPercentageWeightedAverage;

    @NonNull
    private BigDecimal externalServicePercentageWeightedAverage;

    @NonNull
    private BigDecimal squadWageSum;

    @NonNull
    private String name;

    @NonNull
    private String entityNumber;

    @NonNull
    private String stageNumber;

    @NonNull
    private String alias;

    @NonNull
    private Iterable<String> contactPersons;

    @NonNull
    private String customerNumber;

    @NonNull
    private String orderDescriptionCustomer;

    @NonNull
    private String orderDescriptionInternal;

    @NonNull
    private String procurementNumber;

    @NonNull
    private Integer financeTimeForPayment;

    /**
     * Unlike financeCashDiscount1 below, this setter accepts null, so a discount amount can exist
     * with no time set.
     */
    @Nullable
    private Integer financeCashDiscountTime1;

    @NonNull
    private BigDecimal financeCashDiscount1;

    @Nullable
    private Integer financeCashDiscountTime2;

    @NonNull
    private BigDecimal financeCashDiscount2;

    /**
     * The only date whose setter rejects null; the dates from inquiryDate down all accept null.
     */
    @NonNull
    private LocalDate submissionOfBidDate;

    @NonNull
    private Long printedByUserId;

    @NonNull
    private String printedByUserFullName;

    @NonNull
    private String printedByUserPhone;

    @NonNull
    private String printedByUserCellular;

    @NonNull
    private String printedByUserEMail;

    @NonNull
    private EQStageType stageType;

    @Nullable
    private LocalDate inquiryDate;

    @Nullable
    private LocalDate quotationDate;

    @Nullable
    private LocalDate commissionDate;

    @Nullable
    private LocalDate bindingPeriodDate;

    @Nullable
    private LocalDate projectExecutionStartDate;

    @Nullable
    private LocalDate projectExecutionEndDate;


    /**
     * Sender and recipient share one type, so mixing them up is not caught by the compiler.
     */
    @NonNull
    private CompanyPrintInfo senderPrintInfo;

    @NonNull
    private CompanyPrintInfo recipientPrintInfo;

    @NonNull
    private String coverLetterSubject1st;

    @NonNull
    private String coverLetterSubject2nd;

    @NonNull
    private String coverLetterTitle;

    @NonNull
    private String coverLetterBody1;

    @NonNull
    private String coverLetterBody2;

    @NonNull
    private String coverLetterBody3;

    /**
     * Lombok's null check covers only the collection reference, not its elements, and the getter
     * returns that same stored reference.
     */
    @NonNull
    private Iterable<UserPrintInfo> responsiblePrintInfos;

    @NonNull
    private Iterable<UserPrintInfo> signaturePrintInfos;

    @NonNull
    private Iterable<QStagePositionPrintGroup> positionPrintGroups;

    /**
     * Amounts keyed by a Long id; the null check covers the map but not its keys or values.
     */
    @NonNull
    private Map<Long, BigDecimal> quotationDiscountsPerAddendum;

    /**
     * Prebuilt easytable Table objects added to the printout as given.
     */
    @NonNull
    private Iterable<Table> additionalTables;

    @NonNull
    private Iterable<EStagePrintFeature> stagePrintFeatures;
}
