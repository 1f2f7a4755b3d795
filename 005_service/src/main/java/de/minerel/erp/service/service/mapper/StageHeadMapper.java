/*
 * Converts a quotation stage between its entity and its transport form, and copies one stage into
 * another. mapToCommon reads a QuotationBucket and fills a StageCommon, and it includes money
 * fields only when the current user holds the all-attributes privilege. mergeQStage writes a
 * StageUpdateBucket's request values and pre-resolved entities onto the stage entity in place.
 * mergePositions applies position updates and then renumbers every position. mergeInto copies head
 * data, BoQ records, positions, user links and invoice supplements from one stage into another,
 * and returns a map from each old position to its copy. Nested objects are handed to the injected
 * per-type mappers, and the class keeps no mutable state of its own.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.response.customer.AddressCommon;
import de.minerel.erp.common.response.customer.ContactPersonCommon;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.filestore.FileStoreCommon;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.project.SubProjectCommon;
import de.minerel.erp.common.response.quotation.AddendumDiscountCommon;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageInvoiceSupplementCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionSequentialNumberComparator;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.StageMergeResult;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.quotation.EQuotationFlag;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStagePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EER2ExportState;
import de.minerel.erp.service.model.jpa.quotation.EInquiryReceiveType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryType;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EQuotationSubmissionType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationBoQ;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageInvoiceSupplement;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.stereotype.Service;

/**
 * A service to handle the mapping of requests and updates related to stage objects.
 */
@SuppressWarnings("UnstableApiUsage")
@Service
public class StageHeadMapper {

    /**
     * Loggers
     */
    private static final Logger LOG = LogManager.getLogger(StageHeadMapper.class);

    /**
     * Static Fields
     */
    public static final Ordering<@Nullable Comparable> SUB_POS_ORDERING = Ordering.natural().nullsLast();

    /**
     * Private Fields
     */
    private final AuthenticationHelper authenticationHelper;

    /**
     * Used only by mergeQStage, to convert the requested submission date-time to UTC before it is
     * stored. None of the other dates are converted.
     */
    private final DateTimeHelperService dateTimeHelperService;

    /**
     * Answers the privilege checks that decide which value fields mapToCommon exposes and which
     * fields mergeQStage is allowed to overwrite.
     */
    private final UserService userService;

    /**
     * This mapper relies on other mapper
     */
    private final EntityFactory entityFactory;
    /**
     * Maps the stage's customer, address and contact person to their common forms in mapToCommon.
     * The invoice customer, the agent and the invoice addresses are exposed by id only and do not
     * pass through this mapper.
     */
    private final CustomerMapper customerMapper;
    private final FileStoreMapper fileStoreMapper;
    private final ProjectMapper  projectMapper;
    private final SubProjectMapper  subProjectMapper;
    /**
     * Receives the whole update bucket, or the entity plus its responsible users, at the end of
     * mergeQStage. It merges the notify, responsible and signature user links there.
     */
    private final StageUserMapper   stageUserMapper;
    /**
     * Serves three paths. It builds the position list in mapToCommon, supplies one of three merge
     * functions in mergePositions, and copies each position in mergeInto.
     */
    private final StagePositionMapper positionMapper;
    private final UserMapper userMapper;
    /**
     * Turns supplement entities into common objects for reading, and merges them from the update
     * bucket when writing. mergeInto copies supplements by hand and does not call this mapper.
     */
    private final StageInvoiceSupplementMapper invoiceSupplementMapper;
    /**
     * Handles order numbers in the same two directions as the supplement mapper. mergeInto does
     * not copy order numbers at all, so a merged target keeps whatever order numbers it already
     * had.
     */
    private final StageOrderNumberMapper orderNumberMapper;

    /**
     * Passed as the last argument to BaseMapper.merge in mergePositions. It ignores both the
     * position and its update bucket, so that step adds no extra work per position.
     */
    @NonNull
    public static final BiConsumer<QuotationPosition, QStagePositionUpdateBucket> NOOP_UB = (q, u) -> {
    };

    /**
     * Maps the given bucket to a common object.
     *
     * @param  bucket      the bucket to map
     * @param  includeAllPos flag to include all positions
     *
     * @return a common object
     */
    @Nonnull
    public StageCommon mapToCommon(@NonNull final QuotationBucket bucket, final boolean includeAllPos) {

        // fetch the "main" entity from the bucket.
        final Quotation stage = bucket.getQuotation();

        // The project may be null. It is mapped through projectMapper only when present; otherwise
        // the project field of the result stays unset.
        final Project project = stage.getProject();

        // prepare the new common object
        final StageCommon result = new StageCommon();

        // move the simple values
        BaseMapper.map(stage, result);
        // Copies the id explicitly, after BaseMapper.map has moved the simple values from the
        // entity.
        result.setId(stage.getId());

        // ---------------------------------------------------------------------------------------------------------------

        final EQStageType eqStageType = MoreObjects.firstNonNull(stage.getStageType(), EQStageType.UNKNOWN);
        // A null stage type becomes UNKNOWN, so the common object always carries an enum name and
        // never null. For example, a stage with no type yields the string "UNKNOWN". State, origin
        // and the enums further down follow the same pattern.
        result.setStageType(eqStageType.name());

        final EQStageState eqStageState = MoreObjects.firstNonNull(stage.getStageState(), EQStageState.UNKNOWN);
        result.setStageState(eqStageState.name());

        result.setStageStateSince(stage.getStageStateSince());
        result.setArchiveReason(stage.getArchiveReason());

        // A missing sort option is exposed as NONE. mergeQStage turns an incoming NONE into
        // AUTOMATIC before storing it, so NONE mostly appears here for stages that have never been
        // saved through that path.
        final EStagePositionSortOption stagePositionSortOption = MoreObjects.firstNonNull(stage.getStagePositionSortOption(),
                                                                                          EStagePositionSortOption.NONE);
        result.setStagePositionSortOption(stagePositionSortOption.name());

        // Nested project, sub-project, file, customer and user objects are mapped only when
        // present. An absent relation leaves the matching result field untouched rather than
        // filled with an empty object.
        if (null != project) {
            final ProjectCommon projectCommon = projectMapper.map(project);
            result.setProject(projectCommon);
        }

        // All three qEntity fields are copied together or not at all. Without a qEntity, the id,
        // number and alias stay unset on the result.
        final QEntity qEntity = stage.getQEntity();
        if (null != qEntity) {
            result.setQentityId(qEntity.getId());
            result.setQentityQEntityNumber(qEntity.getQNumber());
            result.setQentityAlias(qEntity.getAlias());
        }

        // The client and server folder paths come from the bucket, not from the entity, so whoever
        // builds the bucket must resolve them first.
        result.setAbsoluteClientHomeFolder(bucket.getAbsoluteClientHomeFolder());
        result.setAbsoluteServerHomeFolder(bucket.getAbsoluteServerHomeFolder());

        final SubProject subProject = stage.getSubProject();
        if (null != subProject) {
            final SubProjectCommon subProjectCommon = subProjectMapper.map(subProject);
            result.setSubProject(subProjectCommon);
        }

        result.setQentityNumber(stage.getQNumber());
        result.setAlias(stage.getAlias());

        // The display text is built by StageHelper from the whole stage, with the second argument
        // set to false.
        final String text = StageHelper.stageText(stage, false);
        result.setText(text);

        result.setVersion(stage.getVersion());
        result.setVersionSince(stage.getVersionSince());

        // A stage with no recorded origin is reported as UNKNOWN.
        final EStageOrigin eStageOrigin = MoreObjects.firstNonNull(stage.getOrigin(),
                                                                   EStageOrigin.UNKNOWN);
        result.setOrigin(eStageOrigin.name());

        // Only the id of the referenced stage is exposed. mergeInto sets this reference to the
        // stage a copy was made from.
        final Quotation reference = stage.getReference();
        if (null != reference) {
            result.setReferenceId(reference.getId());
        }

        result.setFlagWithoutDeadline(stage.getFlagWithoutSubmissionDeadline());

        result.setPlannedSubmissionDate(stage.getPlannedSubmissionDate());
        result.setSubmissionDateTime(stage.getSubmissionDateTime());
        result.setSubmissionOfBidDate(stage.getSubmissionOfBidDate());
        result.setProcurementNumber(stage.getProcurementNumber());
        result.setInquiryDate(stage.getInquiryDate());
        result.setBindingPeriodDate(stage.getBindingPeriodDate());

        // These four Boolean flags are null-safe: a missing value is exposed as false, never as
        // null.
        result.setFlagB2B(MoreObjects.firstNonNull(stage.getFlagB2B(), false));
        result.setFlagPositionGridLocked(MoreObjects.firstNonNull(stage.getFlagPositionGridLocked(), false));
        result.setFlagCrossVersionOrderValue(MoreObjects.firstNonNull(stage.getFlagCrossVersionOrderValue(), false));
        result.setFlagBudgetRelevant(MoreObjects.firstNonNull(stage.getFlagBudgetRelevant(), false));

        final EInquiryType eInquiryType = MoreObjects.firstNonNull(stage.getInquiryType(),
                                                                   EInquiryType.UNKNOWN);
        result.setInquiryType(eInquiryType.name());

        final EInquiryReceiveType eInquiryReceiveType = MoreObjects.firstNonNull(stage.getInquiryReceiveType(),
                                                                   EInquiryReceiveType.UNKNOWN);
        result.setInquiryReceiveType(eInquiryReceiveType.name());

        final EQuotationSubmissionType eQuotationSubmissionType = MoreObjects.firstNonNull(stage.getQuotationSubmissionType(),
                                                                                EQuotationSubmissionType.UNKNOWN);
        result.setQuotationSubmissionType(eQuotationSubmissionType.name());

        final ECommissionType eCommissionType = MoreObjects.firstNonNull(stage.getCommissionType(),
                                                                         ECommissionType.UNKNOWN);
        result.setCommissionType(eCommissionType.name());

        result.setCommissionDate(stage.getCommissionDate());

        result.setGracePeriodDate(stage.getGracePeriodDate());

        // Each addendum discount entry is reduced by the private map method to its addendum number
        // and one summed discount. An empty iterable yields an empty immutable list.
        final Iterable<AddendumDiscount> addendumDiscounts = bucket.getAddendumDiscounts();

        final List<AddendumDiscountCommon> addendumDiscountsCommon = IterableHelper.stream(addendumDiscounts)
                                                                            .map(this::map)
                                                                            .collect(ImmutableList.toImmutableList());

        result.setAddendumDiscounts(addendumDiscountsCommon);

        result.setQuotationName(stage.getQuotationName());
        result.setQuotationNumber(stage.getQuotationNumber());
        result.setAddendumNumber(stage.getAddendumNumber());

        result.setQuotationDate(stage.getQuotationDate());
        result.setQuotationOpeningDate(stage.getQuotationOpeningDate());

        result.setOrderDescription(stage.getOrderDescription());
        result.setPrimaryOrderNumber(stage.getPrimaryOrderNumber());
        result.setOrderDescriptionCustomer(stage.getOrderDescriptionCustomer());
        result.setOrderDescriptionInternal(stage.getOrderDescriptionInternal());

        result.setProjectExecutionStartDate(stage.getProjectExecutionStartDate());
        result.setProjectExecutionEndDate(stage.getProjectExecutionEndDate());

        result.setQuotationProjectExecutionStartDate(stage.getQuotationProjectExecutionStartDate());
        result.setQuotationProjectExecutionEndDate(stage.getQuotationProjectExecutionEndDate());

        result.setAccountingFlag(stage.getAccountingFlag());
        result.setAccountingText(stage.getAccountingText());
        result.setCostCenterInternal(stage.getCostCenterInternal());
        result.setCostCenterExternal(stage.getCostCenterExternal());

        // Only the most recent BoQ is exposed. Its file is mapped only when one is attached, while
        // its name, label and description are copied even when they are null.
        final QuotationBoQ lastQuotationBoQ = stage.getLastQuotationBoQ();
        if (null != lastQuotationBoQ) {

            final FileStore boqFile = lastQuotationBoQ.getBoqFile();
            if (null != boqFile) {
                final FileStoreCommon boqFileCommon = this.fileStoreMapper.map(boqFile);
                result.setBoqFile(boqFileCommon);
            }

            result.setBoqProjectName(lastQuotationBoQ.getBoqProjectName());
            result.setBoqProjectLabel(lastQuotationBoQ.getBoqProjectLabel());
            result.setBoqDescription(lastQuotationBoQ.getBoqDescription());
        }

        // The invoice customer, the invoice agent and both invoice addresses are exposed as ids
        // only. The main customer, address and contact person below are mapped to full objects.
        final Customer customerInvoice = stage.getCustomerInvoice();
        if (null != customerInvoice) {
            result.setCustomerInvoiceId(customerInvoice.getId());
        }
        final Address customerInvoiceAddress = stage.getCustomerInvoiceAddress();
        if (null != customerInvoiceAddress) {
            result.setCustomerInvoiceAddressId(customerInvoiceAddress.getId());
        }
        final Customer agentInvoice = stage.getAgentInvoice();
        if (null != agentInvoice) {
            result.setAgentInvoiceId(agentInvoice.getId());
        }
        final Address agentInvoiceAddress = stage.getAgentInvoiceAddress();
        if (null != agentInvoiceAddress) {
            result.setAgentInvoiceAddressId(agentInvoiceAddress.getId());
        }

        final Customer customer = stage.getCustomer();
        if (null != customer) {
            // The customer is mapped with both boolean options false.
            final CustomerCommon customerCommon = this.customerMapper.map(customer, false, false);
            result.setCustomer(customerCommon);
        }
        final Address address = stage.getAddress();
        if (null != address) {
            final AddressCommon addressCommon = this.customerMapper.map(address);
            result.setAddress(addressCommon);
        }
        final ContactPerson contactPerson = stage.getContactPerson();
        if (null != contactPerson) {
            final ContactPersonCommon contactPersonCommon = this.customerMapper.map(contactPerson);
            result.setContactPerson(contactPersonCommon);
        }

        // The last and final invoices are exposed as ids only, each one only when present.
        final Invoice lastInvoice = stage.getLastInvoice();
        if (null != lastInvoice) {
            result.setLastInvoiceId(lastInvoice.getId());
        }

        final Invoice finalInvoice = stage.getFinalInvoice();
        if (null != finalInvoice) {
            result.setFinalInvoiceId(finalInvoice.getId());
        }

        // A null link set is treated as empty. Links whose user is null are dropped, and the
        // immutable set removes duplicates. For example, three links pointing at users U, U and
        // null produce a single UserCommon for U.
        final Iterable<StageNotifyUser> qStageNotifyUsers =
                MoreObjects.firstNonNull(stage.getStageNotifyUsers(), ImmutableSet.of());

        final ImmutableSet<User> notifyUsers = IterableHelper.stream(qStageNotifyUsers)
                                           .map(StageNotifyUser::getUser)
                                           .filter(Objects::nonNull)
                                           .collect(ImmutableSet.toImmutableSet());

        final List<UserCommon> notifyUsersCommon = this.userMapper.mapUser(notifyUsers);
        result.setNotifyUsers(notifyUsersCommon);

        // Responsible users are reduced in the same way as notify users: a null set counts as
        // empty, null users are dropped, and repeated users collapse to one.
        final Iterable<StageResponsibleUser> stageResponsibleUsers =
                MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.of());

