package de.minerel.erp.service.service.route.impl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.service.configuration.StageConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.QEntityHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.EYearMonthDateRange;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementDashboard;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.model.internal.quotation.QStageStateUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.StageTypeAndState;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.PayrollMonthHelperService;
import de.minerel.erp.service.service.validator.Validators;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage>
{
	private final StageConfig entityConfig;

	private final StageHandler          stageHandler;
	private final EntityHandler         entityHandler;
	private final PayrollMonthHelperService payrollMonthHelperService;
	private final MeasurementHandler  measurementHandler;
	private final InvoiceHandler      invoiceHandler;
	private final MessageService      messageService;

	private final Validators validators;

	@Nonnull
	private ValidationResult validateStateSwitch(
			@NonNull final EQStageState stageStateOld,
			@NonNull final EQStageState stageStateNew,
			@NonNull final Quotation stage,
			@NonNull final StageStateUpdateRequest updateRequest,
			final boolean flagForceArchive
	                                           )
	{
		final Long        stageId   = stage.getId();
		final EQStageType stageType = stage.getStageType();

		try
		{
			// Base validation runs first on every call, even when the state does not change. Its
			// failures are turned into a ValidationResult rather than rethrown, so the
			// switch-specific checks below are skipped.
			this.validators.stageValidation(
							QStageStateUpdateBucket.of(updateRequest, stage)
					)
					.validBase()
					.validate();
		}
		catch (final BusinessRuleValidationException exception)
		{
			@SuppressWarnings ( "DuplicatedCode" ) final ImmutableList<Message> messages = exception.getDetails()
					.stream()
					.map(RequestValidationException.Detail::getMessage)
					.collect(ImmutableList.toImmutableList());

			// A set is used so that identical messages from several details are reported only
			// once.
			final ImmutableSet.Builder<Message> errorsBuilder = ImmutableSet.builder();

			errorsBuilder.addAll(messages);

			final ImmutableSet<Message> errors = errorsBuilder.build();

			return ValidationResult.from(errors);
		}

		if ( stageStateOld != stageStateNew )
		{
			// Accepting a quotation, or designating it for commission, is refused while another
			// quotation of the same entity is designated or commissioned. One message is raised
			// per conflicting quotation, and the stage itself is excluded by id.
			if (
					( EQStageType.QUOTATION == stageType )
					&&
					( ( stageStateNew == EQStageState.ACCEPTED ) || ( stageStateNew == EQStageState.DESIGNATED_COMMISSION ) )
			)
			{
				// other quotations of the entity must not be designated for commission or commissioned already
				final QEntity qEntity              = stage.getQEntity();
				// The stages are indexed by type, so only quotations are compared here; other
				// stage types in a designated or commissioned state do not block the switch.
				final Set<Quotation> allStages                 = qEntity.getStages();
				final ImmutableListMultimap<EQStageType, Quotation> index                      = Multimaps.index(allStages, Quotation::getStageType);
				final Iterable<Quotation>   quotationsInDesignatedCommission = index.get(EQStageType.QUOTATION)
						.stream()
						.filter(item -> ! Objects.equals(item.getId(), stageId))
						.filter(item -> EQStageState.DESIGNATED_COMMISSION == item.getStageState())
						.collect(ImmutableList.toImmutableList());
				final Iterable<Quotation>   quotationsInCommission = index.get(EQStageType.QUOTATION)
						.stream()
						.filter(item -> ! Objects.equals(item.getId(), stageId))
						.filter(item -> EQStageState.COMMISSIONED == item.getStageState())
						.collect(ImmutableList.toImmutableList());

				final ImmutableSet.Builder<Message> errorsBuilder = ImmutableSet.builder();

				if ( ! Iterables.isEmpty(quotationsInDesignatedCommission) )
				{
					for (final Quotation quotation : quotationsInDesignatedCommission)
					{
						errorsBuilder.add(Message.of(EMessageKey.RULE_STAGE__STATE_IS_DESIGNATED_COMMISSION, quotation.getQNumber()));
					}
				}
				if ( ! Iterables.isEmpty(quotationsInCommission) )
				{
					for (final Quotation quotation : quotationsInCommission)
					{
						errorsBuilder.add(Message.of(EMessageKey.RULE_STAGE__STATE_IS_COMMISSIONED, quotation.getQNumber()));
					}
				}

				final ImmutableSet<Message> errors = errorsBuilder.build();

				// This returns even when the builder is empty, so an accepted or designated
				// quotation never reaches the archive checks.
				return ValidationResult.from(errors);
			}
			else
			{
				// Archiving commission-like stages and quotations runs the archive checks below;
				// every other state switch past the base validation returns NO_ERROR.
				if (
						( ( stageType == EQStageType.COMMISSION ) || ( stageType == EQStageType.COMMISSION__COST_UNIT ) || ( stageType == EQStageType.COMMISSION__COST_UNIT__CE ) || ( stageType == EQStageType.QUOTATION ) || ( stageType == EQStageType.COMMISSION__COST_ESTIMATE ) )
						&&
						( stageStateNew == EQStageState.ARCHIVED )
				)
				{
					// a cost estimate is validated through its cost unit, if there is one
					final Quotation stageToBeValidated = findCostUnitForCostEstimate(stage)
							.orElse(stage);

					final ImmutableList.Builder<Message> errorsBuilder = ImmutableList.builder();

					final QEntity  entity   = stageToBeValidated.getQEntity();
					final Integer      version  = stageToBeValidated.getVersion();
					// Without a version, the stage queries below receive an empty version set.
					final Iterable<Integer> versions = ( null != version )
							? ImmutableSet.of(version)
							: ImmutableSet.of();
					final Quotation    primaryStage     = entity.getPrimaryStage();

					// A commission may only be archived when it is the entity's primary stage.
					// This check uses the original stage, not the resolved cost unit.
					if ( ( stageType == EQStageType.COMMISSION ) && ! Objects.equals(primaryStage, stage) )
					{
						final Message message = Message.of(EMessageKey.RULE_STAGE_ARCHIVE__FOUND_OTHER_VERSIONS);
						errorsBuilder.add(message);
					}

					//	the primary stage must not have more than one accountable commission stage

					if ( Objects.equals(primaryStage, stageToBeValidated) )
					{
						final Iterable<StageTypeAndState> stageTypesAndStates = ImmutableSet.of(
								StageTypeAndState.of(
										ImmutableList.of(EQStageType.COMMISSION),
										EQStageState.ACCOUNTABLE_STAGE_STATES,
										false
								)
						);

						final Page<Quotation> commissionStages = this.stageHandler.stages(
								ImmutableSet.of(entity),
								versions,
								ImmutableList.of(),
								ImmutableList.of(),
								stageTypesAndStates,
								"",
								Pageable.unpaged()
						);

						if ( Iterables.size(commissionStages) > 1 )
						{
							final Message message = Message.of(EMessageKey.RULE_STAGE_ARCHIVE__FOUND_OTHER_VERSIONS);
							errorsBuilder.add(message);
						}
					}

					final Iterable<Quotation> stages;

					// A cost-unit stage is checked on its own. For other types the stages to check
					// are looked up by type and state via StageHelper.archiveValidationStates.
					if ( Iterables.contains(EQStageType.COST_UNIT_TYPES, stageToBeValidated.getStageType()) )
					{
						stages = ImmutableSet.of(stageToBeValidated);
					}
					else
					{
						final Iterable<StageTypeAndState> stageTypeAndStates = StageHelper.archiveValidationStates(stageToBeValidated);

						final Page<Quotation> stagesFetched = this.stageHandler.stages(
								ImmutableSet.of(entity),
								versions,
								ImmutableList.of(),
								ImmutableList.of(),
								stageTypeAndStates,
								"",
								Pageable.unpaged()
						);
						stages = ImmutableSet.copyOf(stagesFetched.getContent());
					}

					final Iterable<Long>   stageIds     = Streams.stream(stages)
							.map(Quotation::getId)
							.collect(ImmutableSet.toImmutableSet());
					final Iterable<String> stageNumbers = Streams.stream(stages)
							.map(Quotation::getQNumber)
							.collect(ImmutableSet.toImmutableSet());

					// Force-archiving skips only the unpaid-wage and too-young-invoice checks. The
					// measurement and invoice accounting checks always apply.
					if ( ! flagForceArchive )
					{
						if ( ! Iterables.isEmpty(stages) )
						{
							//	check for unpaid wages
							final Iterable<StageWage> quotationWages =
									this.payrollMonthHelperService.determineStageWages(
											ImmutableSet.of(),
											DateTimeHelper.thisMonth().withDayOfMonth(1),
											Long.MAX_VALUE,
											stageNumbers,
											EYearMonthDateRange.ALL,
											true
									);

							for (final StageWage stageWage : quotationWages)
							{
								final String wageAvailableOverallSum = BigDecimalHelper.asString(stageWage.getWageAvailableOverallSum());
								final Message message              =
										Message.of(EMessageKey.RULE_STAGE_ARCHIVE__UNPAID_SQUAD_WAGE, wageAvailableOverallSum);
								errorsBuilder.add(message);
							}
						}
					}

					if ( ! Iterables.isEmpty(stageIds) )
					{
						//	check for non-accounted measurements

						final MeasurementFilter measurementFilter = MeasurementFilter.of(
								true,
								true,
								true,
								"",
								"",
								ImmutableList.of(),
								ImmutableList.of(),
								ImmutableList.of(),
								ImmutableList.of(),
								ImmutableSet.of(),
								stageIds,
								ImmutableSet.of(),
								PageRequest.of(0, 50),
								ImmutableSet.of(),
								Range.all(),
								Range.all(),
								Range.all(),
								ImmutableList.of(),
								ImmutableSet.copyOf(EMeasurementState.NOT_ACCOUNTED_STATES)
						);

						final Page<MeasurementDashboard> notAccounted = this.measurementHandler.notAccounted(measurementFilter);

						for (final MeasurementDashboard measurementDashboard : notAccounted)
						{
							final String measurementNumber = measurementDashboard.getMeasurementNumber();

							final Message message = Message.of(
									EMessageKey.RULE_STAGE_ARCHIVE__NOT_ACCOUNTED_MEASUREMENT,
									measurementNumber
							);
							errorsBuilder.add(message);
						}
					}

					if ( ! Iterables.isEmpty(stages) )
					{
						//	check for not accounted invoices

						final Page<Invoice> notAccountedInvoices = this.invoiceHandler.notAccounted(stages);

						for (final Invoice notAccountedInvoice : notAccountedInvoices)
						{
							final String orderDescription = notAccountedInvoice.getOrderDescription();

							final Message message = Message.of(
									EMessageKey.RULE_STAGE_ARCHIVE__NOT_ACCOUNTED_INVOICE,
									orderDescription
							);
							errorsBuilder.add(message);
						}
					}

					if ( ! Iterables.isEmpty(stages) )
					{
						//	check for partial invoices without final invoice

						final Page<Invoice> partialWithoutFinal = this.invoiceHandler.partialWithoutFinal(stages);

						for (final Invoice invoice : partialWithoutFinal)
						{
							final String invoiceNumber    = invoice.getInvoiceNumber();
							final String orderDescription = invoice.getOrderDescription();
							// The invoice number is preferred and the order description is used
							// only when the number is blank. isNoneBlank with a single argument is
							// equivalent to isNotBlank.
							final String txt              = StringUtils.isNoneBlank(invoiceNumber) ? invoiceNumber : orderDescription;

							final Message message = Message.of(
									EMessageKey.RULE_STAGE_ARCHIVE__PARTIAL_WITHOUT_FINAL_INVOICE,
									txt
							);
							errorsBuilder.add(message);
						}
					}

					if ( ! flagForceArchive )
					{
						if ( ! Iterables.isEmpty(stages) )
						{
							//	check for too young invoices:
							//		invoices dated within the last 6 months or still in accounting

							final LocalDate referenceDate = DateTimeHelper.today()
									.minusMonths(6);

							final Page<Invoice> tooYoungInvoices = this.invoiceHandler.invoiceWithDateGreaterThanOrInAccounting(
									stages,
									referenceDate
							);

							for (final Invoice invoice : tooYoungInvoices)
							{
								final String invoiceNumber = invoice.getInvoiceNumber();

								final Message message = Message.of(
										EMessageKey.RULE_STAGE_ARCHIVE__INVOICE_TOO_YOUNG,
										invoiceNumber
								);
								errorsBuilder.add(message);
							}
						}
					}

					// A list is used here, unlike the sets above, so repeated messages stay
					// duplicated.
					final ImmutableList<Message> errors = errorsBuilder.build();

					return ValidationResult.from(errors);
				}
			}
		}

		return ValidationResult.NO_ERROR;
	}

	@SuppressWarnings ( "OverlyLongMethod" )
	private void validateAddendumNumber(@NonNull final Quotation stage, @Nullable final Long addendumNumberToBeSet)
	{
		// A null addendum number means there is nothing to check.
		if ( null != addendumNumberToBeSet )
		{
			final EQStageType stageType = stage.getStageType();

			if ( Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType) )
			{
				// The stage itself is passed as the set to exclude, so keeping its own current
				// number is not treated as a conflict.
				final Multimap<Long, Quotation> existingAddendumNumbers           =
						QEntityHelper.existingAddendumNumbers(stage, ImmutableSet.of(stage));
				final Set<Long>                 existingAddendumNumbersLong       = existingAddendumNumbers.keySet();
				final boolean                   addendumNumberUsed = Iterables.contains(existingAddendumNumbersLong, addendumNumberToBeSet);

				if ( addendumNumberUsed )
				{
					final Iterable<Quotation> conflictingStages = existingAddendumNumbers.get(addendumNumberToBeSet);
					if ( ! Iterables.isEmpty(conflictingStages) )
					{
						// Only the first conflicting stage is named in the message, even when
						// several share the number.
						final Quotation conflictingStage = conflictingStages.iterator()
								.next();
						final String        number           = conflictingStage.getQNumber();
						final String        alias            = conflictingStage.getAlias();
						final String        message          = this.messageService.get(
								EMessageKey.RULE_STAGE__DUPLICATE_ADDENDUM_NUMBER,
								addendumNumberToBeSet,
								number,
								alias
						);

						throw new BusinessRuleValidationException(
								message,
								ImmutableList.of(
										RequestValidationException.Detail.of(
												FieldNamesFactory.simpleFieldName(EField.QUOTATION__ADDENDUM_NUMBER),
												addendumNumberToBeSet,
												message,
												Message.of(
														EMessageKey.RULE_STAGE__DUPLICATE_ADDENDUM_NUMBER,
														ImmutableList.of(
																addendumNumberToBeSet,
																number,
																alias
														)
												),
												ImmutableList.of()
										)
								)
						);
					}
				}
			}
		}
	}

	@Nonnull
	private BillOfQuantitiesMeasurementExport map(@NonNull final QuotationPosition quotationPosition)
	{
		final BillOfQuantitiesMeasurementExport boq = new BillOfQuantitiesMeasurementExport();

		boq.setUnit(quotationPosition.getUnit());
		boq.setShortText(quotationPosition.getShortText());
		boq.setSurrogatePositionNumber(quotationPosition.getSurrogatePositionNumber());
		boq.setPricePerUnit(quotationPosition.getPricePerUnit());
		boq.setRemarks(quotationPosition.getRemarks());
		boq.setPriceAggregated(quotationPosition.getPriceAggregated());
		boq.setProduct(quotationPosition.getOrderedAmount());
		// The discount is always zero, and the product field takes the ordered amount.
		boq.setDiscount(BigDecimal.ZERO);

		return boq;
	}

	private boolean createInquiryFolder(@NonNull final QEntity entity)
	{
		final EQEntityState entityState = entity.getQEntityState();

		// Only entities in an inquiry state get an inquiry folder. For any other state nothing is
		// created and false is returned.
		if ( ( entityState == EQEntityState.INQUIRY_TEMPORARY ) ||
				( entityState == EQEntityState.INQUIRY_ARCHIVED ) ||
				( entityState == EQEntityState.INQUIRY_NOTIFIED )
		)
		{
			final String         clientHomeFolder                = this.entityConfig.getClientHomeFolder();
			final Path           serverHomeFolderPath            = this.entityConfig.getServerHomeFolderPath();
			final Iterable<Path> stageFilesFoldersAllPaths       = this.entityConfig.getStageFilesFoldersAllPaths();
			final String         clientInquiryPath               = StageHelper.inquiryPath(clientHomeFolder, entity);
			final Path           serverInquiryPath               = StageHelper.inquiryPath(serverHomeFolderPath, entity);
			final Iterable<Path> pathsToUse                      = stageFilesFoldersAllPaths;
			final String         clientRoot                      = clientInquiryPath;
			final Path           serverRoot                      = serverInquiryPath;
			final Pair<Path, Iterable<File>>   entityRootFolders    = prepareEntityOrStageFolders(serverRoot, pathsToUse);
			ensureRequiredFolders(entityRootFolders.getRight());
			final String         absoluteServerHomeFolder = serverRoot.toAbsolutePath()
					.toString();

			// The client path is kept as built by StageHelper, while the server path is stored in
			// absolute form.
			entity.setAbsoluteClientHomeFolder(clientRoot);
			entity.setAbsoluteServerHomeFolder(absoluteServerHomeFolder);

			return true;
		}

		return false;
	}

	public boolean renameInquiryFolder(@NonNull final QEntity entity)
	{
		final String clientHomeFolderPath   = this.entityConfig.getClientHomeFolder();
		final Path   serverHomeFolderPath   = this.entityConfig.getServerHomeFolderPath();
		// This needs an absolute server home folder already set on the entity; the inquiry folder
		// is located by its last name element under the configured server home.
		final Path   entityServerHomeFolderPath           = Path.of(entity.getAbsoluteServerHomeFolder());
		final Path   fileName               = entityServerHomeFolderPath.getFileName();
		final String clientAllPath          = StageHelper.allPath(clientHomeFolderPath, entity);
		final Path   serverInquiryPath      = Path.of(serverHomeFolderPath.toAbsolutePath()
				.toString(), fileName.toString());
		final Path   serverAllPath          = StageHelper.allPath(serverHomeFolderPath, entity);
		final String entityNumber           = entity.getQNumber();
		final Path   mainCostUnitPath       = StageHelper.mainCostUnitPath(serverHomeFolderPath, entityNumber);
		final File      serverInquiryDir       = serverInquiryPath.toAbsolutePath()
				.toFile();
		final File      serverAllDir           = serverAllPath.toAbsolutePath()
				.toFile();
		final File      mainCostUnitDir        = mainCostUnitPath.toAbsolutePath()
				.toFile();

		// The rename happens only if the inquiry directory exists and the target does not, so an
		// existing target is never overwritten. A repeated call finds the inquiry folder gone and
		// returns false.
		if ( serverInquiryDir.exists() && serverInquiryDir.isDirectory() && ! serverAllDir.exists() )
		{
			// The results of renameTo and mkdirs are not checked. If the rename fails, listFiles
			// on the target returns null and the moving step is skipped, but the entity paths are
			// still updated.
			serverInquiryDir.renameTo(serverAllDir);

			// Listing happens after the rename, so it reads the former inquiry contents from their
			// new location.
			final File[] existingFiles = serverAllDir.listFiles();

			if ( null != existingFiles )
			{
				if ( ! mainCostUnitDir.exists() )
				{
					mainCostUnitDir.mkdirs();
				}

				// move the former inquiry content into the main cost unit folder
				for (final File file : existingFiles)
				{
					final Path sourcePath = Path.of(file.getAbsolutePath());
					final Path targetPath = Path.of(
							mainCostUnitPath.toString(),
							sourcePath.getFileName().toString()
					);

					final File sourceFile = sourcePath.toFile();
					final File targetFile = targetPath.toFile();

					// Each entry is moved one level down into the main cost unit folder, which
					// leaves the top level of the renamed folder holding only that subfolder,
					// unless a move fails.
					sourceFile.renameTo(targetFile);
				}
			}

			final String absoluteServerHomeFolder = serverAllPath.toAbsolutePath()
					.toString();

			entity.setAbsoluteClientHomeFolder(clientAllPath);
			entity.setAbsoluteServerHomeFolder(absoluteServerHomeFolder);

			// The new paths are persisted only when the rename branch runs.
			this.entityHandler.update(entity);

			return true;
		}

		return false;
	}

	public boolean createCostUnitFolder(@NonNull final Quotation stage)
	{
		final EQStageType stageType = stage.getStageType();

		if ( Iterables.contains(EQStageType.STAGE_FOLDER_TYPES, stageType) )
		{
			final QEntity        entity                    = stage.getQEntity();
			final String         entityNumber              = entity.getQNumber();
			final String         stageNumber               = stage.getQNumber();
			final Path           serverHomeFolderPath      = this.entityConfig.getServerHomeFolderPath();
			final Iterable<Path> stageFilesFoldersAllPaths = this.entityConfig.getStageFilesFoldersAllPaths();

			final Path stagePath = StageHelper.costUnitPath(serverHomeFolderPath, entityNumber, stageNumber);

			final File stageDir = stagePath.toAbsolutePath()
					.toFile();

			// Subfolders are prepared only when the stage folder is newly created; an existing
			// folder is left untouched and false is returned.
			if ( ! stageDir.exists() )
			{
				stageDir.mkdirs();

				final Pair<Path, Iterable<File>> stageFoldersExpected =
						prepareEntityOrStageFolders(stagePath, stageFilesFoldersAllPaths);
				ensureRequiredFolders(stageFoldersExpected.getRight());

				return true;
			}
		}

		return false;
	}
}
