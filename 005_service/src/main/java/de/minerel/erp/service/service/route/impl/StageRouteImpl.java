/*
 * Serves the stage workflow of the quotation module: reading stages with hints and budgets,
 * creating inquiries, follow-up stages and versions, editing stage data and positions, switching
 * stage states, importing GAEB bills of quantities, printing, exporting, and keeping entity
 * folders on disk. Most requests load a Quotation through the stage handler, merge request data
 * through the mappers, recompute sums with the stage calculators, then persist through
 * updateAndEmitChangeMessage. That method publishes a StageChangeMessage, which this same class
 * receives to mark the stage's measurements as not indexed. After a stage changes, refreshQEntity
 * derives the entity's primary stage and entity state from the MAP table. History snapshots are
 * taken before a change and compared with the persisted stage afterwards.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;
import de.minerel.erp.common.response.quotation.StageBudgetCommon;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageOrderNumberListCommon;
import de.minerel.erp.common.response.quotation.StagePageCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.configuration.StageConfig;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.external.psx.ExtPsxOrderNumberPageCommon;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.measurement.MeasurementAccountData;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.EQuotationHint;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.internal.quotation.StageBudget;
import de.minerel.erp.service.model.internal.quotation.StageBudgetResult;
import de.minerel.erp.service.model.internal.quotation.StageTypeAndState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.calculator.quotation.StageCalculators;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.BoilerPlateHandler;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.FileStoreHandler;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.PersonAutoCompleteHandler;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.StagePositionHandler;
import de.minerel.erp.service.service.handler.StagePropagationHandler;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.history.StageHistoryPreparer;
import de.minerel.erp.service.service.mapper.FileStoreMapper;
import de.minerel.erp.service.service.mapper.QEntityMapper;
import de.minerel.erp.service.service.mapper.QStagePrintMapper;
import de.minerel.erp.service.service.mapper.ReportingMapper;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.mapper.StagePositionMapper;
import de.minerel.erp.service.service.mapper.StageUserMapper;
import de.minerel.erp.service.service.mapper.ValidationMapper;
import de.minerel.erp.service.service.psx.PsxReleaseOrderClientService;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DataAggregationService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.DiamantER2Service;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.PayrollMonthHelperService;
import de.minerel.erp.service.service.service.QNumberService;
import de.minerel.erp.service.service.service.StageHelperService;
import de.minerel.erp.service.service.service.er2.StageER2CostUnitExportService;
import de.minerel.erp.service.service.service.gaeb.GaebX83ImportService;
import de.minerel.erp.service.service.service.gaeb.GaebX84ExportService;
import de.minerel.erp.service.service.service.gaeb.GaebX84ImportService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.print.QStageCalculationPrintService;
import de.minerel.erp.service.service.service.print.QStageCostEstimatePrintService;
import de.minerel.erp.service.service.service.print.QStageQuotationPrintService;
import de.minerel.erp.service.service.service.print.QStageWagesPrintService;
import de.minerel.erp.service.service.service.xls.BillOfQuantitiesMeasurementXlsExportService;
import de.minerel.erp.service.service.service.xls.StageXlsExportService;
import de.minerel.erp.service.service.validator.Validators;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;
import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.helper.IterableHelper;
import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.common.request.quotation.QStageStateCommissionUpdateItem;
import de.minerel.erp.common.request.quotation.StageAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.StageFulfilmentFilterKVEntry;
import de.minerel.erp.common.request.quotation.StageFulfilmentFilterRequest;
import de.minerel.erp.common.request.quotation.StageInvoiceSupplementUpdateItem;
import de.minerel.erp.common.request.quotation.StageOrderNumberUpdateItem;
import de.minerel.erp.common.request.quotation.StagePositionModificationItem;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageProjectUpdateRequest;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.request.quotation.StageVersionUpdateRequest;
import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.quotation.GaebImportResultListCommon;
import de.minerel.erp.common.response.quotation.QEntityFileCommon;
import de.minerel.erp.common.response.quotation.StageAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageFileListCommon;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.common.response.quotation.StagePositionCommon;
import de.minerel.erp.common.response.quotation.StagePositionPageCommon;
import de.minerel.erp.common.response.validation.ValidationResultCommon;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.helper.DateRangeHelper;
import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.helper.FileHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.PrintOptionHelper;
import de.minerel.erp.service.helper.QEntityHelper;
import de.minerel.erp.service.helper.StagePositionHelper;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionGroupingLevelComparator;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.ConflictException;
import de.minerel.erp.service.model.exception.request.RequestValidationException.Detail;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.exception.response.PDFGenerationException;
import de.minerel.erp.service.model.external.gaeb.EGaebType;
import de.minerel.erp.service.model.internal.EYearMonthDateRange;
import de.minerel.erp.service.model.internal.MeasurementMoveBucket;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.StageMergeResult;
import de.minerel.erp.service.model.internal.StageSwitchResult;
import de.minerel.erp.service.model.internal.StageVersionResult;
import de.minerel.erp.service.model.internal.WageMoveBucket;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimal;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.eventbus.EntityChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebImportResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.internal.gaeb.GaebX84ExportResult;
import de.minerel.erp.service.model.internal.gaeb.ItemFormat;
import de.minerel.erp.service.model.internal.history.EStageHistoryField;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.measurement.MeasurementDashboard;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintConfiguration;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintInfo;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.model.internal.quotation.EQStageAutoCompleteMode;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.EntityCreateBucket;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStagePositionsUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStageStateUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.StageER2Bucket;
import de.minerel.erp.service.model.internal.quotation.StageER2Result;
import de.minerel.erp.service.model.internal.quotation.StageIdTypeState;
import de.minerel.erp.service.model.internal.quotation.StageInvoiceSupplementBucket;
import de.minerel.erp.service.model.internal.quotation.StageNotifyBucket;
import de.minerel.erp.service.model.internal.quotation.StageOrderNumberBucket;
import de.minerel.erp.service.model.internal.quotation.StageResponsibleBucket;
import de.minerel.erp.service.model.internal.quotation.StageSignatureBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.internal.reporting.EReportType;
import de.minerel.erp.service.model.internal.snapshot.StageSnapShotDifference;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.generic.EBoilerPlateKey;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.EntityNumber;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.StageNumber;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EER2ExportState;
import de.minerel.erp.service.model.jpa.quotation.EInquiryReceiveType;
import de.minerel.erp.service.model.jpa.quotation.EInquiryType;
import de.minerel.erp.service.model.jpa.quotation.EOrderNumberOrigin;
import de.minerel.erp.service.model.jpa.quotation.EQuotationSubmissionType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.EStagePrintBoilerPlate;
import de.minerel.erp.service.model.jpa.quotation.EStagePropagationItemType;
import de.minerel.erp.service.model.jpa.quotation.QuotationBoQ;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;
import de.minerel.erp.service.model.jpa.quotation.StagePropagationItem;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import lombok.AllArgsConstructor;
import lombok.val;
import org.apache.commons.compress.utils.Lists;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static com.google.common.collect.ImmutableSet.copyOf;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static com.google.common.collect.Streams.stream;
import static de.lanneria.common.helper.DateTimeHelper.now;
import static de.lanneria.common.helper.DateTimeHelper.today;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.ACTIVE;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.APPROVED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.ARCHIVED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.CLOSED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.DESIGNATED_COMMISSION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.NOTIFIED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.REWORK;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.SUBMITTED;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.TEMPORARY;
import static de.minerel.erp.service.model.jpa.quotation.EQStageState.UNKNOWN;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.CALCULATION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__ADDENDUM;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_ESTIMATE;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_UNIT;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_UNIT__CE;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COST_UNIT__ADDENDUM;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.INQUIRY;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.QUOTATION;
import static de.minerel.erp.service.model.jpa.shared.EPositionType.STANDARD;
import static java.lang.Boolean.FALSE;
import static java.math.BigDecimal.ZERO;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

/**
 * Spring service bean. Lombok's RequiredArgsConstructor builds one constructor over every final
 * instance field below, so adding a final collaborator adds a constructor parameter, while the
 * static constants stay out of it. The class also implements ApplicationListener for
 * StageChangeMessage, so it receives the change messages it publishes itself from
 * updateAndEmitChangeMessage.
 */