        final ImmutableSet<User> responsibleUsers = IterableHelper.stream(stageResponsibleUsers)
                                       .map(StageResponsibleUser::getUser)
                                       .filter(Objects::nonNull)
                                       .collect(ImmutableSet.toImmutableSet());

        final List<UserCommon> responsibleUsersCommon = this.userMapper.mapUser(responsibleUsers);
        result.setResponsibleUsers(responsibleUsersCommon);

        // Signature users follow the same null-safe, deduplicating path before userMapper turns
        // them into common objects.
        final Iterable<StageSignatureUser> stageSignatureUsers =
                MoreObjects.firstNonNull(stage.getStageSignatureUsers(), ImmutableSet.of());

        final ImmutableSet<User> signatureUsers = IterableHelper.stream(stageSignatureUsers)
                                     .map(StageSignatureUser::getUser)
                                     .filter(Objects::nonNull)
                                     .collect(ImmutableSet.toImmutableSet());

        final List<UserCommon> signatureUsersCommon = this.userMapper.mapUser(signatureUsers);
        result.setSignatureUsers(signatureUsersCommon);

        // A null supplement set is replaced with an empty one before it reaches the mapper, so the
        // mapper always receives an iterable.
        final Iterable<StageInvoiceSupplement> stageInvoiceSupplements=
                MoreObjects.firstNonNull(stage.getInvoiceSupplements(), ImmutableSet.of());

        final List<StageInvoiceSupplementCommon> stageInvoiceSupplementCommons =
                this.invoiceSupplementMapper.map(stageInvoiceSupplements);

        result.setInvoiceSupplements(stageInvoiceSupplementCommons);

        // Order numbers use the same null-to-empty guard before they are handed to
        // orderNumberMapper.
        final Iterable<StageOrderNumber> orderNumbers=
                MoreObjects.firstNonNull(stage.getOrderNumbers(), ImmutableSet.of());

        final List<StageOrderNumberCommon> orderNumberCommons =
                this.orderNumberMapper.map(orderNumbers);

        result.setOrderNumbers(orderNumberCommons);

        // Headline and item-format settings are copied as raw values with no defaults, so nulls
        // reach the client unchanged.
        result.setHeadlineG1(stage.getHeadlineG1());
        result.setHeadlineG1Align(stage.getHeadlineG1Align());
        result.setHeadlineG1Length(stage.getHeadlineG1Length());
        result.setHeadlineG1IsNumeric(stage.getHeadlineG1IsNumeric());

        result.setHeadlineG2(stage.getHeadlineG2());
        result.setHeadlineG2Align(stage.getHeadlineG2Align());
        result.setHeadlineG2Length(stage.getHeadlineG2Length());
        result.setHeadlineG2IsNumeric(stage.getHeadlineG2IsNumeric());

        result.setHeadlineG3(stage.getHeadlineG3());
        result.setHeadlineG3Align(stage.getHeadlineG3Align());
        result.setHeadlineG3Length(stage.getHeadlineG3Length());
        result.setHeadlineG3IsNumeric(stage.getHeadlineG3IsNumeric());

        result.setHeadlineG4(stage.getHeadlineG4());
        result.setHeadlineG4Align(stage.getHeadlineG4Align());
        result.setHeadlineG4Length(stage.getHeadlineG4Length());
        result.setHeadlineG4IsNumeric(stage.getHeadlineG4IsNumeric());

        result.setHeadlineG5(stage.getHeadlineG5());
        result.setHeadlineG5Align(stage.getHeadlineG5Align());
        result.setHeadlineG5Length(stage.getHeadlineG5Length());
        result.setHeadlineG5IsNumeric(stage.getHeadlineG5IsNumeric());

        result.setItemFormatG1(stage.getItemFormatG1());
        result.setItemFormatG1Length(stage.getItemFormatG1Length());
        result.setItemFormatG1IsNumeric(stage.getItemFormatG1IsNumeric());
        result.setItemFormatG1Align(stage.getItemFormatG1Align());

        result.setItemFormatG2(stage.getItemFormatG2());
        result.setItemFormatG2Length(stage.getItemFormatG2Length());
        result.setItemFormatG2IsNumeric(stage.getItemFormatG2IsNumeric());
        result.setItemFormatG2Align(stage.getItemFormatG2Align());

        // The X83 project and BoQ header fields are passed through one to one.
        result.setX83ProjectLabel(stage.getX83ProjectLabel());
        result.setX83ProjectName(stage.getX83ProjectName());
        result.setX83ProjectCurrency(stage.getX83ProjectCurrency());
        result.setX83ProjectCurrencyLabel(stage.getX83ProjectCurrencyLabel());
        result.setX83BoqInfoDate(stage.getX83BoqInfoDate());
        result.setX83BoqName(stage.getX83BoqName());
        result.setX83BoqLabel(stage.getX83BoqLabel());
        result.setX83BoqAwardCurrency(stage.getX83BoqAwardCurrency());
        result.setX83BoqAwardCurrencyLabel(stage.getX83BoqAwardCurrencyLabel());

