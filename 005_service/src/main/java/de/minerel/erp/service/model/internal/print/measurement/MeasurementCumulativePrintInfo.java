/*
 * Mutable holder for the data of a cumulative measurement printout: document header values
 * (numbers, names, dates, sender and recipient companies) on top of PrintInfo, plus the
 * MeasurementCumulativePrintGroup objects whose rows carry the printed lines. It has only the
 * implicit no-argument constructor, so a caller creates it empty and fills each field through its
 * setter; the getters return whatever was set. Until then every reference field is null and
 * cumulativePrint is false, whatever the field annotations say.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.PrintInfo;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.time.LocalDate;
import java.util.Currency;

import javax.annotation.Nullable;

import lombok.NonNull;

public class MeasurementCumulativePrintInfo
    extends PrintInfo {

  /**
   * Defaults to false because no constructor sets it; only setCumulativePrint changes it.
   */
  private boolean                                           cumulativePrint;
  @NonNull
  private Currency                                          currency;
  @NonNull
  private String                                            invoiceName;
  @NonNull
  private String                                            quotationNumber;
  @NonNull
  private String                                            invoiceNumber;
  @NonNull
  private String                                            contactPerson;
  @NonNull
  private String                                            customerNumber;
  @NonNull
  private String                                            orderDescription;
  @NonNull
  private String                                            costCenter;
  @NonNull
  private EInvoiceType                                      invoiceType;
  @NonNull
  private String                                            invoiceTypeComment;
  /**
   * One of the optional dates: null means not set, and code reading it must check for null before
   * formatting.
   */
  @Nullable
  private LocalDate                                         invoiceDate;
  @Nullable
  private LocalDate                                         accountingDate;
  @NonNull
  private String                                            orderNumber;
  @Nullable
  private LocalDate                                         orderDate;
  @NonNull
  private String                                            voucherNumber;
  @NonNull
  private String                                            creditVoucherNumber;
  @NonNull
  private String                                            constructionSite;
  /**
   * Start and end are set independently; nothing here checks that both are present together or
   * that start lies before end.
   */
  @Nullable
  private LocalDate                                         projectExecutionStartDate;
  @Nullable
  private LocalDate                                         projectExecutionEndDate;
  /**
   * Boxed Long rather than long, so a fresh instance holds null here until
   * setPrimaryResponsibleUserId is called.
   */
  @NonNull
  private Long                                              primaryResponsibleUserId;
  @NonNull
  private String                                            primaryResponsibleUserFullName;
  /**
   * Sender and recipient are both CompanyPrintInfo values stored by reference, so the same object
   * can fill both roles if a caller passes it twice.
   */
  @NonNull
  private CompanyPrintInfo                                  senderPrintInfo;
  @NonNull
  private CompanyPrintInfo                                  recipientPrintInfo;
  /**
   * The iterable is stored as given, with no copy and no check for duplicate numbers.
   */
  @NonNull
  private Iterable<String>                                  measurementNumbers;
  /**
   * Each group carries its own key, product and rows, and is built through
   * MeasurementCumulativePrintGroup.of.
   */
  @NonNull
  private Iterable<MeasurementCumulativePrintGroup> measurementCumulativePrintGroups;

  /**
   * Uses the is prefix, the JavaBeans convention for primitive booleans, so bean-based tooling
   * sees a property named cumulativePrint.
   */
  public boolean isCumulativePrint() {
    return this.cumulativePrint;
  }

  @NonNull
  public Currency getCurrency() {
    return this.currency;
  }

  @NonNull
  public String getInvoiceName() {
    return this.invoiceName;
  }

  @NonNull
  public String getQuotationNumber() {
    return this.quotationNumber;
  }

  @NonNull
  public String getInvoiceNumber() {
    return this.invoiceNumber;
  }

  @NonNull
  public String getContactPerson() {
    return this.contactPerson;
  }

  @NonNull
  public String getCustomerNumber() {
    return this.customerNumber;
  }

  @NonNull
  public String getOrderDescription() {
    return this.orderDescription;
  }

  @NonNull
  public String getCostCenter() {
    return this.costCenter;
  }

  @NonNull
  public EInvoiceType getInvoiceType() {
    return this.invoiceType;
  }

  @NonNull
  public String getInvoiceTypeComment() {
    return this.invoiceTypeComment;
  }

  @Nullable
  public LocalDate getInvoiceDate() {
    return this.invoiceDate;
  }

  @Nullable
  public LocalDate getAccountingDate() {
    return this.accountingDate;
  }

  @NonNull
  public String getOrderNumber() {
    return this.orderNumber;
  }

  @Nullable
  public LocalDate getOrderDate() {
    return this.orderDate;
  }

  @NonNull
  public String getVoucherNumber() {
    return this.voucherNumber;
  }

  @NonNull
  public String getCreditVoucherNumber() {
    return this.creditVoucherNumber;
  }

  @NonNull
  public String getConstructionSite() {
    return this.constructionSite;
  }

  @Nullable
  public LocalDate getProjectExecutionStartDate() {
    return this.projectExecutionStartDate;
  }

  @Nullable
  public LocalDate getProjectExecutionEndDate() {
    return this.projectExecutionEndDate;
  }

  /**
   * Returns the boxed value; unboxing it into a long throws NullPointerException if the setter was
   * never called.
   */
  @NonNull
  public Long getPrimaryResponsibleUserId() {
    return this.primaryResponsibleUserId;
  }

  @NonNull
  public String getPrimaryResponsibleUserFullName() {
    return this.primaryResponsibleUserFullName;
  }

  @NonNull
  public CompanyPrintInfo getSenderPrintInfo() {
    return this.senderPrintInfo;
  }

  @NonNull
  public CompanyPrintInfo getRecipientPrintInfo() {
    return this.recipientPrintInfo;
  }

  @NonNull
  public Iterable<String> getMeasurementNumbers() {
    return this.measurementNumbers;
  }

  @NonNull
  public Iterable<MeasurementCumulativePrintGroup> getMeasurementCumulativePrintGroups() {
    return this.measurementCumulativePrintGroups;
  }

  /**
   * Only way to switch the cumulative flag, since no constructor argument sets it.
   */
  public void setCumulativePrint(final boolean cumulativePrint) {
    this.cumulativePrint = cumulativePrint;
  }

  public void setCurrency(@NonNull final Currency currency) {
    this.currency = currency;
  }

  public void setInvoiceName(@NonNull final String invoiceName) {
    this.invoiceName = invoiceName;
  }

  public void setQuotationNumber(@NonNull final String quotationNumber) {
    this.quotationNumber = quotationNumber;
  }

  public void setInvoiceNumber(@NonNull final String invoiceNumber) {
    this.invoiceNumber = invoiceNumber;
  }

  public void setContactPerson(@NonNull final String contactPerson) {
    this.contactPerson = contactPerson;
  }

  public void setCustomerNumber(@NonNull final String customerNumber) {
    this.customerNumber = customerNumber;
  }

  public void setOrderDescription(@NonNull final String orderDescription) {
    this.orderDescription = orderDescription;
  }

  public void setCostCenter(@NonNull final String costCenter) {
    this.costCenter = costCenter;
  }

  public void setInvoiceType(@NonNull final EInvoiceType invoiceType) {
    this.invoiceType = invoiceType;
  }

  public void setInvoiceTypeComment(@NonNull final String invoiceTypeComment) {
    this.invoiceTypeComment = invoiceTypeComment;
  }

  public void setInvoiceDate(@Nullable final LocalDate invoiceDate) {
    this.invoiceDate = invoiceDate;
  }

  public void setAccountingDate(@Nullable final LocalDate accountingDate) {
    this.accountingDate = accountingDate;
  }

  public void setOrderNumber(@NonNull final String orderNumber) {
    this.orderNumber = orderNumber;
  }

  public void setOrderDate(@Nullable final LocalDate orderDate) {
    this.orderDate = orderDate;
  }

  public void setVoucherNumber(@NonNull final String voucherNumber) {
    this.voucherNumber = voucherNumber;
  }

  public void setCreditVoucherNumber(@NonNull final String creditVoucherNumber) {
    this.creditVoucherNumber = creditVoucherNumber;
  }

  public void setConstructionSite(@NonNull final String constructionSite) {
    this.constructionSite = constructionSite;
  }

  public void setProjectExecutionStartDate(@Nullable final LocalDate projectExecutionStartDate) {
    this.projectExecutionStartDate = projectExecutionStartDate;
  }

  public void setProjectExecutionEndDate(@Nullable final LocalDate projectExecutionEndDate) {
    this.projectExecutionEndDate = projectExecutionEndDate;
  }

  public void setPrimaryResponsibleUserId(@NonNull final Long primaryResponsibleUserId) {
    this.primaryResponsibleUserId = primaryResponsibleUserId;
  }

  public void setPrimaryResponsibleUserFullName(@NonNull final String primaryResponsibleUserFullName) {
    this.primaryResponsibleUserFullName = primaryResponsibleUserFullName;
  }

  public void setSenderPrintInfo(@NonNull final CompanyPrintInfo senderPrintInfo) {
    this.senderPrintInfo = senderPrintInfo;
  }

  public void setRecipientPrintInfo(@NonNull final CompanyPrintInfo recipientPrintInfo) {
    this.recipientPrintInfo = recipientPrintInfo;
  }

  /**
   * Stores the caller's iterable itself, so changing that collection afterwards changes what
   * getMeasurementNumbers returns.
   */
  public void setMeasurementNumbers(@NonNull final Iterable<String> measurementNumbers) {
    this.measurementNumbers = measurementNumbers;
  }

  /**
   * Follows the same storing rule as setMeasurementNumbers; an empty iterable passes the null
   * check and is kept.
   */
  public void setMeasurementCumulativePrintGroups(@NonNull final Iterable<MeasurementCumulativePrintGroup> measurementCumulativePrintGroups) {
    this.measurementCumulativePrintGroups = measurementCumulativePrintGroups;
  }

}
