/*
 * Gathers into one object everything a quotation stage update carries besides the request itself.
 * The request, the target Quotation and the optional existing Quotation go to the UpdateBucket
 * superclass, while this class keeps the related entities, four percentage values, seven enum
 * settings and five groups of nested stage buckets. Instances are built only through the static
 * factory of, which passes its arguments unchanged and in the same order to the private
 * constructor. Every field is final and set once in that constructor, and each getter returns the
 * stored reference as is, so the class itself never changes its state after construction.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryReceiveType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryType;
import de.minerel.erp.service.model.jpa.quotation.EQuotationSubmissionType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.math.BigDecimal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Extends UpdateBucket with StageUpdateRequest as the request type and Quotation as the entity
 * type, so the request and the two quotations are reached through the superclass rather than
 * through fields declared here.
 */
public class StageUpdateBucket extends UpdateBucket<StageUpdateRequest, Quotation> {

    /**
     * The nullable fields from here through subProject may legitimately be absent, and callers of
     * their getters must handle null.
     */
    @Nullable
    private final TaxKey taxKey;

    @Nullable
    private final Customer customer;

    /**
     * Kept separate from customer, so the customer on the quotation and the customer used for
     * invoicing can be different objects or the same one.
     */
    @Nullable
    private final Customer customerInvoice;

    @Nullable
    private final Address customerInvoiceAddress;

    /**
     * Paired with agentInvoiceAddress below in the same way that customerInvoice is paired with
     * customerInvoiceAddress.
     */
    @Nullable
    private final Customer agentInvoice;

    @Nullable
    private final Address agentInvoiceAddress;

    @Nullable
    private final Address address;

    @Nullable
    private final ContactPerson contactPerson;

    @Nullable
    private final SubProject subProject;

    /**
     * The four BigDecimal fields from here on are stored exactly as passed, with no rounding,
     * scaling or range check in this class.
     */
    @NonNull
    private final BigDecimal materialPercentageMin;

    @NonNull
    private final BigDecimal materialPercentageStandard;

    @NonNull
    private final BigDecimal wagePercentageMin;

    @NonNull
    private final BigDecimal wagePercentageStandard;

    /**
     * The enum fields from here through stagePositionSortOption are declared non-null, so
     * consumers can switch on them without a null branch.
     */
    @NonNull
    private final EInquiryType inquiryType;

    @NonNull
    private final EInquiryReceiveType inquiryReceiveType;

    @NonNull
    private final EQuotationSubmissionType quotationSubmissionType;

    @NonNull
    private final ECommissionType commissionType;

    @NonNull
    private final EInvoiceType defaultInvoiceType;

    @NonNull
    private final EPdfExtractType pdfExtractType;

    @NonNull
    private final EStagePositionSortOption stagePositionSortOption;

    /**
     * The five Iterable fields keep the caller's object by reference with no defensive copy, so
     * changes the caller makes to the underlying collection later are visible through the getters.
     */
    @NonNull
    private final Iterable<StageNotifyBucket> notifyUsers;

    @NonNull
    private final Iterable<StageResponsibleBucket> responsibleUsers;

    @NonNull
    private final Iterable<StageSignatureBucket> signatureUsers;

    @NonNull
    private final Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets;

    @NonNull
    private final Iterable<StageOrderNumberBucket> orderNumberBuckets;

