/*
 * Builds new, unsaved JPA entities with their audit fields and starting values already set, so
 * callers get a consistent object to fill and persist. Every public factory method goes through
 * one of the two private create overloads. Those overloads stamp creator, updater, timestamps and
 * VALID state from a chosen user source. The no-argument create uses the injected
 * AuthenticationHelper, while background entities such as queue items, node offsets and the
 * Pss/Psx release orders use INTERNAL_AUTH instead. Beyond that user source, the factory keeps no
 * state of its own between calls.
 */
package de.minerel.erp.service.service.handler;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newLinkedHashSet;
import static de.lanneria.common.helper.DateTimeHelper.now;
import static de.minerel.erp.service.model.jpa.EntityState.VALID;
import static de.minerel.erp.service.service.security.AuthenticationHelper.INTERNAL_AUTH;
import static java.lang.Boolean.FALSE;
import static org.apache.commons.lang3.StringUtils.EMPTY;

import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.model.internal.sharepoint.ESharepointState;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthSnapShot;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthSnapShotItem;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccountTransaction;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.DictionaryItem;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceNumberGroup;
import de.minerel.erp.service.model.jpa.invoice.EntityNumber;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAddendumDiscount;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.invoice.InvoiceNumber;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;
import de.minerel.erp.service.model.jpa.invoice.StageNumber;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementSheetNumber;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.MeasurementTransposedRemark;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.PsxReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.profile.UserSetting;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.queue.EProcessingState;
import de.minerel.erp.service.model.jpa.queue.QueueItem;
import de.minerel.erp.service.model.jpa.quotation.EER2ExportState;
import de.minerel.erp.service.model.jpa.quotation.ENotificationState;
import de.minerel.erp.service.model.jpa.quotation.EQStageNumberType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.EStagePropagationItemType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationBoQ;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageInvoiceSupplement;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;
import de.minerel.erp.service.model.jpa.quotation.StagePropagationItem;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.model.jpa.search.NodeOffset;
import de.minerel.erp.service.model.jpa.tracking.TrackingPoint;
import de.minerel.erp.service.model.jpa.tracking.TrackingPointPayload;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.RolePrivilege;
import de.minerel.erp.service.model.jpa.user.UserPrivilege;
import de.minerel.erp.service.model.jpa.user.UserRole;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Service;

/**
 * Spring builds this service through the Lombok-generated constructor, injecting both final
 * fields; nothing else is held, so one shared instance can serve concurrent callers.
 */
@Service
@AllArgsConstructor
public class EntityFactory {

  /**
   * Read only by invoice(), which copies a trimmed company number from it onto each new invoice.
   */
  private final CompanyConfig             companyConfig;
  /**
   * Default user source for create(Supplier); its currentUser method is called on every factory
   * call, not captured once at construction.
   */
  private final AuthenticationHelper      authenticationHelper;

  /**
   * Passes a method reference rather than a User, so the current user is looked up inside the
   * overload below, at the moment each entity is made.
   */
  @Nonnull
  private <T extends EntityBase> T create(@NonNull final Supplier<T> entityBase) {
    return create(entityBase, this.authenticationHelper::currentUser);
  }

  @Nonnull
  private <T extends EntityBase> T create(@NonNull final Supplier<T> entityBase, @NonNull final Supplier<User> userSupplier) {
    final String username = userSupplier.get().getUsername();
    final T entity = entityBase.get();
    entity.setCreatedBy(username);
    entity.setCreatedOn(now());
    entity.setUpdatedBy(username);
    entity.setUpdatedOn(now());
    entity.setEntityState(VALID);
    return entity;
  }

  @Nonnull
  public HistoryItem historyItem() {
    return this.create(HistoryItem::new);
  }

  @Nonnull
  public Measurement measurement(@NonNull final EMeasurementOrigin origin) {
    // Origin and lastOrigin start equal. The state set is insertion-ordered and the position list
    // empty, so callers can add to both at once without null checks.
    final Measurement measurement = this.create(Measurement::new);
    measurement.setOrigin(origin);
    measurement.setLastOrigin(origin);
    measurement.setMeasurementStates(newLinkedHashSet());
    measurement.setMeasurementPositions(newArrayList());
    return measurement;
  }