@SuppressWarnings("OverlyCoupledClass")
@Log4j2
@Service
@RequiredArgsConstructor
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

    /**
     * Lowercase salutations that select the male cover letter title pattern.
     * validateOrInitCoverLetter trims and lowercases the contact person's salutation before the
     * lookup, so a stored "Herr " with a trailing space or capital letter still matches.
     */
    private static final Set<String> MALE_TITLES = ImmutableSet.of("herr");

    /**
     * Lowercase salutations that select the female cover letter title pattern. Matching works like
     * the male set; a salutation found in neither set falls back to the pattern for unknown sex.
     */
    private static final Set<String> FEMALE_TITLES = ImmutableSet.of("frau");

    /**
     * Used only to publish StageChangeMessage and EntityChangeMessage after a stage or an entity
     * has been persisted through the two updateAndEmitChangeMessage overloads.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    private final ApplicationConfig applicationConfig;

    /**
     * Stage folder configuration: client home folder, server home folder path and the list of
     * default subfolders. createInquiryFolder, renameInquiryFolder and createCostUnitFolder build
     * every folder path from it.
     */
    private final StageConfig entityConfig;

    private final EntityFactory entityFactory;

    private final FileStoreMapper fileStoreMapper;

    private final QEntityMapper entityMapper;

    /**
     * Central stage mapper. It merges update buckets into stages (mergeStage, mergePositions),
     * copies a stage into a fresh one together with a map from old to new positions (mergeInto),
     * and maps stages to response objects.
     */
    private final StageMapper mapper;

    private final StageUserMapper stageUserMapper;

    private final StagePositionMapper positionMapper;

    private final ReportingMapper reportingMapper;

    private final ValidationMapper validationMapper;

    private final StageHandler stageHandler;

    private final StagePositionHandler stagePositionHandler;

    private final QStagePrintMapper stagePrintMapper;

    private final EntityHandler entityHandler;

    private final DataAggregationService dataAggregationService;

    private final PayrollMonthHelperService payrollMonthHelperService;

    private final PersonAutoCompleteHandler personAutoCompleteHandler;

    private final StageHistoryPreparer stageHistoryPreparer;

    /**
     * Takes history snapshots of a stage and persists history entries. Callers snapshot before
     * mutating and call persistChanges with that snapshot after persisting, so the history
     * compares the state before the request with the state after it.
     */
    private final HistoryItemRoute historyItemRoute;

    private final AddressHandler addressHandler;

    private final BoilerPlateHandler boilerPlateHandler;

    private final CustomerHandler customerHandler;

    private final ContactPersonHandler contactPersonHandler;

    private final FileStoreHandler fileStoreHandler;

    private final ConfigurationCompanyHandler configurationCompanyHandler;

    private final UserHandler userHandler;

    private final ProjectHandler projectHandler;

    private final SubProjectHandler subProjectHandler;

    private final TaxKeyHandler taxKeyHandler;

    private final MeasurementHandler measurementHandler;

    private final InvoiceHandler invoiceHandler;

    private final StagePropagationHandler stagePropagationHandler;

    private final DateTimeHelperService dateTimeHelperService;

    private final GaebX84ExportService gaebX84ExportService;

    private final StageXlsExportService stageXlsExportService;

    private final GaebX83ImportService gaebX83ImportService;

    private final GaebX84ImportService gaebX84ImportService;

    private final MessageService messageService;

    private final QNumberService qNumberService;

    private final UserService userService;

    private final DiamantER2Service diamantER2Service;

    private final StageER2CostUnitExportService stageEr2CostUnitExportService;

    /**
     * standard() recalculates sums and derived values of a stage before it is persisted;
     * postUpdate() runs on the already persisted stage inside updateAndEmitChangeMessage, after
     * which the stage is saved again.
     */
    private final StageCalculators stageCalculators;

    /**
     * Request validators; update and validateStateSwitch call validBase().validate() on them, and
     * validateStateSwitch turns the thrown BusinessRuleValidationException into messages.
     */
    private final Validators validators;

    private final BillOfQuantitiesMeasurementXlsExportService billOfQuantitiesMeasurementXlsExportService;

    private final QStageCostEstimatePrintService costEstimatePrintService;

    private final QStageQuotationPrintService stagePrintService;

    private final QStageCalculationPrintService calculationPrintService;

    private final QStageWagesPrintService wagesPrintService;

    private final PDFHelperService pdfHelperService;

    private final StageHelperService stageHelperService;

    private final CompanyConfig companyConfig;

    /**
     * Supplies the external order numbers of a stage by stage id; both order number read methods
     * combine them with the order numbers stored on the stage.
     */
    private final PsxReleaseOrderClientService psxReleaseOrderClientService;

    // maps a stage type and stage state to the resulting entity state
    private static final Map<Pair<EQStageType, EQStageState>, EQEntityState> MAP = ImmutableMap.<Pair<EQStageType, EQStageState>, EQEntityState>builder()
        .put(Pair.of(EQStageType.INQUIRY, EQStageState.TEMPORARY), EQEntityState.INQUIRY_TEMPORARY)
        .put(Pair.of(EQStageType.INQUIRY, EQStageState.ARCHIVED), EQEntityState.INQUIRY_ARCHIVED)
        .put(Pair.of(EQStageType.INQUIRY, EQStageState.NOTIFIED), EQEntityState.INQUIRY_NOTIFIED)
        .put(Pair.of(EQStageType.CALCULATION, EQStageState.ARCHIVED), EQEntityState.CALCULATION_ARCHIVED)
        .put(Pair.of(EQStageType.CALCULATION, EQStageState.TEMPORARY), EQEntityState.CALCULATION_TEMPORARY)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.ARCHIVED), EQEntityState.QUOTATION_ARCHIVED)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.APPROVED), EQEntityState.QUOTATION_APPROVED)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.DESIGNATED_COMMISSION), EQEntityState.QUOTATION_DESIGNATED_COMMISSION)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.SUBMITTED), EQEntityState.QUOTATION_SUBMITTED)
        .put(Pair.of(EQStageType.QUOTATION, EQStageState.TEMPORARY), EQEntityState.QUOTATION_TEMPORARY)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.ACTIVE), EQEntityState.COMMISSION_ACTIVE)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.ARCHIVED), EQEntityState.COMMISSION_ARCHIVED)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.TEMPORARY), EQEntityState.COMMISSION_TEMPORARY)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.CLOSED), EQEntityState.COMMISSION_CLOSED)
        .put(Pair.of(EQStageType.COMMISSION, EQStageState.REWORK), EQEntityState.COMMISSION_REWORK)
        .build();

    /**
     * Lowercase file suffixes known for GAEB files. detectGaebType compares them with the
     * lowercased text after the last dot of the uploaded file name, so "LV.X83" gives "x83".
     */
    private static final Set<String> GAEB_FILE_SUFFIXES = ImmutableSet.of("x83", "x84", "gaeb", "xml");

    /**
     * Content types accepted for GAEB uploads. detectGaebType checks the multipart content type
     * against this set and logs the outcome of that check.
     */
    private static final Set<String> GAEB_CONTENT_TYPES = ImmutableSet.of("text/xml", "application/xhtml+xml", "application/xml", "application/octet-stream");

    /**
     * Number of not yet exported stages fetched and exported per pushToDMS call. It is
     * package-private so tests in the same package can read it.
     */
    static final int DIAMANT_PUSH__BATCH_SIZE = 3;

    /**
     * Loads one stage for display together with its positions, hints and addendum discounts. With
     * includeAllPositions the stage handler chooses the related stages whose positions are shown
     * together, depending on the view mode; without it only the stage itself counts. Client and
     * server home folder paths of the entity are trimmed and fall back to empty text when the
     * stage has no entity.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    @SuppressWarnings({"squid:S2447", "MethodLength"})
    public StageCommon byId(final long stageId, final boolean includeAllPositions, final boolean ignoreVersionFlag, @NonNull final String costUnitCEViewModeCandidate, @NonNull final String sortOptionsCandidate) {
        // Unknown or unparsable view mode text falls back to COMMISSION. The next line forces
        // COMMISSION again when the user lacks the cost estimate view privilege, so asking for
        // COMMISSION__COST_UNIT_CE without that privilege still yields COMMISSION.
        final ECostUnitCEViewMode desiredCEViewMode = ECostUnitCEViewMode.lookup(costUnitCEViewModeCandidate, ECostUnitCEViewMode.COMMISSION);

        final ECostUnitCEViewMode costUnitCEViewMode = userService.hasPrivilege(EPrivilege.OP_MEASUREMENT_COST_ESTIMATE_VIEW) ? desiredCEViewMode : ECostUnitCEViewMode.COMMISSION; // desired mode is restricted to actual privilege
        // Unknown sort text falls back to ascending sequential number order.
        final EQuotationPositionSortOption sortOption = EQuotationPositionSortOption.lookup(sortOptionsCandidate, EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC);

        final Quotation stage = stageHandler.byIdFailing(stageId);
        final QEntity qEntity = stage.getQEntity();

        final Iterable<QuotationPosition> quotationPositions;
        final Iterable<Quotation> stages;
        if ( includeAllPositions ) {
            // The handler decides, from the stage and the effective view mode, which stages
            // contribute positions; here only the key set of its map is kept as the list of
            // stages.
            final Map<Quotation, Iterable<QuotationPosition>> quotationIterableMap = stageHandler.allPositionStages(stage, costUnitCEViewMode, includeAllPositions);
            stages = quotationIterableMap.keySet();
        } else {
            stages = ImmutableSet.of(stage);
        }
        // Flattens the position sets of every selected stage into one immutable list. With a
        // single stage this is just that stage's positions; with several it is the concatenation
        // in key-set iteration order.
        quotationPositions = Streams.stream(stages).flatMap(item -> item.getQuotationPositions().stream()).collect(ImmutableList.toImmutableList());

        final Iterable<AddendumDiscount> iAddendumDiscounts = stageHandler.allStageDiscounts(stage);

        // Hints are computed over the flattened positions, so the hint about measurements without
        // commission number depends on whether all selected stages together have no position at
        // all.
        final Iterable<EQuotationHint> quotationHints = hints(stage, quotationPositions, includeAllPositions);

        // A stage without an entity still maps: both home folder paths become empty text instead
        // of failing on the missing entity.
        final String absoluteClientHomeFolder = null != qEntity ? StringUtils.trimToEmpty(qEntity.getAbsoluteClientHomeFolder()) : StringUtils.EMPTY;
        final String absoluteServerHomeFolder = null != qEntity ? StringUtils.trimToEmpty(qEntity.getAbsoluteServerHomeFolder()) : StringUtils.EMPTY;

        return mapper.mapToCommon(
            QuotationBucket.of(costUnitCEViewMode, sortOption, stage, absoluteClientHomeFolder, absoluteServerHomeFolder, iAddendumDiscounts, quotationPositions, quotationHints),
            includeAllPositions
        );
    }

    /**
     * Builds the budget view of a stage. The stage helper service splits budgets into stage
     * budgets and measurement budgets. The stage ids of the measurement budgets, with nulls
     * dropped and duplicates removed by the immutable set, drive one lookup of measurement account
     * data; the stage, its stage budgets and that account data go to the mapper together.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageBudgetCommon budgetById(final long id) {
        final Quotation stage = stageHandler.byIdFailing(id);

        final StageBudgetResult stageBudgetResult = stageHelperService.budgets(stage);

        final Iterable<StageBudget> stageBudgets = stageBudgetResult.getStageBudgets();
        final Iterable<StageBudget> measurementBudgets = stageBudgetResult.getMeasurementBudgets();

        // Example: measurement budgets for stage ids 4, 4, null and 9 give the id set {4, 9}, so
        // account data is fetched once per stage.
        final Iterable<Long> stageIds = Streams.stream(measurementBudgets).map(StageBudget::getStageId).filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
        final Iterable<MeasurementAccountData> measurementAccountData = measurementHandler.measurementAccountData(stageIds);

        return mapper.map(stage, stageBudgets, measurementAccountData);
    }

    /**
     * Returns the order numbers of a stage: the numbers stored on the stage, with a null
     * collection treated as empty, plus those the release order client service reports for the
     * same stage id. The mapper combines both lists.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageOrderNumberListCommon orderNumbersByStageId(final long id) {
        final Quotation stage = stageHandler.byIdFailing(id);
        final Set<StageOrderNumber> orderNumbers = MoreObjects.firstNonNull(stage.getOrderNumbers(), ImmutableSet.<StageOrderNumber>of());
        final ExtPsxOrderNumberPageCommon extPsxOrderNumberPageCommon = psxReleaseOrderClientService.orderNumbers(id);
        return mapper.map(id, orderNumbers, extPsxOrderNumberPageCommon);
    }

    /**
     * Same sources as orderNumbersByStageId, but the mapper filters them by filterText for an
     * autocomplete response.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageOrderNumberAutoCompleteResponse orderNumbersAutoCompleteByStageId(final long id, @NonNull final String filterText) {
        final Quotation stage = stageHandler.byIdFailing(id);
        final Set<StageOrderNumber> orderNumbers = MoreObjects.firstNonNull(stage.getOrderNumbers(), ImmutableSet.<StageOrderNumber>of());
        final ExtPsxOrderNumberPageCommon extPsxOrderNumberPageCommon = psxReleaseOrderClientService.orderNumbers(id);
        return mapper.mapToAutoComplete(id, filterText, orderNumbers, extPsxOrderNumberPageCommon);
    }

    /**
     * Pages through stages ordered by qNumber descending. A given customer id restricts the search
     * to that one customer, which must exist; without it no customer filter applies.
     * flagIncludeArchived widens the allowed type and state combinations through
     * StageHelper.allStates, while the entity and version filters stay empty.
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StagePageCommon list(final int page, final int size, @NonNull final String filterText, @Nullable final Long filterCustomerId, final boolean flagIncludeArchived) {

        final Iterable<Customer> filterCustomers = null != filterCustomerId ? ImmutableList.of(customerHandler.byIdFailing(filterCustomerId)) : ImmutableList.<Customer>of();
        final Iterable<StageTypeAndState> relevantStates = StageHelper.allStates(flagIncludeArchived);

        final Page<Quotation> stages = stageHandler.stages(ImmutableList.of(), ImmutableList.of(), ImmutableList.of(), filterCustomers, relevantStates, filterText, PageRequest.of(page, size, Sort.Direction.DESC, "qNumber"));
        return mapper.mapToPage(stages, true);
    }

    /**
     * Derives display hints for a stage. Missing execution start or end gives
     * QUOTATION_PROJECT_EXECUTION_MISSING; a start after the end gives INVALID_RANGE; otherwise
     * today is compared with the closed range. Example: with a range from day 10 to day 20 of a
     * month, day 5 gives NOT_STARTED, day 25 gives FINISHED, and days 10, 15 or 20 give no date
     * hint. The result is a set, so each hint appears at most once.
     */
    @Nonnull
    @VisibleForTesting
    static Iterable<EQuotationHint> hints(@NonNull final Quotation quotation, @NonNull final Iterable<QuotationPosition> quotationPositions, final boolean includeAllPositions) {

        final ImmutableSet.Builder<EQuotationHint> quotationHintBuilder = ImmutableSet.builder();

        // The commission number hint needs three conditions together: positions were requested
        // across all related stages, none were found, and the helper reports that a commission
        // number is present and needed for the quotation.
        if ( includeAllPositions && Iterables.isEmpty(quotationPositions) && QuotationHelper.isQuotationCommissionNumberPresentAndNeeded(quotation) ) {

            quotationHintBuilder.add(EQuotationHint.MEASUREMENT_WITHOUT_COMMISSION_NUMBER_NOT_ALLOWED);
        }

        // The order-end hint is independent of the date checks below and can appear together with
        // any of them.
        if ( QuotationHelper.isQuotationEnded(quotation) ) {
            quotationHintBuilder.add(EQuotationHint.QUOTATION_ORDER_END);
        }

        final LocalDate projectExecutionStartDate = quotation.getProjectExecutionStartDate();
        final LocalDate projectExecutionEndDate = quotation.getProjectExecutionEndDate();

        if ( null != projectExecutionStartDate && null != projectExecutionEndDate ) {

            if ( projectExecutionStartDate.isAfter(projectExecutionEndDate) ) {

                quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_INVALID_RANGE);

            } else {

                // Range.closed includes both end days, so a project that starts or ends today
                // counts as running and gets no start or finish hint.
                final Range<LocalDate> validRange = Range.closed(projectExecutionStartDate, projectExecutionEndDate);
                // Today is taken from the UTC clock, so shortly before or after midnight it can
                // differ from the local calendar day.
                final LocalDate now = LocalDate.now(Clock.systemUTC());

                if ( !validRange.contains(now) ) {
                    if ( now.isBefore(projectExecutionStartDate) ) {

                        quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_NOT_STARTED);

                    } else if ( now.isAfter(projectExecutionEndDate) ) {

                        quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_FINISHED);
                    }
                }
            }

        } else {
            quotationHintBuilder.add(EQuotationHint.QUOTATION_PROJECT_EXECUTION_MISSING);
        }

        return quotationHintBuilder.build();

    }


    /**
     * Dry run of a state switch for the user interface. It builds a request carrying only the row
     * version and runs validateStateSwitch with force-archive off, so the archive checks for
     * unpaid wages and recent invoices always apply here. Unknown target text maps to UNKNOWN, and
     * when old and new state are equal only the base validation can produce messages. Nothing is
     * persisted.
     */
    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public ValidationResultCommon validateUpdateStateForId(final long id, @NonNull final String newStateCandidate, final int rowVersion) {
        final Quotation stage = this.stageHandler.byIdFailing(id);

        // A stage without a stored state is treated as UNKNOWN, the same fallback used for
        // unparsable target text.
        final EQStageState qstageStateOld =
                MoreObjects.firstNonNull(stage.getStageState(), EQStageState.UNKNOWN);
        final EQStageState qstageStateNew =
                EQStageState.lookup(newStateCandidate, EQStageState.UNKNOWN);

        final StageStateUpdateRequest stateUpdateRequest = new StageStateUpdateRequest();
        stateUpdateRequest.setRowVersion(rowVersion);

        QStageStateUpdateBucket.of(stateUpdateRequest, stage);

        final ValidationResult validationResult = this.validateStateSwitch(qstageStateOld,
                                                                           qstageStateNew,
                                                                           stage,
                                                                           stateUpdateRequest,
                                                                           false
                                                                          );

        return this.validationMapper.map(validationResult);
    }


    /**
     * Checks one position update item against the change-in-quantity rule and returns messages
     * instead of throwing. The item is wrapped into an update bucket without reference position
     * and without children, compared with the positions of the entity's other relevant stages, and
     * the messages become a validation result. Stages that are not addendum types always get an
     * empty result.
     */
    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public ValidationResultCommon validateChangeInQuantity(final long id, @NonNull final StagePositionUpdateItem updateItem) {
        // 1. Fetch it - it has to exist, every call!
        final Quotation stage = this.stageHandler.byIdFailing(id);

        final QEntity qEntity = stage.getQEntity();

        // All stages of the entity form the comparison set; a null collection counts as none.
        final Set<Quotation> stages =
                MoreObjects.firstNonNull(qEntity.getStages(),
                                         ImmutableSet.of()
                                        );

        final List<StagePositionUpdateItem> stagePositions = ImmutableList.of(updateItem);

        final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets =
                stagePositions
                        .stream()
                        .map(pos -> {
                            // Position type text defaults to STANDARD; only CHANGE_IN_QUANTITY
                            // items are checked further, so an item without type never produces a
                            // message.
                            final EPositionType positionType =
                                    EPositionType.lookup(
                                        StringUtils.trimToEmpty(pos.getPositionType()),
                                        EPositionType.STANDARD);

                            final EAlternativePositionType alternativePositionType =
                                    EAlternativePositionType.lookup(
                                            StringUtils.trimToEmpty(pos.getAlternativePositionType()),
                                            EAlternativePositionType.UNKNOWN);

                            return
                                            QStagePositionUpdateBucket
                                                    .of(pos.getId(),
                                                        positionType,
                                                        EPositionType.UNKNOWN,
                                                        alternativePositionType,
                                                        pos,
                                                        null,
                                                        ImmutableSet.of()
                                                       )
                                    ;
                        })
                        .collect(ImmutableList.toImmutableList());


        // The non-failing variant collects messages; update uses the failing variant, which throws
        // with the same messages.
        final Iterable<Message> errors =
                this.validateChangeInQuantityNotFailing(stage,
                                                        positionUpdateBuckets,
                                                        stages
                                                       );

        final ValidationResult validationResult =
                ValidationResult.from(errors);

        return
                this.validationMapper.map(validationResult);
    }


    /**
     * Performs a stage state transition. The target text is looked up and validated; when the
     * state really changes and validation fails, the request is rejected with one detail per
     * message. The branch for the target state and the stage's type and old state decides which
     * stages change: some switch in place, others are archived or commissioned and copied into a
     * new stage of the next type. Unlisted combinations change nothing, and the current stage is
     * returned as it is.
     */
    @Override
    @Transactional
    @Nonnull
    public StageCommon updateStateForId(final long id,
                                        @NonNull final String newStateCandidate,
                                        @NonNull final StageStateUpdateRequest stateUpdateRequest) {

        final Quotation currentStage = this.stageHandler.byIdFailing(id);
        // The snapshot is taken before any mutation, so persistChanges later records every change
        // this transition makes to the current stage.
        final StageHistorySnapShot stageHistorySnapShot = this.historyItemRoute.snapShot(currentStage);
        final EQStageType currentStageType = currentStage.getStageType();
        final EQStageState stageStateOld = MoreObjects.firstNonNull(currentStage.getStageState(), UNKNOWN);
        final EQStageState stageStateNew = EQStageState.lookup(newStateCandidate, UNKNOWN);
        // Force-archive comes from the optional archive part of the request and skips the wage and
        // recent invoice checks in validateStateSwitch.
        final boolean flagForceArchive = this.determineFlagForceArchive(stateUpdateRequest);

        final ValidationResult validationResult = this.validateStateSwitch(stageStateOld, stageStateNew, currentStage, stateUpdateRequest, flagForceArchive);

        // Validation has already run, but its result only matters when the state actually changes;
        // an equal old and new state skips both the rejection and every switch below.
        if (stageStateOld != stageStateNew) {

            if (!validationResult.isSuccess()) {

                // The main message is the archive validation text for every rejected transition,
                // while the details carry the specific messages, each tagged with the stage state
                // field and the requested state.
                final String mainMessage = this.messageService.get(EMessageKey.RULE_STAGE_ARCHIVE__VALIDATION_ERROR);

                final List<RequestValidationException.Detail> messages = Streams.stream(validationResult.getMessages())
                                                                                .map(item -> {

                                                                                    final String msgText = this.messageService.get(item);

                                                                                    return RequestValidationException.Detail.of(FieldNamesFactory.simpleFieldName(EField.STAGE_STATE),
                                                                                                                                stageStateNew,
                                                                                                                                msgText,
                                                                                                                                item,
                                                                                                                                ImmutableList.of());
                                                                                })
                                                                                .collect(ImmutableList.toImmutableList());

                throw new BusinessRuleValidationException(mainMessage, messages);
            }

            // Stages are appended in the order they must be persisted; the last one becomes the
            // returned stage and drives the entity refresh. The two bucket lists collect
            // measurement and wage moves, which run after all stages are saved.
            final List<Quotation> stagesChanged = Lists.newArrayList();
            final List<WageMoveBucket> wageMoveBuckets = Lists.newArrayList();
            final List<MeasurementMoveBucket> measurementMoveBuckets = Lists.newArrayList();

            // NOTIFIED is reachable only from a TEMPORARY inquiry; any other type or old state
            // leaves the list empty.
            if (stageStateNew == EQStageState.NOTIFIED) {

                if (currentStageType == INQUIRY && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.NOTIFIED));

                }

            } else if (stageStateNew == EQStageState.REWORK) {

                // REWORK is reachable only from ACTIVE, for commissions, cost units and CE cost
                // units here, and for the two addendum types in the second chain below.
                if (currentStageType == COMMISSION && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                } else if (currentStageType == COMMISSION__COST_UNIT && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                }

                // This second if chain is separate from the first, but its stage types differ, so
                // at most one switch happens for a stage.
                if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == ACTIVE) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.REWORK));

                }

            } else if (stageStateNew == EQStageState.SUBMITTED) {

                // A TEMPORARY quotation becomes SUBMITTED in place; an existing submission date is
                // kept and only a missing one is set to today. Quotations that allow measurements
                // without commission number are also marked for ER2 export.
                if (currentStageType == QUOTATION && stageStateOld == TEMPORARY) {

                    final Quotation quotation = this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED);
                    stagesChanged.add(quotation);

                    final LocalDate submissionOfBidDateNew = MoreObjects.firstNonNull(quotation.getSubmissionOfBidDate(), DateTimeHelper.today());

                    quotation.setSubmissionOfBidDate(submissionOfBidDateNew);

                    if (quotation.getFlagMeasurementWithoutCommissionNumberAllowed() == Boolean.TRUE) {

                        this.dirtyER2(quotation);
                    }

                } else if (currentStageType == QUOTATION && stageStateOld == APPROVED) {

                    // From APPROVED the submission date is always reset to today, unlike the
                    // TEMPORARY case above.
                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());

                } else if (currentStageType == COMMISSION__COST_ESTIMATE && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.SUBMITTED));

                    currentStage.setSubmissionOfBidDate(DateTimeHelper.today());
                }

            } else if (stageStateNew == EQStageState.APPROVED) {

                // APPROVED is reachable only from a TEMPORARY quotation.
                if (currentStageType == QUOTATION && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.APPROVED));
                }

            } else if (stageStateNew == EQStageState.ACCEPTED) {

                // ACCEPTED is only a requested target: no branch stores it. Stages move to ACTIVE
                // or COMMISSIONED, or an accepted stage is archived-by-state and copied into the
                // next stage type.
                if (currentStageType == COMMISSION && stageStateOld == REWORK) {

                    // Returning from REWORK reactivates the commission and marks it for ER2 export
                    // again, so the changed data is exported on the next run.
                    final Quotation commission = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);

                } else if (currentStageType == COMMISSION__COST_UNIT && stageStateOld == REWORK) {

                    final Quotation costUnit = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(costUnit);

                    this.dirtyER2(costUnit);

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && stageStateOld == REWORK) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));
                }

                if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == REWORK) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == REWORK) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));

                } else if (currentStageType == INQUIRY && stageStateOld == NOTIFIED) {

                    // Accepting a NOTIFIED inquiry: the entity gets the next Q-number when it has
                    // none, and the same text becomes its alias; the inquiry turns ACTIVE and is
                    // copied into a TEMPORARY CALCULATION.
                    final QEntity entity = currentStage.getQEntity();
                    final String currentEntityNumberAsString = entity.getQNumber();

                    if (StringUtils.isBlank(currentEntityNumberAsString)) {

                        final EntityNumber entityNumber = this.qNumberService.determineNextQNumber();

                        final String entityNumberAsString = this.qNumberService.format(entityNumber);

                        entity.setQNumber(entityNumberAsString);
                        entity.setAlias(entityNumberAsString);

                        // The entity is persisted right away so the new Q-number is stored before
                        // the calculation is numbered and the folder is renamed.
                        this.updateAndEmitChangeMessage(entity);
                    }

                    // switchStateWithCopy returns the inquiry as old stage and the new calculation
                    // as new stage, together with the map from inquiry positions to their copies.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.ACTIVE, CALCULATION, EQStageState.TEMPORARY);

                    final Quotation inquiry = switchResult.getStageOld();
                    final Quotation calculation = switchResult.getStageNew();

                    // The calculation receives invoice type, VAT and tax key derived from its
                    // customer's type.
                    this.applyCustomerData(calculation);

                    // Must run after the Q-number is set, because the target folders are built
                    // from the entity number.
                    this.renameInquiryFolder(entity);

                    // Order matters: the calculation is added last, so it becomes the returned
                    // stage and the one the entity is refreshed from.
                    stagesChanged.add(inquiry);
                    stagesChanged.add(calculation);

                } else if (currentStageType == CALCULATION && stageStateOld == TEMPORARY) {

                    // Accepting a TEMPORARY calculation archives nothing; the calculation turns
                    // ACTIVE and is copied into a TEMPORARY QUOTATION.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.ACTIVE, QUOTATION, EQStageState.TEMPORARY);
                    final Quotation calculation = switchResult.getStageOld();
                    final Quotation quotation = switchResult.getStageNew();

                    final Customer customer = quotation.getCustomer();

                    // The quotation takes the first active quotation address of its customer when
                    // one exists; otherwise the copied address stays.
                    CustomerHelper.firstActiveQuotationAddress(customer)
                                  .ifPresent(quotation::setAddress);

                    // New quotations start with a locked position grid.
                    quotation.setFlagPositionGridLocked(true);

                    stagesChanged.add(calculation);
                    stagesChanged.add(quotation);

                } else if (currentStageType == QUOTATION && stageStateOld == SUBMITTED) {

                    // Accepting a SUBMITTED quotation: the quotation becomes COMMISSIONED and is
                    // copied, with positions, into an ACTIVE COMMISSION that receives the
                    // commission data from the request.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.COMMISSIONED, EQStageType.COMMISSION, EQStageState.ACTIVE);
                    final Quotation original = switchResult.getStageOld();
                    final Quotation commission = switchResult.getStageNew();

                    this.applyCommissionRequestData(stateUpdateRequest, commission);

                    stagesChanged.add(original);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);

                    final Map<QuotationPosition, QuotationPosition> positionMap = switchResult.getPositionMap();

                    // Measurements still attached to the quotation are collected to be re-pointed
                    // to the new commission once it is persisted.
                    final Set<Measurement> measurements = MoreObjects.firstNonNull(original.getMeasurements(), ImmutableSet.of());

                    for (final Measurement measurement : measurements) {

                        // Each bucket keeps the measurement, both stages and the map from
                        // quotation positions to commission positions, so each measurement
                        // position can be moved to the copy of its position.
                        measurementMoveBuckets.add(MeasurementMoveBucket.of(measurement, original, commission, positionMap));
                    }

                    // One wage bucket per commission; payroll moves the quotation's wages to the
                    // commission after all stages are saved.
                    wageMoveBuckets.add(WageMoveBucket.of(original, commission));

                } else if (currentStageType == QUOTATION && stageStateOld == DESIGNATED_COMMISSION) {

                    // Same copy as for a SUBMITTED quotation, but no measurements or wages are
                    // moved from a designated commission.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, EQStageState.COMMISSIONED, EQStageType.COMMISSION, EQStageState.ACTIVE);
                    final Quotation original = switchResult.getStageOld();
                    final Quotation commission = switchResult.getStageNew();

                    this.applyCommissionRequestData(stateUpdateRequest, commission);

                    stagesChanged.add(original);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == SUBMITTED) {

                    // Addenda are accepted in place: they turn ACTIVE and receive addendum
                    // commission data, without a copy.
                    final Quotation addendumActive = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendumActive);

                    stagesChanged.add(addendumActive);

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == DESIGNATED_COMMISSION) {

                    final Quotation addendum = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendum);

                    stagesChanged.add(addendum);

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation addendumActive = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendumActive);

                    stagesChanged.add(addendumActive);

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == DESIGNATED_COMMISSION) {

                    final Quotation addendum = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, addendum);

                    stagesChanged.add(addendum);

                } else if (currentStageType == COMMISSION__COST_ESTIMATE && stageStateOld == SUBMITTED) {

                    // A SUBMITTED cost estimate is accepted together with its cost unit: the
                    // estimate becomes COMMISSIONED and the cost unit ACTIVE, and both receive the
                    // same commission data. Without a cost unit nothing changes and the stage is
                    // returned unchanged.
                    final Optional<Quotation> costUnitCand = this.stageHandler.costUnitsForCostEstimate(currentStage);

                    if (costUnitCand.isPresent()) {

                        final Quotation costUnit = costUnitCand.get();

                        final Quotation costEstimateCommissioned = this.switchStateWithoutCopy(currentStage, EQStageState.COMMISSIONED);

                        final Quotation costUnitActive = this.switchStateWithoutCopy(costUnit, EQStageState.ACTIVE);

                        this.applyCommissionCERequestData(stateUpdateRequest, costEstimateCommissioned);
                        this.applyCommissionCERequestData(stateUpdateRequest, costUnitActive);

                        stagesChanged.add(costEstimateCommissioned);
                        stagesChanged.add(costUnitActive);
                    }

                } else if (currentStageType == COMMISSION__COST_UNIT && stageStateOld == TEMPORARY) {

                    // A TEMPORARY cost unit is activated in place and marked for ER2 export.
                    final Quotation costUnit = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(costUnit);

                    this.dirtyER2(costUnit);

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && stageStateOld == TEMPORARY) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));

                } else if (currentStageType == COMMISSION && stageStateOld == TEMPORARY) {

                    // A TEMPORARY commission, for example a new version, is activated in place and
                    // marked for ER2 export.
                    final Quotation commission = this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE);
                    stagesChanged.add(commission);

                    this.dirtyER2(commission);
                }

            } else if (stageStateNew == EQStageState.DESIGNATED_COMMISSION) {

                // Designating a SUBMITTED quotation for commission archives the referenced stage
                // when it is a calculation, then archives the quotation and copies it into a new
                // QUOTATION in DESIGNATED_COMMISSION, carrying the commission data.
                if (currentStageType == QUOTATION && stageStateOld == SUBMITTED) {

                    final Quotation calculation = currentStage.getReference();

                    if (null != calculation && CALCULATION == calculation.getStageType()) {

                        stagesChanged.add(this.switchStateWithoutCopy(calculation, EQStageState.ARCHIVED));
                    }

                    // The original quotation is archived by this copy, so the designated quotation
                    // is a new stage with its own id and copied positions.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, ARCHIVED, EQStageType.QUOTATION, EQStageState.DESIGNATED_COMMISSION);

                    final Quotation original = switchResult.getStageOld();
                    final Quotation designatedCommission = switchResult.getStageNew();

                    this.applyCommissionRequestData(stateUpdateRequest, designatedCommission);

                    stagesChanged.add(original);
                    stagesChanged.add(designatedCommission);

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation calculation = currentStage.getReference();

                    if (null != calculation && CALCULATION == calculation.getStageType()) {

                        stagesChanged.add(this.switchStateWithoutCopy(calculation, EQStageState.ARCHIVED));
                    }

                    // Addenda follow the same pattern as quotations, but the copy keeps the
                    // addendum type and the addendum number is reset during the copy.
                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, ARCHIVED, EQStageType.COMMISSION__ADDENDUM, EQStageState.DESIGNATED_COMMISSION);

                    final Quotation original = switchResult.getStageOld();
                    final Quotation designatedCommission = switchResult.getStageNew();

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, designatedCommission);

                    stagesChanged.add(original);
                    stagesChanged.add(designatedCommission);

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == SUBMITTED) {

                    final Quotation calculation = currentStage.getReference();

                    if (null != calculation && CALCULATION == calculation.getStageType()) {

                        stagesChanged.add(this.switchStateWithoutCopy(calculation, EQStageState.ARCHIVED));
                    }

                    final StageSwitchResult switchResult = this.switchStateWithCopy(currentStage, ARCHIVED, EQStageType.COST_UNIT__ADDENDUM, EQStageState.DESIGNATED_COMMISSION);

                    final Quotation original = switchResult.getStageOld();
                    final Quotation designatedCommission = switchResult.getStageNew();

                    this.applyAddendumCommissionRequestData(stateUpdateRequest, designatedCommission);

                    stagesChanged.add(original);
                    stagesChanged.add(designatedCommission);
                }

            } else if (stageStateNew == EQStageState.ARCHIVED) {

                // Archiving the primary stage archives every other stage of the entity first, then
                // the primary stage with the archive reason; other stages are archived according
                // to their type and old state.
                final QEntity entity = currentStage.getQEntity();
                final Quotation primaryStage = entity.getPrimaryStage();

                // Equality uses Quotation.equals between the stage and the entity's primary stage.
                final boolean currentStageIsPrimary = Objects.equals(currentStage, primaryStage);

                if (currentStageIsPrimary) {

                    final Iterable<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

                    for (final Quotation stage : allStages) {

                        // Ids are compared so the current stage is skipped here and archived after
                        // the loop, receiving the archive reason.
                        if (!Objects.equals(stage.getId(), currentStage.getId())) {

                            stagesChanged.add(this.switchStateWithoutCopy(stage, EQStageState.ARCHIVED));
                        }
                    }

                    final Quotation quotationArchived = this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED);
                    stagesChanged.add(quotationArchived);

                    this.applyArchiveRequestData(stateUpdateRequest, quotationArchived);

                } else if (currentStageType == INQUIRY && stageStateOld == NOTIFIED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == CALCULATION && stageStateOld == TEMPORARY) {

                    final Quotation stage = this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED);
                    stagesChanged.add(stage);

                    this.applyArchiveRequestData(stateUpdateRequest, stage);

                } else if (currentStageType == QUOTATION && (stageStateOld == TEMPORARY || stageStateOld == SUBMITTED)) {

                    // Archiving a TEMPORARY or SUBMITTED quotation also archives the referenced
                    // calculation, and both receive the same archive reason.
                    final Quotation supposedCalculation = currentStage.getReference();

                    if (null != supposedCalculation && supposedCalculation.getStageType() == CALCULATION) {

                        final Quotation calculationArchived = this.switchStateWithoutCopy(supposedCalculation, EQStageState.ARCHIVED);
                        stagesChanged.add(calculationArchived);

                        this.applyArchiveRequestData(stateUpdateRequest, calculationArchived);
                    }

                    final Quotation quotationArchived = this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED);
                    stagesChanged.add(quotationArchived);

                    this.applyArchiveRequestData(stateUpdateRequest, quotationArchived);

                } else if (currentStageType == COMMISSION && (stageStateOld == ACTIVE || stageStateOld == CLOSED)) {

                    // A commission is archived after all its descendants, collected recursively
                    // through the children links.
                    final Set<Quotation> children = this.children(currentStage, true);

                    for (final Quotation childStage : children) {

                        stagesChanged.add(this.switchStateWithoutCopy(childStage, EQStageState.ARCHIVED));
                    }

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COMMISSION__COST_UNIT && (stageStateOld == ACTIVE || stageStateOld == CLOSED)) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COMMISSION__COST_UNIT__CE && (stageStateOld == ACTIVE || stageStateOld == CLOSED)) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                    // Archiving a CE cost unit also archives its referenced stage when that stage
                    // is a cost estimate.
                    final Quotation referenceStage = currentStage.getReference();
                    final EQStageType referenceStageType = referenceStage.getStageType();

                    if (COMMISSION__COST_ESTIMATE == referenceStageType) {

                        stagesChanged.add(this.switchStateWithoutCopy(referenceStage, EQStageState.ARCHIVED));
                    }

                } else if (currentStageType == COMMISSION__ADDENDUM && stageStateOld == SUBMITTED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COST_UNIT__ADDENDUM && stageStateOld == SUBMITTED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));

                } else if (currentStageType == COMMISSION__COST_ESTIMATE && stageStateOld == SUBMITTED) {

                    // A SUBMITTED cost estimate is archived only together with its cost unit;
                    // without a cost unit nothing changes.
                    final Optional<Quotation> costUnitOpt = this.findCostUnitForCostEstimate(currentStage);

                    if (costUnitOpt.isPresent()) {

                        final Quotation costUnit = costUnitOpt.get();

                        stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ARCHIVED));
                        stagesChanged.add(this.switchStateWithoutCopy(costUnit, EQStageState.ARCHIVED));
                    }
                }

            } else if (stageStateNew == EQStageState.ACTIVE) {

                // Reopening is allowed only from CLOSED, for any stage type.
                if (stageStateOld == CLOSED) {

                    stagesChanged.add(this.switchStateWithoutCopy(currentStage, EQStageState.ACTIVE));
                }

            } else if (stageStateNew == EQStageState.CLOSED) {

                // Closing requires a dedicated privilege, checked by the user service before any
                // state is touched.
                this.userService.checkPrivilege(EPrivilege.Q_MODULE__STAGE__STATE__CLOSED);

                if (stageStateOld == ACTIVE) {

                    final QEntity entity = currentStage.getQEntity();
                    final Iterable<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

                    // Looks for any other stage of type COMMISSION in the entity; its state is not
                    // considered.
                    final Optional<Quotation> otherActiveCommissions = Streams
                            .stream(allStages)
                            .filter(item -> item.getStageType() == COMMISSION)
                            .filter(item -> !Objects.equals(item.getId(), currentStage.getId()))
                            .findFirst();

                    // the closed stage is only propagated when the entity holds no other commission stage
                    final Quotation stageWithClosedState = this.switchStateWithoutCopy(currentStage, EQStageState.CLOSED);

                    if (otherActiveCommissions.isEmpty()) {

                        stagesChanged.add(stageWithClosedState);
                    }
                }
            }

            //
            // -- propagate all changes
            //
            if (!Iterables.isEmpty(stagesChanged)) {

                // Tracks the last persisted stage. Example: accepting a NOTIFIED inquiry fills the
                // list with inquiry then calculation, so the calculation is returned and drives
                // the entity refresh.
                Quotation lastStage = null;

                for (final Quotation stage : stagesChanged) {

                    // Each changed stage gets a proposed Q-number only when it has none yet;
                    // stages with a number keep it.
                    this.validateQNumber(stage)
                        .ifPresent(item -> {

                            stage.setQNumber(item);

                            // The alias follows the new Q-number only while the user has not set
                            // an alias; a null flag counts as not set.
                            if (Boolean.TRUE != stage.getAliasChanged()) {

                                stage.setAlias(item);
                            }
                        });

                    // Sums are recalculated before persisting because the state switch and copied
                    // data can change which positions count.
                    this.stageCalculators.standard().calculateAndApply(stage);

                    // Persists, runs post-update calculators and publishes a change message for
                    // each stage in list order.
                    lastStage = this.updateAndEmitChangeMessage(stage);

                }

                // History is recorded for the requested stage only, against the snapshot taken
                // before the switch.
                this.historyItemRoute.persistChanges(stageHistorySnapShot, currentStage);

                if (null != lastStage) {

                    // The entity is refreshed from the last changed stage, which decides the
                    // entity's primary stage and entity state.
                    this.refreshQEntity(lastStage);
                }

                for (final MeasurementMoveBucket measurementMoveBucket : measurementMoveBuckets) {

                    final Measurement measurement = measurementMoveBucket.getMeasurement();
                    final Quotation stageNew = measurementMoveBucket.getTargetStage();
                    final Map<QuotationPosition, QuotationPosition> positionMap = measurementMoveBucket.getPositionMap();

                    // The measurement, each of its positions and the release order are re-pointed
                    // to the new commission.
                    measurement.setQuotation(stageNew);

                    final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

                    for (final MeasurementPosition measurementPosition : measurementPositions) {

                        measurementPosition.setQuotation(stageNew);

                        final QuotationPosition qpOld = measurementPosition.getQuotationPosition();
                        // The position map's keys are the old stage's positions as produced by the
                        // copy; the value is the copy on the new commission.
                        final QuotationPosition qpNew = positionMap.get(qpOld);

                        measurementPosition.setQuotationPosition(qpNew);

                        final QuotationPosition oldJumbo = measurementPosition.getJumboQuotationPosition();

                        // An already set jumbo position is kept; only a missing one is derived
                        // from the new position, and then its unit, surrogate number, price and
                        // short text are copied onto the measurement position.
                        if (null == oldJumbo) {

                            final Optional<QuotationPosition> jumboPositionNew = StageHelper.determineJumboPosition(qpNew);

                            measurementPosition.setJumboQuotationPosition(jumboPositionNew.orElse(null));

                            if (jumboPositionNew.isPresent()) {
                                final QuotationPosition jumboQuotationPosition = jumboPositionNew.get();

                                measurementPosition.setJumboPositionUnit(jumboQuotationPosition.getUnit());
                                measurementPosition.setJumboPositionSurrogatePositionNumber(jumboQuotationPosition.getSurrogatePositionNumber());
                                measurementPosition.setJumboPositionPricePerUnit(jumboQuotationPosition.getPricePerUnit());
                                measurementPosition.setJumboPositionShortText(jumboQuotationPosition.getShortText());
                            }
                        }

                        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();

                        // The release order moves with the measurement, and its stored external
                        // release order reference is cleared.
                        if (null != releaseOrder) {

                            releaseOrder.setStage(stageNew);
                            releaseOrder.setPssReleaseOrder(null);
                        }
                    }

                    // Each measurement is persisted after all of its positions have been
                    // re-pointed.
                    this.measurementHandler.update(measurement);
                }

                // Wages move after stages and measurements are saved, with one bucket per newly
                // created commission.
                this.payrollMonthHelperService.moveWage(wageMoveBuckets);

                return this.mapper.mapToCommon(this.stageBucket(lastStage));
            }
        }

        return this.mapper.mapToCommon(this.stageBucket(currentStage));
    }


    /**
     * Returns the cost unit of a cost estimate as supplied by the stage handler; for every other
     * stage type it returns empty without a lookup.
     */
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
     * Collects the direct children of a stage and, with cascade, all their descendants depth
     * first. Duplicates collapse in the set. Example: A with child B whose child is C gives {B, C}
     * with cascade and {B} without.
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
     * True only when the request has an archive part whose force flag is TRUE; a missing part or a
     * null flag gives false.
     */
    private static boolean determineFlagForceArchive(final StageStateUpdateRequest updateRequest)
    {
        val archive = updateRequest.getArchive();
        return null != archive
                ? MoreObjects.firstNonNull(archive.getFlagForceArchive(), false)
                : false;
    }


    /**
     * Prepares the entity for applyPrimaryStage, which needs a non-null entity state and primary
     * stage: a missing state becomes UNKNOWN and a missing primary stage becomes this stage. The
     * entity is then persisted and a change message published, whether or not applyPrimaryStage
     * changed anything.
     */
    @Nonnull
    private QEntity refreshQEntity(@NonNull final Quotation stage)
    {
        val entity = stage.getQEntity();

        if(null == entity.getQEntityState())
        {
            entity.setQEntityState(EQEntityState.UNKNOWN);
        }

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
     * Decides whether a stage becomes the entity's primary stage and which entity state the entity
     * shows. The stage's type and state are looked up in MAP; pairs not in the table leave the
     * entity alone and return false. Rules are tried in order: rework of the primary stage updates
     * only the state; a newer TEMPORARY COMMISSION with a higher version takes over; archiving the
     * primary stage picks a replacement; otherwise a newer stage with equal state or any stage
     * with higher state takes over.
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
        // Example: a COMMISSION in ACTIVE maps to COMMISSION_ACTIVE, while a stage type missing
        // from the table, such as a cost unit, maps to UNKNOWN and ends the method with false.
        val desiredQEntityState = MAP.getOrDefault(key, EQEntityState.UNKNOWN);

        val stateIsRework = desiredQEntityState == EQEntityState.COMMISSION_REWORK;
        if(desiredQEntityState != EQEntityState.UNKNOWN)
        {
            val currentPrimaryStage = entity.getPrimaryStage();
            val currentPrimaryStageId = currentPrimaryStage.getId();
            val currentStageId = stage.getId();
            // Missing versions count as 0, so a versioned stage always compares higher than an
            // unversioned primary stage.
            val currentPrimaryStageVersion = MoreObjects.firstNonNull(
                    currentPrimaryStage.getVersion(), 0);
            val currentStageVersion = MoreObjects.firstNonNull(stage.getVersion(), 0);

            val currentStageIsPrimary = Objects.equals(currentPrimaryStageId, currentStageId);

            val stateIsHigher = desiredQEntityState.higher(currentQEntityState);
            val stateIsEqual = desiredQEntityState.equal(currentQEntityState);

            // Newer is judged by id alone: a larger id counts as created later.
            val stageIsNewer = currentPrimaryStageId < currentStageId;

            val stageGotArchived = stageState == EQStageState.ARCHIVED;

            // Example: primary stage version 2, stage version 3, stage is a TEMPORARY COMMISSION,
            // which is what createVersionByStageId produces, so the new version takes over as
            // primary stage.
            val versionIsHigher = currentPrimaryStageVersion < currentStageVersion;
            val stageSupposedVersioned = versionIsHigher
                    && stageType == EQStageType.COMMISSION
                    && stageState == EQStageState.TEMPORARY;

            // Rework of the current primary stage only changes the entity state; the primary stage
            // stays.
            if(stateIsRework && currentStageIsPrimary)
            {
                entity.setQEntityState(desiredQEntityState);
                return true;
            }

            if(stageIsNewer && stageSupposedVersioned)
            {
                entity.setPrimaryStage(stage);
                entity.setQEntityState(desiredQEntityState);
                return true;
            }

            if(stageGotArchived && currentStageIsPrimary)
            {
                // pick the stage of the same type with the highest entity state, the newest id on ties
                val allStageIdTypeAndStates = stageIdTypeStateFN.apply(entity, ImmutableSet.of(stageType));

                var found = false;

                var localDesiredState = EQEntityState.UNKNOWN;
                var localDesiredId = 0L;

                // Keeps the best candidate so far: a higher mapped state replaces it; an equal
                // state replaces it only with a larger id. Example: two candidates mapping to the
                // same state with ids 5 and 9 give 9.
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

                if(found)
                {
                    // The chosen candidate is loaded as a full stage by id before it becomes the
                    // primary stage.
                    val primaryStageFallback = stageByIdFN.apply(localDesiredId);
                    entity.setPrimaryStage(primaryStageFallback);
                    entity.setQEntityState(localDesiredState);
                    return true;
                }
                else
                {
                    // Without any candidate the archived stage stays primary, and the entity shows
                    // its archived state.
                    entity.setPrimaryStage(stage);
                    entity.setQEntityState(desiredQEntityState);
                    return true;
                }
            }

            // Last rule: a newer stage with an equal entity state, or any stage whose state ranks
            // higher, becomes the primary stage.
            if((stageIsNewer && stateIsEqual) || stateIsHigher)
            {
                entity.setQEntityState(desiredQEntityState);
                entity.setPrimaryStage(stage);
                return true;
            }

        }
        return false;
    }


    /**
     * Sets invoice type, VAT percent and tax key from the customer type: INTERNAL gives an
     * internal invoice with 0, EXTERNAL an invoice with 19, SUBCONTRACTOR a credit voucher with 0,
     * any other or missing type UNKNOWN with 19. The tax key is looked up with these values and
     * the customer's subcontractor and company group flags. Without a customer nothing changes.
     */
    private void applyCustomerData(@NonNull final Quotation stage)
    {
        val customer = stage.getCustomer();

        if(null != customer)
        {
            val customerType = MoreObjects.firstNonNull(customer.getCustomerType(), ECustomerType.UNKNOWN);

            final EInvoiceType supposedInvoiceType;
            final BigDecimal supposedVAT;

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

            val taxKey = taxKeyHandler.byInvoiceTypeAndVAT(
                    supposedInvoiceType,
                    supposedVAT,
                    customer.getFlagSubContractorAsExternalServiceAccounting(),
                    customer.getFlagCompanyGroup());

            stage.setFinanceDefaultInvoiceType(supposedInvoiceType);
            stage.setVatPercent(supposedVAT);
            // When no tax key matches, the key is cleared and its value text becomes empty rather
            // than keeping the copied values.
            stage.setFinanceTaxKey(taxKey.orElse(null));
            stage.setFinanceTaxKeyValue(taxKey.map(TaxKey::getTaxKey).orElse(""));
        }
    }


    /**
     * Stores the trimmed archive reason when the request has an archive part; a null reason is
     * stored as empty text, and without an archive part the stage keeps its reason.
     */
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


    /**
     * Copies commission data from the request onto a commissioned or designated stage; without a
     * commission part nothing changes. Flags default to false, the budget relevant flag is always
     * set, the order number is added once, responsible users are replaced, the project is set or
     * cleared, the customer changes only when the id differs, and the contact person is set or
     * cleared, then checked against the resulting customer.
     */
    private void applyCommissionRequestData(@NonNull final StageStateUpdateRequest updateRequest,
                                            @NonNull final Quotation stage)
    {
        val optionalCommission = Optional.ofNullable(updateRequest.getCommission());

        if(optionalCommission.isPresent())
        {
            val commissionUpdateItem = optionalCommission.get();

            val commissionTypeString = commissionUpdateItem.getCommissionType();
            // Unknown commission type text falls back to UNKNOWN.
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

            // The request's addendum number wins; otherwise the next number the helper finds
            // available for the stage is used.
            val addendumNumber = MoreObjects.firstNonNull(
                    commissionUpdateItem.getAddendumNumber(),
                    QEntityHelper.determineAvailableAddendumNumber(stage));

            stage.setAddendumNumber(addendumNumber);

            // The state timestamp is refreshed because this data is applied while the state switch
            // is under way.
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

            // The order number is added only when the stage does not already carry it, compared
            // without regard to case.
            handleOrderNumber(stage, orderNumber);

            /* project */
            val project = (null != projectId) ? projectHandler.byIdFailing(projectId) : null;

            // A null project id clears the project of the stage.
            stage.setProject(project);

            /* responsible users */

            val stageResponsibleUsers = MoreObjects.firstNonNull(
                    stage.getStageResponsibleUsers(),
                    ImmutableSet.<StageResponsibleUser>of());
            // Existing responsible users are detached and the collection cleared before buckets
            // are built, so responsibleBuckets sees no existing users and every requested user
            // becomes a new bucket with null id.
            for(val stageResponsibleUser : stageResponsibleUsers)
            {
                stageResponsibleUser.setQuotation(null);
            }
            stage.getStageResponsibleUsers().clear();

            val qStageResponsibleBuckets = responsibleBuckets(stage, responsibleUserIds);

            stageUserMapper.mergeResponsibleUsers(stage, qStageResponsibleBuckets);

            /* customer */

            val existingCustomer = stage.getCustomer();
            val existingCustomerId = null != existingCustomer
                                     ? existingCustomer.getId()
                                     : null;

            // Example: stage customer 7, request customer 7 gives no change; request 9 loads
            // customer 9, sets it and resets the address to its first valid primary address; a
            // null request id counts as changed but sets nothing, and the contact check then runs
            // without a customer.
            val changedCustomer = !Objects.equals(
                    existingCustomerId,
                    customerId);
            final Customer existingCustomerNext;
            final Long existingCustomerIdNext;

            if(changedCustomer)
            {
                val customer = (null != customerId) ? customerHandler.byIdFailing(customerId) : null;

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
            // A null contact person id clears the contact person.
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
     * Throws a ConflictException when the stage's contact person belongs to a different customer
     * than the one passed in. Nothing is checked when the stage has no contact person or no
     * customer is given. The detail names the contact person field, the requested id and a message
     * with customer id and contact person id, and lists the ids of the customer's contact persons
     * as allowed values.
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

            // Contact person ids are de-duplicated and turned into text for the list of allowed
            // values.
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
     * Applies commission data to an addendum. Unlike applyCommissionRequestData, it takes the
     * execution start from the stage's quotation start or today, reads the budget relevant flag
     * from the request with false as default, validates the addendum number against other addenda,
     * and leaves customer, project, contact person and commission type unchanged. Without a
     * commission part the stage is returned as is.
     */
    @Nonnull
    private Quotation applyAddendumCommissionRequestData(@NonNull final StageStateUpdateRequest updateRequest,
                                                         @NonNull final Quotation stage)
    {
        val optionalCommission = Optional.ofNullable(updateRequest.getCommission());

        if(optionalCommission.isPresent())
        {
            val commissionUpdateItem = optionalCommission.get();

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

            // Rejects an addendum number already used by another stage before anything is written
            // to the stage.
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
            // Responsible users are detached and cleared as in applyCommissionRequestData, so
            // every requested user becomes a new link.
            stage.getStageResponsibleUsers().clear();

            val qStageResponsibleBuckets = responsibleBuckets(stage, responsibleUserIds);

            stageUserMapper.mergeResponsibleUsers(stage, qStageResponsibleBuckets);
        }

        return stage;
    }


    /** Handle the provided [orderNumber], making sure that it is only ever persisted once per stage */
    private void handleOrderNumber(@org.checkerframework.checker.nullness.qual.NonNull final Quotation stage, final String orderNumber) {
        // Creates an empty mutable set first so the stream and the add below work on stages that
        // never had order numbers.
        if (null == stage.getOrderNumbers()) {
            stage.setOrderNumbers(Sets.newHashSet());
        }
        /* Get all existing order numbers */
        final ImmutableSet<String> existingOrderNumbers = stage.getOrderNumbers().stream().map(StageOrderNumber::getOrderNumber).map(StringUtils::lowerCase)
                .filter(StringUtils::isNotBlank).collect(ImmutableSet.toImmutableSet());
        /* Make sure we do not duplicate */
        if (!existingOrderNumbers.contains(StringUtils.lowerCase(orderNumber))) {
            final StageOrderNumber stageOrderNumber = entityFactory.stageOrderNumber();
            stageOrderNumber.setQuotation(stage);
            stageOrderNumber.setOrderNumber(orderNumber);
            stage.getOrderNumbers().add(stageOrderNumber);
        }
    }


    /** Apply the commission data from the update request, if present */
    @Nonnull
    private Quotation applyCommissionCERequestData(@NonNull final StageStateUpdateRequest updateRequest, @NonNull final Quotation stage) {
        /* Update of commission begins here */
        final QStageStateCommissionUpdateItem commissionUpdateItem = updateRequest.getCommission();
        // Applies commission data to a cost estimate and its cost unit. Compared with
        // applyCommissionRequestData it sets no addendum number, flags, project, customer or
        // commission type, and the contact person is set or cleared without a customer check.
        if (null != commissionUpdateItem) {
            final LocalDate commissionDate = commissionUpdateItem.getCommissionDate();
            final String orderDescriptionCustomer = StringUtils.trimToEmpty(commissionUpdateItem.getOrderDescriptionCustomer());
            final String orderNumber = StringUtils.trimToEmpty(commissionUpdateItem.getOrderNumber());
            final BigDecimal orderValue = commissionUpdateItem.getOrderValue();
            final LocalDate projectExecutionEndDate = commissionUpdateItem.getProjectExecutionEndDate();
            final Long contactPersonId = commissionUpdateItem.getContactPersonId();
            final List<Long> responsibleUserIds = MoreObjects.firstNonNull(commissionUpdateItem.getResponsibleUserIds(), ImmutableList.of());
            stage.setStageStateSince(DateTimeHelper.now());
            stage.setCommissionDate(commissionDate);
            stage.setProjectExecutionEndDate(projectExecutionEndDate);
            stage.setOrderValue(orderValue);
            stage.setOrderDescriptionCustomer(orderDescriptionCustomer);
            /** Handle the [orderNumber], making sure that it is only ever persisted once per stage */
            handleOrderNumber(stage, orderNumber);
            /* Detach the current responsible users before they are replaced */
            Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.<StageResponsibleUser>of());
            for (StageResponsibleUser stageResponsibleUser : stageResponsibleUsers) {
                stageResponsibleUser.setQuotation(null);
            }
            stage.getStageResponsibleUsers().clear();
            final Iterable<StageResponsibleBucket> qStageResponsibleBuckets = responsibleBuckets(stage, responsibleUserIds);
            stageUserMapper.mergeResponsibleUsers(stage, qStageResponsibleBuckets);
            final ContactPerson contactPerson = null != contactPersonId
                    ? contactPersonHandler.byIdFailing(contactPersonId)
                    : null;
            stage.setContactPerson(contactPerson);
        }
        return stage;
    }


    /**
     * Switches the current stage to currentStageState, then copies it with positions into a fresh
     * stage of stageTypeNew in newStateState, returning old stage, new stage and the map from old
     * to new positions. The copy keeps the current stage's origin, falling back to the factory
     * default. Unlike createStage, no parent is set and no values are cleared afterwards.
     */
    @Nonnull
    private StageSwitchResult switchStateWithCopy(@NonNull final Quotation stageCurrent, @NonNull final EQStageState currentStageState,
            @NonNull final EQStageType stageTypeNew, @NonNull final EQStageState newStateState) {
        /* Switch state of current stage, then copy it */
        switchStateWithoutCopy(stageCurrent, currentStageState);
        /* Is this a regular merge, or a merge where the addendum number must be reset? */
        final boolean resetAddendumNumber = EQStageType.COMMISSION__ADDENDUM == stageTypeNew
                || EQStageType.COST_UNIT__ADDENDUM == stageTypeNew;
        final Quotation stageNew = entityFactory.stage();
        final EStageOrigin supposedOrigin = MoreObjects.firstNonNull(stageCurrent.getOrigin(), stageNew.getOrigin());
        stageNew.setOrigin(supposedOrigin);
        // The true argument copies positions; resetAddendumNumber is set for the two addendum
        // target types.
        final StageMergeResult stageMergeResult = mapper.mergeInto(stageCurrent, stageNew, stageTypeNew, true, resetAddendumNumber);
        final Quotation stageMerged = stageMergeResult.getStage();
        final Map<QuotationPosition, QuotationPosition> positionMap = stageMergeResult.getPositionMap();
        // The type is set again after the merge, so the result has the target type regardless of
        // what the merge copied.
        stageMerged.setStageType(stageTypeNew);
        /* Switch state of new stage and return that */
        switchStateWithoutCopy(stageMerged, newStateState);
        stageCalculators.standard().calculateAndApply(stageNew);
        return StageSwitchResult.of(stageCurrent, stageNew, positionMap);
    }


    /**
     * Sets the state and stamps the current time as state-since; nothing is persisted here.
     */
    @Nonnull
    private Quotation switchStateWithoutCopy(@NonNull final Quotation stage, @NonNull final EQStageState newStateState) {
        stage.setStageState(newStateState);
        stage.setStageStateSince(DateTimeHelper.now());
        return stage;
    }


    /**
     * Flag the stage for ER2 export
     *
     * @param stage
     *         stage to flag
     *
     * @return stage flagged for export to ER2
     */
    @Nonnull
    private Quotation dirtyER2(@NonNull final Quotation stage) {
        // Resets the export marker so the stage is exported again: state NOT_EXPORTED, empty path
        // and no export time.
        stage.setEr2ExportState(EER2ExportState.NOT_EXPORTED);
        stage.setEr2ExportedToPath("");
        stage.setEr2ExportedOn(null);
        return stage;
    }


    /**
     * Proposes a Q-number only for stages without one. Inquiries in TEMPORARY or ACTIVE reuse the
     * entity's number unchanged; TEMPORARY calculations, quotations, commissions, addenda, cost
     * unit and cost estimate types get the next stage number derived from the entity number and
     * the type. Every other case returns empty, and callers then keep the current number.
     */
    @Nonnull
    private Optional<String> validateQNumber(@NonNull final Quotation stage) {
        final EQStageType stageType = stage.getStageType();
        final EQStageState stageState = stage.getStageState();
        final String stageNumberString = stage.getQNumber();
        if (StringUtils.isBlank(stageNumberString)) {
            /* Depending on the type of the stage, make sure that a new Q-number is assigned */
            final boolean isInquiryTemporary = stageType == EQStageType.INQUIRY && stageState == EQStageState.TEMPORARY;
            final boolean isInquiryActive = stageType == EQStageType.INQUIRY && stageState == EQStageState.ACTIVE;
            final boolean isCalculationTemporary = stageType == EQStageType.CALCULATION && stageState == EQStageState.TEMPORARY;
            final boolean isQuotation = stageType == EQStageType.QUOTATION;
            final boolean commission = stageType == EQStageType.COMMISSION;
            final boolean addendum = Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);
            final boolean costUnit = Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType);
            final boolean costEstimate = stageType == EQStageType.COMMISSION__COST_ESTIMATE;
            if (isInquiryTemporary || isInquiryActive) {
                final QEntity qEntity = stage.getQEntity();
                final String qNumberString = qEntity.getQNumber();
                return Optional.of(qNumberString);
            } else if (isCalculationTemporary || isQuotation || costUnit || addendum || commission || costEstimate) {
                final QEntity qEntity = stage.getQEntity();
                final String qNumberString = qEntity.getQNumber();
                // The service derives the stage number from the entity number and the stage type;
                // the static format turns it into text.
                final StageNumber stageNumber = qNumberService.determineNextQNumber(qNumberString, stageType);
                final String entityNumber = QNumberService.format(stageNumber);
                return Optional.of(entityNumber);
            }
        }
        return Optional.empty();
    }


    /**
     * Create new stage of the type [newStageCandidate] based off the previous [stageCurrent]
     *
     * Will:<ul> <li>Update {@link de.minerel.erp.service.model.jpa.quotation.QEntity}</li> <li>Assign new Q-Number if required</li> </ul>
     *
     * @param id
     *         ID of the stage to use as base for further processing
     * @param newStageCandidate
     *         the translation of {@link EQStageType}
     * @param flagCopyPositions
     *         if true; all applicable sub-positions of [stageCurrent] will be copied
     *
     * @return newly persisted {@link StageCommon}
     */
    @Override
    @Transactional
    @Nonnull
    public StageCommon createStageByStageId(final long id, @NonNull final String newStageCandidate, final boolean flagCopyPositions) {
        // Nothing is created when the type stays the same and the old type is not in
        // STAGE_COPY_ALLOWED_TYPES; the stage is then returned unchanged. Positions are copied
        // only when requested and the old type is in STAGE_COPY_POSITION_TYPES. The primary stage
        // is read before creation, for the addendum subject of the cover letter.
        final Quotation stageCurrent = stageHandler.byIdFailing(id);
        final QEntity entity = stageCurrent.getQEntity();
        final Quotation primaryStage = entity.getPrimaryStage();
        final EQStageType stageTypeOld = stageCurrent.getStageType();
        final EQStageType stageTypeNew = EQStageType.lookup(newStageCandidate, EQStageType.UNKNOWN);
        /* Check if we need to and are able to proceed */
        final boolean stageSwitch = stageTypeOld != stageTypeNew;
        final boolean stageCopy = EQStageType.STAGE_COPY_ALLOWED_TYPES.contains(stageTypeOld);
        final boolean stageCopyPositions = flagCopyPositions && EQStageType.STAGE_COPY_POSITION_TYPES.contains(stageTypeOld);
        /* Is this a regular merge, or a merge where the addendum number must be reset? */
        final boolean resetAddendumNumber = EQStageType.COMMISSION__ADDENDUM == stageTypeNew
                || EQStageType.COST_UNIT__ADDENDUM == stageTypeNew;
        /* Skip further processing if we do not need to create or switch a new stage */
        if (!stageSwitch && !stageCopy) {
            return mapper.mapToCommon(stageBucket(stageCurrent));
        }
        /* Create and post-process the stage */
        final Quotation createdStage = createStage(stageCurrent, stageTypeNew, stageCopyPositions, resetAddendumNumber);
        // The cover letter is initialised only when a new number was assigned, inside the same
        // callback, because its subject contains the number.
        validateQNumber(createdStage).ifPresent((item) -> {
            createdStage.setQNumber(item);
            if (Boolean.TRUE != createdStage.getAliasChanged()) {
                createdStage.setAlias(item);
            }
            final Map<Pair<EBoilerPlateKey, EQStageType>, String> boilerPlates =
                    boilerPlateHandler.byKeysAsMap(ImmutableSet.copyOf(EBoilerPlateKey.values()));
            validateOrInitCoverLetter(createdStage, primaryStage, boilerPlates);
        });
        // Ensures a quotation number on the new stage before it is first persisted.
        StageHelper.ensureQuotationNumber(createdStage);
        // Order matters: persist, record history, refresh the entity, then create the folder,
        // which uses the persisted stage and entity numbers.
        final Quotation createdStageUpdated = updateAndEmitChangeMessage(createdStage);
        historyItemRoute.persistChanges(createdStageUpdated);
        refreshQEntity(createdStageUpdated);
        createCostUnitFolder(createdStageUpdated);
        if (EQStageType.COMMISSION__COST_ESTIMATE == stageTypeNew) {
            /* KLUDGE Assure that the next stage is a cost unit stage of a cost estimate */
            final Quotation createdSecondaryStage = createStage(createdStageUpdated, EQStageType.COMMISSION__COST_UNIT__CE, false, false);
            createdSecondaryStage.setStageState(EQStageState.DESIGNATED_COST_UNIT);
            createdSecondaryStage.setStageStateSince(DateTimeHelper.now());
            createdSecondaryStage.setQNumber(createdStageUpdated.getQNumber());
            createdSecondaryStage.setAlias(createdStageUpdated.getAlias());
            createdSecondaryStage.setAliasChanged(createdStageUpdated.getAliasChanged());
            createdSecondaryStage.setQuotationNumber(createdStageUpdated.getQuotationNumber());
            final Quotation createdSecondaryStageUpdated = updateAndEmitChangeMessage(createdSecondaryStage);
            historyItemRoute.persistChanges(createdSecondaryStageUpdated);
        }
        return mapper.mapToCommon(stageBucket(createdStageUpdated));
    }


    /**
     * Creates a stage of the target type from an existing one: the mapper copies data and
     * optionally positions into a factory stage, postProcessMerge sets type, TEMPORARY state and
     * parent and clears type-specific values, and sums are recalculated. Nothing is persisted
     * here.
     */
    @Nonnull
    private Quotation createStage(@NonNull final Quotation stageCurrent, @NonNull final EQStageType stageTypeNew, final boolean stageCopyPositions,
            final boolean resetAddendumNumber) {
        final Quotation stageNew = entityFactory.stage();
        final StageMergeResult stageMergeResult = mapper.mergeInto(stageCurrent, stageNew, stageTypeNew, stageCopyPositions, resetAddendumNumber);
        final Quotation stageMerged = stageMergeResult.getStage();
        final Quotation stagePostProcessed = postProcessMerge(stageCurrent, stageMerged, stageTypeNew);
        stageCalculators.standard().calculateAndApply(stagePostProcessed);
        return stagePostProcessed;
    }


    /**
     * Returns a {@link StageListCommon} containing [a] all strengthened version(s) and [b] addendums of the stage identified
     * by [stageId]
     *
     * @param stageId
     *         id of the stage to find
     *
     * @return a response containing all stages that can be numbered by version-addon, i.e. in human readable form V25.1,
     * V25.2, etc.
     */
    @Override
    @Transactional(readOnly = true)
    public StageListCommon versionStagesByStageId(@NonNull final Long stageId) {
        // Looks only at direct children, keeping those whose type is in VERSIONABLE_CHILDS and
        // whose state is in VERSIONABLE_CHILD_STATES, and maps them to a list response.
        final Quotation stage = stageHandler.byIdFailing(stageId);
        final Set<Quotation> children = MoreObjects.firstNonNull(stage.getChildren(), ImmutableSet.<Quotation>of()).stream()
                .filter(item -> Iterables.contains(EQStageType.VERSIONABLE_CHILDS, item.getStageType()))
                        /* Do not include archived childs */
                .filter(item -> Iterables.contains(EQStageState.VERSIONABLE_CHILD_STATES, item.getStageState()))
                .collect(ImmutableSet.toImmutableSet());
        return mapper.mapToList(children, false);
    }


    /**
     * Creates a new version of a versionable stage and, optionally, of chosen stages of the same
     * entity. Non-versionable types return the stage unchanged. Copies get version max plus one,
     * start TEMPORARY today, and originals are frozen with the grace period as end date. Included
     * stages have their position references redirected to the new main version; active commission
     * addenda of the stage and active cost unit addenda of the entity are versioned too. Parents
     * are set at the end, then all copies persisted.
     */
    @Transactional
    @Override
    @Nonnull
    public StageCommon createVersionByStageId(final long id,
                                              @NonNull final StageVersionUpdateRequest stageVersionUpdateRequest) {

        // Defaults: cross-version order value off, and a grace period of today, so originals end
        // today when no date is given.
        final var flagCrossVersionOrderValue = firstNonNull(stageVersionUpdateRequest.getFlagCrossVersionOrderValue(), FALSE);
        final var gracePeriod = firstNonNull(stageVersionUpdateRequest.getGracePeriodDate(), today());

        final Quotation stageCurrent = this.stageHandler.byIdFailing(id);
        final EQStageType stageTypeCurrent = stageCurrent.getStageType();

        final boolean versionPossible = Iterables.contains(EQStageType.VERSIONABLE, stageTypeCurrent);

        if (versionPossible) {
            final QEntity entity = stageCurrent.getQEntity();
            final Iterable<Quotation> all = firstNonNull(entity.getStages(), ImmutableSet.of());

            // Lookup by id for the requested include ids; only stages of the same entity can be
            // included.
            final Map<Long, Quotation> allById = Streams.stream(all).collect(toImmutableMap(Quotation::getId, item -> item));

            // Example: versions 1 and 2 already exist, so currentVersion is 2; every original is
            // stamped 2 and every copy gets 3. Without any version the originals get 0 and the
            // copies 1.
            final Integer currentVersion = stageHandler.maxVersion(entity.getId()).orElse(0);

            final StageVersionResult stageVersionResult = createVersion(stageCurrent, currentVersion, gracePeriod, flagCrossVersionOrderValue);
            final Quotation stageVersioned = stageVersionResult.getStageVersioned();
            final Map<QuotationPosition, QuotationPosition> stageVersionedPositionMap = stageVersionResult.getPositionMap();
            // The original is persisted after createVersion stamped its version and froze its
            // dates.
            updateAndEmitChangeMessage(stageCurrent);

            final Quotation stageVersionedUpdated = stageHandler.update(stageVersioned);
            this.historyItemRoute.persistChanges(stageVersionedUpdated);
            this.refreshQEntity(stageVersionedUpdated);

            final Map<Quotation, Quotation> versionedStages = newLinkedHashMap();
            final Map<Quotation, StageVersionResult> versionedChildStage = newLinkedHashMap();

            // Ids that do not belong to a stage of the entity are skipped by the null check below.
            final Set<Long> includeStageIds = copyOf(firstNonNull(stageVersionUpdateRequest.getIncludeStageIds(), ImmutableList.of()));

            for (final Long includeStageId : includeStageIds) {
                final Quotation childStage = allById.get(includeStageId);
                if (null == childStage) {
                    continue;
                }
                final StageVersionResult childStageVersionedResult = createVersion(childStage, currentVersion, gracePeriod, flagCrossVersionOrderValue);
                final Quotation childStageVersioned = childStageVersionedResult.getStageVersioned();
                final Map<QuotationPosition, QuotationPosition> childStageVersionedPositionMap = childStageVersionedResult.getPositionMap();

                // Inverts the copy map so each copied position leads back to its original.
                final Map<QuotationPosition, QuotationPosition> childStageVersionedPositionMapInversed = childStageVersionedPositionMap
                        .entrySet()
                        .stream()
                        .collect(toMap(Map.Entry::getValue, Map.Entry::getKey));

                final Set<QuotationPosition> versionedStagePositions = firstNonNull(childStageVersioned.getQuotationPositions(), ImmutableSet.of());
                // Redirects references to the new main version. Example: a child position C
                // references main position M; after copying, C' references M', the copy of M. A
                // reference to a position outside the main stage finds no entry and becomes null.
                for (final QuotationPosition versionedStagePosition : versionedStagePositions) {
                    final QuotationPosition quotationPosition = childStageVersionedPositionMapInversed.get(versionedStagePosition);
                    final QuotationPosition referencePosition = quotationPosition.getReferencePosition();
                    final QuotationPosition referencePositionNew = stageVersionedPositionMap.get(referencePosition);
                    versionedStagePosition.setReferencePosition(referencePositionNew);
                }

                // The copy points back to its original as reference; its parent is recorded in the
                // map and assigned after the loops.
                childStageVersioned.setReference(childStage);
                versionedStages.put(childStageVersioned, stageVersionedUpdated);
                versionedChildStage.put(childStage, childStageVersionedResult);
            }

            // Only direct children that are ACTIVE commission addenda are versioned together with
            // the main stage.
            final Set<Quotation> childrenOfTypeAddendum = firstNonNull(stageCurrent.getChildren(), ImmutableSet.<Quotation>of())
                    .stream()
                    .filter(item -> item.getStageType() == EQStageType.COMMISSION__ADDENDUM)
                    .filter(item -> item.getStageState() == EQStageState.ACTIVE)
                    .collect(toImmutableSet());

            for (final Quotation addendum : childrenOfTypeAddendum) {
                final StageVersionResult addendumVersionResult = createVersion(addendum, currentVersion, gracePeriod, flagCrossVersionOrderValue);
                final Quotation addendumCurrent = addendumVersionResult.getStageOriginal();
                updateAndEmitChangeMessage(addendumCurrent);
                final Quotation addendumVersioned = addendumVersionResult.getStageVersioned();
                addendumVersioned.setReference(addendum);
                versionedStages.put(addendumVersioned, stageVersionedUpdated);
            }

            // Active cost unit addenda are taken from the whole entity, not only from the children
            // of the current stage.
            final Set<Quotation> childrenOfTypeCostUnitAddendum = Streams.stream(all)
                    .filter(item -> item.getStageType() == EQStageType.COST_UNIT__ADDENDUM)
                    .filter(item -> item.getStageState() == EQStageState.ACTIVE)
                    .collect(toImmutableSet());

            for (final Quotation addendum : childrenOfTypeCostUnitAddendum) {
                final Quotation supposedParentCostUnit = addendum.getParent();

                final Quotation newParent;
                final EQStageType newStageType;

                // A cost unit addendum follows its parent cost unit when that cost unit was
                // versioned above; otherwise it is attached to the new main version and becomes a
                // COMMISSION__ADDENDUM.
                if (versionedChildStage.containsKey(supposedParentCostUnit)) {
                    newParent = versionedChildStage.get(supposedParentCostUnit).getStageVersioned();
                    newStageType = addendum.getStageType();
                } else {
                    newParent = stageVersioned;
                    newStageType = EQStageType.COMMISSION__ADDENDUM;
                }
                final StageVersionResult addendumVersionResult = createVersion(addendum, currentVersion, gracePeriod, flagCrossVersionOrderValue);
                final Quotation addendumCurrent = addendumVersionResult.getStageOriginal();
                updateAndEmitChangeMessage(addendumCurrent);
                final Quotation addendumVersioned = addendumVersionResult.getStageVersioned();
                addendumVersioned.setReference(addendum);
                addendumVersioned.setParent(newParent);
                addendumVersioned.setStageType(newStageType);
                versionedStages.put(addendumVersioned, newParent);
            }

            //NOTE: set correct parent
            versionedStages.forEach(Quotation::setParent);

            //NOTE: persist
            stageHandler.update(versionedStages.keySet());

            // The main version is persisted once more after its children were attached, and the
            // response shows it.
            final Quotation stageReUpdated = updateAndEmitChangeMessage(stageVersionedUpdated);
            return this.mapper.mapToCommon(this.stageBucket(stageReUpdated));

        } else {
            return this.mapper.mapToCommon(this.stageBucket(stageCurrent));
        }
    }


    /**
     * Copies a stage with positions into a new version, keeping type, number, alias, origin,
     * addendum number and end date. The copy starts TEMPORARY with today as execution start and
     * version currentVersion plus one. The original is stamped with currentVersion and frozen: a
     * missing start date takes the commission date, and end date and grace period date become
     * gracePeriod. Neither stage is persisted here.
     */
    @Nonnull
    private StageVersionResult createVersion(@NonNull final Quotation stage,
                                             @NonNull final Integer currentVersion,
                                             @NonNull final LocalDate gracePeriod,
                                             @NonNull final Boolean flagCrossVersionOrderValue) {

        final EQStageType stageTypeNew = stage.getStageType();
        final EStageOrigin sourceOrigin = stage.getOrigin();
        final Quotation stageNew = this.entityFactory.stage();
        final StageMergeResult stageMergeResult = this.mapper.mergeInto(stage, stageNew, stageTypeNew, true, false);
        final Quotation stageMerged = stageMergeResult.getStage();
        final Map<QuotationPosition, QuotationPosition> positionMap = stageMergeResult.getPositionMap();

        stageMerged.setQNumber(stage.getQNumber());
        stageMerged.setAlias(stage.getAlias());

        stageMerged.setStageType(stageTypeNew);
        stageMerged.setStageState(TEMPORARY);
        stageMerged.setProjectExecutionStartDate(today());
        stageMerged.setProjectExecutionEndDate(stage.getProjectExecutionEndDate());
        stage.setVersion(currentVersion);
        stage.setVersionSince(now());

        stageMerged.setVersion(1 + currentVersion);
        stageMerged.setVersionSince(now());

        stage.setFlagCrossVersionOrderValue(flagCrossVersionOrderValue);
        stageMerged.setFlagCrossVersionOrderValue(flagCrossVersionOrderValue);

        //NOTE: retain origin
        stageMerged.setOrigin(sourceOrigin);

        // For every origin other than QUANTE_V1 the copy's quotation number is the original's
        // Q-number; for QUANTE_V1 the merged value stays.
        if (sourceOrigin != EStageOrigin.QUANTE_V1) {
            stageMerged.setQuotationNumber(stage.getQNumber());
        }

        stageMerged.setAddendumNumber(stage.getAddendumNumber());

        // freeze
        if (null == stage.getProjectExecutionStartDate()) {
            stage.setProjectExecutionStartDate(stage.getCommissionDate());
        }
        stage.setProjectExecutionEndDate(gracePeriod);
        stage.setGracePeriodDate(gracePeriod);

        // Only the copy is recalculated; the original keeps its sums.
        stageCalculators.standard().calculateAndApply(stageMerged);

        return StageVersionResult.of(stage, stageMerged, positionMap);
    }


    /**
     * Prepares a freshly merged stage: TEMPORARY state, parent set to the source, values cleared
     * depending on types, and the grid lock taken from DEFAULT_LOCKED_STAGE_TYPE. Addendum targets
     * lose commission, order, discount, address and submission data. Cost unit targets start with
     * no order numbers; cost estimate targets get manual sorting, percentages from the application
     * config and empty descriptions.
     */
    @Nonnull
    private Quotation postProcessMerge(@NonNull final Quotation stageFrom,
                                       @NonNull final Quotation stageCreated,
                                       @NonNull final EQStageType stageTypeNew) {

        final EQStageType stageTypeOld = stageFrom.getStageType();

        stageCreated.setStageType(stageTypeNew);
        stageCreated.setStageState(TEMPORARY);
        stageCreated.setStageStateSince(now());

        stageCreated.setParent(stageFrom);

        // Addenda start without an addendum number; it is assigned when the addendum is
        // commissioned.
        if (Iterables.contains(EQStageType.ADDENDUM_TYPES, stageTypeNew)) {
            stageCreated.setAddendumNumber(null);
            stageCreated.setOrderValue(null);
            stageCreated.setOrderValueEstimate(null);
            stageCreated.setBudgetAllowedOverdraftPercent(null);
            stageCreated.setBudgetAllowedOverdraftValue(null);
            stageCreated.setCommissionDate(null);
            stageCreated.setFlagMeasurementWithoutCommissionNumberAllowed(false);
            stageCreated.setQuotationSubmissionType(EQuotationSubmissionType.UNKNOWN);
            stageCreated.setGeneralDiscount(BigDecimal.ZERO);
            stageCreated.setSubmissionOfBidDate(null);
            stageCreated.setSubProject(null);
            stageCreated.setFlagDiscountFeePositions(false);
            stageCreated.setAddress(null);
            stageCreated.setAgentAddress(null);
            stageCreated.setAgentInvoiceAddress(null);
            stageCreated.setCustomerInvoiceAddress(null);
        }

        // Order values, overdraft and discounts are kept only when copying from a cost estimate
        // into another type. Example: calculation to quotation clears them; cost estimate to CE
        // cost unit keeps them; cost estimate to cost estimate clears them.
        if (EQStageType.COMMISSION__COST_ESTIMATE != stageTypeOld || EQStageType.COMMISSION__COST_ESTIMATE == stageTypeNew) {
            stageCreated.setOrderValue(null);
            stageCreated.setOrderValueEstimate(null);
            stageCreated.setBudgetAllowedOverdraftPercent(null);
            stageCreated.setBudgetAllowedOverdraftValue(null);
            stageCreated.setGeneralDiscount(BigDecimal.ZERO);
            stageCreated.setOtherDiscount(BigDecimal.ZERO);
        }

        if (EQStageType.COMMISSION__COST_UNIT == stageTypeNew) {
            stageCreated.setFlagDiscountFeePositions(false);
            stageCreated.setOrderNumbers(Sets.newHashSet());
        }

        if (EQStageType.COMMISSION__COST_ESTIMATE == stageTypeNew) {
            stageCreated.setSubmissionOfBidDate(null);
            stageCreated.setBindingPeriodDate(null);
            stageCreated.setCommissionDate(null);
            stageCreated.setFlagDiscountFeePositions(false);
            stageCreated.setStagePositionSortOption(EStagePositionSortOption.MANUAL);
            stageCreated.setQuotationSubmissionType(EQuotationSubmissionType.UNKNOWN);
            stageCreated.setFlagMeasurementWithoutCommissionNumberAllowed(false);
            stageCreated.setMaterialPercentageMin(applicationConfig.getStageMaterialPercentageMin());
            stageCreated.setMaterialPercentageStandard(applicationConfig.getStageMaterialPercentageStandard());
            stageCreated.setWagePercentageMin(applicationConfig.getStageWagePercentageMin());
            stageCreated.setWagePercentageStandard(applicationConfig.getStageWagePercentageStandard());
            stageCreated.setOrderDescriptionCustomer("");
            stageCreated.setOrderDescriptionInternal("");
            stageCreated.setOrderNumbers(Sets.newHashSet());
        }

        final boolean lockedState = EQStageType.DEFAULT_LOCKED_STAGE_TYPE.contains(stageTypeNew);
        // Types in DEFAULT_LOCKED_STAGE_TYPE start with a locked position grid, all others
        // unlocked.
        stageCreated.setFlagPositionGridLocked(lockedState);

        return stageCreated;
    }


    @Nonnull
    private Quotation updateAndEmitChangeMessage(@NonNull final Quotation stage) {
        // Persists, lets the post-update calculators adjust the persisted stage, and persists
        // again so their results are stored; the change message carries the stage returned by the
        // first update.
        Quotation stageUpdated = this.stageHandler.update(stage);
        this.stageCalculators.postUpdate().calculateAndApply(stageUpdated);
        this.stageHandler.update(stageUpdated);

        // The listener in this class reacts by marking the stage's measurements as not indexed.
        this.applicationEventPublisher.publishEvent(StageChangeMessage.of(this, stageUpdated));
        return stageUpdated;
    }


    @Nonnull
    private QEntity updateAndEmitChangeMessage(@NonNull final QEntity entity) {
        // The returned entity is the handler's update result; callers keep working with it.
        final QEntity entityupdated = this.entityHandler.update(entity);
        this.applicationEventPublisher.publishEvent(EntityChangeMessage.of(this, entity));
        return entityupdated;
    }


    /**
     * Receives every StageChangeMessage, including the ones this class publishes, and asks the
     * measurement handler to mark measurements of that stage id as not indexed.
     */
    @Override
    public void onApplicationEvent(@NonNull final StageChangeMessage changeMessage) {
        final Quotation stage = changeMessage.getEntity();
        this.measurementHandler.markNotIndexed(stage.getId());
    }


    /**
     * Turns the requested notify user ids into buckets. Nulls and duplicates are dropped and users
     * loaded; users not yet linked get a bucket with null id, meaning a new link, and users
     * already linked get a bucket with the existing link id. Linked users missing from the request
     * get no bucket. Example: existing {A, B}, request [B, C, null] gives C new and B with its
     * link id.
     */
    @Nonnull
    private Iterable<StageNotifyBucket> stageNotifyBuckets(@NonNull final Quotation quotation,
                                                           @NonNull final StageUpdateRequest updateRequest) {

        final Iterable<Long> notifyUserIDs = firstNonNull(updateRequest.getNotifyUserIds(), ImmutableList.<Long>of())
                .stream()
                .filter(Objects::nonNull)
                .collect(toImmutableSet());

        final Iterable<User> notifyUsers = this.userHandler.allByIds(notifyUserIDs);

        final Set<StageNotifyUser> existingStageNotifyUsers = firstNonNull(quotation.getStageNotifyUsers(), ImmutableSet.of());

        final Map<User, StageNotifyUser> existingNotifyUserByUser = MapsHelper.mapFirst(existingStageNotifyUsers, StageNotifyUser::getUser);
        final Set<User> existingNotifyUsers = existingNotifyUserByUser.keySet();

        final Sets.SetView<User> toBeAdded = Sets.difference(copyOf(notifyUsers), existingNotifyUsers);
        final Sets.SetView<User> toBeUpdated = Sets.intersection(copyOf(notifyUsers), existingNotifyUsers);

        final ImmutableList.Builder<StageNotifyBucket> bucketBuilder = ImmutableList.builder();

        for (final User user : toBeAdded) {
            bucketBuilder.add(StageNotifyBucket.of(null, quotation, user));
        }

        for (final User user : toBeUpdated) {
            final StageNotifyUser stageNotifyUser = existingNotifyUserByUser.get(user);
            bucketBuilder.add(StageNotifyBucket.of(stageNotifyUser.getId(), quotation, user));
        }

        return bucketBuilder.build();
    }


	@Nonnull
	private Iterable<StageResponsibleBucket> responsibleBuckets(@NonNull final Quotation quotation, @NonNull final Iterable<Long> responsibleUserIDs)
	{
		// Same scheme as stageNotifyBuckets for responsible users. Callers that cleared the
		// stage's responsible users before the call, as the commission methods do, get only new
		// buckets.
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
			@Nonnull
			final StageResponsibleUser stageResponsibleUser = existingResponsibleUserByUser.get(user);
			bucketBuilder.add(StageResponsibleBucket.of(stageResponsibleUser.getId(), quotation, user));
		}

		return bucketBuilder.build();
	}


	@Nonnull
	private Iterable<StageSignatureBucket> signatureBuckets(@NonNull final Quotation quotation, @NonNull final StageUpdateRequest updateRequest)
	{
		// Same scheme as stageNotifyBuckets for signature users, read from the request's signature
		// user ids.
		@Nonnull
		final Iterable<Long> userIds =
				MoreObjects.firstNonNull(updateRequest.getSignatureUserIds(), ImmutableList.<Long>of())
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
		// One bucket per supplement item, carrying the item id, so items without id are new and
		// the others update existing lines.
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
								// Origin text is trimmed and looked up, with UNKNOWN as fallback
								// for missing or unknown values.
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
		// A fresh inquiry starts TEMPORARY with fixed defaults: most flags off, constant company
		// wage on, and squads allowed to create release orders.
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

		// A new entity is created for every inquiry and receives the inquiry as its first stage.
		@Nonnull
		final QEntity entity = this.entityFactory.qEntity();

		@Nullable
		final Long customerId = updateRequest.getCustomerId();
		@Nullable
		final Customer customer = (null != customerId) ? this.customerHandler.byIdFailing(customerId) : null;

		// Without a customer the alias shows "n/a" in place of the name.
		@NonNull
		final String customerName = (null != customer) ? customer.getName() : "n/a";

		// The alias contains the customer name and the current time converted by the date time
		// helper service into German date-time text; it stands in until the inquiry gets a
		// Q-number.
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
		// New inquiries default to AUTOMATIC position sorting; update defaults to NONE instead.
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

		// Buckets are built against the new, unsaved stage, which has no linked users yet, so
		// every requested user becomes a new link.
		@Nonnull final Iterable<StageNotifyBucket> stageNotifyBuckets = this.stageNotifyBuckets(stage, updateRequest);
		@Nonnull
		final List<Long> responsibleUserIDs = MoreObjects.firstNonNull(updateRequest.getResponsibleUserIds(), ImmutableList.of());
		@Nonnull final Iterable<StageResponsibleBucket> stageResponsibleBuckets = this.responsibleBuckets(stage, responsibleUserIDs);
		@Nonnull final Iterable<StageSignatureBucket> stageSignatureBuckets = this.signatureBuckets(stage, updateRequest);

		@Nonnull final Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets = this.invoiceSupplementBuckets(stage, updateRequest);

		@Nonnull final Iterable<StageOrderNumberBucket> orderNumberBuckets = this.orderNumberBuckets(stage, updateRequest);

		// The entity starts in INQUIRY_TEMPORARY with the inquiry alias, the customer, the
		// commission type and only this stage.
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
			// A mutable set is needed because the inquiry is added right below.
			entityMerged.setStages(Sets.newHashSet());
		}
		entityMerged.getStages().add(stage);

		// relate to each other
		stage.setQEntity(entityMerged);

		// Merges the request fields and all buckets into the stage, which already points to its
		// entity.
		@Nonnull final Quotation stageMerged = this.mapper.mergeStage(stageUpdateBucket);

		// handle positions
		@Nonnull
		final List<StagePositionUpdateItem> positions = MoreObjects.firstNonNull(updateRequest.getPositions(), ImmutableList.of());
		// Positions are wrapped without reference positions or children; position type defaults to
		// STANDARD and alternative type to UNKNOWN.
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

		@Nonnull final QStagePositionsUpdateBucket qStagePositionsUpdateBucket = QStagePositionsUpdateBucket.of(stageMerged, positionUpdateBuckets);

		// Positions are merged into the stage before sums are calculated.
		this.mapper.mergePositions(qStagePositionsUpdateBucket);

		// apply also sums & calculations
		this.stageCalculators.standard().calculateAndApply(stageMerged);

		// persist the entity
		@Nonnull final QEntity entityUpdated = this.updateAndEmitChangeMessage(entityMerged);

		// add virtual alias and q-number - we don't have it yet!
		stageMerged.setQNumber("");
		// The alias is marked as not set by the user, so later numbering may replace it once the
		// inquiry leaves TEMPORARY.
		stageMerged.setAlias(inquiryAlias);
		stageMerged.setAliasChanged(false);

		// The stage is persisted only after the entity, so it refers to a stored entity.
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


  @Nonnull
  @Override
  @Transactional
  public StageCommon update(@NonNull final Long id, @NonNull final StageUpdateRequest updateRequest) {

    // Applies a full stage edit. It resolves referenced records, builds buckets and merges them;
    // for non-inquiry stages it merges positions with reference and change-in-quantity checks,
    // recalculates and refreshes the cover letter. Then base validation, numbering, persistence,
    // history, entity remarks and entity refresh follow. Finally, position snapshots before and
    // after are compared to create stage propagations for dependent stages.
    final Quotation stage = this.stageHandler.byIdFailing(id);

    final QEntity entity = stage.getQEntity();

    final Quotation primaryStage = entity.getPrimaryStage();

    final Set<Quotation> stages = MoreObjects.firstNonNull(
      entity.getStages(),
      ImmutableSet.of()
    );

    // Taken before anything is merged, so both history and propagation compare against the stored
    // state.
    final StageHistorySnapShot stageHistorySnapShotInit = this.historyItemRoute.snapShot(stage);

    final Long customerId = updateRequest.getCustomerId();
    final Customer customer = null != customerId ? this.customerHandler.byIdFailing(customerId) : null;

    final Long contactPersonId = updateRequest.getContactPersonId();
    final ContactPerson contactPerson =
      null != contactPersonId
        ? this.contactPersonHandler.byIdFailing(contactPersonId)
        : null;

    final Long addressId = updateRequest.getAddressId();
    final Address address =
      null != addressId
        ? this.addressHandler.byIdFailing(addressId)
        : null;

    final Long customerInvoiceId = updateRequest.getCustomerInvoiceId();
    final Customer customerInvoice = null != customerInvoiceId ? this.customerHandler.byIdFailing(customerInvoiceId) : null;

    final Long invoiceCustomerAddressId = updateRequest.getCustomerInvoiceAddressId();
    final Address invoiceCustomerAddress =
      null != invoiceCustomerAddressId
        ? this.addressHandler.byIdFailing(invoiceCustomerAddressId)
        : null;

    final Long agentInvoiceId = updateRequest.getAgentInvoiceId();
    final Customer agentInvoice = null != agentInvoiceId ? this.customerHandler.byIdFailing(agentInvoiceId) : null;

    final Long agentInvoiceAddressId = updateRequest.getAgentInvoiceAddressId();
    final Address agentInvoiceAddress =
      null != agentInvoiceAddressId
        ? this.addressHandler.byIdFailing(agentInvoiceAddressId)
        : null;

    final Long taxKeyId = updateRequest.getFinanceTaxKeyId();
    final TaxKey taxKey = null != taxKeyId ? this.taxKeyHandler.byIdFailing(taxKeyId) : null;

    final Long subProjectId = updateRequest.getSubProjectId();
    final SubProject subProject = null != subProjectId ? this.subProjectHandler.byIdFailing(subProjectId) : null;

    final String inquiryTypeString = StringUtils.trimToEmpty(updateRequest.getInquiryType());
    final EInquiryType inquiryType = EInquiryType.lookup(inquiryTypeString, EInquiryType.UNKNOWN);

    final String inquiryReceiveTypeString = StringUtils.trimToEmpty(updateRequest.getInquiryReceiveType());
    final EInquiryReceiveType inquiryReceiveType = EInquiryReceiveType.lookup(inquiryReceiveTypeString, EInquiryReceiveType.UNKNOWN);

    final String quotationSubmissionTypeString = StringUtils.trimToEmpty(updateRequest.getQuotationSubmissionType());
    final EQuotationSubmissionType quotationSubmissionType = EQuotationSubmissionType.lookup(
      quotationSubmissionTypeString,
      EQuotationSubmissionType.UNKNOWN
    );

    final String commissionTypeString = StringUtils.trimToEmpty(updateRequest.getCommissionType());
    final ECommissionType commissionType = ECommissionType.lookup(commissionTypeString, ECommissionType.UNKNOWN);

    final String defaultInvoiceTypeString = StringUtils.trimToEmpty(updateRequest.getFinanceDefaultInvoiceType());
    final EInvoiceType defaultInvoiceType = EInvoiceType.lookup(defaultInvoiceTypeString, EInvoiceType.UNKNOWN);

    final String pdfExtractTypeTxt = StringUtils.trimToEmpty(updateRequest.getPdfExtractType());
    final EPdfExtractType pdfExtractType = EPdfExtractType.lookup(pdfExtractTypeTxt, EPdfExtractType.NONE);

    final String stagePositionSortOptionTxt = StringUtils.trimToEmpty(updateRequest.getStagePositionSortOption());
    final EStagePositionSortOption stagePositionSortOption = EStagePositionSortOption.lookup(stagePositionSortOptionTxt, EStagePositionSortOption.NONE);

    final Iterable<StageNotifyBucket> stageNotifyBuckets = this.stageNotifyBuckets(stage, updateRequest);

    final List<Long> responsibleUserIDs = MoreObjects.firstNonNull(updateRequest.getResponsibleUserIds(), ImmutableList.of());
    final Iterable<StageResponsibleBucket> stageResponsibleBuckets = this.responsibleBuckets(stage, responsibleUserIDs);

    final Iterable<StageSignatureBucket> stageSignatureBuckets = this.signatureBuckets(stage, updateRequest);

    final Iterable<StageInvoiceSupplementBucket> stageInvoiceSupplementBuckets = this.invoiceSupplementBuckets(stage, updateRequest);

    final Iterable<StageOrderNumberBucket> stageOrderNumberBuckets = this.orderNumberBuckets(stage, updateRequest);

    // Missing percentages fall back to 110 for material and 400 for wage values.
    final BigDecimal materialPercentageMin = MoreObjects.firstNonNull(
      updateRequest.getMaterialPercentageMin(),
      BigDecimal.valueOf(110L)
    );

    final BigDecimal materialPercentageStandard = MoreObjects.firstNonNull(
      updateRequest.getMaterialPercentageStandard(),
      BigDecimal.valueOf(110L)
    );

    final BigDecimal wagePercentageMin = MoreObjects.firstNonNull(
      updateRequest.getWagePercentageMin(),
      BigDecimal.valueOf(400L)
    );

    final BigDecimal wagePercentageStandard = MoreObjects.firstNonNull(
      updateRequest.getWagePercentageStandard(),
      BigDecimal.valueOf(400L)
    );

    final Long addendumNumberToBeSet = updateRequest.getAddendumNumber();

    // Rejects a duplicate addendum number before any data is merged.
    this.validateAddendumNumber(stage, addendumNumberToBeSet);

    final StageUpdateBucket stageUpdateBucket = StageUpdateBucket.of(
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
      stageInvoiceSupplementBuckets,
      stageOrderNumberBuckets
    );

    final Quotation stageMerged = this.mapper.mergeStage(stageUpdateBucket);

    final List<MergedBucket<QuotationPosition>> positionMergeBuckets = Lists.newArrayList();

    // Inquiries ignore submitted positions and skip the cover letter.
    if (stage.getStageType() != EQStageType.INQUIRY) {

      final List<StagePositionUpdateItem> positions = MoreObjects.firstNonNull(updateRequest.getPositions(), ImmutableList.of());

      // Reference position ids named by the submitted positions, without nulls and duplicates.
      final ImmutableSet<Long> referencePositionIds = positions
        .stream()
        .map(StagePositionModificationItem::getReferencePositionId)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());

      final ImmutableMap<Long, QuotationPosition> existingPositionsById;

      if (EQStageType.COMMISSION__COST_ESTIMATE == stage.getStageType()) {

        // a cost estimate may only reference positions of the commission or its addenda
        existingPositionsById = stages
          .stream()
          .filter(item -> item.getStageType() == EQStageType.COMMISSION || item.getStageType() == EQStageType.COMMISSION__ADDENDUM)
          .flatMap(item ->
            MoreObjects.firstNonNull(item.getQuotationPositions(), ImmutableSet.<QuotationPosition>of())
              .stream()
          )
          .collect(
            ImmutableMap.toImmutableMap(
              QuotationPosition::getId,
              item -> item
            )
          );

        // Example: the cost estimate references positions 11 and 12, but the commission and its
        // addenda hold only 11, so the difference {12} rejects the update naming "12".
        Set<Long> longs = existingPositionsById.keySet();

        final Sets.SetView<Long> difference = Sets.difference(referencePositionIds, longs);

        if (!difference.isEmpty() && EQStageType.COMMISSION__COST_ESTIMATE == stage.getStageType()) {
          String differenceIDsAsString = Joiner.on(',').skipNulls().join(difference);
          throw new UpdateRejectException(
            FieldNamesFactory.stagePositionReferenceId(),
            differenceIDsAsString,
            String.format(
              "Cost Estimate cannot be Updated, Reference Position(s): %s are not found in Commission or Addendum",
              differenceIDsAsString
            ),
            Message.of(
              EMessageKey.Q_ENTITY__MISSING_REFERENCE_IDS_IN_COMMISSION,
              ImmutableList.of(differenceIDsAsString)
            )
          );
        }
      } else {

        // Other stage types look up referenced positions by id wherever they belong; ids not found
        // are simply absent from the map.
        final Iterable<QuotationPosition> quotationPositions = this.stagePositionHandler.byIds(referencePositionIds);

        existingPositionsById = Streams.stream(quotationPositions)
          .collect(
            ImmutableMap.toImmutableMap(
              QuotationPosition::getId,
              item -> item
            )
          );

      }

      final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets =
        this.positionUpdateBuckets(existingPositionsById, positions);

      // Rejects the whole update, before positions are merged, when a change-in-quantity position
      // of an addendum has no matching reference or a different quantity.
      this.validateChangeInQuantityFailing(stageMerged, positionUpdateBuckets, stages);

      final QStagePositionsUpdateBucket stagePositionsUpdateBucket = QStagePositionsUpdateBucket.of(
        stageMerged,
        positionUpdateBuckets
      );

      // The merge result is collected in a list that is not read again in this method.
      final MergedBucket<QuotationPosition> stagePositionMergedBucket = this.mapper.mergePositions(stagePositionsUpdateBucket);
      positionMergeBuckets.add(stagePositionMergedBucket);

      this.stageCalculators.standard().calculateAndApply(stageMerged);

      final Map<Pair<EBoilerPlateKey, EQStageType>, String> boilerPlates = this.boilerPlateHandler.byKeysAsMap(
        ImmutableSet.copyOf(EBoilerPlateKey.values())
      );

      // Runs after the calculation so the second cover letter body uses the new sums.
      this.validateOrInitCoverLetter(stageMerged, primaryStage, boilerPlates);
    }

    // Base validation runs on the bucket after merging, so it sees the merged stage.
    this.validators.stageValidation(stageUpdateBucket).validBase().validate();

    // A TEMPORARY inquiry keeps its alias even when it receives a number.
    final boolean isInquiry = stageMerged.getStageType() == EQStageType.INQUIRY && stageMerged.getStageState() == EQStageState.TEMPORARY;

    this.validateQNumber(stageMerged)
      .ifPresent(item -> {
        stageMerged.setQNumber(item);
        if (!isInquiry && Boolean.TRUE != stageMerged.getAliasChanged()) {
          stageMerged.setAlias(item);
        }
      })
    ;

    final Quotation stageUpdated = this.updateAndEmitChangeMessage(stageMerged);

    // History compares the snapshot taken before the edit with the persisted stage.
    this.historyItemRoute.persistChanges(stageHistorySnapShotInit, stageUpdated);

    // A second snapshot after persisting gives the per-position state used for the propagation
    // diff.
    final StageHistorySnapShot stageHistorySnapShotPost = this.historyItemRoute.snapShot(stageUpdated);

    // Remarks are written to the entity here and persisted by refreshQEntity on the next line,
    // which saves the entity.
    mapQEntityRemarks(updateRequest, stageUpdated);

    final QEntity entityRefreshed = this.refreshQEntity(stageUpdated);

    final Map<Long, Map<EStageHistoryField, Object>> positionsState1 = stageHistorySnapShotInit.getPositionsState();
    final Map<Long, Map<EStageHistoryField, Object>> positionsState2 = stageHistorySnapShotPost.getPositionsState();

    // Example: positions {1, 2, 3} before and {2, 3, 4} after, with a changed price on 3, give
    // updated {3}, added {4} and removed {1}.
    final Iterable<Long> unequalPositionIds = this.unequal(positionsState1, positionsState2);

    final Iterable<Long> addedPositionIds = Sets.difference(positionsState2.keySet(), positionsState1.keySet());
    final Iterable<Long> removedPositionIds = Sets.difference(positionsState1.keySet(), positionsState2.keySet());

    final Iterable<QuotationPosition> positionsAdded = this.stagePositionHandler.byIds(addedPositionIds);
    final Iterable<QuotationPosition> positionsRemoved = this.stagePositionHandler.byIds(removedPositionIds);

    // One timestamp value groups every propagation created by this update into the same batch.
    final Long batch = System.currentTimeMillis();

    final Set<Quotation> allAffectedStages = Sets.newHashSet();

    final EQStageType stageType = stageUpdated.getStageType();

    // Propagation runs when positions were added, removed or changed, and always for cost
    // estimates.
    if (!Iterables.isEmpty(positionsAdded) || !Iterables.isEmpty(removedPositionIds) ||
      !Iterables.isEmpty(unequalPositionIds) || EQStageType.COMMISSION__COST_ESTIMATE == stageType) {

      final Set<QuotationPosition> quotationPositions = stageUpdated.getQuotationPositions();
      final Map<Long, QuotationPosition> positionsById =
        quotationPositions
          .stream()
          .collect(
            Collectors.toMap(QuotationPosition::getId, item -> item)
          );
      // Updated positions are resolved on the updated stage; ids not found there are dropped.
      final ImmutableSet<QuotationPosition> positionsUpdated = Streams.stream(unequalPositionIds)
        .map(positionsById::get)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());

      if (EQStageType.COMMISSION__COST_ESTIMATE == stageType) {
        // A cost estimate propagates only to its cost unit, including added positions.
        this.stageHandler.costUnitsForCostEstimate(stageUpdated).ifPresent(allAffectedStages::add);

        for (final Quotation affectedStage : allAffectedStages) {
          this.createStagePropagation(stageUpdated, affectedStage, batch, positionsAdded, positionsUpdated, positionsRemoved);
        }
      } else {
        // Other stages propagate updated and removed positions to stages referencing them; added
        // positions are not propagated.
        allAffectedStages.addAll(
          this.stageHandler.allWithReferencePositionForStagePropagation(entityRefreshed, positionsUpdated)
        );
        allAffectedStages.addAll(
          this.stageHandler.allWithReferencePositionForStagePropagation(entityRefreshed, positionsRemoved)
        );
        for (final Quotation affectedStage : allAffectedStages) {
          this.createStagePropagation(stageUpdated, affectedStage, batch, ImmutableList.of(), positionsUpdated, positionsRemoved);
        }
      }
    }

    // Sender types also notify recipient stages about changed stage fields, even when no position
    // changed.
    if (Iterables.contains(EQStageType.STAGE_PROPAGATION_SENDERS, stageType)) {

      final Map<EStageHistoryField, Object> stageState1 = stageHistorySnapShotInit.getStageState();
      final Map<EStageHistoryField, Object> stageState2 = stageHistorySnapShotPost.getStageState();

      final Iterable<StageSnapShotDifference> differencesBetweenStates = this.stageHistoryPreparer.snapShotDifferences(
        stageState1,
        stageState2
      );

      final boolean changesFound = !Iterables.isEmpty(differencesBetweenStates);

      if (changesFound) {

        // stages not yet propagated above only receive a propagation without position changes
        final Sets.SetView<Quotation> difference = Sets.difference(stages, allAffectedStages);

        // Only stages of recipient types that did not already get a propagation above receive an
        // empty one.
        final ImmutableSet<Quotation> headStages =
          difference
            .stream()
            .filter(item -> Iterables.contains(EQStageType.STAGE_PROPAGATION_RECIPIENTS, item.getStageType()))
            .collect(ImmutableSet.toImmutableSet());

        for (final Quotation headStage : headStages) {
          this.createStagePropagation(stageUpdated, headStage, batch, ImmutableList.of(), ImmutableList.of(), ImmutableList.of());
        }
      }

    }

    return this.mapper.mapToCommon(this.stageBucket(stageUpdated));
  }


  /**
   * Builds the update buckets for the given update items, recursively for their children.
   * Fails if a jumbo position holds children of differing position types.
   */
  @Nonnull
  private Iterable<QStagePositionUpdateBucket> positionUpdateBuckets(
      @NonNull final Map<Long, QuotationPosition> existingPositionsById,
      @NonNull final Iterable<StagePositionUpdateItem> updateItems) {

    // Builds update buckets recursively. Each item gets its reference position from the supplied
    // map, or null; position type defaults to STANDARD and alternative type to NO. Children are
    // built first, and the jumbo position type is the first child's type, or UNKNOWN without
    // children.
    final ImmutableList<QStagePositionUpdateBucket> positionUpdateBuckets = stream(updateItems)
        .map(item -> {
          // reference position, null if not existing
          final Long referencePositionId = item.getReferencePositionId();
          final QuotationPosition referencePosition = existingPositionsById.getOrDefault(referencePositionId, null);

          // normalize and provide defaults
          final EPositionType positionType = EPositionType.lookup(trimToEmpty(item.getPositionType()), STANDARD);

          final EAlternativePositionType alternativePositionType = EAlternativePositionType.lookup(
              trimToEmpty(item.getAlternativePositionType()), EAlternativePositionType.NO);
          // guarantee not null
          final List<StagePositionUpdateItem> children = firstNonNull(item.getChildren(), ImmutableList.of());

          final Iterable<QStagePositionUpdateBucket> childrenUpdateBuckets =
              positionUpdateBuckets(existingPositionsById, children);

          final EPositionType jumboPositionType;

          if (Iterables.isEmpty(childrenUpdateBuckets)) {
            jumboPositionType = EPositionType.UNKNOWN;
          } else {
            jumboPositionType = childrenUpdateBuckets.iterator().next().getPositionType();
          }

          return QStagePositionUpdateBucket
              .of(item.getId(), positionType, jumboPositionType, alternativePositionType, item, referencePosition,
                  childrenUpdateBuckets);
        })
        .collect(toImmutableList());

    // Example: a jumbo position with children STANDARD, STANDARD and CHANGE_IN_QUANTITY takes
    // STANDARD from the first child; the third differs, so the update is rejected. Each recursion
    // level checks its own jumbo positions, so nested ones are covered.
    positionUpdateBuckets.stream()
        .filter(updateBucket -> EPositionType.JUMBO == updateBucket.getPositionType())
        .filter(updateBucket -> !Iterables.isEmpty(updateBucket.getChildren()))
        .filter(updateBucket -> {
          final EPositionType jumboPositionType = updateBucket.getJumboPositionType();
          return stream(updateBucket.getChildren())
              .anyMatch(child -> {
                final EPositionType childPositionType = child.getPositionType();
                return childPositionType != jumboPositionType;
              });
        })
        .findAny()
        .ifPresent(item -> {
          // The message reports, in German, that a subposition holds differing subposition types;
          // no details are attached.
          throw new BusinessRuleValidationException("Unterposition enthält unterschiedliche Unterpositionstypen",
              ImmutableList.of());
        });
    return positionUpdateBuckets;
  }


  private static void mapQEntityRemarks(@NonNull final StageUpdateRequest updateRequest,
      @NonNull final Quotation stageUpdated) {

    // All six remarks are overwritten, so a remark missing from the request clears the stored one.
    final QEntity prepareQEntity = stageUpdated.getQEntity();
    prepareQEntity.setRemarksAddendum(updateRequest.getRemarksAddendum());
    prepareQEntity.setRemarksCalculation(updateRequest.getRemarksCalculation());
    prepareQEntity.setRemarksCommission(updateRequest.getRemarksCommission());
    prepareQEntity.setRemarksCostEstimate(updateRequest.getRemarksCostEstimate());
    prepareQEntity.setRemarksInquiry(updateRequest.getRemarksInquiry());
    prepareQEntity.setRemarksQuotation(updateRequest.getRemarksQuotation());
  }


  private void validateChangeInQuantityFailing(@NonNull final Quotation stageMerged,
      @NonNull final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets,
      @NonNull final Iterable<Quotation> stages) {
    // Turns the collected messages into one exception: the main text names the count and the
    // comma-joined messages, and each message becomes a detail on the position type field.
    final Iterable<Message> failingDetails =
        validateChangeInQuantityNotFailing(stageMerged, positionUpdateBuckets, stages);

    if (!Iterables.isEmpty(failingDetails)) {
      final String detail = StringUtils.join(failingDetails, ", ");
      final int amount = Iterables.size(failingDetails);
      final String message =
          messageService.get(EMessageKey.RULE_STAGE__POSITION__CHANGE_IN_QUANTITY__IS_NOT_EQUAL, amount, detail);

      final List<Detail> messages = stream(failingDetails)
          .map(item -> {
            final String msgText = messageService.get(item);
            return Detail.of(
                simpleFieldName(EField.STAGE_POSITION__TYPE),
                EPositionType.CHANGE_IN_QUANTITY,
                msgText,
                item,
                ImmutableList.of());
          })
          .collect(toImmutableList());

      throw new BusinessRuleValidationException(message, messages);
    }
  }



  /**
   * For addendum stages, collects a message for each position with {@link EPositionType#CHANGE_IN_QUANTITY}
   * whose reference position does not exist in the other relevant stages or whose changed quantity is not
   * equal to the quantity of the reference position.
   *
   * @param stageMerged the {@link Quotation} the stage to validate
   * @param stages the {@link Iterable} of all stages of that stage
   */
  @Nonnull
  private Iterable<Message> validateChangeInQuantityNotFailing(
      @NonNull final Quotation stageMerged,
      @NonNull final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets,
      @NonNull final Iterable<Quotation> stages) {

    // Collects messages for CHANGE_IN_QUANTITY positions of addendum stages. Positions of the
    // entity's other stages whose type is listed for this check form the lookup; a position whose
    // reference id finds nothing, or whose quantity differs from the reference, yields one message
    // labelled "positionNumber/shortText". Other stage types return an empty list.
    final ImmutableList.Builder<Message> failingBuilder = ImmutableList.builder();

    final EQStageType stageType = stageMerged.getStageType();
    final boolean first = Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);

    if (first) {
      final ImmutableList<QStagePositionUpdateBucket> changeInQuantityCandidates = stream(positionUpdateBuckets)
          .filter(item -> EPositionType.CHANGE_IN_QUANTITY == item.getPositionType())
          .collect(toImmutableList());

      if (!Iterables.isEmpty(changeInQuantityCandidates)) {

        // all other stages relevant for the change in quantity check
        final Set<Quotation> stagesForAddendumCheck = stream(stages)
            .filter(item -> item != stageMerged) // ignore self references
            .filter(item -> Iterables.contains(EQStageType.CHANGE_IN_QUANTITY_VALIDATION_STAGE_TYPES,
                item.getStageType()))
            .collect(toImmutableSet());

        // Positions of all other relevant stages are pooled into one set before indexing.
        final Collection<QuotationPosition> allRelevantPos = stagesForAddendumCheck
            .stream()
            .flatMap(item -> firstNonNull(item.getQuotationPositions(), ImmutableSet.<QuotationPosition>of()).stream())
            .collect(toImmutableSet());

        // build a lookup to find the reference position from the current change in quantity position
        final Map<Long, QuotationPosition> byId = Maps.uniqueIndex(allRelevantPos, QuotationPosition::getId);

        final UnmodifiableIterator<QStagePositionUpdateBucket> iterator = changeInQuantityCandidates
            .iterator();
        while (iterator.hasNext()) {
          final QStagePositionUpdateBucket changeInQuantityCandidate = iterator.next();

          final Long referencePositionId =
              changeInQuantityCandidate.getUpdateItem().getReferencePositionId();

          final QuotationPosition mainPosition = byId.get(referencePositionId);

          final String positionNumber = changeInQuantityCandidate
              .getUpdateItem().getPositionNumber();
          final String shortText = changeInQuantityCandidate.getUpdateItem().getShortText();

          // Example: position "01.02" with short text "Concrete" and an unknown reference id adds
          // the NOT_EXISTING message for "01.02/Concrete" and skips the quantity check.
          if (null == mainPosition) {
            failingBuilder.add(
                Message.of(EMessageKey.RULE_STAGE__POSITION__CHANGE_IN_QUANTITY__NOT_EXISTING,
                    positionNumber + "/" + shortText));
            continue;
          }

          final boolean equal = StagePositionHelper
              .changeInQuantityEquality(mainPosition, changeInQuantityCandidate);

          if (!equal) {
            failingBuilder.add(Message.of(EMessageKey.RULE_STAGE__POSITION__CHANGE_IN_QUANTITY__IS_NOT_EQUAL,
                positionNumber + "/" + shortText));
          }
        }
      }
    }
    return failingBuilder.build();
  }


  /**
   * Records one propagation from source to target with one item per added, updated and removed
   * position, in that order. It is skipped when both stages have the same id. The items reference
   * the propagation and are persisted through it; the result holds the persisted propagation.
   */
  @Nonnull
  private Optional<StagePropagation> createStagePropagation(@NonNull final Quotation source,
      @NonNull final Quotation target,
      @NonNull final Long batch,
      @NonNull final Iterable<QuotationPosition> addedPositions,
      @NonNull final Iterable<QuotationPosition> updatedPositions,
      @NonNull final Iterable<QuotationPosition> removedPositions) {

    if (Objects.equals(source.getId(), target.getId())) {
      return Optional.empty();
    }

    // The factory creates the propagation tagged with the batch value shared by one update.
    final StagePropagation stagePropagation = entityFactory.stagePropagation(batch);
    stagePropagation.setStageFrom(source);
    stagePropagation.setStageTo(target);

    final List<StagePropagationItem> stagePropagationItems = Lists.newArrayList();

    for (QuotationPosition position : addedPositions) {
      final StagePropagationItem stagePropagationItem =
          entityFactory.stagePropagationItem(position, EStagePropagationItemType.ADD);
      stagePropagationItems.add(stagePropagationItem);
    }

    for (QuotationPosition updatedPosition : updatedPositions) {
      final StagePropagationItem stagePropagationItem =
          entityFactory.stagePropagationItem(updatedPosition, EStagePropagationItemType.UPDATE);
      stagePropagationItems.add(stagePropagationItem);
    }

    for (QuotationPosition position : removedPositions) {
      final StagePropagationItem stagePropagationItem =
          entityFactory.stagePropagationItem(position, EStagePropagationItemType.REMOVE);
      stagePropagationItems.add(stagePropagationItem);
    }

    stagePropagationItems.forEach(item -> item.setStagePropagation(stagePropagation));
    stagePropagation.getItems().addAll(stagePropagationItems);

    return Optional.of(stagePropagationHandler.update(stagePropagation));
  }


  @Nonnull
  private Iterable<Long> unequal(@NonNull final Map<Long, Map<EStageHistoryField, Object>> left,
      @NonNull final Map<Long, Map<EStageHistoryField, Object>> right) {

    // Returns ids of positions present on both sides whose recorded fields differ. Only field keys
    // present in both maps are compared, and positions present on one side only never appear here.
    final ImmutableSet.Builder<Long> unequalBuilder = ImmutableSet.builder();

    final Set<Long> leftKeys = left.keySet();
    final Set<Long> rightKeys = right.keySet();

    final Sets.SetView<Long> keys = Sets.intersection(leftKeys, rightKeys);

    for (final Long key : keys) {
      final Map<EStageHistoryField, Object> leftValues = left.get(key);

      final Map<EStageHistoryField, Object> rightValues = right.get(key);
      final Set<EStageHistoryField> leftValuesKeys = leftValues.keySet();

      final Set<EStageHistoryField> rightValuesKeys = rightValues.keySet();

      final Sets.SetView<EStageHistoryField> valuesKeys = Sets.intersection(leftValuesKeys, rightValuesKeys);

      for (final EStageHistoryField valuesKey : valuesKeys) {
        final Object valueLeft = leftValues.get(valuesKey);
        final Object valueRight = rightValues.get(valuesKey);

        final boolean equal;

        if (valueLeft instanceof BigDecimal && valueRight instanceof BigDecimal) {
          // force numeric compare for BigDecimal, ignoring the scale
          equal = 0 == ((BigDecimal) valueLeft).compareTo((BigDecimal) valueRight);
        } else {
          // default equality compare
          equal = com.google.common.base.Objects.equal(valueLeft, valueRight);
        }

        if (!equal) {
          unequalBuilder.add(key);
          // one difference is enough for this key
          break;
        }
      }
    }

    return unequalBuilder.build();
  }


  /**
   * Calculates and prepares the cover letter fields that have not been changed by the user.
   *
   * @param stage the {@link Quotation} the stage to validate
   */
  @VisibleForTesting
  void validateOrInitCoverLetter(@NonNull final Quotation stage,
      @Nullable final Quotation primaryStage,
      @NonNull final Map<Pair<EBoilerPlateKey, EQStageType>, String> boilerPlates) {

    // Fills cover letter fields unless the user changed them. The first subject names the stage;
    // the second subject copies the customer order description; the title is built from the
    // salutation pattern and contact person; the bodies come from boilerplates keyed by field and
    // stage type, and missing ones become empty text.
    final String stageNumber = stage.getQNumber();
    final EQStageType stageType = stage.getStageType();

    final String coverLetterSubject1st;

    if (stageType == EQStageType.COMMISSION__ADDENDUM || stageType == EQStageType.COST_UNIT__ADDENDUM) {
      // Addenda name both their own number and the primary stage's number; without a primary stage
      // that number is empty.
      final String commissionStageNumber =
          null != primaryStage ? trimToEmpty(primaryStage.getQNumber()) : "";
      coverLetterSubject1st = messageService
          .get(EStagePrintBoilerPlate.STAGE__ADDENDUM_SUBJECT_1ST, stageNumber, commissionStageNumber);
    } else {
      final String stageTypeAsText = messageService.get(stageType);
      // Example: type text "Angebot" and number "Q-12" give "Angebot Q-12"; a null number leaves
      // only the type text.
      coverLetterSubject1st = StringUtils.joinWith(" ", stageTypeAsText, stageNumber);
    }

    // Each field is set only while its changed flag is not TRUE; a null flag counts as unchanged.
    final boolean coverLetterSubject1stChanged =
        firstNonNull(stage.getCoverLetterSubject1stChanged(), false);
    if (!coverLetterSubject1stChanged) {
      stage.setCoverLetterSubject1st(coverLetterSubject1st);
    }

    final String orderDescriptionCustomer = stage.getOrderDescriptionCustomer();
    final boolean coverLetterSubject2ndChanged =
        firstNonNull(stage.getCoverLetterSubject2ndChanged(), false);
    if (!coverLetterSubject2ndChanged) {
      stage.setCoverLetterSubject2nd(orderDescriptionCustomer);
    }

    final ContactPerson contactPerson = stage.getContactPerson();
    final boolean coverLetterTitleChanged =
        firstNonNull(stage.getCoverLetterTitleChanged(), false);

    if (!coverLetterTitleChanged) {

      if (null != contactPerson) {
        final String boilerPlateValueNoSex = boilerPlates.getOrDefault(
            Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_SEX_UNKNOWN, stageType), "");
        final String boilerPlateValueMale =
            boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_SEX_MALE, stageType), "");
        final String boilerPlateValueFemale = boilerPlates
            .getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_SEX_FEMALE, stageType), "");

        final String salutation = trimToEmpty(contactPerson.getSalutation());

        final boolean isMale = MALE_TITLES.contains(trimToEmpty(lowerCase(salutation)));
        final boolean isFemale = FEMALE_TITLES.contains(trimToEmpty(lowerCase(salutation)));

        final String joinedValues = CustomerHelper.contactPersonText(contactPerson, false);

        // The male pattern wins for "herr", the female pattern for "frau", and every other
        // salutation gets the pattern for unknown sex.
        final String pattern = isMale
            ? boilerPlateValueMale
            : isFemale
                ? boilerPlateValueFemale
                : boilerPlateValueNoSex;

        // The contact person text replaces the pattern's placeholder and a comma is appended; a
        // pattern without placeholder ignores the extra argument under String.format rules.
        final String coverletterTitle = String.format(pattern + ",", joinedValues);
        stage.setCoverLetterTitle(coverletterTitle);
      } else {
        final String boilerPlateValueFemale = boilerPlates.getOrDefault(
            Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_NO_CONTACT_PERSON, stageType), "");
        // Without a contact person the dedicated boilerplate plus a comma is used.
        final String coverletterTitle = boilerPlateValueFemale + ",";
        stage.setCoverLetterTitle(coverletterTitle);
      }
    }

    final boolean coverLetterBody1Changed =
        firstNonNull(stage.getCoverLetterBody1Changed(), false);

    if (!coverLetterBody1Changed) {
      final String boilerPlateValue =
          boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_BODY_1, stageType), "");
      stage.setCoverLetterBody1(boilerPlateValue);
    }

    final boolean coverLetterBody2Changed =
        firstNonNull(stage.getCoverLetterBody2Changed(), false);

    if (!coverLetterBody2Changed) {
      final String boilerPlateValue =
          boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_BODY_2, stageType), "");

      final BigDecimal financeVAT = firstNonNull(stage.getVatPercent(), ZERO);
      final String financeVATTxt = PrintHelper.asString(financeVAT, "0,00", true);

      final BigDecimal priceWithDiscountSum = stage.getPriceWithDiscountSum();
      final BigDecimal vatValueWithDiscountSum = stage.getVatValueWithDiscountSum();
      // The gross value is the discounted price sum plus the discounted VAT sum, e.g. 1000 plus
      // 190 gives 1190.
      final BigDecimal valueGross = priceWithDiscountSum.add(vatValueWithDiscountSum);
      final String valueGrossTxt = PrintHelper.asString(valueGross, "0,00", true);

      // MessageFormat fills {0} with the VAT text and {1} with the gross text; under its rules a
      // single quote in the boilerplate starts quoted text.
      final String boilerPlateWithValue = MessageFormat.format(boilerPlateValue, financeVATTxt, valueGrossTxt);

      stage.setCoverLetterBody2(boilerPlateWithValue);
    }

    final boolean coverLetterBody3Changed =
        firstNonNull(stage.getCoverLetterBody3Changed(), false);

    if (!coverLetterBody3Changed) {
      final String boilerPlateValue =
          boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_BODY_3, stageType), "");
      stage.setCoverLetterBody3(boilerPlateValue);
    }
  }


    // <editor-fold defaultstate="collapsed" desc="[U]">

    @Override
    @Transactional
    @Nonnull
    public StageCommon update(@NonNull final Long id, @NonNull final StageAliasUpdateRequest aliasUpdateRequest) {

        // Changes the alias of a stage and of its partner stage: a cost estimate also patches its
        // cost unit, and a CE cost unit also patches its referenced stage. The response maps the
        // requested stage.
        Quotation stage = this.stageHandler.byIdFailing(id);

        List<Quotation> stagesToPatch = Lists.newArrayList();

        stagesToPatch.add(stage);

        EQStageType stageType = stage.getStageType();

        if(EQStageType.COMMISSION__COST_ESTIMATE == stageType) {
            this.stageHandler
                    .costUnitsForCostEstimate(stage)
                    .ifPresent(stagesToPatch::add);
        } else
        if(EQStageType.COMMISSION__COST_UNIT__CE == stageType) {
            Quotation reference = stage.getReference();
            stagesToPatch.add(reference);
        }

        stagesToPatch.forEach(stageToPatch -> this.patchAlias(stageToPatch, aliasUpdateRequest));

        return this.mapper.mapToCommon(this.stageBucket(stage));
    }


    private void patchAlias(@NonNull final Quotation stage, @NonNull final StageAliasUpdateRequest aliasUpdateRequest) {

        // Writes the trimmed alias with a direct patch, but only when it differs from the stored
        // trimmed alias; the in-memory stage follows only when rows were affected. History is
        // persisted in every case.
        Long id = stage.getId();
        StageHistorySnapShot stageHistorySnapShot = this.historyItemRoute.snapShot(stage);

        // update alias
        String aliasNew = StringUtils.trimToEmpty(aliasUpdateRequest.getAlias());
        String aliasOld = StringUtils.trimToEmpty(stage.getAlias());

        boolean aliasChanged = !StringUtils.equals(aliasNew, aliasOld);

        if(aliasChanged) {
            // The changed flag passed here is always true, marking the alias as set by the user,
            // so later numbering keeps it.
            int affectedRows = this.stageHandler.patchAlias(id, aliasNew, aliasChanged);
            if(affectedRows > 0) {
                stage.setAlias(aliasNew);
                stage.setAliasChanged(aliasChanged);
            }
        }

        this.historyItemRoute.persistChanges(stageHistorySnapShot, stage);
    }


    @Override
    @Transactional
    @Nonnull
    public StageCommon update(@NonNull final Long id, @NonNull final StageProjectUpdateRequest projectUpdateRequest) {

        // Without the propagate flag only this stage changes, which needs the individual project
        // privilege; with the flag all stages of the entity get the project and no privilege is
        // required. A null project id clears the project on every affected stage.
        Boolean propagateProjectToAllStages = MoreObjects.firstNonNull(projectUpdateRequest.getPropagateProjectToAllStages(), false);

        Long projectId = projectUpdateRequest.getProjectId();

        boolean hasIndividualPermission = this.userService.hasPrivilege(EPrivilege.Q_MODULE__STAGE__INDIVIDUAL_PROJECT_ASSIGNMENT);

        if(!propagateProjectToAllStages && !hasIndividualPermission) {

            String privilegeTranslated = this.messageService.get(EPrivilege.Q_MODULE__STAGE__INDIVIDUAL_PROJECT_ASSIGNMENT);
            String message = this.messageService.get(EMessageKey.SECURITY__QSTAGE__INDIVIDUAL_PROJECT__MISSING_PRIVILEGE, privilegeTranslated);
            throw new BusinessRuleValidationException(message, ImmutableList.of());
        }

        Quotation stage = this.stageHandler.byIdFailing(id);

        Project project = null != projectId ? this.projectHandler.byIdFailing(projectId) : null;

        ImmutableSet.Builder<Quotation> stagesAffectedBuilder = ImmutableSet.builder();

        if(propagateProjectToAllStages){

            QEntity entity = stage.getQEntity();
            Set<Quotation> stages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            stagesAffectedBuilder.addAll(stages);

        } else {
            stagesAffectedBuilder.add(stage);
        }

        ImmutableSet<Quotation> stagesAffected = stagesAffectedBuilder.build();

        stagesAffected.forEach(item -> {

            StageHistorySnapShot stageHistorySnapShot = this.historyItemRoute.snapShot(item);

            // Each stage is patched directly and followed in memory only when rows were affected;
            // history is kept per stage.
            int affectedRows = this.stageHandler.patchProject(item.getId(), project);

            if(affectedRows > 0) {
                item.setProject(project);
            }

            this.historyItemRoute.persistChanges(stageHistorySnapShot, item);

        });

        return this.mapper.mapToCommon(this.stageBucket(stage));
    }


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="[R]">

    @Override
    @Transactional
    @Nonnull
    public GaebImportResultListCommon fromFile(final long id, @NonNull final MultipartFile[] multiPartFiles, final boolean optionAppend) {

        // Imports each uploaded file separately into the stage. Files whose import fails or that
        // are not GAEB files add no result entry.
        ImmutableList.Builder<GaebImportResult> gaebImportResultsBuilder = ImmutableList.builder();

        for (MultipartFile multipartFile : multiPartFiles) {
            Optional<GaebImportResult> gaebExtractResultOptional = this.handleMultiPart(id, multipartFile, optionAppend);
            gaebExtractResultOptional.ifPresent(gaebImportResultsBuilder::add);
        }

        ImmutableList<GaebImportResult> gaebExtractResults = gaebImportResultsBuilder.build();

        return this.mapper.mapGaeb(gaebExtractResults );
    }


    @Override
    @Transactional
    @Nonnull
    public Pair<String, byte[]> printStage(final long id,
                                           final boolean preview,
                                           final boolean flagPrintQuotation,
                                           final boolean flagPrintCalculation,
                                           final boolean flagPrintPaySheet,
                                           final boolean flagPrintCostEstimate,
                                           @NonNull final Map<String, String> allRequestParams,
                                           final LocalDate overrideSubmissionOfBidDate) {

        // Builds the requested PDFs and merges them into one file. The whole body holds the class
        // lock, so only one print runs at a time in this JVM for all stages.
        synchronized (StageRouteImpl.class) {
            this.validateReadAccess();

            Quotation stage = this.stageHandler.byIdFailing(id);

            LocalDate submissionOfBidOld = stage.getSubmissionOfBidDate();

            final LocalDate submissionBidDate;

            // Example: stored date A, override B: a preview prints B without storing it, otherwise
            // B is stored first and then printed; an override equal to A, or no override, prints
            // the stored date.
            if (null != overrideSubmissionOfBidDate) {
                if (!Objects.equals(submissionOfBidOld, overrideSubmissionOfBidDate)) { // the override differs from the stored date

                    if (!preview) { // only do the update when we are not in preview mode
                        stage.setSubmissionOfBidDate(overrideSubmissionOfBidDate);
                        stage = this.stageHandler.update(stage);
                    }

                    submissionBidDate = overrideSubmissionOfBidDate;
                } else {
                    submissionBidDate = stage.getSubmissionOfBidDate();
                }
            } else {
                submissionBidDate = stage.getSubmissionOfBidDate();
            }

            Iterable<EStagePrintFeature> printFeatures = PrintOptionHelper.stagePrintOptions(allRequestParams);

            // Documents are collected in the fixed order quotation, calculation, wages, cost
            // estimate.
            List<byte[]> pdfDocuments = Lists.newArrayList();

            if (flagPrintQuotation) {
                Pair<String, byte[]> stageResult = this.generateStagePDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(stageResult.getValue());
            }

            if (flagPrintCalculation) {
                Pair<String, byte[]> calculationResult = this.generateCalculationPDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(calculationResult.getValue());
            }

            if (flagPrintPaySheet) {
                Pair<String, byte[]> wageResult = this.generateWagePDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(wageResult.getValue());
            }

            if (flagPrintCostEstimate) {
                Pair<String, byte[]> wageResult = this.generateCostEstimatePDF(stage, () -> submissionBidDate, printFeatures);
                pdfDocuments.add(wageResult.getValue());
            }

            final String stageIdString = Long.toString(stage.getId());
            final String qNumber = stage.getQNumber();
            final String dateForFile = this.dateTimeHelperService.dateForFile();

            final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, stageIdString);

            try {
                List<byte[]> documentsToMerge = ImmutableList.copyOf(pdfDocuments);

                final User user = this.userService.authenticatedUser();
                final String fullName = StringUtils.trimToEmpty(user.getFullName());

                // The immutable set keeps insertion order, and byte arrays compare by identity, so
                // no document is dropped by the set copy.
                byte[] merge = this.pdfHelperService.merge(fileName, fileName, fullName, ImmutableSet.copyOf(documentsToMerge));
                return Pair.of(fileName, merge);

            } catch (IOException e) {
                // A failed merge becomes a PDFGenerationException with a fixed message.
                throw new PDFGenerationException("Could not merge Stage Documents");
            }
        }
    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> exportAsX84(@NonNull final Long id) {

        // Builds the X84 export of the stage and names the file from the date, Q-number and stage
        // id.
        Quotation stage = this.stageHandler.byIdFailing(id);

        final String stageIdString = Long.toString(stage.getId());
        final String qNumber = stage.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();

        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_X84, dateForFile, qNumber, stageIdString);

        GaebX84ExportResult result = this.gaebX84ExportService.generateX84(stage);

        final byte[] buffer = result.getBuffer();

        return Pair.of(fileName, buffer);
    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> exportAsXLSX(final long id) throws IOException {

        // Exports stages as an XLSX workbook. A commission exports itself and its addenda in every
        // state except archived; cost unit types export cost units and cost unit addenda in
        // accountable states; other types export only the stage. The sheet is named after the
        // stage's Q-number.
        Quotation stage = this.stageHandler.byIdFailing(id);

        QEntity entity = stage.getQEntity();

        final String stageIdString = Long.toString(stage.getId());
        final String qNumber = stage.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();

        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_XLSX, dateForFile, qNumber, stageIdString);

        EQStageType stageType = stage.getStageType();
        ImmutableList<Quotation> stagesToBeExported;

        if(stageType == EQStageType.COMMISSION) {

            ImmutableSet<EQStageType> TYPES_TO_BE_EXPORTED = ImmutableSet.of(EQStageType.COMMISSION, EQStageType.COMMISSION__ADDENDUM, EQStageType.COST_UNIT__ADDENDUM);

            Set<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            stagesToBeExported = allStages
                    .stream()
                    .filter(item -> TYPES_TO_BE_EXPORTED.contains(item.getStageType()))
                    .filter(item -> Iterables.contains(EQStageState.ALL_STATES_WITHOUT_ARCHIVED, item.getStageState()))
                    .collect(ImmutableList.toImmutableList());

        } else
        if(Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType)) {

            ImmutableSet<EQStageType> TYPES_TO_BE_EXPORTED = ImmutableSet.of(EQStageType.COMMISSION__COST_UNIT, EQStageType.COST_UNIT__ADDENDUM);
            Set<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            stagesToBeExported = allStages
                    .stream()
                    .filter(item -> TYPES_TO_BE_EXPORTED.contains(item.getStageType()))
                    .filter(item -> Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, item.getStageState()))
                    .collect(ImmutableList.toImmutableList());

        } else {
            stagesToBeExported = ImmutableList.of(stage);
        }

        String sheetName = stage.getQNumber();
        SXSSFWorkbook sheets = this.stageXlsExportService.detailXLS(stagesToBeExported, sheetName);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            sheets.write(byteArrayOutputStream);
        } finally {
            // Temporary files of the streaming workbook are disposed and the workbook closed even
            // when writing fails.
            sheets.dispose();
            sheets.close();
        }

        final byte[] buffer = byteArrayOutputStream.toByteArray();

        return Pair.of(fileName, buffer);
    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageAutoCompleteResponse standardAutoComplete(@Nullable final Long stageId,
                                                          @NonNull final String filterText,
                                                          @NonNull final String autoCompleteModeCandidate,
                                                          final boolean includeAddendum) {

        // Turns the autocomplete mode into type and state filters; unknown mode text means ALL.
        // IMPORT without a stage id adds no filter at all. For IMPORT into cost unit or cost
        // estimate stages, results are also restricted to the same entity and version.
        EQStageAutoCompleteMode autoCompleteMode = EQStageAutoCompleteMode.lookup(autoCompleteModeCandidate, EQStageAutoCompleteMode.ALL);

        ImmutableSet.Builder<QEntity> filterQEntitiesBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<Integer> filterVersionBuilder = ImmutableSet.builder();

        ImmutableSet.Builder<StageTypeAndState> stageTypeAndStatesBuilder = ImmutableSet.builder();

        if(EQStageAutoCompleteMode.ALL == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__ALL__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.MEASUREMENT_ACTIVE == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ACTIVE__QUOTATION_TYPE_AND_STATES, true));
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ACTIVE__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.MEASUREMENT_ALL == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ALL__QUOTATION_TYPE_AND_STATES));
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.MEASUREMENT_ALL__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.NAL == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.NAL__QUOTATION_TYPE_AND_STATES));
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.NAL__COMMISSION_TYPE_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.REPORT == autoCompleteMode) {
            if(includeAddendum) {
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__QUOTATION_TYPES_AND_STATES));
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__COMMISSION_WITH_ADDENDUM_TYPES_AND_STATES));
            } else {
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__QUOTATION_TYPES_AND_STATES));
                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.REPORT__COMMISSION_WITHOUT_ADDENDUM_TYPES_AND_STATES));
            }
        } else
        if(EQStageAutoCompleteMode.ACCOUNTING == autoCompleteMode) {
            stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.ACCOUNTING_COMMISSION_TYPES_AND_STATES));
        } else
        if(EQStageAutoCompleteMode.IMPORT == autoCompleteMode && null != stageId) { // compute filter for CE, CU

            Quotation stage = this.stageHandler.byIdFailing(stageId);

            EQStageType stageType = stage.getStageType();
            Integer version = stage.getVersion();
            // A stage without a version adds no version filter.
            Iterable<Integer> versions = null != version ? ImmutableSet.of(version) : ImmutableSet.of();


            if(EQStageType.CALCULATION == stageType || EQStageType.QUOTATION == stageType || EQStageType.COMMISSION__ADDENDUM == stageType || EQStageType.COST_UNIT__ADDENDUM == stageType) {

                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__IMPORT__CALCULATION_OR_QUOTATION__ADDENDUM__COMMISSION_TYPE_AND_STATES));

            } else if(Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType)) {

                filterQEntitiesBuilder.add(stage.getQEntity());
                filterVersionBuilder.addAll(versions);

                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__IMPORT__COST_UNIT__COMMISSION_TYPE_AND_STATES));

            } else if (EQStageType.COMMISSION__COST_ESTIMATE == stageType) {

                filterQEntitiesBuilder.add(stage.getQEntity());
                filterVersionBuilder.addAll(versions);

                stageTypeAndStatesBuilder.addAll(StageTypeAndState.from(StageHelper.STAGE__IMPORT__COST_ESTIMATE__COMMISSION_TYPE_AND_STATES));
            }
        }

        ImmutableSet<QEntity> filterQEntities = filterQEntitiesBuilder.build();
        ImmutableSet<Integer> filterVersions = filterVersionBuilder.build();
        ImmutableSet<StageTypeAndState> stageTypeAndStates = stageTypeAndStatesBuilder.build();

        Page<Quotation> stages = this.stageHandler.autoComplete(filterText, filterQEntities, filterVersions, stageTypeAndStates);

        return this.mapper.mapToAutoComplete(stages);
    }

    // </editor-fold>


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StagePositionPageCommon positions(@Nullable final Long filterByStageId,
                                             @Nonnull @NonNull final String filterStageText,
                                             @Nonnull @NonNull final String filterText,
                                             @Nonnull @NonNull final String sortOptionsCandidate) {

        // Lists importable positions, optionally limited to one stage id and filtered by stage
        // text and position text, sorted by the given option with ascending sequential number as
        // fallback.
        final EQuotationPositionSortOption sortOption = EQuotationPositionSortOption.lookup(sortOptionsCandidate, EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC);
        final Iterable<Long> filterStageIDs = null != filterByStageId ? ImmutableSet.of(filterByStageId) : ImmutableSet.of();
        
        final Page<QuotationPosition> positions = stagePositionHandler.positions(filterStageIDs, EQStageType.STAGE_IMPORTABLE_POSITION_TYPES, filterStageText, filterText);

        return this.positionMapper.mapToPageCommon(positions, sortOption);
    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(@Nonnull @NonNull final StageFulfilmentFilterRequest filterRequest) {

        // Collects stages from three kinds of filter entries. Entity ids add stages whose types
        // count for entities; stage ids add those stages plus every addendum of their entity when
        // a stage is a commission or cost unit type; sub project ids add their stages plus, once
        // per sub project, the addenda of the first such entity found. No ids at all give an empty
        // result.
        final boolean optionMergePositions = MoreObjects.firstNonNull(filterRequest.getOptionMergePositions(), false);
        final boolean optionMergeChangeInQuantity = MoreObjects.firstNonNull(filterRequest.getOptionMergeChangeInQuantity(), false);
        final boolean optionDisableDiscount = MoreObjects.firstNonNull(filterRequest.getOptionDisableDiscount(), false);
        final Range<LocalDate> projectExecutionDateRange = DateRangeHelper.dateRange(filterRequest.getFilterProjectExecutionStart(), filterRequest.getFilterProjectExecutionEnd());

        final Iterable<Long> entityIds = entryIdsOfType(filterRequest, EEntityClass.ENTITY);
        final Iterable<Long> stageIds = entryIdsOfType(filterRequest, EEntityClass.STAGE);
        final Iterable<Long> subProjectIds = entryIdsOfType(filterRequest, EEntityClass.SUB_PROJECT);

        final Iterable<String> filterCostCenters = MoreObjects.firstNonNull(filterRequest.getFilterCostCenters(), ImmutableList.of());
        final Iterable<Long> assignedUserIds = MoreObjects.firstNonNull(filterRequest.getFilterAssignedUserIds(), ImmutableList.of());
        final Iterable<Long> stagePositions = MoreObjects.firstNonNull(filterRequest.getQuotationPositionIds(), ImmutableList.of());

        final boolean noStageSet = Iterables.isEmpty(entityIds) &&
                Iterables.isEmpty(stageIds) &&
                Iterables.isEmpty(subProjectIds);
        if (noStageSet) {
            return StageFulfilmentDegreeSimpleCommon.empty();
        }

        final ImmutableSet.Builder<Quotation> allStagesBuilder = ImmutableSet.builder();

        final Iterable<QEntity> entities = entityHandler.allByIds(entityIds);
        for (final QEntity entity : entities) {
            final Iterable<Quotation> stages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());

            for (final Quotation stage : stages) {

                final EQStageType stageType = stage.getStageType();

                if (Iterables.contains(EQStageType.DEGREE_OF_FULFILMENT_TYPES_ENTITY, stageType)) {
                    allStagesBuilder.add(stage);
                }

            }

        }

        final Iterable<Quotation> stages = stageHandler.allByIds(stageIds);
        allStagesBuilder.addAll(stages);

        for (final Quotation stage : stages) {

            final EQStageType stageType = stage.getStageType();

            if (Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType) || EQStageType.COMMISSION == stageType) {

                final QEntity stageEntity = stage.getQEntity();
                final Set<Quotation> stageEntityStages = stageEntity.getStages();

                allStagesBuilder.addAll(stageEntityStages.stream().filter(item -> Iterables.contains(EQStageType.ADDENDUM_TYPES, item.getStageType())).collect(ImmutableList.toImmutableList()));

            }

        }

        final Iterable<SubProject> subProjects = subProjectHandler.allByIds(subProjectIds);
        for (final SubProject subProject : subProjects) {
            final Set<Quotation> subProjectStages = subProject.getStages();

            allStagesBuilder.addAll(subProjectStages);
            for (final Quotation subProjectStage : subProjectStages) {

                final EQStageType stageType = subProjectStage.getStageType();

                if (Iterables.contains(EQStageType.COST_UNIT_TYPES, stageType) || EQStageType.COMMISSION == stageType) {
                    final QEntity stageEntity = subProjectStage.getQEntity();
                    final Set<Quotation> stageEntityStages = stageEntity.getStages();

                    allStagesBuilder.addAll(stageEntityStages.stream().filter(item -> Iterables.contains(EQStageType.ADDENDUM_TYPES, item.getStageType())).collect(ImmutableList.toImmutableList()));
                    // the addenda of the entity are added only once per sub project
                    break;
                }
            }
        }

        final ImmutableSet<Quotation> allStages = allStagesBuilder.build();

        if (!Iterables.isEmpty(allStages)) {
            // Tells the aggregation whether any entity filter was given.
            final boolean stagesContainsEntity = !Iterables.isEmpty(entityIds);

            return dataAggregationService.stageFulfilmentDegree(allStages, stagePositions, assignedUserIds, projectExecutionDateRange, filterCostCenters, optionMergePositions, optionMergeChangeInQuantity, optionDisableDiscount, stagesContainsEntity);
        }

        return StageFulfilmentDegreeSimpleCommon.empty();
    }


    @Nonnull
    private static Iterable<Long> entryIdsOfType(@Nonnull @NonNull final StageFulfilmentFilterRequest filterRequest,
                                                 @Nonnull @NonNull final EEntityClass entityClass) {

        final List<StageFulfilmentFilterKVEntry> entries = MoreObjects.firstNonNull(filterRequest.getEntries(), ImmutableList.of());

        // Entry types are compared without regard to case; entries without id are dropped and
        // duplicate ids collapse.
        return entries.stream()
                .filter(item -> StringUtils.equalsAnyIgnoreCase(item.getType(), entityClass.getValue()))
                .map(StageFulfilmentFilterKVEntry::getId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(final long stageId,
                                                                @Nonnull @NonNull final StageFulfilmentFilterRequest filterRequest) {

        // Computes the fulfilment degree over all stages of the stage's entity, without user or
        // cost center filters and with the entity flag off.
        final boolean optionMergePositions = MoreObjects.firstNonNull(filterRequest.getOptionMergePositions(), false);
        final boolean optionMergeChangeInQuantity = MoreObjects.firstNonNull(filterRequest.getOptionMergeChangeInQuantity(), false);
        final boolean optionDisableDiscount = MoreObjects.firstNonNull(filterRequest.getOptionDisableDiscount(), false);
        final Iterable<Long> stagePositions = MoreObjects.firstNonNull(filterRequest.getQuotationPositionIds(), ImmutableList.of());
        final Range<LocalDate> projectExecutionDateRange = DateRangeHelper.dateRange(filterRequest.getFilterProjectExecutionStart(), filterRequest.getFilterProjectExecutionEnd());

        final Quotation stage = stageHandler.byIdFailing(stageId);

        final QEntity entity = stage.getQEntity();
        final Iterable<Quotation> allStages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());
        return dataAggregationService.stageFulfilmentDegree(allStages, stagePositions, ImmutableList.of(), projectExecutionDateRange, ImmutableList.of(), optionMergePositions, optionMergeChangeInQuantity, optionDisableDiscount, false);
    }


    @Transactional(readOnly = true)
    @Override
    public ReportResponse<?, ?> reportResponse(@Nonnull @NonNull final Long stageId,
                                               @Nonnull @NonNull final String reportCandidate) {
        // Only STAGE_BURN_DOWN is built; unknown report names return an empty response titled
        // "unknown".
        final Optional<EReportType> lookup = EReportType.lookup(reportCandidate);
        if (lookup.isPresent()) {
            final EReportType reportType = lookup.get();

            switch (reportType) {
                case STAGE_BURN_DOWN: {
                    final Iterable<ReportDateBigDecimal> measurementValues = measurementHandler.valueOverallOverTime(stageId);
                    final Iterable<ReportDateBigDecimal> invoiceValues = invoiceHandler.valueOverallOverTime(stageId);

                    // Maps.uniqueIndex rejects two values for the same reference date in one
                    // source.
                    final ImmutableMap<LocalDate, ReportDateBigDecimal> measurementValuesByMonth = Maps.uniqueIndex(measurementValues, ReportDateBigDecimal::getReferenceDate);
                    final ImmutableMap<LocalDate, ReportDateBigDecimal> invoiceValuesByMonth = Maps.uniqueIndex(invoiceValues, ReportDateBigDecimal::getReferenceDate);

                    final Set<LocalDate> allKeys = ImmutableSortedSet.<LocalDate>naturalOrder().addAll(measurementValuesByMonth.keySet()).addAll(invoiceValuesByMonth.keySet()).build();
                    final ImmutableList.Builder<ReportDateBigDecimalBigDecimal> allValuesBuilder = ImmutableList.builder();
                    BigDecimal measurementValue = BigDecimal.ZERO;
                    BigDecimal invoiceValue = BigDecimal.ZERO;
                    // Running sums over the sorted dates of both sources. Example: measurements
                    // 100 in month 1 and 50 in month 3, invoices 80 in month 2, give rows (100,
                    // 0), (100, 80), (150, 80).
                    for (final LocalDate key : allKeys) {
                        final ReportDateBigDecimal measurement = measurementValuesByMonth.get(key);
                        final ReportDateBigDecimal invoice = invoiceValuesByMonth.get(key);

                        if (null != measurement) {
                            measurementValue = measurementValue.add(measurement.getValue());
                        }

                        if (null != invoice) {
                            invoiceValue = invoiceValue.add(invoice.getValue());
                        }

                        allValuesBuilder.add(new ReportDateBigDecimalBigDecimal(key, measurementValue, invoiceValue));
                    }

                    final ImmutableList<ReportDateBigDecimalBigDecimal> allValues = allValuesBuilder.build();

                    return reportingMapper.map(reportType, allValues, "Aufmaße", ReportDateBigDecimalBigDecimal::getValue1, "Rechnungen", ReportDateBigDecimalBigDecimal::getValue2);
                }
            }
        }

        return ReportResponse.of("unknown", ImmutableList.of(), ImmutableList.of(), ImmutableList.of());
    }


    @Nonnull
    private Pair<String, byte[]> generateStagePDF(@Nonnull @NonNull final de.minerel.erp.service.model.jpa.quotation.Quotation stage,
                                                  @Nonnull @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                  @Nonnull @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        // Builds the quotation PDF; positions are grouped when the stage uses AUTOMATIC sorting
        // and listed ungrouped otherwise. The child option from the print features is passed to
        // both.
        final long qStageId = stage.getId();
        final EStagePositionSortOption stagePositionSortOption = stage.getStagePositionSortOption();
        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);
        final Function<de.minerel.erp.service.model.jpa.quotation.Quotation, List<QStagePositionPrintGroup>> printGroupFunction = stagePositionSortOption == EStagePositionSortOption.AUTOMATIC
                ? item -> stagePrintMapper.printGroupsGrouped(item, printChild)
                : item -> stagePrintMapper.printGroupsUngrouped(item, printChild);
        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = this.userService.authenticatedUser();

        final QStagePrintInfo printInfo = stagePrintMapper.stagePrintInfo(configurationCompany, stage, user, submissionOfBidDateSupplier, printFeatures, printGroupFunction);

        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK, ImmutableList.of(), DateTimeHelper.today());
        final byte[] stagePdf = this.stagePrintService.generatePDF(printInfo, printConfiguration, EPrintFontSize.DEFAULT, configurationCompany);

        final String qNumber = stage.getQNumber();
        final String dateForFile = dateTimeHelperService.dateForFile();
        final String fileName = messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, stagePdf);
    }


    @Nonnull
    private Pair<String, byte[]> generateCalculationPDF(@Nonnull @NonNull final de.minerel.erp.service.model.jpa.quotation.Quotation quotation,
                                                        @Nonnull @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                        @Nonnull @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        // Builds the calculation PDF, always with grouped positions.
        final long qStageId = quotation.getId();

        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = this.userService.authenticatedUser();

        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);
        final Function<Quotation, List<QStagePositionPrintGroup>> printGroupFunction = item -> stagePrintMapper.printGroupsGrouped(item, printChild);

        final QStagePrintInfo printInfo = this.stagePrintMapper.stagePrintInfo(configurationCompany, quotation, user, submissionOfBidDateSupplier, printFeatures, printGroupFunction);

        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK, ImmutableList.of(), DateTimeHelper.today());
        final byte[] wagePDF = this.calculationPrintService.generatePDF(printInfo, printConfiguration, EPrintFontSize.DEFAULT, configurationCompany);

        final String qNumber = quotation.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, wagePDF);
    }