    /**
     * Private, so the only way in is of. Several parameters share a type, with three Customer,
     * three Address and four BigDecimal, so a swapped argument still compiles; keep the parameter
     * order here, in of and at every call site in step.
     */
    private StageUpdateBucket(@NonNull final StageUpdateRequest modificationRequest,
                              @NonNull final Quotation quotation,
                              @Nullable final Quotation existing,
                              @Nullable final TaxKey taxKey,
                              @Nullable final Customer customer,
                              @Nullable final Address address,
                              @Nullable final ContactPerson contactPerson,
                              @Nullable final Customer customerInvoice,
                              @Nullable final Address customerInvoiceAddress,
                              @Nullable final Customer agentInvoice,
                              @Nullable final Address agentInvoiceAddress,
                              @Nullable final SubProject subProject,
                              @NonNull final BigDecimal materialPercentageMin,
                              @NonNull final BigDecimal materialPercentageStandard,
                              @NonNull final BigDecimal wagePercentageMin,
                              @NonNull final BigDecimal wagePercentageStandard,
                              @NonNull final EInquiryType inquiryType,
                              @NonNull final EInquiryReceiveType inquiryReceiveType,
                              @NonNull final EQuotationSubmissionType quotationSubmissionType,
                              @NonNull final ECommissionType commissionType,
                              @NonNull final EInvoiceType defaultInvoiceType,
                              @NonNull final EPdfExtractType pdfExtractType,
                              @NonNull final EStagePositionSortOption stagePositionSortOption,
                              @NonNull final Iterable<StageNotifyBucket> notifyUsers,
                              @NonNull final Iterable<StageResponsibleBucket> responsibleUsers,
                              @NonNull final Iterable<StageSignatureBucket> signatureUsers,
                              @NonNull final Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets,
                              @NonNull final Iterable<StageOrderNumberBucket> orderNumberBuckets) {
        // The superclass constructor has to run first, as Java requires, before any field of this
        // class is assigned.
        super(modificationRequest, quotation, existing);
        this.taxKey = taxKey;
        this.customer = customer;
        // The assignments follow the parameter order rather than the field declaration order, for
        // example address is set right after customer even though its field is declared later,
        // which makes no difference because each field is assigned exactly once.
        this.address = address;
        this.contactPerson = contactPerson;
        this.customerInvoice = customerInvoice;
        this.agentInvoice = agentInvoice;
        this.customerInvoiceAddress = customerInvoiceAddress;
        this.agentInvoiceAddress = agentInvoiceAddress;
        this.subProject = subProject;
        this.materialPercentageMin = materialPercentageMin;
        this.materialPercentageStandard = materialPercentageStandard;
        this.wagePercentageMin = wagePercentageMin;
        this.wagePercentageStandard = wagePercentageStandard;
        this.inquiryType = inquiryType;
        this.inquiryReceiveType = inquiryReceiveType;
        this.quotationSubmissionType = quotationSubmissionType;
        this.commissionType = commissionType;
        this.defaultInvoiceType = defaultInvoiceType;
        this.pdfExtractType = pdfExtractType;
        this.stagePositionSortOption = stagePositionSortOption;
        // The nested bucket groups are assigned last. Because the Iterable is stored rather than
        // materialised, a single-pass Iterable given here could be exhausted by the first consumer
        // that walks it.
        this.notifyUsers = notifyUsers;
        this.responsibleUsers = responsibleUsers;
        this.signatureUsers = signatureUsers;
        this.invoiceSupplementBuckets = invoiceSupplementBuckets;
        this.orderNumberBuckets = orderNumberBuckets;
    }

    /**
     * Factory that only forwards its arguments to the private constructor and always returns a new
     * instance. Because of and the constructor take the same arguments in the same order, adding a
     * field means changing the parameter list of both together with the call below.
     */
    @Nonnull
    public static StageUpdateBucket of(@NonNull final StageUpdateRequest modificationRequest,
                                       @NonNull final Quotation quotation,
                                       @Nullable final Quotation existing,
                                       @Nullable final TaxKey taxKey,
                                       @Nullable final Customer customer,
                                       @Nullable final Address address,
                                       @Nullable final ContactPerson contactPerson,
                                       @Nullable final Customer customerInvoice,
                                       @Nullable final Address customerInvoiceAddress,
                                       @Nullable final Customer agentInvoice,
                                       @Nullable final Address agentInvoiceAddress,
                                       @Nullable final SubProject subProject,
                                       @NonNull final BigDecimal materialPercentageMin,
                                       @NonNull final BigDecimal materialPercentageStandard,
                                       @NonNull final BigDecimal wagePercentageMin,
                                       @NonNull final BigDecimal wagePercentageStandard,
                                       @NonNull final EInquiryType inquiryType,
                                       @NonNull final EInquiryReceiveType inquiryReceiveType,
                                       @NonNull final EQuotationSubmissionType quotationSubmissionType,
                                       @NonNull final ECommissionType commissionType,
                                       @NonNull final EInvoiceType defaultInvoiceType,
                                       @NonNull final EPdfExtractType pdfExtractType,
                                       @NonNull final EStagePositionSortOption stagePositionSortOption,
                                       @NonNull final Iterable<StageNotifyBucket> notifyUsers,
                                       @NonNull final Iterable<StageResponsibleBucket> responsibleUsers,
                                       @NonNull final Iterable<StageSignatureBucket> signatureUsers,
                                       @NonNull final Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets,
                                       @NonNull final Iterable<StageOrderNumberBucket> orderNumberBuckets) {
        // The argument order here has to match the constructor parameter list exactly, since
        // same-typed values such as customer, customerInvoice and agentInvoice would be swapped
        // silently if the order drifted.
        return new StageUpdateBucket(modificationRequest,
                quotation,
                existing,
                taxKey,
                customer,
                address,
                contactPerson,
                customerInvoice,
                customerInvoiceAddress,
                agentInvoice,
                agentInvoiceAddress,
                subProject,
                materialPercentageMin,
                materialPercentageStandard,
                wagePercentageMin,
                wagePercentageStandard,
                inquiryType,
                inquiryReceiveType,
                quotationSubmissionType,
                commissionType,
                defaultInvoiceType,
                pdfExtractType,
                stagePositionSortOption,
                notifyUsers,
                responsibleUsers,
                signatureUsers,
                invoiceSupplementBuckets,
                orderNumberBuckets);
    }

