package de.minerel.erp.service.service.route.impl;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.quotation.StageInvoiceSupplementUpdateItem;
import de.minerel.erp.common.request.quotation.StageOrderNumberUpdateItem;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.EntityCreateBucket;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStagePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.StageInvoiceSupplementBucket;
import de.minerel.erp.service.model.internal.quotation.StageNotifyBucket;
import de.minerel.erp.service.model.internal.quotation.StageOrderNumberBucket;
import de.minerel.erp.service.model.internal.quotation.StageResponsibleBucket;
import de.minerel.erp.service.model.internal.quotation.StageSignatureBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryReceiveType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryType;
import de.minerel.erp.service.model.jpa.quotation.EOrderNumberOrigin;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EQuotationSubmissionType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.QEntityMapper;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage>
{

	private final ApplicationConfig applicationConfig;
	private final EntityFactory     entityFactory;
	private final QEntityMapper     entityMapper;
	private final StageMapper       mapper;
	private final HistoryItemRoute  historyItemRoute;
	private final AddressHandler addressHandler;
	private final CustomerHandler           customerHandler;
	private final ContactPersonHandler      contactPersonHandler;
	private final UserHandler               userHandler;
	private final SubProjectHandler         subProjectHandler;
	private final TaxKeyHandler             taxKeyHandler;
	private final DateTimeHelperService     dateTimeHelperService;
	private final StageCalculators          stageCalculators;

	/**
	 * Builds one bucket per requested responsible user. A user not yet linked to the quotation
	 * gets a bucket with a null id, which means a new link is created; a user who is already
	 * linked reuses the id of the existing link. Existing links whose user is no longer requested
	 * get no bucket at all. Null ids in the input are dropped and duplicate ids collapse to one.
	 */
	@Nonnull
	private Iterable<StageResponsibleBucket> responsibleBuckets(@NonNull final Quotation quotation, @NonNull final Iterable<Long> responsibleUserIDs)
	{
		@Nonnull
		final Iterable<Long> responsibleUserIds =
				Streams.stream(responsibleUserIDs)
					   .filter(Objects::nonNull)
					   .collect(ImmutableSet.toImmutableSet());

		@Nonnull
		final Iterable<User> responsibleUsers = this.userHandler.allByIds(responsibleUserIds);
		@Nonnull
		final Set<StageResponsibleUser> existingStageResponsibleUsers = MoreObjects.firstNonNull(quotation.getStageResponsibleUsers(), ImmutableSet.of());
		@Nonnull
		final Map<User, StageResponsibleUser> existingResponsibleUserByUser = MapsHelper.mapFirst(existingStageResponsibleUsers, StageResponsibleUser::getUser);
		@Nonnull
		final Set<User> existingResponsibleUsers = existingResponsibleUserByUser.keySet();
		// The sets are built from user objects, so matching against existing links depends on how
		// User defines equality. Every user falls into exactly one of the two sets.
		@Nonnull
		final Set<User> toBeAdded = Sets.difference(ImmutableSet.copyOf(responsibleUsers), existingResponsibleUsers);
		@Nonnull
		final Set<User> toBeUpdated = Sets.intersection(ImmutableSet.copyOf(responsibleUsers), existingResponsibleUsers);

		@Nonnull
		final ImmutableList.Builder<StageResponsibleBucket> bucketBuilder = ImmutableList.builder();

		for (@Nonnull
		final User user : toBeAdded)
		{
			bucketBuilder.add(StageResponsibleBucket.of(null, quotation, user));
		}
		for (@Nonnull
		final User user : toBeUpdated)
		{
			// This cannot be null, because the user comes from the intersection with the key set
			// of this map.
			@Nonnull
			final StageResponsibleUser stageResponsibleUser = existingResponsibleUserByUser.get(user);
			bucketBuilder.add(StageResponsibleBucket.of(stageResponsibleUser.getId(), quotation, user));
		}

		return bucketBuilder.build();
	}

	/**
	 * Same add/keep rule as for responsible users, applied to signature users. A null id list in
	 * the request is treated as empty.
	 */
	@Nonnull
	private Iterable<StageSignatureBucket> signatureBuckets(@NonNull final Quotation quotation, @NonNull final StageUpdateRequest updateRequest)
	{
		@Nonnull
		final Iterable<Long> userIds =
				MoreObjects.firstNonNull(updateRequest.getSignatureUserIds(), ImmutableList.of())
						   .stream()
						   .filter(Objects::nonNull)
						   .collect(ImmutableSet.toImmutableSet());

		@Nonnull
		final Iterable<User> users = this.userHandler.allByIds(userIds);
		@Nonnull
		final Set<StageSignatureUser> existingStageSignatureUsers = MoreObjects.firstNonNull(quotation.getStageSignatureUsers(), ImmutableSet.of());
		@Nonnull
		final Map<User, StageSignatureUser> existingUsersByUser = MapsHelper.mapFirst(existingStageSignatureUsers, StageSignatureUser::getUser);
		@Nonnull
		final Set<User> existingUsers = existingUsersByUser.keySet();
		@Nonnull
		final Set<User> toBeAdded = Sets.difference(ImmutableSet.copyOf(users), existingUsers);
		@Nonnull
		final Set<User> toBeUpdated = Sets.intersection(ImmutableSet.copyOf(users), existingUsers);

		@Nonnull
		final ImmutableList.Builder<StageSignatureBucket> bucketBuilder = ImmutableList.builder();

		for (@Nonnull
		final User user : toBeAdded)
		{
			bucketBuilder.add(StageSignatureBucket.of(null, quotation, user));
		}
		for (@Nonnull
		final User user : toBeUpdated)
		{
			@Nonnull
			final StageSignatureUser stageSignatureUser = existingUsersByUser.get(user);
			bucketBuilder.add(StageSignatureBucket.of(stageSignatureUser.getId(), quotation, user));
		}

		return bucketBuilder.build();
	}

	/**
	 * Provide a list of invoice supplemental lines to use - this is relevant for invoice.
	 *
	 * @param updateRequest the update request payload
	 * @param stage         the stage that should be updated
	 * @return a list of invoice supplement information, can be empty
	 */
	@Nonnull
	private Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets(@NonNull final Quotation stage, @NonNull final StageUpdateRequest updateRequest)
	{
		// A null list is treated as empty. Each item keeps its own id, so a null id stands for a
		// new supplement.
		@Nonnull final List<StageInvoiceSupplementUpdateItem> invoiceSupplements = MoreObjects.firstNonNull(updateRequest.getInvoiceSupplements(), ImmutableList.of());

		return invoiceSupplements.stream()
								 .map(item -> StageInvoiceSupplementBucket.of(item.getId(), item, stage))
								 .collect(ImmutableList.toImmutableList());
	}

	/**
	 * Provide a list of order numbers and optional origin information
	 *
	 * @param updateRequest the update request payload
	 * @param stage         the stage that should be updated
	 * @return a list of order number information, can be empty
	 */
	@Nonnull
	private Iterable<StageOrderNumberBucket> orderNumberBuckets(@NonNull final Quotation stage, @NonNull final StageUpdateRequest updateRequest)
	{
		@Nonnull final List<StageOrderNumberUpdateItem> items = MoreObjects.firstNonNull(updateRequest.getOrderNumbers(), ImmutableList.of());

		return items.stream()
					.map(
							item -> {
								// An origin that is blank or not recognised becomes UNKNOWN; it is
								// trimmed first so that surrounding spaces do not change the
								// lookup.
								final EOrderNumberOrigin orderNumberOrigin = EOrderNumberOrigin.lookup(StringUtils.trimToEmpty(item.getOrigin()), EOrderNumberOrigin.UNKNOWN);
								return StageOrderNumberBucket.of(item.getId(), item, orderNumberOrigin, stage);
							}
					)
					.collect(ImmutableList.toImmutableList());
	}

	/**
	 * Create a new inquiry for customers.
	 * <p>
	 * This function creates the stage entity with stage-type `INQUIRY` and the entity with state `INQUIRY_TEMPORARY`.
	 *
	 * @param updateRequest This is the stage update request - it holds data for the stage and its entity
	 * @return the inquiry stage in type of {@link StageCommon}
	 */
	@Nonnull
	@Override
	@Transactional
	public StageCommon createInquiry(@NonNull final StageUpdateRequest updateRequest)
	{
		// The stage starts as a temporary inquiry. All flags are set explicitly, so a newly
		// created stage does not depend on entity defaults.
		@Nonnull
		final Quotation stage = this.entityFactory.stage();

		stage.setStageType(EQStageType.INQUIRY);
		stage.setStageState(EQStageState.TEMPORARY);
		stage.setStageStateSince(DateTimeHelper.now());
		stage.setFlagDiscountFeePositions(false);
		stage.setFlagB2B(false);
		stage.setFlagMeasurementWithoutCommissionNumberAllowed(false);
		stage.setFlagDiscountFeePositions(false);
		stage.setFlagPositionGridLocked(false);
		stage.setFlagConstantCompanyWage(true);
		stage.setFlagOrderEnd(false);
		stage.setFlagOrderEqualsQuotation(false);
		stage.setFlagSquadIsAllowedToCreateReleaseOrder(true);
		stage.setFlagReleaseOrderOrderNumberMandatory(false);
		stage.setFlagAutomaticWageAssignmentAllowed(false);

		@Nonnull
		final QEntity entity = this.entityFactory.qEntity();

		@Nullable
		final Long customerId = updateRequest.getCustomerId();
		@Nullable
		final Customer customer = (null != customerId) ? this.customerHandler.byIdFailing(customerId) : null;

		// The placeholder keeps the generated alias readable when no customer is given.
		@NonNull
		final String customerName = (null != customer) ? customer.getName() : "n/a";

		@Nonnull
		final String inquiryAlias = String.format("Anfrage: %s vom %s", customerName, DateTimeHelperService.germanDateTime(
				this.dateTimeHelperService.convertToDestination(DateTimeHelper.now())));

		@Nullable
		final Long contactPersonId = updateRequest.getContactPersonId();
		@Nullable
		final ContactPerson contactPerson = (null != contactPersonId) ? this.contactPersonHandler.byIdFailing(contactPersonId) : null;

		@Nullable
		final Long addressId = updateRequest.getAddressId();
		@Nullable
		final Address address = (null != addressId) ? this.addressHandler.byIdFailing(addressId) : null;
		@Nullable
		final Long customerInvoiceId = updateRequest.getCustomerInvoiceId();
		@Nullable
		final Customer customerInvoice = (null != customerInvoiceId) ? this.customerHandler.byIdFailing(customerInvoiceId) : null;

		@Nullable
		final Long invoiceCustomerAddressId = updateRequest.getCustomerInvoiceAddressId();
		@Nullable
		final Address invoiceCustomerAddress = (null != invoiceCustomerAddressId) ? this.addressHandler.byIdFailing(invoiceCustomerAddressId) : null;

		@Nullable
		final Long agentInvoiceId = updateRequest.getAgentInvoiceId();
		@Nullable
		final Customer agentInvoice = (null != agentInvoiceId) ? this.customerHandler.byIdFailing(agentInvoiceId) : null;

		@Nullable
		final Long agentInvoiceAddressId = updateRequest.getAgentInvoiceAddressId();
		@Nullable
		final Address agentInvoiceAddress = (null != agentInvoiceAddressId) ? this.addressHandler.byIdFailing(agentInvoiceAddressId) : null;

		// Each enum is read from trimmed text. Text that is blank or not recognised falls back to
		// the default passed to lookup: UNKNOWN for most types, NONE for the PDF extract and
		// AUTOMATIC for position sorting.
		@Nonnull
		final String inquiryTypeString = StringUtils.trimToEmpty(updateRequest.getInquiryType());
		@Nonnull
		final EInquiryType inquiryType = EInquiryType.lookup(inquiryTypeString, EInquiryType.UNKNOWN);

		@Nonnull
		final String inquiryReceiveTypeString = StringUtils.trimToEmpty(updateRequest.getInquiryReceiveType());
		@Nonnull
		final EInquiryReceiveType inquiryReceiveType = EInquiryReceiveType.lookup(inquiryReceiveTypeString, EInquiryReceiveType.UNKNOWN);

		@Nonnull
		final String quotationSubmissionTypeString = StringUtils.trimToEmpty(updateRequest.getQuotationSubmissionType());
		@Nonnull
		final EQuotationSubmissionType quotationSubmissionType = EQuotationSubmissionType.lookup(quotationSubmissionTypeString, EQuotationSubmissionType.UNKNOWN);

		@Nonnull
		final String commissionTypeString = StringUtils.trimToEmpty(updateRequest.getCommissionType());
		@Nonnull
		final ECommissionType commissionType = ECommissionType.lookup(commissionTypeString, ECommissionType.UNKNOWN);

		@Nonnull
		final String defaultInvoiceTypeString = StringUtils.trimToEmpty(updateRequest.getFinanceDefaultInvoiceType());
		@Nonnull
		final EInvoiceType defaultInvoiceType = EInvoiceType.lookup(defaultInvoiceTypeString, EInvoiceType.UNKNOWN);

		@Nonnull
		final String pdfExtractTypeTxt = StringUtils.trimToEmpty(updateRequest.getPdfExtractType());
		@Nonnull
		final EPdfExtractType pdfExtractType = EPdfExtractType.lookup(pdfExtractTypeTxt, EPdfExtractType.NONE);


		@Nonnull
		final String stagePositionSortOptionTxt = StringUtils.trimToEmpty(updateRequest.getStagePositionSortOption());
		@Nonnull
		final EStagePositionSortOption stagePositionSortOption = EStagePositionSortOption.lookup(stagePositionSortOptionTxt, EStagePositionSortOption.AUTOMATIC);

		@Nullable
		final Long taxKeyId = updateRequest.getFinanceTaxKeyId();
		@Nullable
		final TaxKey taxKey = (null != taxKeyId) ? this.taxKeyHandler.byIdFailing(taxKeyId) : null;

		@Nullable
		final Long subProjectId = updateRequest.getSubProjectId();
		@Nullable
		final SubProject subProject = (null != subProjectId) ? this.subProjectHandler.byIdFailing(subProjectId) : null;

		@Nonnull final Iterable<StageNotifyBucket> stageNotifyBuckets = this.stageNotifyBuckets(stage, updateRequest);
		@Nonnull
		final List<Long> responsibleUserIDs = MoreObjects.firstNonNull(updateRequest.getResponsibleUserIds(), ImmutableList.of());
		// Responsible and signature users are looked up in the database here. Since the stage is
		// new, it has no existing links yet, so every bucket gets a null id.
		@Nonnull final Iterable<StageResponsibleBucket> stageResponsibleBuckets = this.responsibleBuckets(stage, responsibleUserIDs);
		@Nonnull final Iterable<StageSignatureBucket> stageSignatureBuckets = this.signatureBuckets(stage, updateRequest);

		@Nonnull final Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets = this.invoiceSupplementBuckets(stage, updateRequest);

		@Nonnull final Iterable<StageOrderNumberBucket> orderNumberBuckets = this.orderNumberBuckets(stage, updateRequest);

		// The entity starts as INQUIRY_TEMPORARY, with an empty string in that field and this
		// stage as its only stage.
		@Nonnull final EntityCreateBucket updateBucket = EntityCreateBucket.of(
				updateRequest,
				subProject,
				"",
				EQEntityState.INQUIRY_TEMPORARY, // initial state
				inquiryAlias,
				customer,
				null,
				commissionType,
				ImmutableSet.of(stage)// just the initial stage
		);

		@Nonnull final QEntity entityMerged = this.entityMapper.merge(entity, updateBucket);

		@Nonnull
		final BigDecimal materialPercentageMin = this.applicationConfig.getStageMaterialPercentageMin();
		@Nonnull
		final BigDecimal materialPercentageStandard = this.applicationConfig.getStageMaterialPercentageStandard();

		@Nonnull
		final BigDecimal wagePercentageMin = this.applicationConfig.getStageWagePercentageMin();
		@Nonnull
		final BigDecimal wagePercentageStandard = this.applicationConfig.getStageWagePercentageStandard();

		@Nonnull final StageUpdateBucket stageUpdateBucket = StageUpdateBucket.of(
				updateRequest,
				stage,
				stage,
				taxKey,
				customer,
				address,
				contactPerson,
				customerInvoice,
				invoiceCustomerAddress,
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
				stageNotifyBuckets,
				stageResponsibleBuckets,
				stageSignatureBuckets,
				invoiceSupplementBuckets,
				orderNumberBuckets
		);

		// ensure entity has this stage in its internal mapping
		if (null == entityMerged.getStages())
		{
			// The entity may come out of the merge without a stage set, so one is created before
			// the stage is added.
			entityMerged.setStages(Sets.newHashSet());
		}
		entityMerged.getStages().add(stage);

		// relate to each other
		stage.setQEntity(entityMerged);

		// The entity must already hold this stage and the stage must point back to the merged
		// entity before the stage is merged, so both sides of the relation are set when the mapper
		// works on them.
		@Nonnull final Quotation stageMerged = this.mapper.mergeStage(stageUpdateBucket);

		// handle positions
		@Nonnull
		final List<StagePositionUpdateItem> positions = MoreObjects.firstNonNull(updateRequest.getPositions(), ImmutableList.of());
		@Nonnull final ImmutableList<QStagePositionUpdateBucket> positionUpdateBuckets =
				positions.stream()
						 .map(
								 item -> {
									 @Nonnull
									 final EPositionType positionType = EPositionType.lookup(StringUtils.trimToEmpty(item.getPositionType()), EPositionType.STANDARD);
									 @Nonnull
									 final EAlternativePositionType alternativePositionType = EAlternativePositionType.lookup(StringUtils.trimToEmpty(item.getAlternativePositionType()), EAlternativePositionType.UNKNOWN);
									 return QStagePositionUpdateBucket.of(
											 item.getId(),
											 positionType,
											 EPositionType.UNKNOWN,
											 alternativePositionType,
											 item,
											 null,
											 ImmutableSet.of());
								 }
						 )
						 .collect(ImmutableList.toImmutableList());

		// Positions are merged onto the merged stage, and only after the stage itself has been
		// merged.
		@Nonnull final QStagePositionsUpdateBucket qStagePositionsUpdateBucket = QStagePositionsUpdateBucket.of(stageMerged, positionUpdateBuckets);

		this.mapper.mergePositions(qStagePositionsUpdateBucket);

		// apply also sums & calculations
		this.stageCalculators.standard().calculateAndApply(stageMerged);

		// persist the entity
		@Nonnull final QEntity entityUpdated = this.updateAndEmitChangeMessage(entityMerged);

		// add virtual alias and q-number - we don't have it yet!
		stageMerged.setQNumber("");
		stageMerged.setAlias(inquiryAlias);
		stageMerged.setAliasChanged(false);

		@Nonnull final Quotation stageUpdated = this.updateAndEmitChangeMessage(stageMerged);

		// record the changes of the new stage in the history
		this.historyItemRoute.persistChanges(stageUpdated);

		// update entity with stage
		entityUpdated.setPrimaryStage(stageUpdated);

		// create folder structure
		this.createInquiryFolder(entityUpdated);

		// and again update entity
		this.updateAndEmitChangeMessage(entityUpdated);

		return this.mapper.mapToCommon(this.stageBucket(stageUpdated));
	}
}