  /**
   * A fresh state records UNKNOWN for both state and reason, with the since-time set to the moment
   * of creation; callers overwrite these once the real state is known.
   */
  public MeasurementState measurementState() {
    final MeasurementState measurementState = this.create(MeasurementState::new);
    measurementState.setMeasurementState(EMeasurementState.UNKNOWN);
    measurementState.setMeasurementStateReason(EMeasurementStateReason.UNKNOWN);
    measurementState.setMeasurementStateSince(now());
    return measurementState;
  }

  @Nonnull
  public MeasurementPosition measurementPosition() {
    return this.create(MeasurementPosition::new);
  }

  @Nonnull
  public ReleaseOrder releaseOrder(@NonNull final EReleaseOrderOrigin origin) {
    final ReleaseOrder releaseOrder = this.create(ReleaseOrder::new);
    // The reference id is a fresh random UUID string, for example in the form
    // xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx, so two release orders made in the same instant still
    // get different ids.
    releaseOrder.setReferenceId(referenceId());
    releaseOrder.setOrigin(origin);
    return releaseOrder;
  }

  @Nonnull
  public PssReleaseOrder pssReleaseOrder() {
    // Stamped with the internal user from INTERNAL_AUTH, not the logged-in one, so the audit
    // fields are the same whichever request triggers the creation.
    return this.create(PssReleaseOrder::new, INTERNAL_AUTH::currentUser);
  }

  @Nonnull
  public PsxReleaseOrder psxReleaseOrder() {
    return this.create(PsxReleaseOrder::new, INTERNAL_AUTH::currentUser);
  }

  @Nonnull
  public QueueItem queueItem() {
    // Starts the failure counter at zero; entities from the other release-order and node-offset
    // factories carry no such counter.
    final QueueItem queueItem = this.create(QueueItem::new, INTERNAL_AUTH::currentUser);
    queueItem.setFailureAmount(0);
    return queueItem;
  }

  @Nonnull
  public QEntity qEntity() {
    return this.create(QEntity::new);
  }

  @Nonnull
  public Quotation stage() {
    final Quotation stage = this.create(Quotation::new);
    // A new stage is marked with origin QUANTE_V2 and export state EXPORTED, with no export
    // timestamp and an empty export path rather than null.
    stage.setOrigin(EStageOrigin.QUANTE_V2);
    stage.setEr2ExportedOn(null);
    stage.setEr2ExportState(EER2ExportState.EXPORTED);
    stage.setEr2ExportedToPath("");
    return stage;
  }

  @Nonnull
  public QuotationBoQ quotationBoQ() {
    return this.create(QuotationBoQ::new);
  }

  @Nonnull
  public QuotationPosition quotationPosition() {
    final QuotationPosition quotationPosition = this.create(QuotationPosition::new);
    // Only this overload initialises the children set; the overload below that takes an
    // AuthenticationHelper leaves children as the entity's own default.
    quotationPosition.setChildren(newLinkedHashSet());
    return quotationPosition;
  }

  @Nonnull
  public QuotationPosition quotationPosition(final AuthenticationHelper authenticationHelper) {
    return this.create(QuotationPosition::new, authenticationHelper::currentUser);
  }

  @Nonnull
  public StageNotifyUser stageNotifyUser() {
    // Notification starts as not accepted and NOT_NOTIFIED, and the state timestamp is the
    // creation moment, so a later state change can be compared against it.
    final StageNotifyUser stageNotifyUser = this.create(StageNotifyUser::new);
    stageNotifyUser.setAccepted(Boolean.FALSE);
    stageNotifyUser.setNotificationState(ENotificationState.NOT_NOTIFIED);
    stageNotifyUser.setNotificationStateOn(now());
    return stageNotifyUser;
  }

  @Nonnull
  public StageResponsibleUser stageResponsibleUser() {
    return this.create(StageResponsibleUser::new);
  }

  @Nonnull
  public StageResponsibleUser stageResponsibleUser(@NonNull final AuthenticationHelper authenticationHelper) {
    return this.create(StageResponsibleUser::new, authenticationHelper::currentUser);
  }

  @Nonnull
  public StageSignatureUser stageSignatureUser() {
    return this.create(StageSignatureUser::new);
  }

  /**
   * Fully qualified because the imported User type is the Spring Security user that the create
   * overloads read the username from.
   */
  @Nonnull
  public de.minerel.erp.service.model.jpa.user.User user() {
    return this.create(de.minerel.erp.service.model.jpa.user.User::new);
  }

  @Nonnull
  private static String referenceId() {
    return UUID.randomUUID().toString();
  }

  @Nonnull
  public EntityUsage entityUsage() {
    return this.create(EntityUsage::new);
  }