    /**
     * Nullable, so a caller must not assume a tax key was supplied for this update.
     */
    @Nullable
    public TaxKey getTaxKey() {
        return this.taxKey;
    }

    @Nullable
    public Customer getCustomer() {
        return this.customer;
    }

    /**
     * Returns the invoicing customer, which is a separate value from getCustomer and is not
     * derived from it here.
     */
    @Nullable
    public Customer getCustomerInvoice() {
        return this.customerInvoice;
    }

    @Nullable
    public Address getCustomerInvoiceAddress() {
        return this.customerInvoiceAddress;
    }

    /**
     * Together with getAgentInvoiceAddress this gives the second invoicing party, and the two are
     * not checked against each other in this class.
     */
    @Nullable
    public Customer getAgentInvoice() {
        return this.agentInvoice;
    }

    @Nullable
    public Address getAgentInvoiceAddress() {
        return this.agentInvoiceAddress;
    }

    /**
     * Returns the address passed next to customer and contactPerson in the argument list, which is
     * separate from the two invoice addresses.
     */
    @Nullable
    public Address getAddress() {
        return this.address;
    }

    @Nullable
    public ContactPerson getContactPerson() {
        return this.contactPerson;
    }

    /**
     * May be null when the update is not tied to a sub project.
     */
    @Nullable
    public SubProject getSubProject() {
        return this.subProject;
    }

    /**
     * Returns the stored instance itself, which is safe to hand out because BigDecimal is
     * immutable.
     */
    @NonNull
    public BigDecimal getMaterialPercentageMin() {
        return this.materialPercentageMin;
    }

    @NonNull
    public BigDecimal getMaterialPercentageStandard() {
        return this.materialPercentageStandard;
    }

    @NonNull
    public BigDecimal getWagePercentageMin() {
        return this.wagePercentageMin;
    }

    @NonNull
    public BigDecimal getWagePercentageStandard() {
        return this.wagePercentageStandard;
    }

    /**
     * The enum getters from here on have no fallback here, since the non-null value is fixed when
     * the object is built.
     */
    @NonNull
    public EInquiryType getInquiryType() {
        return this.inquiryType;
    }

    @NonNull
    public EInquiryReceiveType getInquiryReceiveType() {
        return this.inquiryReceiveType;
    }

    @NonNull
    public EQuotationSubmissionType getQuotationSubmissionType() {
        return this.quotationSubmissionType;
    }

    @NonNull
    public ECommissionType getCommissionType() {
        return this.commissionType;
    }

    @NonNull
    public EInvoiceType getDefaultInvoiceType() {
        return this.defaultInvoiceType;
    }

    /**
     * Returns the PDF extract setting, whose type lives in the invoice package although it is
     * stored on a quotation stage update.
     */
    @NonNull
    public EPdfExtractType getPdfExtractType() {
        return this.pdfExtractType;
    }

    @NonNull
    public EStagePositionSortOption getStagePositionSortOption() {
        return this.stagePositionSortOption;
    }

    /**
     * Returns the same Iterable passed to of, so iterating it here walks the caller's collection
     * directly.
     */
    @NonNull
    public Iterable<StageNotifyBucket> getNotifyUsers() {
        return this.notifyUsers;
    }

    /**
     * Like getNotifyUsers, this hands out the stored reference, and an empty Iterable is a valid
     * value that is distinct from null.
     */
    @NonNull
    public Iterable<StageResponsibleBucket> getResponsibleUsers() {
        return this.responsibleUsers;
    }

    @NonNull
    public Iterable<StageSignatureBucket> getSignatureUsers() {
        return this.signatureUsers;
    }

    /**
     * Unlike the three user groups above, this getter and getOrderNumberBuckets are named after
     * their bucket type rather than after users.
     */
    @NonNull
    public Iterable<StageInvoiceSupplementBucket> getInvoiceSupplementBuckets() {
        return this.invoiceSupplementBuckets;
    }

    /**
     * The last of the five nested bucket groups. Like the others it reflects whatever the caller's
     * collection holds at the moment it is iterated.
     */
    @NonNull
    public Iterable<StageOrderNumberBucket> getOrderNumberBuckets() {
        return this.orderNumberBuckets;
    }

}