@Nonnull
    private Pair<String, byte[]> generateWagePDF(@NonNull final Quotation quotation,
                                                 @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                 @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        // Builds the wage PDF, always with grouped positions.
        final long qStageId = quotation.getId();

        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = userService.authenticatedUser();

        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);

        final Function<Quotation, List<QStagePositionPrintGroup>> printGroupFunction
                = item -> stagePrintMapper.printGroupsGrouped(item, printChild);

        final QStagePrintInfo printInfo = stagePrintMapper.stagePrintInfo(configurationCompany,
                                                                          quotation,
                                                                          user,
                                                                          submissionOfBidDateSupplier,
                                                                          printFeatures,
                                                                          printGroupFunction);

        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK,
                                                                                        ImmutableList.of(),
                                                                                        DateTimeHelper.today());

        final byte[] wagePDF = this.wagesPrintService.generatePDF(printInfo,
                                                                  printConfiguration,
                                                                  EPrintFontSize.DEFAULT,
                                                                  configurationCompany);

        final String qNumber = quotation.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, wagePDF);

    }


    @Nonnull
    private Pair<String, byte[]> generateCostEstimatePDF(@NonNull final Quotation quotation,
                                                         @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                                         @NonNull final Iterable<EStagePrintFeature> printFeatures) {

        // Builds the cost estimate PDF, always with ungrouped positions.
        final long qStageId = quotation.getId();

        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();
        final User user = userService.authenticatedUser();

        final boolean printChild = Iterables.contains(printFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_CHILD);

        final Function<Quotation, List<QStagePositionPrintGroup>> printGroupFunction
                = item -> stagePrintMapper.printGroupsUngrouped(item, printChild);

        final QStagePrintInfo printInfo = stagePrintMapper.stagePrintInfo(configurationCompany,
                                                                          quotation,
                                                                          user,
                                                                          submissionOfBidDateSupplier,
                                                                          printFeatures,
                                                                          printGroupFunction);

        final QStagePrintConfiguration printConfiguration = QStagePrintConfiguration.of(Color.BLACK,
                                                                                        ImmutableList.of(),
                                                                                        DateTimeHelper.today());

        final byte[] wagePDF = this.costEstimatePrintService.generatePDF(printInfo,
                                                                         printConfiguration,
                                                                         EPrintFontSize.DEFAULT,
                                                                         configurationCompany);

        final String qNumber = quotation.getQNumber();
        final String dateForFile = this.dateTimeHelperService.dateForFile();
        final String fileName = this.messageService.get(EExportFileName.QSTAGE_AS_PDF, dateForFile, qNumber, qStageId);

        return Pair.of(fileName, wagePDF);

    }


    @Nonnull
    private Optional<GaebImportResult> handleMultiPart(final Long qStageId,
                                                       @NonNull final MultipartFile multiPartFile,
                                                       final boolean optionAppend) {

        // Loads the stage, detects the GAEB type from the file header and hands X81 or X83 files
        // to the X83 importer and X84 files to the X84 importer. Any other file is stored as a BoQ
        // entry labelled as not readable and the stage is persisted. Only GAEB imports return a
        // result; an IOException is printed and yields empty.
        final Quotation quotation = this.stageHandler.byIdFailing(qStageId);

        log.info("QState.BOQ: Received File: {}, size: {}",
                 multiPartFile.getOriginalFilename(),
                 multiPartFile.getSize());

        try {

            final String originalFilename
                    = StringUtils.trimToEmpty(multiPartFile.getOriginalFilename());

            final String contentType = multiPartFile.getContentType();
            final byte[] bytes = multiPartFile.getBytes();

            log.info("originalFilename: {}", originalFilename);
            log.info("contentType: {}", contentType);

            final EGaebType gaebType = detectGaebType(originalFilename,
                                                      contentType,
                                                      bytes);

            if (EGaebType.X83 == gaebType
                    || EGaebType.X81 == gaebType) {

                return handleGaebX81orX83(multiPartFile,
                                          quotation,
                                          originalFilename,
                                          optionAppend);

            } else if (EGaebType.X84 == gaebType) {

                return this.handleGaebX84(multiPartFile,
                                          quotation,
                                          originalFilename,
                                          optionAppend);

            } else {

                // unreadable file: store it as a plain BoQ attachment
                final QuotationBoQ quotationBoQ = this.entityFactory.quotationBoQ();

                // The raw file is stored in the file store before it is linked to the BoQ entry.
                final FileStore fileStore = this.fileStoreMapper.merge(this.entityFactory.fileStore(), multiPartFile);

                final FileStore fileStoreUpdated = this.fileStoreHandler.update(fileStore);

                quotationBoQ.setBoqFile(fileStoreUpdated);
                quotationBoQ.setBoqProjectName(originalFilename + " nicht lesbar");
                quotationBoQ.setBoqProjectLabel(originalFilename + " nicht lesbar");
                quotationBoQ.setBoqDescription(originalFilename + " nicht lesbar");

                if (null == quotation.getQuotationBoQs()) {
                    quotation.setQuotationBoQs(Sets.newHashSet());
                }
                final Set<QuotationBoQ> quotationBoQs = quotation.getQuotationBoQs();

                quotationBoQs.add(quotationBoQ);
                quotationBoQ.setQuotation(quotation);

                // The unreadable upload still becomes the stage's last BoQ.
                quotation.setLastQuotationBoQ(quotationBoQ);

                updateAndEmitChangeMessage(quotation);

            }

        } catch (final IOException e) {
            e.printStackTrace();
        }

        return Optional.empty();

    }


    @Nonnull
    private static de.minerel.erp.service.model.external.gaeb.EGaebType detectGaebType(@NonNull final String fileName,
                                                                                   @NonNull final String contentType,
                                                                                   final byte[] buffer) {


        // Both checks are computed and logged for diagnosis.
        final boolean correctContentType = GAEB_CONTENT_TYPES.contains(contentType);

        final boolean correctFileSuffix = GAEB_FILE_SUFFIXES.contains(StringUtils.lowerCase(StringUtils.substringAfterLast(
                fileName, ".")));

        log.info("correctContentType: {}", correctContentType);
        log.info("correctFileSuffix: {}", correctFileSuffix);

        // only the start of the file is inspected for the GAEB header
        final int maxLength = Math.min(buffer.length, 2_500);
        // At most the first 2500 bytes are decoded as UTF-8. Example: a 10000-byte file yields its
        // first 2500 bytes, an 800-byte file all of them.
        final String supposedHeader = new String(buffer, 0, maxLength, StandardCharsets.UTF_8);

        final boolean hasHeader = StringUtils.contains(supposedHeader, "<GAEB");

        log.info("hasHeader: {}", hasHeader);

        final boolean isX81 = StringUtils.contains(supposedHeader, "<DP>81</DP>");
        final boolean isX83 = StringUtils.contains(supposedHeader, "<DP>83</DP>");
        final boolean isX84 = StringUtils.contains(supposedHeader, "<DP>84</DP>");

        // The header tag must appear together with a DP tag; X81 is tested before X83 and X83
        // before X84, so the first match decides.
        if (hasHeader && isX81) {

            return EGaebType.X81;

        }

        if (hasHeader && isX83) {

            return EGaebType.X83;

        }

        if (hasHeader && isX84) {

            return EGaebType.X84;

        }

        return EGaebType.UNKNOWN;

    }


    @Nonnull
    public Optional<GaebImportResult> handleGaebX81orX83(@NonNull final MultipartFile multiPartFile,
                                                         @NonNull final Quotation quotation,
                                                         @NonNull final String originalFilename,
                                                         final boolean optionAppend)
            throws IOException {


        // X81 files are also read by the X83 importer; the stage merge is shared with X84 in
        // handleGaeb.
        final byte[] fileContent = multiPartFile.getBytes();

        final GaebExtractResult gaebExtractResult = this.gaebX83ImportService.handleX83(fileContent);

        log.info("QState.BOQ: Read File to GAEB");

        return handleGaeb(multiPartFile,
                          quotation,
                          originalFilename,
                          gaebExtractResult,
                          optionAppend);

    }


    @Nonnull
    public Optional<GaebImportResult> handleGaebX84(@NonNull final MultipartFile multiPartFile,
                                                    @NonNull final Quotation quotation,
                                                    @NonNull final String originalFilename,
                                                    final boolean optionAppend)
            throws IOException {


        // The X84 importer extracts the same result type, so the shared handleGaeb performs the
        // merge.
        final byte[] fileContent = multiPartFile.getBytes();

        final GaebExtractResult gaebExtractResult = this.gaebX84ImportService.handleX84(fileContent);

        log.info("QState.BOQ: Read File to GAEB");

        return handleGaeb(multiPartFile,
                          quotation,
                          originalFilename,
                          gaebExtractResult,
                          optionAppend);

    }


    @Transactional(readOnly = true)
    @Nonnull
    @Override
    public Pair<String, byte[]> billOfQuantitiesMeasurementTemplateById(final long id)
            throws IOException {

        // Builds the measurement template for a bill of quantities. It needs a download privilege,
        // takes all positions of related stages in CE cost unit view, sorts them by grouping
        // level, maps each to an export row and fills the template workbook from the classpath.
        this.userService.checkPrivilege(EPrivilege.QUOTATION__BOQ_MEASUREMENT_DOWNLOAD_ALLOW);

        final Quotation stage = this.stageHandler.byIdFailing(id);

        final Map<Quotation, Iterable<QuotationPosition>> quotationIterableMap
                = this.stageHandler.allPositionStages(stage, ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE, true);

        final Stream<BillOfQuantitiesMeasurementExport> boqStream = quotationIterableMap.values()
                                                  .stream()
                                                  .flatMap(IterableHelper::stream)
                                                  .sorted(QuotationPositionGroupingLevelComparator.of(true))
                                                  .map(this::map);

        // Both streams are closed when the block ends, also after a failure.
        try (final InputStream fis = FileHelper.fisFromResource(this.getClass(),
                                                                "/xls/BillOfQuantities_Measurement_XLS_Template.xlsx");
             final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            final XSSFWorkbook template = new XSSFWorkbook(fis);

            final String companyName = this.companyConfig.getCompanyName();

            final String quotationNumber = StageHelper.quotationOrStageNumber(stage);
            final String stageAlias = StringUtils.trimToEmpty(stage.getAlias());
            final Integer stageVersion = stage.getVersion();

            final String stageVersionText = (null != stageVersion) //
                    ? Integer.toString(stageVersion) //
                    : "";

            final XSSFWorkbook sxssfWorkbook
                    = this.billOfQuantitiesMeasurementXlsExportService.detailXLS(template,
                                                                                 companyName,
                                                                                 "Aufmass",
                                                                                 "Positionen",
                                                                                 quotationNumber,
                                                                                 stageAlias,
                                                                                 stageVersionText,
                                                                                 boqStream);

            // The first sheet is made active so the file opens on it.
            sxssfWorkbook.setActiveSheet(0);
            sxssfWorkbook.write(bos);

            final byte[] bytes = bos.toByteArray();

            final String dateForFile = this.dateTimeHelperService.dateForFile();

            final String fileName = this.messageService.get(EExportFileName.QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX,
                                                            dateForFile,
                                                            quotationNumber);

            return Pair.of(fileName, bytes);

        }

    }


    @Override
    @Nonnull
    @Transactional
    public StageCommon ensureCorrectionPosition(final long stageId) {

        // Works on the entity's primary stage when there is one, otherwise on the requested stage,
        // ensures a correction position exists and returns that stage.
        final Quotation stage = stageHandler.byIdFailing(stageId);

        final QEntity entity = stage.getQEntity();
        final Quotation primaryStage = entity.getPrimaryStage();

        final Quotation relevantStage = MoreObjects.firstNonNull(primaryStage, stage);

        final Pair<Quotation, Iterable<QuotationPosition>> quotationWithCPPosition
                = internalEnsureCorrectionPosition(relevantStage);

        final QuotationBucket quotationBucket = this.stageBucket(quotationWithCPPosition.getLeft());

        return this.mapper.mapToCommon(quotationBucket);

    }


    @Override
    @Transactional
    @Nonnull
    public List<StagePositionCommon> correctionPosition(final long stageId) {


        // Same stage choice as ensureCorrectionPosition, but returns the correction positions
        // mapped for the response.
        final Quotation stage = stageHandler.byIdFailing(stageId);

        final QEntity entity = stage.getQEntity();
        final Quotation primaryStage = entity.getPrimaryStage();

        final Quotation relevantStage = MoreObjects.firstNonNull(primaryStage, stage);

        final Pair<Quotation, Iterable<QuotationPosition>> quotationWithCPPosition
                = internalEnsureCorrectionPosition(relevantStage);

        final Quotation stageWithCP = quotationWithCPPosition.getLeft();
        final Iterable<QuotationPosition> cpPositions = quotationWithCPPosition.getRight();

        return ImmutableList.copyOf(this.positionMapper.mapCPPositions(stageWithCP, cpPositions));

    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StringListResponse personResponsibleAtClient(final long id, @NonNull final String filterText) {

        // Merges names from the stage's contact persons and from measurements into one
        // de-duplicated, sorted list. Example: ["B", "A"] and ["A", "C"] give ["A", "B", "C"] with
        // count 3.
        final List<String> usedInQuotation
                = this.personAutoCompleteHandler.quotationContactPerson(id, filterText);

        final List<String> usedInMeasurements
                = this.personAutoCompleteHandler.personResponsibleAtClientInMeasurementWithQuotation(id, filterText);

        final ImmutableSet.Builder<String> allBuilder = ImmutableSet.builder();

        allBuilder.addAll(usedInQuotation);
        allBuilder.addAll(usedInMeasurements);

        final ImmutableSet<String> all = allBuilder.build();

        return new StringListResponse(all.size(), ImmutableList.sortedCopyOf(all));

    }


    @Override
    @Transactional
    public Pair<String, byte[]> downloadNotExportedER2() {

        // *.er2

        final List<Iterable<String>> allRows = Lists.newArrayList();

        // Exports up to 1000 not exported stages into one ER2 download. Each stage is marked as
        // downloaded while its rows are added, and the file is named with today's ISO date.
        final Iterable<Quotation> stagesNotPushed = stageHandler.notExportedToDMS(1000);

        for (final Quotation stage : stagesNotPushed) {

            final Pair<Quotation, Iterable<Iterable<String>>> //
                    export = export(stage, false);

            final Iterable<Iterable<String>> right = export.getRight();

            right.forEach(allRows::add);

        }

        final byte[] bytes = ER2Helper.asBytes(allRows);

        final String fileName = DateTimeHelper.toIsoDate(DateTimeHelper.today()) + "_KTR.er2";

        return Pair.of(fileName, bytes);

    }


    @Override
    @Transactional
    public boolean pushToDMS() {

        // Pushes one batch of not exported stages to the ER2 target; only stages stored there are
        // marked exported, others stay for the next call. It returns true in every case.
        final Iterable<Quotation> stagesNotPushed = stageHandler.notExportedToDMS(DIAMANT_PUSH__BATCH_SIZE);

        for (final Quotation stage : stagesNotPushed) {

            export(stage, true);

        }

        return true;

    }


    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageFileListCommon filesById(@NonNull final Long id) {

        // Lists files below the entity's server home folder for the stage.
        final Quotation stage = this.stageHandler.byIdFailing(id);

        return filesByStage(stage);

    }


    // ---------- Members
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public Pair<String, byte[]> urlFile(@NonNull final Long id, @NonNull final String referencePath) {
        // Builds the content of a .url shortcut file pointing to a stage folder. A blank path for
        // folder types uses the stage's Q-number. The target must normalise to a path inside the
        // server home and exist; otherwise the shortcut points to the client home folder. Example:
        // "../other" normalises outside the home, so the home folder is used.
        Quotation stage = stageHandler.byIdFailing(id);
        QEntity entity = stage.getQEntity();
        EQStageType stageType = stage.getStageType();
        String referencePathUse;
        if (StringUtils.isBlank(referencePath) && Iterables.contains(EQStageType.STAGE_FOLDER_TYPES, stageType)) {
            referencePathUse = stage.getQNumber();
        } else {
            referencePathUse = referencePath;
        }
        String absoluteClientHomeFolder = entity.getAbsoluteClientHomeFolder();
        String absoluteServerHomeFolder = entity.getAbsoluteServerHomeFolder();
        Path serverHomePath = Path.of(absoluteServerHomeFolder).toAbsolutePath().normalize();
        Path serverUrlPath = Path.of(absoluteServerHomeFolder, referencePathUse).toAbsolutePath().normalize();
        String clientUrlPathAsString;
        if (serverUrlPath.startsWith(serverHomePath) && serverUrlPath.toFile().exists()) {
            // The client path is joined with exactly one separator.
            if (StringUtils.endsWith(absoluteClientHomeFolder, File.separator)) {
                clientUrlPathAsString = "%s%s".formatted(absoluteClientHomeFolder, referencePathUse);
            } else {
                clientUrlPathAsString = "%s%s%s".formatted(absoluteClientHomeFolder, File.separator, referencePathUse);
            }
        } else {
            clientUrlPathAsString = absoluteClientHomeFolder;
        }
        log.info("clientFolderPath: {}", clientUrlPathAsString);
        // Backslashes become slashes for the file URL.
        String normalizedClientFolderPath = StringUtils.replace(clientUrlPathAsString, "\\", "/");
        log.info("normalizedClientFolderPath: {}", normalizedClientFolderPath);
        String content = "[InternetShortcut]\nURL=file:" + normalizedClientFolderPath;
        return Pair.of("Q-" + id + ".url", content.getBytes(StandardCharsets.UTF_8));
    }


    @Override
    @Transactional
    public boolean closeStages() {
        // Closes stages whose grace period date is before today and reports whether any was
        // closed.
        int affected = stageHandler.closeStagesWithGracePeriodDateLessThan(DateTimeHelper.today());
        log.info("Closed {} stages due to Grace Period", affected);
        return affected > 0;
    }


    @Nonnull
    private Pair<Quotation, Iterable<Iterable<String>>> export(@NonNull final Quotation stage, final boolean pushToDiamant) {

        // EXPORT
        Iterable<Iterable<String>> er2Rows = stageEr2CostUnitExportService.generate(stage);

        // WRITE
        long id = stage.getId();
        String stageNumber = stage.getQNumber();
        EQStageType stageType = stage.getStageType();
        EQStageState stageState = stage.getStageState();
        if (pushToDiamant) {
            byte[] bytes = ER2Helper.asBytes(er2Rows);
            StageER2Bucket stageER2Bucket = StageER2Bucket.of(id, stageType, stageState, stageNumber, bytes);
            StageER2Result stageER2Result = diamantER2Service.pushSilent(stageER2Bucket);
            if (stageER2Result.isStored()) {
                stage.setEr2ExportedOn(DateTimeHelper.now());
                stage.setEr2ExportedToPath(stageER2Result.getFullPath());
                stage.setEr2ExportState(EER2ExportState.EXPORTED);
                stageHandler.patchER2(id, stage.getEr2ExportedOn(), stage.getEr2ExportedToPath(), stage.getEr2ExportState());
            }
        } else {
            stage.setEr2ExportedOn(DateTimeHelper.now());
            stage.setEr2ExportedToPath("[downloaded]");
            stage.setEr2ExportState(EER2ExportState.EXPORTED);
            stageHandler.patchER2(id, stage.getEr2ExportedOn(), stage.getEr2ExportedToPath(), stage.getEr2ExportState());
        }
        return Pair.of(stage, er2Rows);
    }


    @Nonnull
    private Pair<Quotation, Iterable<QuotationPosition>> internalEnsureCorrectionPosition(@NonNull final Quotation stage) {
        // Returns the stage and its CORRECTION positions. When none exists, one is created: price
        // 1, unit amount 1, excluded from calculation, all other amounts zero, and the highest
        // sequence number; the stage is persisted and the positions read from the updated stage.
        Iterable<QuotationPosition> quotationPositions = MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableList.of());
        Iterable<QuotationPosition> correctionPositions = Streams.stream(quotationPositions)
                                                                 .filter((item) -> EPositionType.CORRECTION == item.getPositionType())
                                                                 .collect(ImmutableList.toImmutableList());
        if (Iterables.isEmpty(correctionPositions)) {
            QuotationPosition stagePosition = entityFactory.quotationPosition();
            stagePosition.setAlternativePositionType(EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION);
            stagePosition.setPositionType(EPositionType.CORRECTION);
            stagePosition.setJumboPositionType(EPositionType.UNKNOWN);
            stagePosition.setPricePerUnit(BigDecimal.ONE);
            stagePosition.setMaterialSellingPricePerUnit(BigDecimal.ONE);
            stagePosition.setMaterialSellingPriceAggregated(BigDecimal.ONE);
            stagePosition.setMaterialPercentage(BigDecimal.ZERO);
            stagePosition.setAggregatedPercentage(BigDecimal.ZERO);
            stagePosition.setPriceAggregated(BigDecimal.ZERO);
            stagePosition.setWagePerUnit(BigDecimal.ZERO);
            stagePosition.setOrderedAmount(BigDecimal.ZERO);
            stagePosition.setWagePercentage(BigDecimal.ZERO);
            stagePosition.setCompanyWagePerItem(BigDecimal.ZERO);
            stagePosition.setCompanyWageAggregated(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceDiscount(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceIncludingDiscountPerItem(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceExcludingDiscountPerItem(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceIncludingDiscountAggregated(BigDecimal.ZERO);
            stagePosition.setMaterialWholesalePriceExcludingDiscountAggregated(BigDecimal.ZERO);
            stagePosition.setInternalWageAggregated(BigDecimal.ZERO);
            stagePosition.setSquadWagePerUnit(BigDecimal.ZERO);
            stagePosition.setWagePerUnit(BigDecimal.ZERO);
            stagePosition.setExternalServicePurchasePricePerUnit(BigDecimal.ZERO);
            stagePosition.setExternalServicePurchasePriceAggregated(BigDecimal.ZERO);
            stagePosition.setExternalServicePercentage(BigDecimal.ZERO);
            stagePosition.setExternalServiceSellingPricePerUnit(BigDecimal.ZERO);
            stagePosition.setExternalServiceSellingPriceAggregated(BigDecimal.ZERO);
            stagePosition.setShortText("Korrektur Position 1 EUR");
            stagePosition.setLongText("Korrektur Position 1 EUR");
            stagePosition.setPositionNumber("KP_1EUR");
            stagePosition.setUnitAmount(BigDecimal.ONE);
            stagePosition.setUnit("");
            stagePosition.setSurrogatePositionNumber("KP_1EUR");
            stagePosition.setSequenceNumberQuotationStandard(Integer.MAX_VALUE);
            stagePosition.setQuotation(stage);
            stage.getQuotationPositions().add(stagePosition);

            Quotation quotationUpdated = stageHandler.update(stage);
            Iterable<QuotationPosition> quotationPositionsUpdated = MoreObjects.firstNonNull(quotationUpdated.getQuotationPositions(), ImmutableList.of());
            Iterable<QuotationPosition> correctionPositionsUpdated = Streams.stream(quotationPositionsUpdated)
                                                                            .filter((item) -> EPositionType.CORRECTION == item.getPositionType())
                                                                            .collect(ImmutableList.toImmutableList());
            return Pair.of(quotationUpdated, correctionPositionsUpdated);
        }
        return Pair.of(stage, correctionPositions);
    }


    /**
     * Imports extracted GAEB data into a stage. The file is stored, project and currency data
     * copied, level and item formats mapped, descriptions joined, positions merged and persisted,
     * then linked to the stage, the BoQ attached, and the stage persisted with a change message.
     */
    @Nonnull
    private Optional<GaebImportResult> handleGaeb(@NonNull final MultipartFile multiPartFile, @NonNull final Quotation stage,
                                                  @NonNull final String originalFilename, @NonNull final GaebExtractResult gaebExtractResult,
                                                  final boolean optionAppend) throws IOException {
        QuotationBoQ quotationBoQ = entityFactory.quotationBoQ();
        FileStore fileStore = fileStoreMapper.merge(entityFactory.fileStore(), multiPartFile);
        FileStore fileStoreUpdated = fileStoreHandler.update(fileStore);
        quotationBoQ.setBoqFile(fileStoreUpdated);
        log.info("QState.BOQ: Stored File: {}", fileStore.getUuid());

        Set<String> importErrors = Sets.newLinkedHashSet();
        String projectName = gaebExtractResult.getProjectName();
        String projectLabel = gaebExtractResult.getProjectLabel();
        String projectCurrency = gaebExtractResult.getProjectCurrency();
        String projectCurrencyLabel = gaebExtractResult.getProjectCurrencyLabel();
        quotationBoQ.setBoqProjectName(projectName);
        quotationBoQ.setBoqProjectLabel(projectLabel);
        stage.setX83ProjectName(projectName);
        stage.setX83ProjectLabel(projectLabel);
        stage.setX83ProjectCurrency(projectCurrency);
        stage.setX83ProjectCurrencyLabel(projectCurrencyLabel);

        LocalDate boqInfoDate = gaebExtractResult.getBoqDate();
        stage.setX83BoqInfoDate(boqInfoDate);

        String awardInfoCurrency = gaebExtractResult.getAwardInfoCurrency();
        String awardInfoCurrencyLabel = gaebExtractResult.getAwardInfoCurrencyLabel();
        stage.setX83BoqAwardCurrency(awardInfoCurrency);
        stage.setX83BoqAwardCurrencyLabel(awardInfoCurrencyLabel);

        Iterable<ItemFormat> levelFormats = gaebExtractResult.getLevelFormats();
        int i = 0;
        // Up to five level formats fill headline slots G1 to G5 in order; further ones are
        // ignored. Example: seven formats fill five slots.
        for (ItemFormat levelFormat : levelFormats) {
            if (1 == ++i) {
                stage.setHeadlineG1Set(Boolean.TRUE);
                stage.setHeadlineG1(levelFormat.getName());
                stage.setHeadlineG1IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG1Align(levelFormat.getAlign());
                stage.setHeadlineG1Length(levelFormat.getLength());
            } else if (2 == i) {
                stage.setHeadlineG2Set(Boolean.TRUE);
                stage.setHeadlineG2(levelFormat.getName());
                stage.setHeadlineG2IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG2Align(levelFormat.getAlign());
                stage.setHeadlineG2Length(levelFormat.getLength());
            } else if (3 == i) {
                stage.setHeadlineG3Set(Boolean.TRUE);
                stage.setHeadlineG3(levelFormat.getName());
                stage.setHeadlineG3IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG3Align(levelFormat.getAlign());
                stage.setHeadlineG3Length(levelFormat.getLength());
            } else if (4 == i) {
                stage.setHeadlineG4Set(Boolean.TRUE);
                stage.setHeadlineG4(levelFormat.getName());
                stage.setHeadlineG4IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG4Align(levelFormat.getAlign());
                stage.setHeadlineG4Length(levelFormat.getLength());
            } else if (5 == i) {
                stage.setHeadlineG5Set(Boolean.TRUE);
                stage.setHeadlineG5(levelFormat.getName());
                stage.setHeadlineG5IsNumeric(levelFormat.isNumeric());
                stage.setHeadlineG5Align(levelFormat.getAlign());
                stage.setHeadlineG5Length(levelFormat.getLength());
            }
        }
        Iterable<ItemFormat> itemFormats = gaebExtractResult.getItemFormats();
        i = 0;
        // Up to two item formats fill slots G1 and G2; further ones are ignored.
        for (ItemFormat levelFormat : itemFormats) {
            if (1 == ++i) {
                stage.setItemFormatG1Set(Boolean.TRUE);
                stage.setItemFormatG1(levelFormat.getName());
                stage.setItemFormatG1IsNumeric(levelFormat.isNumeric());
                stage.setItemFormatG1Align(levelFormat.getAlign());
                stage.setItemFormatG1Length(levelFormat.getLength());
            } else if (2 == i) {
                stage.setItemFormatG2Set(Boolean.TRUE);
                stage.setItemFormatG2(levelFormat.getName());
                stage.setItemFormatG2IsNumeric(levelFormat.isNumeric());
                stage.setItemFormatG2Align(levelFormat.getAlign());
                stage.setItemFormatG2Length(levelFormat.getLength());
            }
        }

        Iterable<Pair<String, String>> descriptions = gaebExtractResult.getDescriptions();
        StringBuilder sb = new StringBuilder();
        // Each description is written as title, line break, text and three line breaks.
        for (Pair<String, String> description : descriptions) {
            sb.append(description.getLeft());
            sb.append("\n");
            sb.append(description.getRight());
            sb.append("\n\n\n");
        }
        quotationBoQ.setBoqDescription(sb.toString());

        List<GaebPosition> gaebPositions = gaebExtractResult.getGaebPositions();
        ImmutableList.Builder<QuotationPosition> quotationPositionsBuilder = ImmutableList.builder();
        // Numbering starts at 1 for each import, also in append mode.
        AtomicInteger sequenceNumberStandard = new AtomicInteger(1);

        // ggf. existierende Positionen löschen
        if (!optionAppend) {
            Set<QuotationPosition> quotationPositions = MoreObjects.firstNonNull(stage.getQuotationPositions(),
                                                                                 Sets.newHashSet());
            // Without append, existing positions are detached from the stage and the set is
            // cleared before new positions are added.
            quotationPositions.forEach(item -> item.setQuotation(null));
            quotationPositions.clear();
        }

        for (GaebPosition gaebPosition : gaebPositions) {
            QuotationPosition quotationPosition = entityFactory.quotationPosition();
            QuotationPosition quotationPositionMerged = positionMapper.mergeQStagePosition(stage, sequenceNumberStandard, quotationPosition,
                                                                                           gaebExtractResult, gaebPosition);
            quotationPositionsBuilder.add(quotationPositionMerged);
        }

        ImmutableList<QuotationPosition> quotationPositions = quotationPositionsBuilder.build();

        log.info("QState.BOQ: Converted GAEB Positions");

        // New positions are persisted first and then linked to the stage in both directions.
        Iterable<QuotationPosition> quotationPositionsUpdated = stagePositionHandler.update(quotationPositions);
        log.info("QState.BOQ: Stored GAEB Positions");

        if (null == stage.getQuotationPositions()) {
            stage.setQuotationPositions(Sets.newHashSet());
        }
        Set<QuotationPosition> quotationPositionsOfQ = stage.getQuotationPositions();
        quotationPositionsUpdated.forEach(quotationPositionsOfQ::add);

        for (QuotationPosition quotationPosition : quotationPositionsUpdated) {
            quotationPosition.setQuotation(stage);
        }

        if (null == stage.getQuotationBoQs()) {
            stage.setQuotationBoQs(Sets.newHashSet());
        }
        Set<QuotationBoQ> quotationBoQs = stage.getQuotationBoQs();
        quotationBoQs.add(quotationBoQ);
        quotationBoQ.setQuotation(stage);
        stage.setLastQuotationBoQ(quotationBoQ);
        log.info("QState.BOQ: Attached Positions to Stage");
        Quotation quotationUpdated = updateAndEmitChangeMessage(stage);
        log.info("QState.BOQ: Saved Stage");

        return Optional.of(GaebImportResult.of(originalFilename, gaebExtractResult, quotationUpdated, quotationPositions, importErrors));
    }


    @Nonnull
    private QuotationBucket stageBucket(@NonNull final Quotation stage) {
        // Wraps a stage for the default response: CE cost unit view, default sort, the stage's own
        // positions and no hints.
        QEntity entity = stage.getQEntity();
        String absoluteClientHomeFolder = StringUtils.trimToEmpty(entity.getAbsoluteClientHomeFolder());
        String absoluteServerHomeFolder = StringUtils.trimToEmpty(entity.getAbsoluteServerHomeFolder());
        Iterable<AddendumDiscount> iAddendumDiscounts = stageHandler.allStageDiscounts(stage);
        return QuotationBucket.of(ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE,
                                  EQuotationPositionSortOption.DEFAULT,
                                  stage,
                                  absoluteClientHomeFolder,
                                  absoluteServerHomeFolder,
                                  iAddendumDiscounts,
                                  MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of()),
                                  ImmutableList.of());
    }


    private void validateReadAccess() {
    }


	@Nonnull
	private ValidationResult validateStateSwitch(
			@NonNull final EQStageState stageStateOld,
			@NonNull final EQStageState stageStateNew,
			@NonNull final Quotation stage,
			@NonNull final StageStateUpdateRequest updateRequest,
			final boolean flagForceArchive
	                                           )
	{
		// Checks whether a state switch is allowed and returns messages instead of throwing. Base
		// validation always runs, and its exception details become the result. For quotations
		// moving to ACCEPTED or DESIGNATED_COMMISSION, other quotations already designated or
		// commissioned are errors. Archiving a commission, cost unit, CE cost unit, quotation or
		// cost estimate collects several checks; force-archive skips the wage and recent invoice
		// checks. Every other switch passes.
		final Long        stageId   = stage.getId();
		final EQStageType stageType = stage.getStageType();

		try
		{
			this.validators.stageValidation(
							QStageStateUpdateBucket.of(updateRequest, stage)
					)
					.validBase()
					.validate();
		}
		catch (final BusinessRuleValidationException exception)
		{
			// Only the message of each detail is kept for the validation result.
			@SuppressWarnings ( "DuplicatedCode" ) final ImmutableList<Message> messages = exception.getDetails()
					.stream()
					.map(RequestValidationException.Detail::getMessage)
					.collect(ImmutableList.toImmutableList());

			final ImmutableSet.Builder<Message> errorsBuilder = ImmutableSet.builder();

			errorsBuilder.addAll(messages);

			final ImmutableSet<Message> errors = errorsBuilder.build();

			return ValidationResult.from(errors);
		}

		if ( stageStateOld != stageStateNew )
		{
			if (
					( EQStageType.QUOTATION == stageType )
					&&
					( ( stageStateNew == EQStageState.ACCEPTED ) || ( stageStateNew == EQStageState.DESIGNATED_COMMISSION ) )
			)
			{
				// other quotations of the entity must not be designated for commission or commissioned already
				final QEntity qEntity              = stage.getQEntity();
				final Set<Quotation> allStages                 = qEntity.getStages();
				// Groups all stages of the entity by type so other quotations can be scanned.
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

				return ValidationResult.from(errors);
			}
			else
			{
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
					// A stage without a version searches without a version filter.
					final Iterable<Integer> versions = ( null != version )
							? ImmutableSet.of(version)
							: ImmutableSet.of();
					final Quotation    primaryStage     = entity.getPrimaryStage();

					// Archiving a commission that is not the primary stage always adds the
					// other-versions message.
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

						// More than one accountable commission of the entity and version is an
						// error; a single one passes.
						if ( Iterables.size(commissionStages) > 1 )
						{
							final Message message = Message.of(EMessageKey.RULE_STAGE_ARCHIVE__FOUND_OTHER_VERSIONS);
							errorsBuilder.add(message);
						}
					}

					final Iterable<Quotation> stages;

					// Cost unit types are checked alone; other types check stages found through
					// StageHelper.archiveValidationStates within the same entity and version.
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

					if ( ! flagForceArchive )
					{
						// Checks wages from the first day of this month over all ranges for the
						// stages' numbers; each result adds its available wage sum to a message.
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
							// The invoice number is shown when present, otherwise the order
							// description.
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
		// A null number, or a stage that is not an addendum type, always passes. Otherwise the
		// helper reports addendum numbers already used in the entity; when the requested number is
		// among them, a BusinessRuleValidationException names the first conflicting stage's
		// Q-number and alias.
		if ( null != addendumNumberToBeSet )
		{
			final EQStageType stageType = stage.getStageType();

			if ( Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType) )
			{
				final Multimap<Long, Quotation> existingAddendumNumbers           =
						QEntityHelper.existingAddendumNumbers(stage, ImmutableSet.of(stage));
				final Set<Long>                 existingAddendumNumbersLong       = existingAddendumNumbers.keySet();
				final boolean                   addendumNumberUsed = Iterables.contains(existingAddendumNumbersLong, addendumNumberToBeSet);

				if ( addendumNumberUsed )
				{
					final Iterable<Quotation> conflictingStages = existingAddendumNumbers.get(addendumNumberToBeSet);
					if ( ! Iterables.isEmpty(conflictingStages) )
					{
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
		// Maps a position to a template row; the product column gets the ordered amount, and the
		// discount is always zero.
		final BillOfQuantitiesMeasurementExport boq = new BillOfQuantitiesMeasurementExport();

		boq.setUnit(quotationPosition.getUnit());
		boq.setShortText(quotationPosition.getShortText());
		boq.setSurrogatePositionNumber(quotationPosition.getSurrogatePositionNumber());
		boq.setPricePerUnit(quotationPosition.getPricePerUnit());
		boq.setRemarks(quotationPosition.getRemarks());
		boq.setPriceAggregated(quotationPosition.getPriceAggregated());
		boq.setProduct(quotationPosition.getOrderedAmount());
		boq.setDiscount(BigDecimal.ZERO);

		return boq;
	}


	private boolean createInquiryFolder(@NonNull final QEntity entity)
	{
		// Creates the inquiry folder with its default subfolders, but only for inquiry entity
		// states, and stores client and server paths on the entity; persisting is left to the
		// caller. It returns false for every other state.
		final EQEntityState entityState = entity.getQEntityState();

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

			entity.setAbsoluteClientHomeFolder(clientRoot);
			entity.setAbsoluteServerHomeFolder(absoluteServerHomeFolder);

			return true;
		}

		return false;
	}


	public boolean renameInquiryFolder(@NonNull final QEntity entity)
	{
		// Moves the inquiry folder to the entity's general folder after the inquiry is accepted.
		// The inquiry folder name comes from the last segment of the stored server path, resolved
		// under the server home. It only acts when that folder exists and the target does not; its
		// contents then move into the main cost unit folder, and the entity's paths are updated
		// and persisted.
		final String clientHomeFolderPath   = this.entityConfig.getClientHomeFolder();
		final Path   serverHomeFolderPath   = this.entityConfig.getServerHomeFolderPath();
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

		if ( serverInquiryDir.exists() && serverInquiryDir.isDirectory() && ! serverAllDir.exists() )
		{
			serverInquiryDir.renameTo(serverAllDir);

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

					sourceFile.renameTo(targetFile);
				}
			}

			final String absoluteServerHomeFolder = serverAllPath.toAbsolutePath()
					.toString();

			entity.setAbsoluteClientHomeFolder(clientAllPath);
			entity.setAbsoluteServerHomeFolder(absoluteServerHomeFolder);

			this.entityHandler.update(entity);

			return true;
		}

		return false;
	}


	public boolean createCostUnitFolder(@NonNull final Quotation stage)
	{
		// Creates the stage folder under the entity and stage numbers, with the default
		// subfolders, for folder types only and only when it does not exist yet. It returns true
		// only when it created the folder.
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


  @Nonnull
  public StageFileListCommon filesByStage(@NonNull final Quotation stage) {

    // Lists the entity's server home: for each entry its children are listed, and an empty folder
    // or a plain file, for which listFiles returns null, is listed itself. A missing home folder
    // gives an empty list.
    val qEntity = stage.getQEntity();
    val serverHomeFolder = qEntity.getAbsoluteServerHomeFolder();
    val serverHomePath = java.nio.file.Path.of(serverHomeFolder);
    val serverHomeDir = serverHomePath.toFile();

    val rootFolders = MoreObjects.firstNonNull(serverHomeDir.listFiles(), new File[0]);

    val entityFileCommonBuilder = ImmutableList.<QEntityFileCommon>builder();

    // files inside each root folder are listed; empty folders and plain files are listed themselves
    for (val eachFolder : rootFolders) {

      val files = eachFolder.listFiles();

      if (null != files && files.length > 0) {
        for (val file : files) {
          val qEntityFileCommon = this.entityMapper.mapToCommon(serverHomePath, file);
          entityFileCommonBuilder.add(qEntityFileCommon);
        }
      } else {
        val qEntityFileCommon = this.entityMapper.mapToCommon(serverHomePath, eachFolder);
        entityFileCommonBuilder.add(qEntityFileCommon);
      }
    }

    val qEntityFileCommons = entityFileCommonBuilder.build();
    return new StageFileListCommon(qEntityFileCommons.size(), qEntityFileCommons);
  }


  @Nonnull
  private static Pair<java.nio.file.Path, Iterable<File>> prepareEntityOrStageFolders(@NonNull final java.nio.file.Path rootFolder, @NonNull final Iterable<java.nio.file.Path> foldersDefaultPaths) {
    // Pairs a root with one expected subfolder per default path. Example: root "Q1" with defaults
    // "a" and "b/c" gives "Q1/a" and "Q1/b/c".
    val allChildFoldersBuilder = ImmutableSet.<File>builder();

    for (val foldersDefaultPath : foldersDefaultPaths) {

      val expectedFolder = java.nio.file.Path.of(rootFolder.toString(), foldersDefaultPath.toString());
      allChildFoldersBuilder.add(expectedFolder.toFile());
    }

    val allChildFolders = allChildFoldersBuilder.build();

    return Pair.of(rootFolder, allChildFolders);
  }


  private static boolean ensureRequiredFolders(@NonNull final Iterable<File> expectedFolders) {

    // Creates missing folders and returns false when any creation fails or a file occupies an
    // expected folder path; each problem is logged.
    var result = true;

    for (val expectedFolder : expectedFolders) {

      if (!expectedFolder.exists()) {
        val folderCreated = expectedFolder.mkdirs();

        if (!folderCreated) {
          log.error("Could not create default Folder for: {}", expectedFolder.toString());
          result = false;
        }

      } else if (expectedFolder.isFile()) {
        log.error("File: {} is required to be a Folder", expectedFolder.toString());
        result = false;
      }
    }

    return result;
  }

}