  @Nonnull
  public UserSetting profileEntry() {
    return this.create(UserSetting::new);
  }

  @Nonnull
  public NodeOffset nodeOffset(@NonNull final EEntityClass entityClazz,
                               @NonNull final String nodeName,
                               @NonNull final LocalDateTime localDateTime) {
    // Audited as the internal user; the three arguments are copied as given, with Lombok rejecting
    // a null for any of them.
    final NodeOffset nodeOffset  = this.create(NodeOffset::new, INTERNAL_AUTH::currentUser);
    nodeOffset.setNodeName(nodeName);
    nodeOffset.setEntityClazz(entityClazz);
    nodeOffset.setReferenceDateTime(localDateTime);
    return nodeOffset;
  }

  @Nonnull
  public TrackingPoint trackingPoint() {
    return this.create(TrackingPoint::new);
  }

  @Nonnull
  public TrackingPointPayload trackingPointPayload() {
    return this.create(TrackingPointPayload::new);
  }

  @Nonnull
  public Attendance attendance(@NonNull final LocalDate referenceDate) {
    final Attendance attendance = this.create(Attendance::new);
    attendance.setDate(referenceDate);
    attendance.setYear(referenceDate.getYear());
    attendance.setMonth(referenceDate.getMonthValue());
    attendance.setDayOfMonth(referenceDate.getDayOfMonth());
    final WeekFields weekFields = WeekFields.of(Locale.GERMAN);
    final int         weekNumber = referenceDate.get(weekFields.weekOfWeekBasedYear());
    attendance.setWeek(weekNumber);
    attendance.setDay(EDay.from(referenceDate.getDayOfWeek()));
    attendance.setEmployeeDayType(EAttendanceDayType.NONE);
    return attendance;
  }

  @Nonnull
  public PayrollMonthItem payrollMonthItem() {
    return this.create(PayrollMonthItem::new);
  }

  @Nonnull
  public PayrollMonth payrollMonth(@NonNull final de.minerel.erp.service.model.jpa.user.User user,
                                   @Nullable final de.minerel.erp.service.model.jpa.user.User manager,
                                   @NonNull final YearMonth yearMonth,
                                   @NonNull final LaborUnionContract laborUnionContract,
                                   @NonNull final String costCenter,
                                   @NonNull final EPayrollMonthState initialState,
                                   @NonNull final Iterable<Attendance> attendances) {
    // The accounting month is stored as the first day of the given YearMonth, so 2024-02 becomes
    // 2024-02-01. Manager may be null, since it is the only parameter marked @Nullable.
    final PayrollMonth payrollMonth = this.create(PayrollMonth::new);
    payrollMonth.setPayrollMonthState(initialState);
    payrollMonth.setUser(user);
    payrollMonth.setManager(manager);
    payrollMonth.setAccountingMonth(yearMonth.atDay(1));
    payrollMonth.setLaborUnionContract(laborUnionContract);
    payrollMonth.setCostCenter(costCenter);

    // A fresh entity may carry no list yet; creating one here keeps the add calls in the loop
    // below from throwing.
    if (null == payrollMonth.getAttendances()) {
      payrollMonth.setAttendances(newArrayList());
    }

    // Sets the back-reference on each attendance and adds it to this month's list so both sides of
    // the relation agree before saving; an empty iterable leaves the list empty.
    attendances.forEach(attendance -> {
      attendance.setPayrollMonth(payrollMonth);
      payrollMonth.getAttendances().add(attendance);
    });

    return payrollMonth;
  }

  @Nonnull
  public DictionaryItem dictionaryItem() {
    return this.create(DictionaryItem::new);
  }

  @Nonnull
  public BankingHoliday bankingHoliday() {
    return this.create(BankingHoliday::new);
  }

  @Nonnull
  public PayrollItemType payrollItemType() {
    return this.create(PayrollItemType::new);
  }

  @Nonnull
  public UserBusinessUnit userBusinessUnit() {
    final UserBusinessUnit userBusinessUnit = this.create(UserBusinessUnit::new);
    // A new business-unit assignment starts at 100 percent.
    userBusinessUnit.setPercent(100);
    return userBusinessUnit;
  }

  @Nonnull
  public UserCostCenter userCostCenter() {
    final UserCostCenter userCostCenter = this.create(UserCostCenter::new);
    // Cost center starts as an empty string rather than null, and the lead flag as false.
    userCostCenter.setCostCenter(EMPTY);
    userCostCenter.setFlagLead(FALSE);
    return userCostCenter;
  }

