package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.helper.QEntityHelper;
import de.minerel.erp.service.model.exception.request.ConflictException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.quotation.StageIdTypeState;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.mapper.StageUserMapper;
import de.minerel.erp.service.service.route.StageRoute;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class StageRouteImpl
implements StageRoute, ApplicationListener<StageChangeMessage>
{

    private final StageUserMapper stageUserMapper;

    private final StageHandler stageHandler;

    private final CustomerHandler customerHandler;

    private final ContactPersonHandler contactPersonHandler;

    private final ProjectHandler projectHandler;

    private final TaxKeyHandler taxKeyHandler;

    @Nonnull
    private Optional<Quotation> findCostUnitForCostEstimate(@NonNull final Quotation stage)
    {
        val stageType = stage.getStageType();
        if(stageType == EQStageType.COMMISSION__COST_ESTIMATE)
        {
            return stageHandler.costUnitsForCostEstimate(stage);
        }

        return Optional.empty();
    }

    /**
     * Returns the direct children, or with cascade all descendants; a null child set counts as
     * empty, and duplicates collapse because the result is a set.
     */
    @Nonnull
    private Set<Quotation> children(@NonNull final Quotation stage, final boolean cascade)
    {
        val children = MoreObjects.firstNonNull(stage.getChildren(), ImmutableSet.<Quotation>of());
        val allChildrenBuild = ImmutableSet.<Quotation>builder();
        allChildrenBuild.addAll(children);
        if(cascade)
        {
            children.forEach(item -> allChildrenBuild.addAll(children(item, cascade)));
        }
        return allChildrenBuild.build();
    }

    /**
     * A missing archive section or a null flag both mean no forced archive.
     */
    private static boolean determineFlagForceArchive(final StageStateUpdateRequest updateRequest)
    {
        val archive = updateRequest.getArchive();
        return null != archive
                ? MoreObjects.firstNonNull(archive.getFlagForceArchive(), false)
                : false;
    }

    @Nonnull
    private QEntity refreshQEntity(@NonNull final Quotation stage)
    {
        val entity = stage.getQEntity();

        // A null state is replaced first so the state comparisons in applyPrimaryStage never see
        // null.
        if(null == entity.getQEntityState())
        {
            entity.setQEntityState(EQEntityState.UNKNOWN);
        }

        // Without a primary, the stage becomes primary before the rules run, so applyPrimaryStage
        // can read the primary's id and version.
        if(null == entity.getPrimaryStage())
        {
            entity.setPrimaryStage(stage);
        }

        applyPrimaryStage(stage, entity,
                          stageHandler::byIdFailing,
                          stageHandler::fetchStageIdTypeState);

        return updateAndEmitChangeMessage(entity);
    }

    /**
     * Decides whether the stage becomes the entity's primary stage and which entity state results;
     * returns true when the entity was modified. Lookups are passed in as functions so the rules
     * can be exercised without the handler.
     */
    @VisibleForTesting
    static boolean applyPrimaryStage(@NonNull final Quotation stage,
                                     @NonNull final QEntity entity,
                                     @NonNull final Function<Long, Quotation> stageByIdFN,
                                     @NonNull final BiFunction<QEntity, Iterable<EQStageType>,
                                             Iterable<StageIdTypeState>> stageIdTypeStateFN)
    {

        val currentQEntityState = entity.getQEntityState();

        val stageState = stage.getStageState();
        val stageType = stage.getStageType();

        val key = Pair.of(stageType, stageState);
        // Type/state pairs missing from MAP yield UNKNOWN, which makes the whole method return
        // false without changes.
        val desiredQEntityState = MAP.getOrDefault(key, EQEntityState.UNKNOWN);

        val stateIsRework = desiredQEntityState == EQEntityState.COMMISSION_REWORK;
        if(desiredQEntityState != EQEntityState.UNKNOWN)
        {
            val currentPrimaryStage = entity.getPrimaryStage();
            val currentPrimaryStageId = currentPrimaryStage.getId();
            val currentStageId = stage.getId();
            // A missing version counts as 0, so any stage with a version of 1 or more is higher
            // than an unversioned primary.
            val currentPrimaryStageVersion = MoreObjects.firstNonNull(
                    currentPrimaryStage.getVersion(), 0);
            val currentStageVersion = MoreObjects.firstNonNull(stage.getVersion(), 0);

            val currentStageIsPrimary = Objects.equals(currentPrimaryStageId, currentStageId);

            // Both comparisons work against the entity's current state, which refreshQEntity has
            // already set to UNKNOWN when it was null.
            val stateIsHigher = desiredQEntityState.higher(currentQEntityState);
            val stateIsEqual = desiredQEntityState.equal(currentQEntityState);

            // Ids are compared as numbers, so both stages need a non-null id here or unboxing
            // throws; a larger id counts as newer.
            val stageIsNewer = currentPrimaryStageId < currentStageId;

            val stageGotArchived = stageState == EQStageState.ARCHIVED;

            val versionIsHigher = currentPrimaryStageVersion < currentStageVersion;
            val stageSupposedVersioned = versionIsHigher
                    && stageType == EQStageType.COMMISSION
                    && stageState == EQStageState.TEMPORARY;

            // A rework state is only adopted while this stage is already primary; the primary
            // stage itself stays unchanged.
            if(stateIsRework && currentStageIsPrimary)
            {
                entity.setQEntityState(desiredQEntityState);
                return true;
            }

            // A newer TEMPORARY COMMISSION stage with a higher version than the primary takes over
            // primary and state even when its state would rank lower, e.g. primary id 10 version 1
            // replaced by id 12 version 2.
            if(stageIsNewer && stageSupposedVersioned)
            {
                entity.setPrimaryStage(stage);
                entity.setQEntityState(desiredQEntityState);
                return true;
            }

            // Archiving the primary stage must hand primary over to another stage of the same
            // type, otherwise the entity would keep pointing at an archived stage.
            if(stageGotArchived && currentStageIsPrimary)
            {
                // pick the stage of the same type with the highest entity state, the newest id on ties
                val allStageIdTypeAndStates = stageIdTypeStateFN.apply(entity, ImmutableSet.of(stageType));

                var found = false;

                var localDesiredState = EQEntityState.UNKNOWN;
                var localDesiredId = 0L;

                // The loop starts from UNKNOWN and id 0, so any stage whose mapped state equals
                // UNKNOWN and has a positive id still counts as found; e.g. states
                // (A,5),(A,9),(B,7) with B higher than A pick id 7.
                for(val allStageIdTypeAndState : allStageIdTypeAndStates)
                {

                    val localId = allStageIdTypeAndState.getId();
                    val localStageType = allStageIdTypeAndState.getStageType();
                    val localStageState = allStageIdTypeAndState.getStageState();
                    val localKey = Pair.of(localStageType, localStageState);
                    val desiredLocalState = MAP.getOrDefault(localKey, EQEntityState.UNKNOWN);

                    if(desiredLocalState.higher(localDesiredState))
                    {
                        localDesiredState = desiredLocalState;
                        localDesiredId = localId;
                        found = true;
                    }
                    else if(desiredLocalState.equal(localDesiredState) && localId > localDesiredId)
                    {
                        localDesiredId = localId;
                        found = true;
                    }
                }

                // Nothing found only when the lookup returns no stages or none with a positive id;
                // then the archived stage stays primary with its own state.
                if(found)
                {
                    val primaryStageFallback = stageByIdFN.apply(localDesiredId);
                    entity.setPrimaryStage(primaryStageFallback);
                    entity.setQEntityState(localDesiredState);
                    return true;
                }
                else
                {
                    entity.setPrimaryStage(stage);
                    entity.setQEntityState(desiredQEntityState);
                    return true;
                }
            }

            // Final rule: a strictly higher state always wins, an equal state wins only for a
            // stage with a larger id than the current primary.
            if((stageIsNewer && stateIsEqual) || stateIsHigher)
            {
                entity.setQEntityState(desiredQEntityState);
                entity.setPrimaryStage(stage);
                return true;
            }

        }
        // False means the entity was left untouched, either because this type/state pair has no
        // mapping or no rule applied.
        return false;
    }

    private void applyCustomerData(@NonNull final Quotation stage)
    {
        val customer = stage.getCustomer();

        if(null != customer)
        {
            val customerType = MoreObjects.firstNonNull(customer.getCustomerType(), ECustomerType.UNKNOWN);

            final EInvoiceType supposedInvoiceType;
            final BigDecimal supposedVAT;

            // Each customer type fixes invoice type and VAT percent; unknown or null types fall
            // back to UNKNOWN invoice type with 19 percent VAT.
            if(ECustomerType.INTERNAL == customerType)
            {
                supposedInvoiceType = EInvoiceType.INTERNAL_INVOICE;
                supposedVAT = BigDecimal.ZERO;
            }
            else if(ECustomerType.EXTERNAL == customerType)
            {
                supposedInvoiceType = EInvoiceType.INVOICE;
                supposedVAT = BigDecimal.valueOf(19);
            }
            else if(ECustomerType.SUBCONTRACTOR == customerType)
            {
                supposedInvoiceType = EInvoiceType.CREDIT_VOUCHER;
                supposedVAT = BigDecimal.valueOf(0);
            }
            else
            {
                supposedInvoiceType = EInvoiceType.UNKNOWN;
                supposedVAT = BigDecimal.valueOf(19);
            }

            // The tax key may be absent; the stage then gets a null key and an empty key value
            // instead of failing.
            val taxKey = taxKeyHandler.byInvoiceTypeAndVAT(
                    supposedInvoiceType,
                    supposedVAT,
                    customer.getFlagSubContractorAsExternalServiceAccounting(),
                    customer.getFlagCompanyGroup());

            stage.setFinanceDefaultInvoiceType(supposedInvoiceType);
            stage.setVatPercent(supposedVAT);
            stage.setFinanceTaxKey(taxKey.orElse(null));
            stage.setFinanceTaxKeyValue(taxKey.map(TaxKey::getTaxKey).orElse(""));
        }
    }

    private void applyArchiveRequestData(@NonNull final StageStateUpdateRequest updateRequest,
                                         @NonNull final Quotation stage)
    {
        val archive = updateRequest.getArchive();

        if(null != archive)
        {
            val reason = StringUtils.trimToEmpty(archive.getReason());
            stage.setArchiveReason(reason);
        }
    }

    private void applyCommissionRequestData(@NonNull final StageStateUpdateRequest updateRequest,
                                            @NonNull final Quotation stage)
    {
        val optionalCommission = Optional.ofNullable(updateRequest.getCommission());

        if(optionalCommission.isPresent())
        {
            val commissionUpdateItem = optionalCommission.get();

            val commissionTypeString = commissionUpdateItem.getCommissionType();
            val commissionType = ECommissionType.lookup(commissionTypeString, ECommissionType.UNKNOWN);

            val commissionDate = commissionUpdateItem.getCommissionDate();

            val projectExecutionEndDate = commissionUpdateItem.getProjectExecutionEndDate();

            val flagCommissionIdenticalToQuotation = MoreObjects.firstNonNull(
                    commissionUpdateItem.getFlagCommissionIdenticalToQuotation(), false);
            val flagB2B = MoreObjects.firstNonNull(commissionUpdateItem.getFlagB2B(), false);

            val orderNumber = StringUtils.trimToEmpty(commissionUpdateItem.getOrderNumber());
            val orderValue = commissionUpdateItem.getOrderValue();
            val orderValueEstimate = commissionUpdateItem.getOrderValueEstimate();
            val orderDescriptionCustomer = StringUtils.trimToEmpty(
                    commissionUpdateItem.getOrderDescriptionCustomer());

            val responsibleUserIds = MoreObjects.firstNonNull(commissionUpdateItem.getResponsibleUserIds(),
                    ImmutableList.<Long>of());

            val projectId = commissionUpdateItem.getProjectId();
            val customerId = commissionUpdateItem.getCustomerId();
            val contactPersonId = commissionUpdateItem.getContactPersonId();

            // The request's addendum number wins; otherwise the next free number for the stage is
            // used.
            val addendumNumber = MoreObjects.firstNonNull(
                    commissionUpdateItem.getAddendumNumber(),
                    QEntityHelper.determineAvailableAddendumNumber(stage));

            stage.setAddendumNumber(addendumNumber);

            stage.setStageStateSince(DateTimeHelper.now());

            /* commission items */
            stage.setCommissionType(commissionType);
            stage.setCommissionDate(commissionDate);
            stage.setProjectExecutionEndDate(projectExecutionEndDate);

            stage.setOrderValue(orderValue);
            stage.setOrderValueEstimate(orderValueEstimate);

            stage.setFlagB2B(flagB2B);
            stage.setFlagOrderEqualsQuotation(flagCommissionIdenticalToQuotation);
            stage.setFlagBudgetRelevant(true);

            stage.setOrderDescriptionCustomer(orderDescriptionCustomer);

            handleOrderNumber(stage, orderNumber);

            /* project */
            val project = (null != projectId) ? projectHandler.byIdFailing(projectId) : null;

            stage.setProject(project);

            /* responsible users */

            val stageResponsibleUsers = MoreObjects.firstNonNull(
                    stage.getStageResponsibleUsers(),
                    ImmutableSet.<StageResponsibleUser>of());
            // Existing responsible users are unlinked from the stage before the collection is
            // cleared, so the merge below starts from the request's ids only.
            for(val stageResponsibleUser : stageResponsibleUsers)
            {
                stageResponsibleUser.setQuotation(null);
            }
            // This calls the stage's collection directly, so it must not be null here even though
            // the loop above tolerates null.
            stage.getStageResponsibleUsers().clear();

            val qStageResponsibleBuckets = responsibleBuckets(stage, responsibleUserIds);

            stageUserMapper.mergeResponsibleUsers(stage, qStageResponsibleBuckets);

            /* customer */

            val existingCustomer = stage.getCustomer();
            val existingCustomerId = null != existingCustomer
                                     ? existingCustomer.getId()
                                     : null;

            // Customer lookup and address reset happen only when the id changes; a request without
            // a customer id clears nothing on the stage but passes a null customer to the check
            // below, which then skips it.
            val changedCustomer = !Objects.equals(
                    existingCustomerId,
                    customerId);
            final Customer existingCustomerNext;
            final Long existingCustomerIdNext;

            if(changedCustomer)
            {
                val customer = (null != customerId) ? customerHandler.byIdFailing(customerId) : null;

                // The primary address is replaced together with the customer, and may become null
                // when the customer has no valid primary address.
                if(null != customer)
                {
                    stage.setCustomer(customer);

                    val primaryAddress = CustomerHelper.firstValidPrimaryAddress(customer).orElse(null);

                    stage.setAddress(primaryAddress);
                }
                existingCustomerNext = customer;
                existingCustomerIdNext = customerId;
            }
            else
            {
                existingCustomerNext = existingCustomer;
                existingCustomerIdNext = existingCustomerId;
            }
            /* contact person */

            val contactPerson = (null != contactPersonId)
                                ? contactPersonHandler.byIdFailing(contactPersonId)
                                : null;
            stage.setContactPerson(contactPerson);

            // the contact person has to belong to the customer
            checkContactPersonValidy(
                    stage,
                    existingCustomerNext,
                    existingCustomerIdNext,
                    contactPersonId);
        }
    }

    /**
     * Throws a ConflictException when the stage's contact person is not linked to the given
     * customer; the detail lists the customer's contact person ids as valid choices. The
     * comparison uses object identity, so both sides must be the same loaded instance.
     */
    private static void checkContactPersonValidy(final Quotation commission,
                                                 final Customer existingCustomer,
                                                 final Long existingCustomerId,
                                                 final Long contactPersonId)
    {

        val contactPersonToCheck = commission.getContactPerson();

        // check .. if contactPerson not same customer .. throw

        if(null != contactPersonToCheck
                && null != existingCustomer
                && contactPersonToCheck.getCustomer() != existingCustomer)
        {
            val contactPersonToCheckId = contactPersonToCheck.getId();

            val message = String.format(
                    "Stage cannot be commissioned, Customer: %s does not fit to Contact Person: %s",
                    existingCustomerId, contactPersonId);

            val contactPersons = MoreObjects.firstNonNull(
                    existingCustomer.getContactPersons(),
                    ImmutableSet.<ContactPerson>of());

            val contactPersonIds = contactPersons
                    .stream()
                    .map(ContactPerson::getId)
                    .distinct()
                    .map(Object::toString)
                    .collect(ImmutableList.toImmutableList());

            throw new ConflictException(
                    message,
                    ImmutableList.of(
                            RequestValidationException.Detail.of(
                                    FieldNamesFactory.stageContactPerson(),
                                    contactPersonId,
                                    message,
                                    Message.of(EMessageKey.STAGE__CONFLICT__CUSTOMER_AND_CONTACT_PERSON_DO_NOT_MATCH,
                                               ImmutableList.of(
                                                       existingCustomerId.toString(),
                                                       contactPersonToCheckId.toString())),
                                    contactPersonIds
                            )
                    )
            );
        }
    }

    /**
     * Addendum variant: unlike a normal commission it keeps the customer, contact person, project
     * and commission type, validates the addendum number, and takes the budget flag from the
     * request (default false) instead of forcing true.
     */
    @Nonnull
    private Quotation applyAddendumCommissionRequestData(@NonNull final StageStateUpdateRequest updateRequest,
                                                         @NonNull final Quotation stage)
    {
        val optionalCommission = Optional.ofNullable(updateRequest.getCommission());

        if(optionalCommission.isPresent())
        {
            val commissionUpdateItem = optionalCommission.get();

            // Without a quotation start date, today is used as the execution start date.
            val projectExecutionStartDate = MoreObjects
                    .firstNonNull(stage.getQuotationProjectExecutionStartDate(), DateTimeHelper.today());

            val projectExecutionEndDate = commissionUpdateItem.getProjectExecutionEndDate();

            val commissionDate = commissionUpdateItem.getCommissionDate();

            val flagCommissionIdenticalToQuotation = MoreObjects.firstNonNull(
                    commissionUpdateItem.getFlagCommissionIdenticalToQuotation(), false);

            val flagBudgetRelevant = MoreObjects.firstNonNull(
                    commissionUpdateItem.getFlagBudgetRelevant(), false);

            val orderValue = commissionUpdateItem.getOrderValue();
            val orderNumber = StringUtils.trimToEmpty(commissionUpdateItem.getOrderNumber());
            val orderDescriptionCustomer = StringUtils.trimToEmpty(
                    commissionUpdateItem.getOrderDescriptionCustomer());

            val responsibleUserIds = MoreObjects.firstNonNull(commissionUpdateItem.getResponsibleUserIds(),
                    ImmutableList.<Long>of());

            val addendumNumber = MoreObjects.firstNonNull(
                    commissionUpdateItem.getAddendumNumber(),
                    QEntityHelper.determineAvailableAddendumNumber(stage));

            validateAddendumNumber(stage, addendumNumber);

            stage.setAddendumNumber(addendumNumber);

            stage.setStageStateSince(DateTimeHelper.now());

            /* commission items */

            stage.setCommissionDate(commissionDate);
            stage.setProjectExecutionStartDate(projectExecutionStartDate);
            stage.setProjectExecutionEndDate(projectExecutionEndDate);

            stage.setOrderValue(orderValue);

            stage.setFlagOrderEqualsQuotation(flagCommissionIdenticalToQuotation);
            stage.setFlagBudgetRelevant(flagBudgetRelevant);

            stage.setOrderDescriptionCustomer(orderDescriptionCustomer);

            handleOrderNumber(stage, orderNumber);

            /* responsible users */

            val stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(),
                    ImmutableSet.<StageResponsibleUser>of());

            for(val stageResponsibleUser : stageResponsibleUsers)
            {
                stageResponsibleUser.setQuotation(null);
            }
            stage.getStageResponsibleUsers().clear();

            val qStageResponsibleBuckets = responsibleBuckets(stage, responsibleUserIds);

            stageUserMapper.mergeResponsibleUsers(stage, qStageResponsibleBuckets);
        }

        return stage;
    }
}