        result.setFlagOrderEnd(stage.getFlagOrderEnd());
        result.setFlagCommissionIdenticalToQuotation(stage.getFlagOrderEqualsQuotation());
        result.setFlagMeasurementWithoutCommissionNumberAllowed(stage.getFlagMeasurementWithoutCommissionNumberAllowed());
        result.setFlagReleaseOrderOrderNumberMandatory(stage.getFlagReleaseOrderOrderNumberMandatory());
        result.setFlagApplyDiscountToFeePositions(stage.getFlagDiscountFeePositions());
        result.setFlagB2B(MoreObjects.firstNonNull(stage.getFlagB2B(), false));
        result.setFlagPositionGridLocked(MoreObjects.firstNonNull(stage.getFlagPositionGridLocked(), false));
        result.setFlagCrossVersionOrderValue(MoreObjects.firstNonNull(stage.getFlagCrossVersionOrderValue(), false));
        result.setFlagBudgetRelevant(MoreObjects.firstNonNull(stage.getFlagBudgetRelevant(), false));
        result.setFinanceCompanyNumber(stage.getFinanceCompanyNumber());
        result.setFinanceAccountingText(stage.getFinanceAccountingText());
        result.setFinanceTimeForPayment(stage.getFinanceTimeForPayment());
        result.setFinanceCashDiscountTime1(stage.getFinanceCashDiscountTime1());
        result.setFinanceCashDiscount1(stage.getFinanceCashDiscount1());
        result.setFinanceCashDiscountTime2(stage.getFinanceCashDiscountTime2());
        result.setFinanceCashDiscount2(stage.getFinanceCashDiscount2());
        result.setFinanceDebtorAccountNumber(stage.getFinanceDebtorAccountNumber());
        result.setFinanceCostUnit(stage.getFinanceCostUnit());

        // Both the tax key entity's id and the stage's own stored tax key value are exposed. They
        // come from separate fields and are not checked against each other.
        final TaxKey financeTaxKey = stage.getFinanceTaxKey();
        if (null != financeTaxKey) {
            result.setFinanceTaxKeyId(financeTaxKey.getId());
        }
        result.setFinanceTaxKey(stage.getFinanceTaxKeyValue());
        result.setFinanceAccount(stage.getFinanceAccount());

        result.setVatPercent(stage.getVatPercent());

        // A missing default invoice type becomes UNKNOWN, and a missing PDF extract type below
        // becomes NONE.
        final EInvoiceType eFinanceDefaultInvoiceType = MoreObjects.firstNonNull(stage.getFinanceDefaultInvoiceType(), EInvoiceType.UNKNOWN);
        result.setFinanceDefaultInvoiceType(eFinanceDefaultInvoiceType.name());

        final EPdfExtractType ePdfExtractType = MoreObjects.firstNonNull(stage.getPdfExtractType(), EPdfExtractType.NONE);
        result.setPdfExtractType(ePdfExtractType.name());

        // A missing subcontractor flag reads as false, and a null routing reference id reads as an
        // empty string after trimming.
        result.setFinanceFlagSubcontractor(MoreObjects.firstNonNull(stage.getFinanceFlagSubcontractor(), Boolean.FALSE));
        result.setFinanceRoutingReferenceId(StringUtils.trimToEmpty(stage.getFinanceRoutingReferenceId()));
        result.setGeneralDiscount(stage.getGeneralDiscount());
        result.setOtherDiscount(stage.getOtherDiscount());

        result.setCoverLetterSubject1(stage.getCoverLetterSubject1st());
        result.setCoverLetterSubject2(stage.getCoverLetterSubject2nd());
        result.setCoverLetterTitle(stage.getCoverLetterTitle());
        result.setCoverLetterBody1(stage.getCoverLetterBody1());
        result.setCoverLetterBody2(stage.getCoverLetterBody2());
        result.setCoverLetterBody3(stage.getCoverLetterBody3());

        result.setRemarks(stage.getRemarks());