  @Nonnull
  public EmployeeContract employeeContract() {
    return this.create(EmployeeContract::new);
  }

  @Nonnull
  public LaborUnionContract laborUnionContract() {
    return this.create(LaborUnionContract::new);
  }

  @Nonnull
  public LaborUnionWageGroup laborUnionWageGroup() {
    return this.create(LaborUnionWageGroup::new);
  }

  @Nonnull
  public UserRole userRole(@NonNull final Role role) {
    // Only the role is set; the owning user is left for the caller to attach.
    final UserRole userRole = this.create(UserRole::new);
    userRole.setRole(role);
    return userRole;
  }

  @Nonnull
  public Role role() {
    return this.create(Role::new);
  }

  @Nonnull
  public RolePrivilege rolePrivilege(@NonNull final EPrivilege privilege) {
    // Only the privilege is set; attaching the role is left to the caller.
    final RolePrivilege rolePrivilege = this.create(RolePrivilege::new);
    rolePrivilege.setPrivilege(privilege);
    return rolePrivilege;
  }

  @Nonnull
  public LaborUnionWageGroupRate laborUnionWageGroupRate() {
    return this.create(LaborUnionWageGroupRate::new);
  }

  @Nonnull
  public UserPrivilege userPrivilege(@NonNull final EPrivilege privilege) {
    // Sets just the privilege; the user side of the link is up to the caller.
    final UserPrivilege userPrivilege = this.create(UserPrivilege::new);
    userPrivilege.setPrivilege(privilege);
    return userPrivilege;
  }

  @Nonnull
  public Customer customer() {
    // New customers start TEMPORARY with an UNKNOWN Sharepoint state until later steps change
    // them.
    Customer item = this.create(Customer::new);
    item.setCustomerState(ECustomerState.TEMPORARY);
    item.setSharepointState(ESharepointState.UNKNOWN);
    return item;
  }

  @Nonnull
  public Invoice invoice() {
    Invoice item = this.create(Invoice::new);
    // trimToEmpty turns a null config value into an empty string and strips surrounding blanks, so
    // the invoice never receives null here.
    final String companyNumber = StringUtils.trimToEmpty(this.companyConfig.getDiamantMandant());
    item.setFinanceCompanyNumber(companyNumber);
    return item;
  }

  @Nonnull
  public InvoiceNumber invoiceNumber(@NonNull final EInvoiceNumberGroup invoiceNumberGroup) {
    // The counter starts at number 0 with year 0; the overload taking a year is the one that sets
    // a real year.
    InvoiceNumber entity = this.create(InvoiceNumber::new);
    entity.setInvoiceNumberGroup(invoiceNumberGroup);
    entity.setInvoiceYear(0);
    entity.setInvoiceNumber(0L);
    return entity;
  }

  @Nonnull
  public MeasurementSheetNumber measurementSheetNumber(@NonNull final Quotation stage) {
    // Per-stage sheet counter, starting at 0.
    MeasurementSheetNumber entity = this.create(MeasurementSheetNumber::new);
    entity.setStage(stage);
    entity.setSheetNumberValue(0L);
    return entity;
  }

  @Nonnull
  public InvoiceNumber invoiceNumber(@NonNull final EInvoiceNumberGroup invoiceNumberGroup, final int year) {
    InvoiceNumber entity = this.create(InvoiceNumber::new);
    entity.setInvoiceNumberGroup(invoiceNumberGroup);
    entity.setInvoiceYear(year);
    entity.setInvoiceNumber(0L);
    return entity;
  }

  @Nonnull
  public EntityNumber entityNumber(final int year) {
    // Yearly counter whose current value begins at 0.
    EntityNumber entity = this.create(EntityNumber::new);
    entity.setYear(year);
    entity.setCurrentValue(0L);
    return entity;
  }

  @Nonnull
  public StageNumber stageNumber(@NonNull final String entityNumber, @NonNull final EQStageNumberType stageNumberType) {
    // Holds the given entity number string and type; no counter field is set here.
    StageNumber entity = this.create(StageNumber::new);
    entity.setEntityNumber(entityNumber);
    entity.setStageNumberType(stageNumberType);
    return entity;
  }

  @Nonnull
  public InvoicePosition invoicePosition() {
    InvoicePosition entity = this.create(InvoicePosition::new);
    return entity;
  }

  @Nonnull
  public InvoiceMeasurement invoiceMeasurement() {
    InvoiceMeasurement entity = this.create(InvoiceMeasurement::new);
    return entity;
  }

  @Nonnull
  public TaxKey taxKey() {
    TaxKey entity = this.create(TaxKey::new);
    return entity;
  }

  @Nonnull
  public FileStore fileStore() {
    FileStore fileStore = this.create(FileStore::new);
    // Each file store entry gets its own random UUID string, created independently of the current
    // user.
    fileStore.setUuid(UUID.randomUUID().toString());
    return fileStore;
  }

  @Nonnull
  public InvoiceAttachment invoiceAttachment() {
    return this.create(InvoiceAttachment::new);
  }

  @Nonnull
  public Address address() {
    return this.create(Address::new);
  }

  @Nonnull
  public ContactPerson contactPerson() {
    return this.create(ContactPerson::new);
  }

  @Nonnull
  public SubProject subProject() {
    return this.create(SubProject::new);
  }

  @Nonnull
  public PayrollMonthSnapShot payrollMonthSnapShot(final PayrollMonth payrollMonth) {
    // Sets only the snapshot's link to the month; nothing is added to the month itself, and the
    // parameter has no null check.
    PayrollMonthSnapShot item = this.create(PayrollMonthSnapShot::new);
    item.setPayrollMonth(payrollMonth);
    return item;
  }

  @Nonnull
  public PayrollMonthSnapShotItem payrollMonthSnapShotItem() {
    return this.create(PayrollMonthSnapShotItem::new);
  }

  @Nonnull
  public StagePropagation stagePropagation(@NonNull final Long batch) {
    // A new propagation is UNPROCESSED with an empty item list under the given batch number.
    final StagePropagation stagePropagation = this.create(StagePropagation::new);
    stagePropagation.setBatch(batch);
    stagePropagation.setProcessingState(EProcessingState.UNPROCESSED);

    stagePropagation.setItems(newArrayList());
    return stagePropagation;
  }

  @Nonnull
  public StagePropagationItem stagePropagationItem(@NonNull final QuotationPosition quotationPosition,
                                                   @NonNull final EStagePropagationItemType propagationItemType) {
    // The item points to its position but not yet to a propagation; the caller must add it to a
    // propagation's item list.
    final StagePropagationItem stagePropagationItem = this.create(StagePropagationItem::new);
    stagePropagationItem.setStagePropagationItemType(propagationItemType);
    stagePropagationItem.setPosition(quotationPosition);
    return stagePropagationItem;
  }

  @Nonnull
  public WageAccountTransaction wageAccountTransaction() {
    WageAccountTransaction wageAccountTransaction = this.create(WageAccountTransaction::new);
    // Old balance, new balance and amount all start at BigDecimal.ZERO, so arithmetic on a fresh
    // transaction never meets null.
    wageAccountTransaction.setBalanceNew(BigDecimal.ZERO);
    wageAccountTransaction.setBalanceOld(BigDecimal.ZERO);
    wageAccountTransaction.setAmount(BigDecimal.ZERO);
    return wageAccountTransaction;
  }

  @Nonnull
  public WageAccount wageAccount(@NonNull final de.minerel.erp.service.model.jpa.user.User user, @NonNull final BigDecimal limit) {
    // The balance starts at zero while the limit is taken as passed; both arguments must be
    // non-null.
    final WageAccount wageAccount = this.create(WageAccount::new);
    wageAccount.setUser(user);
    wageAccount.setLimit(limit);
    wageAccount.setBalance(BigDecimal.ZERO);
    return wageAccount;
  }

  @Nonnull
  public Project project() {
    return this.create(Project::new);
  }

  @Nonnull
  public MeasurementTransposedRemark measurementTransposedRemark() {
    return this.create(MeasurementTransposedRemark::new);
  }

  @Nonnull
  public InvoiceAddendumDiscount invoiceAddendumDiscount() {
    // Like the remaining factories to the end of the class, it only applies the common audit
    // fields and VALID state.
    return this.create(InvoiceAddendumDiscount::new);
  }

  @Nonnull
  public InvoiceSupplement invoiceSupplement() {
    return this.create(InvoiceSupplement::new);
  }

  @Nonnull
  public StageInvoiceSupplement stageInvoiceSupplement() {
    return this.create(StageInvoiceSupplement::new);
  }

  @Nonnull
  public StageOrderNumber stageOrderNumber() {
    return this.create(StageOrderNumber::new);
  }
}