        // Value, order, budget, percentage and sum fields are filled only for users with
        // QUOTATION__ALL_ATTRIBUTES_VISIBLE. Without that privilege they remain at the StageCommon
        // defaults. For example, orderValue is not set at all rather than set to zero.
        final boolean hasValuePrivilege = this.userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE);
        if (hasValuePrivilege) {
            result.setValueAggregated(stage.getValueAggregated());
            result.setMaterialValueAggregated(stage.getMaterialValueAggregated());

            final BigDecimal orderValue = stage.getOrderValue();
            result.setOrderValue(orderValue);

            result.setOrderValueWithDiscount(stage.getOrderValueWithDiscount());

            final BigDecimal orderValueEstimate = stage.getOrderValueEstimate();
            result.setOrderValueEstimate(orderValueEstimate);

            result.setPriceAggregated(stage.getPriceAggregated());
            result.setBudgetAllowedOverdraftPercent(stage.getBudgetAllowedOverdraftPercent());
            result.setBudgetAllowedOverdraftValue(stage.getBudgetAllowedOverdraftValue());
            result.setBudget(stage.getBudget());

            result.setMaterialPercentageMin(stage.getMaterialPercentageMin());
            result.setMaterialPercentageStandard(stage.getMaterialPercentageStandard());

            result.setWagePercentageMin(stage.getWagePercentageMin());
            result.setWagePercentageStandard(stage.getWagePercentageStandard());

            result.setFulfillmentSecurityRetentionPercent(stage.getFulfillmentSecurityRetentionPercent());
            result.setWarrantySecurityRetentionPercent(stage.getWarrantySecurityRetentionPercent());

            result.setWageValueAggregated(stage.getWageValueAggregated());

            // Unlike the aggregated values above, which pass null through, each computed sum falls
            // back to BigDecimal.ZERO. A stage whose sums were never calculated therefore shows 0
            // for each of them.
            result.setPriceWithoutDiscountSum(MoreObjects.firstNonNull(stage.getPriceWithoutDiscountSum(), BigDecimal.ZERO));
            result.setPriceWithDiscountSum(MoreObjects.firstNonNull(stage.getPriceWithDiscountSum(), BigDecimal.ZERO));

            result.setSquadWageSum(MoreObjects.firstNonNull(stage.getSquadWageSum(), BigDecimal.ZERO));
            result.setCompanyWageSum(MoreObjects.firstNonNull(stage.getCompanyWageSum(), BigDecimal.ZERO));

            result.setMaterialPurchasePriceSum(MoreObjects.firstNonNull(stage.getMaterialPurchasePriceSum(), BigDecimal.ZERO));
            result.setMaterialSellingPriceSum(MoreObjects.firstNonNull(stage.getMaterialSellingPriceSum(), BigDecimal.ZERO));

            result.setExternalServicePurchasePriceSum(MoreObjects.firstNonNull(stage.getExternalServicePurchasePriceSum(), BigDecimal.ZERO));
            result.setExternalServiceSellingPriceSum(MoreObjects.firstNonNull(stage.getExternalServiceSellingPriceSum(), BigDecimal.ZERO));

            result.setWagePercentageWeightedAverage(MoreObjects.firstNonNull(stage.getWagePercentageWeightedAverage(), BigDecimal.ZERO));
            result.setMaterialPercentageWeightedAverage(MoreObjects.firstNonNull(stage.getMaterialPercentageWeightedAverage(), BigDecimal.ZERO));
            result.setExternalServicePercentageWeightedAverage(MoreObjects.firstNonNull(stage.getExternalServicePercentageWeightedAverage(), BigDecimal.ZERO));

            result.setVatValueWithoutDiscountSum(MoreObjects.firstNonNull(stage.getVatValueWithoutDiscountSum(), BigDecimal.ZERO));
            result.setVatValueWithDiscountSum(MoreObjects.firstNonNull(stage.getVatValueWithDiscountSum(), BigDecimal.ZERO));

            result.setPriceGrossWithoutDiscountSum(MoreObjects.firstNonNull(stage.getPriceGrossWithoutDiscountSum(), BigDecimal.ZERO));
            result.setPriceGrossWithDiscountSum(MoreObjects.firstNonNull(stage.getPriceGrossWithDiscountSum(), BigDecimal.ZERO));
        }

        // Positions are always mapped, whatever the privilege. includeAllPos is handed straight to
        // positionMapper together with the whole bucket.
        result.setPositions(this.positionMapper.mapPositionItemToCommon(bucket, includeAllPos));

        // ---------------------------------------------------------------------------------------------------------------

        final Set<EQuotationFlag> allQuotationFlags = Sets.newHashSet();

        if (Boolean.TRUE == stage.getFlagB2B()) {
            allQuotationFlags.add(EQuotationFlag.B2B);
        }

        if (Boolean.TRUE == stage.getFlagOrderEnd()) {
            allQuotationFlags.add(EQuotationFlag.ORDER_END);
        }

        if (Boolean.TRUE == stage.getFlagOrderEqualsQuotation()) {
            allQuotationFlags.add(EQuotationFlag.ORDER_EQUALS_QUOTATION);
        }

        if (Boolean.TRUE == stage.getFlagMeasurementWithoutCommissionNumberAllowed()) {
            allQuotationFlags.add(EQuotationFlag.MEASUREMENT_WITHOUT_COMMISSION_ALLOWED);
        }

        // The flag list is immutable and is empty when none of the four flags is set.
        final java.util.List<String> flagNames = ImmutableList.copyOf(IterableHelper.stream(allQuotationFlags).map(Enum::name).iterator());
        result.setFlags(flagNames);

        // The pre-built user text fields come from the entity, next to the user lists mapped
        // above.
        result.setNotifyUsersText(stage.getStageNotifyUsersText());
        result.setSignatureUsersText(stage.getStageSignatureUsersText());
        result.setResponsibleUsersText(stage.getStageResponsibleUsersText());

        result.setEr2ExportedOn(stage.getEr2ExportedOn());
        result.setEr2ExportedToPath(stage.getEr2ExportedToPath());

        // A missing ER2 export state is reported as UNKNOWN.
        final EER2ExportState eEr2ExportState = MoreObjects.firstNonNull(stage.getEr2ExportState(), EER2ExportState.UNKNOWN);
        final String er2ExportStateStr = eEr2ExportState.name();
        result.setEr2ExportState(er2ExportStateStr);

        return result;
    }

    /**
     * Merges the given update bucket into a stage to persist.
     *
     * @param  updateBucket the bucket of data to be merged
     *
     * @return the merged stage
     */
    @Nonnull
    public Quotation mergeQStage(@NonNull final StageUpdateBucket updateBucket) {

        // The request holds only raw values. Related entities and enums were already resolved into
        // the bucket, and they are read from the bucket below, not from the request.
        final StageUpdateRequest updateRequest = updateBucket.getRequest();

        final Quotation stage = updateBucket.getEntity();

        // fetch the related entities
        final TaxKey taxKey = updateBucket.getTaxKey();
        // Each resolved entity is assigned to the stage as it is, whether null or not. No lookup
        // or fallback happens in this method.
        final Customer customer = updateBucket.getCustomer();
        final Address address = updateBucket.getAddress();
        final ContactPerson contactPerson = updateBucket.getContactPerson();
        final Customer invoiceCustomer = updateBucket.getCustomerInvoice();
        final Customer invoiceAgent = updateBucket.getAgentInvoice();
        final Address invoiceCustomerAddress = updateBucket.getCustomerInvoiceAddress();
        final Address invoiceAgentAddress = updateBucket.getAgentInvoiceAddress();
        final SubProject subProject = updateBucket.getSubProject();

        // fetch the enums
        final EInquiryType           inquiryType           = updateBucket.getInquiryType();
        final EInquiryReceiveType    inquiryReceiveType    = updateBucket.getInquiryReceiveType();
        final EQuotationSubmissionType quotationSubmissionType = updateBucket.getQuotationSubmissionType();
        final ECommissionType        commissionType        = updateBucket.getCommissionType();
        final EInvoiceType           defaultInvoiceType    = updateBucket.getDefaultInvoiceType();
        final EPdfExtractType        pdfExtractType        = updateBucket.getPdfExtractType();

        // An incoming NONE is stored as AUTOMATIC; any other value, including null, is stored
        // unchanged at the end of the finance section.
        final EStagePositionSortOption stagePositionSortOptionCand = updateBucket.getStagePositionSortOption();

        final EStagePositionSortOption stagePositionSortOption = EStagePositionSortOption.NONE == stagePositionSortOptionCand
                ? EStagePositionSortOption.AUTOMATIC
                : stagePositionSortOptionCand;

        // every merge assigns a fresh reference id
        stage.setReferenceId(UUID.randomUUID().toString());

        // ensureQuotationNumber runs on every merge, right after the name is set and before the
        // remaining head fields.
        stage.setQuotationName(updateRequest.getQuotationName());

        // ensure the quotation number
        StageHelper.ensureQuotationNumber(stage);

        stage.setAddendumNumber(updateRequest.getAddendumNumber());
        // A missing "without deadline" flag is stored as false.
        stage.setFlagWithoutSubmissionDeadline(MoreObjects.firstNonNull(updateRequest.getFlagWithoutDeadline(), false));

        final LocalDateTime submissionDateTime = updateRequest.getSubmissionDateTime();
        // Only the submission date-time is converted to UTC; the inquiry, planned-submission and
        // binding-period dates are stored as they arrive.
        final LocalDateTime localSubmissionDateTime = this.dateTimeHelperService.convertToUTCNullSafe(submissionDateTime);
        stage.setSubmissionDateTime(localSubmissionDateTime);
        // The procurement number is trimmed, and null becomes an empty string.
        stage.setProcurementNumber(StringUtils.trimToEmpty(updateRequest.getProcurementNumber()));

        stage.setInquiryDate(updateRequest.getInquiryDate());
        stage.setPlannedSubmissionDate(updateRequest.getPlannedSubmissionDate());
        stage.setBindingPeriodDate(updateRequest.getBindingPeriodDate());

        // Without the value privilege these values were never sent, so the stored ones are kept.
        if (this.userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE)) {
            stage.setValueAggregated(updateRequest.getValueAggregated());
            stage.setMaterialValueAggregated(updateRequest.getMaterialValueAggregated());
            stage.setWageValueAggregated(updateRequest.getWageValueAggregated());
            stage.setPriceAggregated(updateRequest.getPriceAggregated());
            stage.setOrderValue(updateRequest.getOrderValue());
            stage.setOrderValueEstimate(updateRequest.getOrderValueEstimate());

            stage.setBudgetAllowedOverdraftValue(updateRequest.getBudgetAllowedOverdraftValue());
            stage.setBudgetAllowedOverdraftPercent(updateRequest.getBudgetAllowedOverdraftPercent());
        }

        // the minimum value for material percentage
        stage.setMaterialPercentageMin(updateBucket.getMaterialPercentageMin());

        // the standard value for material percentage
        stage.setMaterialPercentageStandard(updateBucket.getMaterialPercentageStandard());

        // the minimum value for wage percentage
        stage.setWagePercentageMin(updateBucket.getWagePercentageMin());

        // the standard value for wage percentage
        stage.setWagePercentageStandard(updateBucket.getWagePercentageStandard());

        // The two retention percentages are guarded by the same privilege as the value block
        // above. Without it, the stored values stay in place.
        if (this.userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE)) {
            stage.setWarrantySecurityRetentionPercent(updateRequest.getWarrantySecurityRetentionPercent());
            stage.setFulfillmentSecurityRetentionPercent(updateRequest.getFulfillmentSecurityRetentionPercent());
        }

        stage.setAddendumNumber(updateRequest.getAddendumNumber());
        stage.setQuotationDate(updateRequest.getQuotationDate());
        stage.setQuotationOpeningDate(updateRequest.getQuotationOpeningDate());

        stage.setOrderDate(updateRequest.getOrderDate());

        // the short order description is the customer description cut to 50 characters
        stage.setOrderDescription(StringUtils.left(updateRequest.getOrderDescriptionCustomer(), 50));

        // The full customer and internal descriptions are stored untrimmed, next to the shortened
        // copy.
        stage.setOrderDescriptionCustomer(updateRequest.getOrderDescriptionCustomer());
        stage.setOrderDescriptionInternal(updateRequest.getOrderDescriptionInternal());

        stage.setProjectExecutionStartDate(updateRequest.getProjectExecutionStartDate());
        stage.setProjectExecutionEndDate(updateRequest.getProjectExecutionEndDate());

        stage.setQuotationProjectExecutionStartDate(updateRequest.getQuotationProjectExecutionStartDate());
        stage.setQuotationProjectExecutionEndDate(updateRequest.getQuotationProjectExecutionEndDate());

        stage.setInquiryType(inquiryType);
        stage.setInquiryReceiveType(inquiryReceiveType);
        stage.setQuotationSubmissionType(quotationSubmissionType);
        stage.setCommissionType(commissionType);
        stage.setCommissionDate(updateRequest.getCommissionDate());
        stage.setGracePeriodDate(updateRequest.getGracePeriodDate());

        stage.setAccountingFlag(updateRequest.getAccountingFlag());
        stage.setAccountingText(updateRequest.getAccountingText());
        stage.setCostCenterInternal(updateRequest.getCostCenterInternal());
        stage.setCostCenterExternal(updateRequest.getCostCenterExternal());

        // The customer e-mail is stored here. mapToCommon does not expose it.
        stage.setCustomerEmail(updateRequest.getCustomerEmail());

        // Customer, address and contact person are replaced together, followed by the invoice
        // customer, the invoice agent and their addresses.
        stage.setCustomer(customer);
        stage.setAddress(address);
        stage.setContactPerson(contactPerson);

        stage.setCustomerInvoice(invoiceCustomer);
        stage.setCustomerInvoiceAddress(invoiceCustomerAddress);

        stage.setAgentInvoice(invoiceAgent);
        stage.setAgentInvoiceAddress(invoiceAgentAddress);

        stage.setSubProject(subProject);

        // Missing flags take fixed defaults. The squad release-order flag and the automatic wage
        // assignment flag default to true; every other flag in this group defaults to false.
        stage.setFlagConstantCompanyWage(MoreObjects.firstNonNull(updateRequest.getFlagConstantCompanyWage(), false));
        stage.setFlagOrderEnd(MoreObjects.firstNonNull(updateRequest.getFlagOrderEnd(), false));
        stage.setFlagOrderEqualsQuotation(MoreObjects.firstNonNull(updateRequest.getFlagOrderEqualsQuotation(), false));
        stage.setFlagSquadIsAllowedToCreateReleaseOrder(MoreObjects.firstNonNull(updateRequest.getFlagSquadIsAllowedToCreateReleaseOrder(), true));

        // This flag is written only with its own privilege. Without it, the stored value remains
        // even when the request carries a different one.
        if (this.userService.hasPrivilege(EPrivilege.Q_MODULE__STAGE__SET_FLAG_ALLOW_MEASUREMENTS_WITHOUT_COMMISSION)) {
            stage.setFlagMeasurementWithoutCommissionNumberAllowed(MoreObjects.firstNonNull(updateRequest.getFlagMeasurementWithoutCommissionNumberAllowed(), false));
        }

        stage.setFlagReleaseOrderOrderNumberMandatory(MoreObjects.firstNonNull(updateRequest.getFlagReleaseOrderOrderNumberMandatory(), false));
        stage.setFlagAutomaticWageAssignmentAllowed(MoreObjects.firstNonNull(updateRequest.getFlagAutomaticWageAssignmentAllowed(), true));
        stage.setFlagDiscountFeePositions(MoreObjects.firstNonNull(updateRequest.getFlagApplyDiscountToFeePositions(), false));
        stage.setFlagB2B(MoreObjects.firstNonNull(updateRequest.getFlagB2B(), false));
        stage.setFlagPositionGridLocked(MoreObjects.firstNonNull(updateRequest.getFlagPositionGridLocked(), false));
        stage.setFlagBudgetRelevant(MoreObjects.firstNonNull(updateRequest.getFlagBudgetRelevant(), false));
        stage.setFlagCrossVersionOrderValue(MoreObjects.firstNonNull(updateRequest.getFlagCrossVersionOrderValue(), false));

        // ---------------------------------------------------------------------------------------------------------------

        stage.setFinanceCompanyNumber(updateRequest.getFinanceCompanyNumber());
        stage.setFinanceAccountingText(updateRequest.getFinanceAccountingText());
        stage.setFinanceTimeForPayment(updateRequest.getFinanceTimeForPayment());
        stage.setFinanceCashDiscountTime1(updateRequest.getFinanceCashDiscountTime1());
        stage.setFinanceCashDiscount1(updateRequest.getFinanceCashDiscount1());
        stage.setFinanceCashDiscountTime2(updateRequest.getFinanceCashDiscountTime2());
        stage.setFinanceCashDiscount2(updateRequest.getFinanceCashDiscount2());

        stage.setFinanceDebtorAccountNumber(updateRequest.getFinanceDebtorAccountNumber());

        // The tax key value from the request and the tax key entity from the bucket are stored
        // independently, and they are not checked against each other.
        stage.setFinanceTaxKeyValue(updateRequest.getFinanceTaxKeyValue());

        stage.setFinanceAccount(updateRequest.getFinanceAccount());
        stage.setFinanceCostUnit(updateRequest.getFinanceCostUnit());

        stage.setVatPercent(updateRequest.getVatPercent());

        stage.setFinanceDefaultInvoiceType(defaultInvoiceType);
        stage.setPdfExtractType(pdfExtractType);
        stage.setFinanceFlagSubcontractor(MoreObjects.firstNonNull(updateRequest.getFinanceFlagSubcontractor(), Boolean.FALSE));
        stage.setFinanceRoutingReferenceId(StringUtils.trimToEmpty(updateRequest.getFinanceRoutingReferenceId()));

        stage.setFinanceTaxKey(taxKey);

        stage.setGeneralDiscount(updateRequest.getGeneralDiscount());
        stage.setOtherDiscount(updateRequest.getOtherDiscount());

        // Stores the sort option prepared at the top of the method, with NONE already replaced by
        // AUTOMATIC.
        stage.setStagePositionSortOption(stagePositionSortOption);

        // ---------------------------------------------------------------------------------------------------------------

        // a cover letter text counts as changed when it is non-blank and differs from the stored one

        {
            // Both sides are trimmed before they are compared. For example, new "Offer " against
            // stored "offer" compares "Offer" with "offer", case-insensitively equal, so the flag
            // is false and "Offer" is stored. The flag is recomputed on every save, so saving
            // unchanged text resets it to false.
            final String coverLetterSubject1stNew = StringUtils.trimToEmpty(updateRequest.getCoverLetterSubject1());
            final String coverLetterSubject1stOld = StringUtils.trimToEmpty(stage.getCoverLetterSubject1st());

            final boolean coverLetterSubject1stChanged = boilerPlateChanged(coverLetterSubject1stNew, coverLetterSubject1stOld);

            stage.setCoverLetterSubject1st(coverLetterSubject1stNew);
            stage.setCoverLetterSubject1stChanged(coverLetterSubject1stChanged);
        }

        {

            // The second subject follows the same trim, compare and overwrite steps. A blank new
            // value clears the text and sets its flag to false.
            final String coverLetterSubject2ndNew = StringUtils.trimToEmpty(updateRequest.getCoverLetterSubject2());
            final String coverLetterSubject2ndOld = StringUtils.trimToEmpty(stage.getCoverLetterSubject2nd());

            final boolean coverLetterSubject2ndChanged = boilerPlateChanged(coverLetterSubject2ndNew, coverLetterSubject2ndOld);

            stage.setCoverLetterSubject2nd(coverLetterSubject2ndNew);
            stage.setCoverLetterSubject2ndChanged(coverLetterSubject2ndChanged);
        }

        {
            // The title uses the same rule: the flag is true only for a non-blank value that
            // differs from the stored one, ignoring case.
            final String coverLetterTitleNew = StringUtils.trimToEmpty(updateRequest.getCoverLetterTitle());
            final String coverLetterTitleOld = StringUtils.trimToEmpty(stage.getCoverLetterTitle());

            final boolean coverLetterTitleChanged = boilerPlateChanged(coverLetterTitleNew, coverLetterTitleOld);

            stage.setCoverLetterTitle(coverLetterTitleNew);
            stage.setCoverLetterTitleChanged(coverLetterTitleChanged);
        }

        {
            // The first body text uses the same rule. Comparing "Dear Sir" with "dear sir" counts
            // as unchanged.
            final String coverLetterBody1New = StringUtils.trimToEmpty(updateRequest.getCoverLetterBody1());
            final String coverLetterBody1Old = StringUtils.trimToEmpty(stage.getCoverLetterBody1());

            final boolean coverLetterBody1Changed = boilerPlateChanged(coverLetterBody1New, coverLetterBody1Old);

            stage.setCoverLetterBody1(coverLetterBody1New);
            stage.setCoverLetterBody1Changed(coverLetterBody1Changed);
        }

        {
            // The second body text uses the same trim, compare and overwrite steps.
            final String coverLetterBody2New = StringUtils.trimToEmpty(updateRequest.getCoverLetterBody2());
            final String coverLetterBody2Old = StringUtils.trimToEmpty(stage.getCoverLetterBody2());

            final boolean coverLetterBody2Changed = boilerPlateChanged(coverLetterBody2New, coverLetterBody2Old);

            stage.setCoverLetterBody2(coverLetterBody2New);
            stage.setCoverLetterBody2Changed(coverLetterBody2Changed);
        }

        {
            // The third body text uses the same steps. Like the others, it is always overwritten,
            // even when the flag ends up false.
            final String coverLetterBody3New = StringUtils.trimToEmpty(updateRequest.getCoverLetterBody3());
            final String coverLetterBody3Old = StringUtils.trimToEmpty(stage.getCoverLetterBody3());

            final boolean coverLetterBody3Changed = boilerPlateChanged(coverLetterBody3New, coverLetterBody3Old);

            stage.setCoverLetterBody3(coverLetterBody3New);
            stage.setCoverLetterBody3Changed(coverLetterBody3Changed);
        }

        // ---------------------------------------------------------------------------------------------------------------

        final String remarks = StringUtils.trimToEmpty(updateRequest.getRemarks());
        // Remarks are trimmed, and null is stored as an empty string.
        stage.setRemarks(remarks);

        // ---------------------------------------------------------------------------------------------------------------

        // Use Common Mappers internally.

        this.stageUserMapper.mergeNotifyUsers(updateBucket);
        // The responsible-user merge takes the entity and the bucket's responsible users as
        // separate arguments. The other two user merges take the whole bucket.
        this.stageUserMapper.mergeResponsibleUsers(updateBucket.getEntity(), updateBucket.getResponsibleUsers());
        this.stageUserMapper.mergeStageSignatureUsers(updateBucket);

        this.invoiceSupplementMapper.merge(updateBucket);
        this.orderNumberMapper.merge(updateBucket);

        // Returns the bucket's own entity, changed in place rather than copied.
        return stage;
    }

    /**
     * Called only with trimToEmpty results, so neither argument is null. Examples: new "" gives
     * false; new "A" and old "a" gives false; new "B" and old "a" gives true.
     */
    private static boolean boilerPlateChanged(@NonNull final String valueNew, @NonNull final String valueOld) {

        return StringUtils.isNotBlank(valueNew) && (!StringUtils.equalsIgnoreCase(valueNew, valueOld));
    }

    /**
     * This shares a lot of stuff with the generic stage position merge function but differs slightly.
     *
     * @param updateBucket the bucket
     *
     * @return the merged bucket of positions
     */
    @Nonnull
    public MergedBucket<QuotationPosition> mergePositions(@NonNull final QStagePositionsUpdateBucket updateBucket) {

        // All positions are merged into this stage and renumbered against it.
        final Quotation stage = updateBucket.getStage();

        // ---------------------------------------------------------------------------------------------------------------

        final EQStageType stageType = stage.getStageType();

        // Each incoming bucket carries the id that BaseMapper.merge uses, through
        // QStagePositionUpdateBucket::getId, to pair it with an existing QuotationPosition.
        final Iterable<QStagePositionUpdateBucket> quotationPositionsToPersist = updateBucket.getPositionUpdateBuckets();

        // Addendum stages need a different merge function from ordinary stages, so this membership
        // test selects the branch below.
        final boolean addendumStageType = Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);

        // The merge function is chosen in three ways. A COMMISSION__ADDENDUM stage uses the CA
        // variant, any other addendum type uses the CUA variant, and a non-addendum stage uses the
        // general mergeQStagePosition.
        final BiFunction<QuotationPosition, QStagePositionUpdateBucket, QuotationPosition> mergeFunction = addendumStageType
                ? stageType == EQStageType.COMMISSION__ADDENDUM
                ? this.positionMapper::mergeQStagePositionForAddendumCA
                : this.positionMapper::mergeQStagePositionForAddendumCUA
                : this.positionMapper::mergeQStagePosition;

        // Arguments in order: the stage and its position getter and setter, the incoming buckets,
        // the bucket-side and entity-side id extractors, the factory that creates positions, the
        // chosen merge function, the back-reference setter, the current user name supplier, and
        // the no-op callback.
        final MergedBucket<QuotationPosition> mergedBucket =
                BaseMapper.merge(stage,
                                 Quotation::getQuotationPositions,
                                 stage::setQuotationPositions,
                                 quotationPositionsToPersist,
                                 QStagePositionUpdateBucket::getId,
                                 QuotationPosition::getId,
                                 this.entityFactory::quotationPosition,
                                 mergeFunction,
                                 QuotationPosition::setQuotation,
                                 this.authenticationHelper::currentUserName,
                                 NOOP_UB);

        // ---------------------------------------------------------------------------------------------------------------

        MergedBucket.printMergeBucket(stage,
                                      QuotationPosition.class,
                                      mergedBucket);

        // ---------------------------------------------------------------------------------------------------------------

        final Iterable<QuotationPosition> positionsToBeCheckedForChildren = mergedBucket.existent();

        // Looks only at positions reported as existent in the merged bucket, and keeps those of
        // type JUMBO. The stream is consumed once, by the forEach below.
        final Stream<QuotationPosition> jumboPositionsToBeHandled = IterableHelper.stream(positionsToBeCheckedForChildren)
                                                                               .filter(qp -> qp.getPositionType() == EPositionType.JUMBO);

        // For each jumbo, every child is set to VALID, pointed at this stage and added to the
        // stage's position collection. A jumbo with a null child set is treated as having none.
        jumboPositionsToBeHandled.forEach(jumbo -> {

            final Set<QuotationPosition> children = MoreObjects.firstNonNull(jumbo.getChildren(), ImmutableSet.of());

            for (final QuotationPosition child : children) {

                final EntityState persistedState = EntityState.VALID;

                child.setEntityState(persistedState);
                child.setQuotation(stage);

                stage.getQuotationPositions().add(child);
            }
        });

        // ---------------------------------------------------------------------------------------------------------------

        // this counter needs to go through positions and their respective children;

        final AtomicInteger counter = new AtomicInteger(1);

        // Parents are all merged positions whose type is not in JUMBO_CHILD, sorted by
        // QuotationPositionSequentialNumberComparator. Children are not numbered here as parents,
        // only after their own parent.
        final Iterable<QuotationPosition> allParents = IterableHelper.stream(mergedBucket.all())
                                                               .filter(position -> !Iterables.contains(EPositionType.JUMBO_CHILD,
                                                                                                       position.getPositionType()))
                                                               .sorted(QuotationPositionSequentialNumberComparator.of())
                                                               .collect(ImmutableList.toImmutableList());

        // Example: parents A and B, where A has children with sub-position numbers 2, 1 and null.
        // This gives A=1, child1=2, child2=3, the null child=4, and B=5.
        for (final QuotationPosition allParent : allParents) {

            allParent.setSequenceNumberQuotationStandard(counter.getAndIncrement());

            final Set<QuotationPosition> children = MoreObjects.firstNonNull(allParent.getChildren(), ImmutableSet.of());

            // Children are ordered by sub-position number through SUB_POS_ORDERING, which is
            // natural order with nulls placed last.
            final List<QuotationPosition> childrenSorted =
                    children.stream()
                            .sorted((l, r) -> SUB_POS_ORDERING.compare(l.getSubPositionNumber(), r.getSubPositionNumber()))
                            .collect(ImmutableList.toImmutableList());

            for (final QuotationPosition child : childrenSorted) {
                child.setSequenceNumberQuotationStandard(counter.getAndIncrement());
            }
        }

        // Returns the merge result itself. The renumbering above only changes the positions it
        // contains.
        return mergedBucket;
    }

    @Nonnull
    private AddendumDiscountCommon map(@NonNull final AddendumDiscount addendumDiscount) {

        // Reduces one addendum discount to its number and the sum of its two discounts.
        final AddendumDiscountCommon result = new AddendumDiscountCommon();

        // Missing discounts count as zero. For example, a general discount of 2.5 and no other
        // discount give 2.5, while 2.5 and 1.0 give 3.5.
        final BigDecimal generalDiscount = MoreObjects.firstNonNull(addendumDiscount.getGeneralDiscount(), BigDecimal.ZERO);
        final BigDecimal otherDiscount = MoreObjects.firstNonNull(addendumDiscount.getOtherDiscount(), BigDecimal.ZERO);

        final BigDecimal discount = generalDiscount.add(otherDiscount);

        // A missing addendum number is reported as 0.
        result.setAddendumNumber(MoreObjects.firstNonNull(addendumDiscount.getAddendumNumber(), 0L));
        result.setDiscount(discount);
        return result;
    }

    // ---------------------------------------------------------------------------------------------------------------------

    /**
     * Merge entities.
     *
     * @param  stageFrom           from quotation
     * @param  stageTo             to quotation
     * @param  stageTypeNew        stage type used for the copied positions
     * @param  stageCopyPositions  copy positions
     * @param  resetAddendumNumber reset the addendum number
     *
     * @return a stage merge result entity
     */
    @Nonnull
    public StageMergeResult mergeInto(@NonNull final Quotation stageFrom,
                                      @NonNull final Quotation stageTo,
                                      @NonNull final EQStageType stageTypeNew,
                                      final boolean stageCopyPositions,
                                      final boolean resetAddendumNumber) {

        // stages from a Quante V1 origin keep their quotation number
        if (EStageOrigin.QUANTE_V1 == stageFrom.getOrigin()) {
            stageTo.setQuotationNumber(stageFrom.getQuotationNumber());
        }
        // ensureQuotationNumber runs for every target, after the optional copy of the source
        // number.
        StageHelper.ensureQuotationNumber(stageTo);

        // Name, version, version date and project are copied from the source as they are.
        stageTo.setQuotationName(stageFrom.getQuotationName());
        {
            stageTo.setVersion(stageFrom.getVersion());
            stageTo.setVersionSince(stageFrom.getVersionSince());
        }

        stageTo.setProject(stageFrom.getProject());

        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setAddendumNumber(null);

        // With resetAddendumNumber true the target gets no addendum number. Otherwise it takes the
        // source's: for example, source 3 gives target 3, or null after a reset.
        final Long   addendumNumber = stageFrom.getAddendumNumber();
        final Long   copyAddendumNumber = resetAddendumNumber ? null : addendumNumber;
        stageTo.setAddendumNumber(copyAddendumNumber);

        // ---------------------------------------------------------------------------------------------------------------

        // a cost estimate target starts with an empty first subject line
        final EQStageType stageTypeTo = stageTo.getStageType();
        // The check uses the target's own existing type, not stageTypeNew. The first subject line
        // is never copied from the source; every other target keeps its own.
        if (stageTypeTo == EQStageType.COMMISSION__COST_ESTIMATE) {
            stageTo.setCoverLetterSubject1st("");
            stageTo.setCoverLetterSubject1stChanged(false);
        }

        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setCoverLetterSubject2nd(stageFrom.getCoverLetterSubject2nd());
        // The cover-letter "changed" flags travel with their texts, so the target shows the same
        // edited state as the source.
        stageTo.setCoverLetterSubject2ndChanged(stageFrom.getCoverLetterSubject2ndChanged());
        stageTo.setCoverLetterTitle(stageFrom.getCoverLetterTitle());
        stageTo.setCoverLetterTitleChanged(stageFrom.getCoverLetterTitleChanged());
        stageTo.setCoverLetterBody1(stageFrom.getCoverLetterBody1());
        stageTo.setCoverLetterBody1Changed(stageFrom.getCoverLetterBody1Changed());
        stageTo.setCoverLetterBody2(stageFrom.getCoverLetterBody2());
        stageTo.setCoverLetterBody2Changed(stageFrom.getCoverLetterBody2Changed());
        stageTo.setCoverLetterBody3(stageFrom.getCoverLetterBody3());
        stageTo.setCoverLetterBody3Changed(stageFrom.getCoverLetterBody3Changed());

        // Remarks are trimmed, and null becomes an empty string.
        stageTo.setRemarks(StringUtils.trimToEmpty(stageFrom.getRemarks()));

        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setValueAggregated(stageFrom.getValueAggregated());
        // The value fields are copied without the privilege checks that mergeQStage applies.
        stageTo.setMaterialValueAggregated(stageFrom.getMaterialValueAggregated());
        stageTo.setWageValueAggregated(stageFrom.getWageValueAggregated());
        stageTo.setPriceAggregated(stageFrom.getPriceAggregated());
        stageTo.setOrderValue(stageFrom.getOrderValue());
        stageTo.setOrderValueEstimate(stageFrom.getOrderValueEstimate());

        stageTo.setBudgetAllowedOverdraftValue(stageFrom.getBudgetAllowedOverdraftValue());
        stageTo.setBudgetAllowedOverdraftPercent(stageFrom.getBudgetAllowedOverdraftPercent());

        stageTo.setGeneralDiscount(stageFrom.getGeneralDiscount());
        stageTo.setOtherDiscount(stageFrom.getOtherDiscount());

        stageTo.setMaterialPercentageMin(stageFrom.getMaterialPercentageMin());
        stageTo.setMaterialPercentageStandard(stageFrom.getMaterialPercentageStandard());
        // The wage factor range is copied here, although neither mapToCommon nor mergeQStage reads
        // or writes it.
        stageTo.setWageFactorMin(stageFrom.getWageFactorMin());
        stageTo.setWageFactorMax(stageFrom.getWageFactorMax());

        stageTo.setWagePercentageMin(stageFrom.getWagePercentageMin());
        stageTo.setWagePercentageStandard(stageFrom.getWagePercentageStandard());

        stageTo.setWarrantySecurityRetentionPercent(stageFrom.getWarrantySecurityRetentionPercent());
        stageTo.setFulfillmentSecurityRetentionPercent(stageFrom.getFulfillmentSecurityRetentionPercent());

        stageTo.setQuotationDate(stageFrom.getQuotationDate());
        stageTo.setQuotationOpeningDate(stageFrom.getQuotationOpeningDate());

        // The order date and primary order number are copied from the source.
        stageTo.setOrderDate(stageFrom.getOrderDate());

        stageTo.setPrimaryOrderNumber(stageFrom.getPrimaryOrderNumber());

        stageTo.setProjectExecutionStartDate(stageFrom.getProjectExecutionStartDate());
        stageTo.setProjectExecutionEndDate(stageFrom.getProjectExecutionEndDate());

        stageTo.setQuotationProjectExecutionStartDate(stageFrom.getQuotationProjectExecutionStartDate());
        stageTo.setQuotationProjectExecutionEndDate(stageFrom.getQuotationProjectExecutionEndDate());

        stageTo.setAccountingFlag(stageFrom.getAccountingFlag());
        stageTo.setAccountingText(stageFrom.getAccountingText());
        stageTo.setCostCenterInternal(stageFrom.getCostCenterInternal());
        stageTo.setCostCenterExternal(stageFrom.getCostCenterExternal());

        stageTo.setCustomerEmail(stageFrom.getCustomerEmail());

        // The copied customer name and address text is stored on the stage itself, separate from
        // the Customer entity link copied further down.
        stageTo.setCustomerShortName(stageFrom.getCustomerShortName());
        stageTo.setCustomerName1(stageFrom.getCustomerName1());
        stageTo.setCustomerName2(stageFrom.getCustomerName2());
        stageTo.setCustomerStreet(stageFrom.getCustomerStreet());
        stageTo.setCustomerStreetNo(stageFrom.getCustomerStreetNo());
        stageTo.setCustomerZipCode(stageFrom.getCustomerZipCode());
        stageTo.setCustomerCity(stageFrom.getCustomerCity());

        stageTo.setCustomerInvoiceShortName(stageFrom.getCustomerInvoiceShortName());
        stageTo.setCustomerInvoiceName1(stageFrom.getCustomerInvoiceName1());
        stageTo.setCustomerInvoiceName2(stageFrom.getCustomerInvoiceName2());
        stageTo.setCustomerInvoiceStreet(stageFrom.getCustomerInvoiceStreet());
        stageTo.setCustomerInvoiceStreetNo(stageFrom.getCustomerInvoiceStreetNo());
        stageTo.setCustomerInvoiceZipCode(stageFrom.getCustomerInvoiceZipCode());
        stageTo.setCustomerInvoiceCity(stageFrom.getCustomerInvoiceCity());

        // Each headline and item-format group is copied together with its Set flag, which
        // mapToCommon does not expose.
        stageTo.setHeadlineG1Set(stageFrom.getHeadlineG1Set());
        stageTo.setHeadlineG1(stageFrom.getHeadlineG1());
        stageTo.setHeadlineG1Length(stageFrom.getHeadlineG1Length());
        stageTo.setHeadlineG1IsNumeric(stageFrom.getHeadlineG1IsNumeric());
        stageTo.setHeadlineG1Align(stageFrom.getHeadlineG1Align());

        stageTo.setHeadlineG2Set(stageFrom.getHeadlineG2Set());
        stageTo.setHeadlineG2(stageFrom.getHeadlineG2());
        stageTo.setHeadlineG2Length(stageFrom.getHeadlineG2Length());
        stageTo.setHeadlineG2IsNumeric(stageFrom.getHeadlineG2IsNumeric());
        stageTo.setHeadlineG2Align(stageFrom.getHeadlineG2Align());

        stageTo.setHeadlineG3Set(stageFrom.getHeadlineG3Set());
        stageTo.setHeadlineG3(stageFrom.getHeadlineG3());
        stageTo.setHeadlineG3Length(stageFrom.getHeadlineG3Length());
        stageTo.setHeadlineG3IsNumeric(stageFrom.getHeadlineG3IsNumeric());
        stageTo.setHeadlineG3Align(stageFrom.getHeadlineG3Align());

        stageTo.setHeadlineG4Set(stageFrom.getHeadlineG4Set());
        stageTo.setHeadlineG4(stageFrom.getHeadlineG4());
        stageTo.setHeadlineG4Length(stageFrom.getHeadlineG4Length());
        stageTo.setHeadlineG4IsNumeric(stageFrom.getHeadlineG4IsNumeric());
        stageTo.setHeadlineG4Align(stageFrom.getHeadlineG4Align());

        stageTo.setHeadlineG5Set(stageFrom.getHeadlineG5Set());
        stageTo.setHeadlineG5(stageFrom.getHeadlineG5());
        stageTo.setHeadlineG5Length(stageFrom.getHeadlineG5Length());
        stageTo.setHeadlineG5IsNumeric(stageFrom.getHeadlineG5IsNumeric());
        stageTo.setHeadlineG5Align(stageFrom.getHeadlineG5Align());

        stageTo.setItemFormatG1Set(stageFrom.getItemFormatG1Set());
        stageTo.setItemFormatG1(stageFrom.getItemFormatG1());
        stageTo.setItemFormatG1Length(stageFrom.getItemFormatG1Length());
        stageTo.setItemFormatG1IsNumeric(stageFrom.getItemFormatG1IsNumeric());
        stageTo.setItemFormatG1Align(stageFrom.getItemFormatG1Align());

        stageTo.setItemFormatG2Set(stageFrom.getItemFormatG2Set());
        stageTo.setItemFormatG2(stageFrom.getItemFormatG2());
        stageTo.setItemFormatG2Length(stageFrom.getItemFormatG2Length());
        stageTo.setItemFormatG2IsNumeric(stageFrom.getItemFormatG2IsNumeric());
        stageTo.setItemFormatG2Align(stageFrom.getItemFormatG2Align());

        stageTo.setX83ProjectLabel(stageFrom.getX83ProjectLabel());
        stageTo.setX83ProjectName(stageFrom.getX83ProjectName());
        stageTo.setX83ProjectCurrency(stageFrom.getX83ProjectCurrency());
        stageTo.setX83ProjectCurrencyLabel(stageFrom.getX83ProjectCurrencyLabel());
        stageTo.setX83BoqInfoDate(stageFrom.getX83BoqInfoDate());
        stageTo.setX83BoqName(stageFrom.getX83BoqName());
        stageTo.setX83BoqLabel(stageFrom.getX83BoqLabel());
        stageTo.setX83BoqAwardCurrency(stageFrom.getX83BoqAwardCurrency());
        stageTo.setX83BoqAwardCurrencyLabel(stageFrom.getX83BoqAwardCurrencyLabel());

        // The measurement flag is always cleared on the target, whatever the source held. Only
        // mergeQStage can set it again, and only for a user with its privilege.
        stageTo.setFlagMeasurementWithoutCommissionNumberAllowed(false);
        // The remaining flags use the same defaults as mergeQStage: true for the squad
        // release-order and automatic wage flags, false for the others. The budget-relevant and
        // cross-version flags are not in this list, so the target keeps its own values for them.
        stageTo.setFlagConstantCompanyWage(MoreObjects.firstNonNull(stageFrom.getFlagConstantCompanyWage(), false));
        stageTo.setFlagOrderEnd(MoreObjects.firstNonNull(stageFrom.getFlagOrderEnd(), false));
        stageTo.setFlagOrderEqualsQuotation(MoreObjects.firstNonNull(stageFrom.getFlagOrderEqualsQuotation(), false));
        stageTo.setFlagSquadIsAllowedToCreateReleaseOrder(MoreObjects.firstNonNull(stageFrom.getFlagSquadIsAllowedToCreateReleaseOrder(), true));
        stageTo.setFlagReleaseOrderOrderNumberMandatory(MoreObjects.firstNonNull(stageFrom.getFlagReleaseOrderOrderNumberMandatory(), false));
        stageTo.setFlagAutomaticWageAssignmentAllowed(MoreObjects.firstNonNull(stageFrom.getFlagAutomaticWageAssignmentAllowed(), true));
        stageTo.setFlagDiscountFeePositions(MoreObjects.firstNonNull(stageFrom.getFlagDiscountFeePositions(), false));
        stageTo.setFlagB2B(MoreObjects.firstNonNull(stageFrom.getFlagB2B(), false));
        stageTo.setFlagPositionGridLocked(MoreObjects.firstNonNull(stageFrom.getFlagPositionGridLocked(), false));

        // The agent and agent-invoice name and address text is copied as stored fields, next to
        // the agent entity links set further down.
        stageTo.setAgentShortName(stageFrom.getAgentShortName());
        stageTo.setAgentName1(stageFrom.getAgentName1());
        stageTo.setAgentName2(stageFrom.getAgentName2());
        stageTo.setAgentStreet(stageFrom.getAgentStreet());
        stageTo.setAgentStreetNo(stageFrom.getAgentStreetNo());
        stageTo.setAgentZipCode(stageFrom.getAgentZipCode());
        stageTo.setAgentCity(stageFrom.getAgentCity());

        stageTo.setAgentInvoiceShortName(stageFrom.getAgentInvoiceShortName());
        stageTo.setAgentInvoiceName1(stageFrom.getAgentInvoiceName1());
        stageTo.setAgentInvoiceName2(stageFrom.getAgentInvoiceName2());
        stageTo.setAgentInvoiceStreet(stageFrom.getAgentInvoiceStreet());
        stageTo.setAgentInvoiceStreetNo(stageFrom.getAgentInvoiceStreetNo());
        stageTo.setAgentInvoiceZipCode(stageFrom.getAgentInvoiceZipCode());
        stageTo.setAgentInvoiceCity(stageFrom.getAgentInvoiceCity());

        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setFinanceCompanyNumber(stageFrom.getFinanceCompanyNumber());
        stageTo.setFinanceAccountingText(stageFrom.getFinanceAccountingText());
        stageTo.setFinanceTimeForPayment(stageFrom.getFinanceTimeForPayment());
        stageTo.setFinanceCashDiscountTime1(stageFrom.getFinanceCashDiscountTime1());
        stageTo.setFinanceCashDiscount1(stageFrom.getFinanceCashDiscount1());
        stageTo.setFinanceCashDiscountTime2(stageFrom.getFinanceCashDiscountTime2());
        stageTo.setFinanceCashDiscount2(stageFrom.getFinanceCashDiscount2());
        stageTo.setFinanceDebtorAccountNumber(stageFrom.getFinanceDebtorAccountNumber());
        stageTo.setFinanceAccount(stageFrom.getFinanceAccount());
        stageTo.setFinanceCostUnit(stageFrom.getFinanceCostUnit());
        // The routing reference id is copied as stored, without trimming.
        stageTo.setFinanceRoutingReferenceId(stageFrom.getFinanceRoutingReferenceId());

        stageTo.setVatPercent(stageFrom.getVatPercent());

        stageTo.setFinanceDefaultInvoiceType(stageFrom.getFinanceDefaultInvoiceType());
        // A missing PDF extract type becomes NONE. The default invoice type, tax key, tax key
        // value and subcontractor flag are copied as they are, null included.
        stageTo.setPdfExtractType(MoreObjects.firstNonNull(stageFrom.getPdfExtractType(), EPdfExtractType.NONE));
        stageTo.setFinanceTaxKey(stageFrom.getFinanceTaxKey());
        stageTo.setFinanceTaxKeyValue(stageFrom.getFinanceTaxKeyValue());
        stageTo.setFinanceFlagSubcontractor(stageFrom.getFinanceFlagSubcontractor());

        // ---------------------------------------------------------------------------------------------------------------
        // BoQ
        // ---------------------------------------------------------------------------------------------------------------

        {

            // Each source BoQ becomes a new entity from the factory. It has the same name, label,
            // description and FileStore object, and it points at the target. A null source set
            // leaves the target with an empty set.
            final Set<QuotationBoQ> quotationBoQsNew = Sets.newHashSet();

            final Set<QuotationBoQ> quotationBoQsOld = MoreObjects.firstNonNull(stageFrom.getQuotationBoQs(), ImmutableSet.of());

            for (final QuotationBoQ quotationBoQOld : quotationBoQsOld) {

                final QuotationBoQ quotationBoQNew = this.entityFactory.quotationBoQ();

                quotationBoQNew.setBoqProjectName(quotationBoQOld.getBoqProjectName());
                quotationBoQNew.setBoqProjectLabel(quotationBoQOld.getBoqProjectLabel());
                quotationBoQNew.setBoqDescription(quotationBoQOld.getBoqDescription());
                quotationBoQNew.setBoqFile(quotationBoQOld.getBoqFile());
                quotationBoQNew.setQuotation(stageTo);

                quotationBoQsNew.add(quotationBoQNew);
            }

            // The last-BoQ link is taken from the source as the same object, not pointed at one of
            // the copies made just above.
            stageTo.setLastQuotationBoQ(stageFrom.getLastQuotationBoQ());
            stageTo.setQuotationBoQs(quotationBoQsNew);
        }

        // ---------------------------------------------------------------------------------------------------------------
        // Positions
        // ---------------------------------------------------------------------------------------------------------------

        final Set<QuotationPosition> quotationPositionsNew = Sets.newHashSet();

        // Maps each source position to its copy so callers can redirect references. It stays empty
        // when stageCopyPositions is false.
        final ImmutableMap.Builder<QuotationPosition, QuotationPosition> quotationPositionMapBuilder = ImmutableMap.builder();

        // When positions are not copied, the target still has its position set replaced further
        // down, by an empty one.
        if (stageCopyPositions) {

            final Set<QuotationPosition> quotationPositionsOld =
                    MoreObjects.firstNonNull(stageFrom.getQuotationPositions(), ImmutableSet.of());

            for (final QuotationPosition quotationPositionOld : quotationPositionsOld) {

                // only top-level positions are copied here, their children are copied along with them
                if (null == quotationPositionOld.getParent()) {

                    final QuotationPosition quotationPositionNew = this.entityFactory.quotationPosition();

                    // Each copy is produced by positionMapper.mergeInto, using stageTypeNew and an
                    // empty set as the last two arguments.
                    final QuotationPosition quotationPositionNewMerged =
                            this.positionMapper.mergeInto(quotationPositionOld,
                                                          quotationPositionNew,
                                                          stageTypeNew,
                                                          ImmutableSet.of()
                            );

                    quotationPositionNewMerged.setQuotation(stageTo);
                    quotationPositionsNew.add(quotationPositionNewMerged);

                    // Parents are registered in the map; their children are registered in the
                    // inner loop.
                    quotationPositionMapBuilder.put(quotationPositionOld, quotationPositionNewMerged);

                    final Set<QuotationPosition> childrenOld =
                            MoreObjects.firstNonNull(quotationPositionOld.getChildren(), ImmutableSet.of());

                    // Each child copy is placed both under its new parent and in the stage-wide
                    // set. For example, a parent with two children yields three new positions and
                    // three map entries.
                    for (final QuotationPosition childOld : childrenOld) {

                        final QuotationPosition childNew = this.entityFactory.quotationPosition();

                        final QuotationPosition childNewMerged =
                                this.positionMapper.mergeInto(childOld, childNew, stageTypeNew, ImmutableSet.of());

                        childNewMerged.setQuotation(stageTo);
                        childNewMerged.setParent(quotationPositionNew);
                        quotationPositionNew.getChildren().add(childNewMerged);

                        quotationPositionsNew.add(childNewMerged);

                        quotationPositionMapBuilder.put(childOld, childNewMerged);
                    }
                }
            }
        }

        // Built once, after all copies exist. The key is the old position entity and the value is
        // its copy.
        final ImmutableMap<QuotationPosition, QuotationPosition> positionMap = quotationPositionMapBuilder.build();

        // Sets the back-reference again for every new position, parents and children alike.
        for (final QuotationPosition quotationPosition : quotationPositionsNew) {
            quotationPosition.setQuotation(stageTo);
        }

        // Replaces the target's whole position set. If stageCopyPositions is false, the target
        // ends up with no positions.
        stageTo.setQuotationPositions(quotationPositionsNew);

        // ---------------------------------------------------------------------------------------------------------------

        final Set<StageNotifyUser> stageNotifyUsersNew = Sets.newHashSet();

        // Each notify link becomes a new link entity for the same User, attached to the target. A
        // null source set yields an empty set.
        final Set<StageNotifyUser> stageNotifyUsersOld = MoreObjects.firstNonNull(stageFrom.getStageNotifyUsers(), ImmutableSet.of());

        for (final StageNotifyUser stageNotifyUserOld : stageNotifyUsersOld) {

            final StageNotifyUser stageNotifyUserNew = this.entityFactory.stageNotifyUser();

            stageNotifyUserNew.setUser(stageNotifyUserOld.getUser());
            stageNotifyUserNew.setQuotation(stageTo);

            stageNotifyUsersNew.add(stageNotifyUserNew);
        }

        stageTo.setStageNotifyUsers(stageNotifyUsersNew);

        // ---------------------------------------------------------------------------------------------------------------

        final Set<StageResponsibleUser> stageResponsibleUsersNew = Sets.newHashSet();

        // Responsible-user links are recreated the same way: a new link entity, the same user,
        // attached to the target.
        final Set<StageResponsibleUser> stageResponsibleUsersOld =
                MoreObjects.firstNonNull(stageFrom.getStageResponsibleUsers(), ImmutableSet.of());

        for (final StageResponsibleUser stageNotifyUserOld : stageResponsibleUsersOld) {

            final StageResponsibleUser stageResponsibleUserNew = this.entityFactory.stageResponsibleUser();

            stageResponsibleUserNew.setUser(stageNotifyUserOld.getUser());
            stageResponsibleUserNew.setQuotation(stageTo);

            stageResponsibleUsersNew.add(stageResponsibleUserNew);
        }

        stageTo.setStageResponsibleUsers(stageResponsibleUsersNew);

        // ---------------------------------------------------------------------------------------------------------------

        final Set<StageSignatureUser> stageSignatureUsersNew = Sets.newHashSet();

        // Signature-user links are recreated in the same manner.
        final Set<StageSignatureUser> stageSignatureUsersOld =
                MoreObjects.firstNonNull(stageFrom.getStageSignatureUsers(), ImmutableSet.of());

        for (final StageSignatureUser stageNotifyUserOld : stageSignatureUsersOld) {

            final StageSignatureUser stageSignatureUserNew = this.entityFactory.stageSignatureUser();

            stageSignatureUserNew.setUser(stageNotifyUserOld.getUser());
            stageSignatureUserNew.setQuotation(stageTo);

            stageSignatureUsersNew.add(stageSignatureUserNew);
        }

        stageTo.setStageSignatureUsers(stageSignatureUsersNew);

        // ---------------------------------------------------------------------------------------------------------------
        // QEntity
        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setQEntity(stageFrom.getQEntity());

        // ---------------------------------------------------------------------------------------------------------------
        // Project
        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setReference(stageFrom);
        // The target refers back to the source, which mapToCommon exposes as referenceId, and it
        // takes the source's parent.
        stageTo.setParent(stageFrom.getParent());
        // The sub-project and all customer, agent, contact and address links point at the same
        // entities as the source.
        stageTo.setSubProject(stageFrom.getSubProject());

        stageTo.setCustomer(stageFrom.getCustomer());
        stageTo.setCustomerInvoice(stageFrom.getCustomerInvoice());

        stageTo.setAgent(stageFrom.getAgent());
        stageTo.setAgentInvoice(stageFrom.getAgentInvoice());

        stageTo.setContactPerson(stageFrom.getContactPerson());

        stageTo.setAddress(stageFrom.getAddress());
        stageTo.setCustomerInvoiceAddress(stageFrom.getCustomerInvoiceAddress());

        stageTo.setAgentAddress(stageFrom.getAgentAddress());
        stageTo.setAgentInvoiceAddress(stageFrom.getAgentInvoiceAddress());

        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setStagePositionSortOption(stageFrom.getStagePositionSortOption());

        // ---------------------------------------------------------------------------------------------------------------

        stageTo.setOrderDescription(stageFrom.getOrderDescription());
        // Inquiry, submission and commission data are copied as stored, with no UTC conversion,
        // since the source values are already stored.
        stageTo.setOrderDescriptionCustomer(stageFrom.getOrderDescriptionCustomer());
        stageTo.setOrderDescriptionInternal(stageFrom.getOrderDescriptionInternal());
        stageTo.setProcurementNumber(stageFrom.getProcurementNumber());
        stageTo.setSubmissionDateTime(stageFrom.getSubmissionDateTime());
        stageTo.setSubmissionOfBidDate(stageFrom.getSubmissionOfBidDate());
        stageTo.setFlagWithoutSubmissionDeadline(stageFrom.getFlagWithoutSubmissionDeadline());

        stageTo.setInquiryDate(stageFrom.getInquiryDate());
        stageTo.setInquiryType(stageFrom.getInquiryType());
        stageTo.setInquiryReceiveType(stageFrom.getInquiryReceiveType());
        stageTo.setPlannedSubmissionDate(stageFrom.getPlannedSubmissionDate());

        stageTo.setQuotationSubmissionType(stageFrom.getQuotationSubmissionType());
        stageTo.setCommissionType(stageFrom.getCommissionType());
        stageTo.setCommissionDate(stageFrom.getCommissionDate());

        stageTo.setBindingPeriodDate(stageFrom.getBindingPeriodDate());

        // ---------------------------------------------------------------------------------------------------------------

        final Set<StageInvoiceSupplement> stageInvoiceSupplementsNew = Sets.newHashSet();

        // Supplements are recreated with only their name and percent, each attached to the target.
        // A null source set yields an empty set.
        final Set<StageInvoiceSupplement> stageInvoiceSupplementsOld = MoreObjects.firstNonNull(stageFrom.getInvoiceSupplements(), ImmutableSet.of());

        for (final StageInvoiceSupplement stageInvoiceSupplementOld : stageInvoiceSupplementsOld) {

            final StageInvoiceSupplement stageInvoiceSupplementNew = this.entityFactory.stageInvoiceSupplement();

            stageInvoiceSupplementNew.setName(stageInvoiceSupplementOld.getName());
            stageInvoiceSupplementNew.setPercent(stageInvoiceSupplementOld.getPercent());
            stageInvoiceSupplementNew.setQuotation(stageTo);

            stageInvoiceSupplementsNew.add(stageInvoiceSupplementNew);
        }

        stageTo.setInvoiceSupplements(stageInvoiceSupplementsNew);

        // ---------------------------------------------------------------------------------------------------------------

        return StageMergeResult.of(stageTo, positionMap);
    }

    // =================================================================================================================

    public StageHeadMapper(final AuthenticationHelper authenticationHelper, final DateTimeHelperService dateTimeHelperService,
            final UserService userService, final EntityFactory entityFactory, final CustomerMapper customerMapper,
            final FileStoreMapper fileStoreMapper, final ProjectMapper projectMapper, final SubProjectMapper subProjectMapper,
            final StageUserMapper stageUserMapper, final StagePositionMapper positionMapper,
            final UserMapper userMapper, final StageInvoiceSupplementMapper invoiceSupplementMapper,
            final StageOrderNumberMapper orderNumberMapper) {

        // All thirteen collaborators are stored as given, and none is checked for null here. This
        // is the class's only constructor, so Spring supplies them when it creates the service.
        this.authenticationHelper = authenticationHelper;
        this.dateTimeHelperService = dateTimeHelperService;
        this.userService = userService;

        this.entityFactory = entityFactory;
        this.customerMapper = customerMapper;
        this.fileStoreMapper = fileStoreMapper;
        this.projectMapper = projectMapper;
        this.subProjectMapper = subProjectMapper;
        this.stageUserMapper = stageUserMapper;
        this.positionMapper = positionMapper;
        this.userMapper = userMapper;
        this.invoiceSupplementMapper = invoiceSupplementMapper;
        this.orderNumberMapper = orderNumberMapper;
    }
}
