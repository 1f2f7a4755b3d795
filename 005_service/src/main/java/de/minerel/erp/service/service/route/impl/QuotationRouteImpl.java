/*
 * Serves quotation reads and a few quotation-side operations. It loads quotations and their
 * positions through the stage handler, derives hint flags from the quotation's commission, end and
 * project-execution data, bundles everything into a QuotationBucket and lets the mapper turn it
 * into the response type. The id and quotation-number lookups share the same sort-option fallback
 * and hint computation. The reference-id and correction-position paths instead build the bucket
 * through updateBucket. Correction requests resolve the first quotation found for the requested
 * quotation's number and make sure it carries a correction position, creating and persisting one
 * when none exists. The bill-of-quantities export writes every position of the related stages,
 * sorted by grouping level, into an XLSX template read from the classpath.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.quotation.QuotationCommon;
import de.minerel.erp.common.response.quotation.QuotationPageCommon;
import de.minerel.erp.common.response.quotation.QuotationPositionCommon;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.FileHelper;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionGroupingLevelComparator;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.EQuotationHint;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.MeasurementPositionHandler;
import de.minerel.erp.service.service.handler.PersonAutoCompleteHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.QuotationMapper;
import de.minerel.erp.service.service.mapper.QuotationPositionMapper;
import de.minerel.erp.service.service.route.QuotationRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.xls.BillOfQuantitiesMeasurementXlsExportService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service without mutable state; Lombok generates a constructor over all instance fields,
 * so each collaborator is injected once and never reassigned afterwards.
 */
@Service
@AllArgsConstructor
public class QuotationRouteImpl implements QuotationRoute {

    private static final Logger log = LogManager.getLogger( QuotationRouteImpl.class );

    /**
     * Used here for the privilege check that guards the bill-of-quantities export.
     */
    @Nonnull
    private final UserService userService;

    @Nonnull
    private final ConfigService configService;

    /**
     * Creates the new QuotationPosition entity when a quotation has no correction position yet.
     */
    @Nonnull
    private final EntityFactory entityFactory;

    /**
     * Fills the loaded XLSX template with the bill-of-quantities rows and header values.
     */
    @Nonnull
    private final BillOfQuantitiesMeasurementXlsExportService billOfQuantitiesMeasurementXlsExportService;

    /**
     * Supplies the date fragment that goes into the export file name.
     */
    @Nonnull
    private final DateTimeHelperService dateTimeHelperService;

    /**
     * Resolves the export file name from a message key, with the date fragment and stage number as
     * arguments.
     */
    @Nonnull
    private final MessageService messageService;

    @Nonnull
    private final MeasurementHandler measurementHandler;

    @Nonnull
    private final MeasurementPositionHandler measurementPositionHandler;

    /**
     * Turns a QuotationBucket or a page of quotations into the response types the public methods
     * return.
     */
    @Nonnull
    private final QuotationMapper mapper;

    /**
     * Maps correction positions into the position list returned by correctionPosition.
     */
    @Nonnull
    private final QuotationPositionMapper quotationPositionMapper;

    /**
     * Data access for quotations, their positions and stage discounts; every public method except
     * personResponsibleAtClient starts with a lookup through it.
     */
    @Nonnull
    private final StageHandler stageHandler;

    /**
     * Source of the two name lists that personResponsibleAtClient merges.
     */
    @Nonnull
    private final PersonAutoCompleteHandler personAutoCompleteHandler;

    @Nonnull
    private final PrintLayoutConfig printLayoutConfig;

    /**
     * Provides the company name written into the exported workbook.
     */
    @Nonnull
    private final CompanyConfig companyConfig;

    /**
     * Read-only lookup by primary key. With includeAllPositions the positions come from the stage
     * handler's lookup by the quotation's number, honouring ignoreCommissionFlag; otherwise only
     * the positions attached to this one entity are used. Hints are computed from the same
     * position set that is mapped, so an empty set there can produce the missing-commission hint.
     */
    @Nonnull
    @Override
    @Transactional( readOnly = true )
    public QuotationCommon byId( final long quotationId, final boolean includeAllPositions,
                                 final boolean ignoreCommissionFlag,
                                 @NonNull final String quotationPositionSortOptionCandidate ) {
        final Quotation quotation = stageHandler.byIdFailing( quotationId );
        final String quotationNumber = quotation.getQuotationNumber();
        final Iterable<QuotationPosition> quotationPositions =
                includeAllPositions
                ? stageHandler.allQuotationPositionsByQuotationNumberFailing( quotation,
                                                                              ignoreCommissionFlag )
                : quotation.getQuotationPositions();
        final Iterable<AddendumDiscount> iAddendumDiscounts = stageHandler.allStageDiscounts( quotation );
        // lookup receives SEQUENTIAL_NUMBER_ASC as its fallback, so a candidate string it cannot
        // resolve yields ascending sequence order instead of an error.
        final EQuotationPositionSortOption quotationPositionSortOption =
                EQuotationPositionSortOption.lookup( quotationPositionSortOptionCandidate,
                                                     EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC );
        final Iterable<EQuotationHint> quotationHints = hints( quotation, quotationPositions, ignoreCommissionFlag );
        // Every bucket built in this class uses the same view mode and passes two empty strings in
        // the same slots, so a change to QuotationBucket.of's parameter order affects all three
        // construction sites.
        return mapper.mapToCommon( QuotationBucket.of( ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE,
                                                       quotationPositionSortOption,
                                                       quotation,
                                                       "", "",
                                                       iAddendumDiscounts,
                                                       quotationPositions,
                                                       quotationHints ) );
    }

    /**
     * Builds the response through updateBucket. Unlike byId, it therefore uses only the positions
     * held by the found entity, no stage discounts, the default sort order and hints with the
     * commission check skipped.
     */
    @Nonnull
    @Override
    @Transactional
    public QuotationCommon byReferenceId( @NonNull final String referenceId ) {
        final QuotationBucket quotationBucket = updateBucket( stageHandler.byReferenceIdFailing( referenceId ) );
        return mapper.mapToCommon( quotationBucket );
    }

    /**
     * Same assembly as byId with includeAllPositions set, except that the quotation is the first
     * one found for the number instead of a specific id, and the loaded entity's own positions
     * list is not used.
     */
    @Nonnull
    @Override
    @Transactional( readOnly = true )
    public QuotationCommon byQuotationNumber( @NonNull final String quotationNumber,
                                              final boolean ignoreCommissionFlag,
                                              @NonNull final String quotationPositionSortOptionCandidate ) {
        final Quotation quotation = stageHandler.firstByQuotationNumberFailing( quotationNumber );
        final Iterable<QuotationPosition> quotationPositions =
                stageHandler.allQuotationPositionsByQuotationNumberFailing( quotation, ignoreCommissionFlag );
        final Iterable<AddendumDiscount> iAddendumDiscounts = stageHandler.allStageDiscounts( quotation );
        final EQuotationPositionSortOption quotationPositionSortOption =
                EQuotationPositionSortOption.lookup( quotationPositionSortOptionCandidate,
                                                     EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC );
        final Iterable<EQuotationHint> quotationHints = hints( quotation, quotationPositions, ignoreCommissionFlag );
        return mapper.mapToCommon( QuotationBucket.of( ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE,
                                                       quotationPositionSortOption,
                                                       quotation,
                                                       "", "",
                                                       iAddendumDiscounts,
                                                       quotationPositions,
                                                       quotationHints ) );
    }

    /**
     * Page and size are passed through unchanged; any range rules are those the stage handler
     * applies.
     */
    @Nonnull
    @Override
    @Transactional( readOnly = true )
    public QuotationPageCommon page( final int page, final int size ) {
        return mapper.mapPageToCommon( stageHandler.page( page, size ) );
    }

    @Nonnull
    private Iterable<MeasurementPosition> cleanupMeasurementPositions( @NonNull final Quotation quotation,
                                                                       @NonNull final Iterable<QuotationPosition>
                                                                               quotationPositions ) {
        if ( !Iterables.isEmpty( quotationPositions ) ) {
            final String quotationNumber = quotation.getQuotationNumber();
            final Iterable<String> surrogatePositionNumbers = IterableHelper.stream( quotationPositions )
                    .map( QuotationPosition::getSurrogatePositionNumber )
                    .collect( ImmutableSet.toImmutableSet() );
            final Iterable<EMeasurementState> measurementStatesAffectedInQuotationPositionDeletion =
                    EMeasurementState.MEASUREMENT_STATES_AFFECTED_IN_QUOTATION_POSITION_DELETION;
            final List<MeasurementPosition> measurementPositions =
                    measurementPositionHandler.allForQuotationNumberAndSurrogate( quotationNumber,
                                                                                  measurementStatesAffectedInQuotationPositionDeletion,
                                                                                  surrogatePositionNumbers );
            if ( !Iterables.isEmpty( measurementPositions ) ) {
                final Measurement measurement = measurementPositions.get( 0 ).getMeasurement();
                measurementPositions.forEach( ( p ) -> p.setFlagNotInQuotation( true ) );
                final Measurement measurementUpdated = measurementHandler.update( measurement );
            }
        }
        return ImmutableList.of();
    }

    /**
     * Merges contact names from the quotation with names recorded on its measurements. The set
     * drops exact, case-sensitive duplicates, and the count equals the list length. For example,
     * [A, B] and [B, C] give size 3 and the list [A, B, C]. A null name in either list makes the
     * Guava builder throw.
     */
    @Override
    @Nonnull
    public StringListResponse personResponsibleAtClient( final long id,
                                                         @NonNull final String filterText ) {
        final List<String> usedInQuotation = personAutoCompleteHandler
                .quotationContactPerson( id, filterText );
        final List<String> usedInMeasurements = personAutoCompleteHandler
                .personResponsibleAtClientInMeasurementWithQuotation( id, filterText );

        // Add both into a single set
        final ImmutableSet.Builder<String> allBuilder = ImmutableSet.builder();
        allBuilder.addAll( usedInQuotation );
        allBuilder.addAll( usedInMeasurements );
        final ImmutableSet<String> all = allBuilder.build();

        // sortedCopyOf uses natural String order, so uppercase letters sort before lowercase ones,
        // and it returns a new immutable list.
        return new StringListResponse( all.size(),
                                       ImmutableList.sortedCopyOf( all ) );
    }

    /**
     * Collects advisory flags for the client. It is static and package-visible for tests because
     * it reads only its arguments, QuotationHelper and today's UTC date. The set builder keeps
     * insertion order and ignores a repeated flag.
     */
    @Nonnull
    @VisibleForTesting
    static Iterable<EQuotationHint> hints( @NonNull final Quotation quotation,
                                           @NonNull final Iterable<QuotationPosition> quotationPositions,
                                           final boolean ignoreCommissionFlag ) {
        final ImmutableSet.Builder<EQuotationHint> quotationHintBuilder = ImmutableSet.builder();

        if ( !ignoreCommissionFlag ) {
            // This hint needs both conditions: no positions at all, and the helper returning true
            // for the quotation. With ignoreCommissionFlag the check is skipped entirely, which is
            // how updateBucket keeps this hint off its paths.
            final boolean commisionNumberPresentAndNeeded = Iterables.isEmpty( quotationPositions )
                                                            && QuotationHelper.isQuotationCommissionNumberPresentAndNeeded( quotation );
            if ( commisionNumberPresentAndNeeded ) {
                // Add measurement not allowed hint
                quotationHintBuilder.add( EQuotationHint.MEASUREMENT_WITHOUT_COMMISSION_NUMBER_NOT_ALLOWED );
            }
        }

        // Evaluated regardless of ignoreCommissionFlag, so an ended quotation gets this hint on
        // every path.
        if ( QuotationHelper.isQuotationEnded( quotation ) ) {
            quotationHintBuilder.add( EQuotationHint.QUOTATION_ORDER_END );
        }

        // Quotation project execution time...
        final LocalDate projectExecutionStartDate = quotation.getProjectExecutionStartDate();
        final LocalDate projectExecutionEndDate = quotation.getProjectExecutionEndDate();
        if ( null != projectExecutionStartDate && null != projectExecutionEndDate ) {
            if ( projectExecutionStartDate.isAfter( projectExecutionEndDate ) ) {
                quotationHintBuilder.add( EQuotationHint.QUOTATION_PROJECT_EXECUTION_INVALID_RANGE );
            } else {
                // Range.closed includes both endpoints, so a project whose start equals its end
                // counts as running for that whole day and gets no execution hint.
                final Range<LocalDate> validRange = Range.closed( projectExecutionStartDate, projectExecutionEndDate );
                // Today is taken in UTC, not in the server's zone, so near midnight the hint can
                // follow a different calendar day than local time.
                final LocalDate now = LocalDate.now( Clock.systemUTC() );
                if ( !validRange.contains( now ) ) {
                    // Outside a valid closed range, a date is either before the start or after the
                    // end, so one of these two branches always applies here.
                    if ( now.isBefore( projectExecutionStartDate ) ) {
                        quotationHintBuilder.add( EQuotationHint.QUOTATION_PROJECT_EXECUTION_NOT_STARTED );
                    } else if ( now.isAfter( projectExecutionEndDate ) ) {
                        quotationHintBuilder.add( EQuotationHint.QUOTATION_PROJECT_EXECUTION_FINISHED );
                    }
                }
            }
        } else {
            quotationHintBuilder.add( EQuotationHint.QUOTATION_PROJECT_EXECUTION_MISSING );
        }

        return quotationHintBuilder.build();
    }

    /**
     * Shared by byReferenceId and ensureCorrectionPosition. It uses the positions held by the
     * entity itself, an empty discount list and the default sort order. Hints are computed with
     * ignoreCommissionFlag true, so the missing-commission hint never appears on these paths.
     */
    @Nonnull
    private QuotationBucket updateBucket( @NonNull final Quotation quotation ) {
        final Iterable<EQuotationHint> quotationHints = hints( quotation,
                                                               quotation.getQuotationPositions(),
                                                               true );

        return QuotationBucket.of( ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE,
                                   EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC,
                                   quotation,
                                   "", "", ImmutableList.of(),
                                   quotation.getQuotationPositions(),
                                   quotationHints );
    }

    /**
     * The quotation loaded by id serves only to obtain its number. The work then happens on the
     * first quotation found for that number, which may be a different entity from the requested
     * one. If none is found, an empty QuotationCommon is returned. The writable transaction covers
     * the position that internalEnsureCorrectionPosition may create.
     */
    @Nonnull
    @Override
    @Transactional
    public QuotationCommon ensureCorrectionPosition( final long quotationId ) {
        final Quotation originalQuotation = stageHandler.byIdFailing( quotationId );
        final String quotationNumber = originalQuotation.getQuotationNumber();
        final Optional<Quotation> firstQuotationCandidate = stageHandler.firstQuotationByQuotationNumberNotFailing(
                quotationNumber );
        if ( firstQuotationCandidate.isPresent() ) {
            final Quotation firstQuotation = firstQuotationCandidate.get();
            final Pair<Quotation, Iterable<QuotationPosition>> quotationWithCPPosition =
                    internalEnsureCorrectionPosition(
                            firstQuotation );
            final Quotation quotation = quotationWithCPPosition.getLeft();

            // The bucket is built from the pair's left side, which is the entity returned by the
            // update when a position was just created, so the response reflects that call's
            // result.
            final QuotationBucket quotationBucket = updateBucket( quotation );
            return mapper.mapToCommon( quotationBucket );
        }
        return new QuotationCommon();
    }

    /**
     * Resolves the quotation the same way as ensureCorrectionPosition and also creates the
     * position when missing, but returns only the mapped correction positions. An empty list means
     * no quotation was found for the number.
     */
    @Nonnull
    @Override
    public List<QuotationPositionCommon> correctionPosition( final long quotationId ) {
        final Quotation originalQuotation = stageHandler.byIdFailing( quotationId );
        final String quotationNumber = originalQuotation.getQuotationNumber();
        final Optional<Quotation> firstQuotationCandidate = stageHandler.firstQuotationByQuotationNumberNotFailing(
                quotationNumber );
        if ( firstQuotationCandidate.isPresent() ) {
            final Quotation firstQuotation = firstQuotationCandidate.get();
            final Pair<Quotation, Iterable<QuotationPosition>> quotationWithCPPosition =
                    internalEnsureCorrectionPosition( firstQuotation );
            final Quotation quotation = quotationWithCPPosition.getLeft();
            final Iterable<QuotationPosition> cpPositions = quotationWithCPPosition.getRight();

            return ImmutableList.copyOf( quotationPositionMapper.mapCPPositions( quotation,
                                                                                 cpPositions ) );
        }
        return ImmutableList.of();
    }

    @Nonnull
    @Override
    public Pair<String, byte[]> billOfQuantitiesMeasurementTemplateById( final long id ) throws IOException {
        // The privilege check comes first, ahead of any lookup or template loading.
        userService.checkPrivilege( EPrivilege.QUOTATION__BOQ_MEASUREMENT_DOWNLOAD_ALLOW );

        final Quotation stage = stageHandler.byIdFailing( id );

        final Map<Quotation, Iterable<QuotationPosition>> quotationIterableMap = stageHandler.allPositionStages(
                stage );
        // The stream is lazy: flattening, sorting by grouping level and mapping to export rows run
        // only when detailXLS consumes it inside the try block, and it can be consumed only once.
        final Stream<BillOfQuantitiesMeasurementExport> boqStream =
                quotationIterableMap.values().stream().flatMap( IterableHelper::stream )
                        .sorted( QuotationPositionGroupingLevelComparator.of( true ) )
                        .map( this::map );

        // try-with-resources closes the template stream and the byte buffer even when reading or
        // writing the workbook throws; an IOException propagates to the caller.
        try ( final InputStream fis = FileHelper.fisFromResource( getClass(),
                                                                  "/xls/BillOfQuantities_Measurement_XLS_Template.xlsx" );
              final ByteArrayOutputStream bos = new ByteArrayOutputStream() ) {
            final XSSFWorkbook template = new XSSFWorkbook( fis );

            final String companyName = companyConfig.getCompanyName();
            // The stage number is used twice: as a header value in the workbook and as an argument
            // of the file name.
            final String stageNumber = StageHelper.quotationOrStageNumber( stage );
            final String stageAlias = StringUtils.trimToEmpty( stage.getAlias() );

            // A null version is passed as an empty string, not as the text "null".
            final XSSFWorkbook sxssfWorkbook =
                    billOfQuantitiesMeasurementXlsExportService.detailXLS( template,
                                                                           companyName,
                                                                           "Aufmass",
                                                                           "Positionen",
                                                                           stageNumber,
                                                                           stageAlias,
                                                                           null != stage.getVersion() ? Integer.toString( stage.getVersion() ) : "",
                                                                           boqStream );
            // Marks the first sheet as active, so the file opens on it.
            sxssfWorkbook.setActiveSheet( 0 );
            sxssfWorkbook.write( bos );

            // The bytes are taken only after write has finished, so the array holds the complete
            // workbook.
            final byte[] bytes = bos.toByteArray();
            final String dateForFile = dateTimeHelperService.dateForFile();
            final String fileName = messageService.get(
                    EExportFileName.QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX,
                    dateForFile, stageNumber );
            return Pair.of( fileName, bytes );
        }
    }

    /**
     * Copies position fields one to one into an export row. The ordered amount goes into the
     * product field, and the discount is zero for every row, whatever the position holds.
     */
    @Nonnull
    private BillOfQuantitiesMeasurementExport map( @NonNull final QuotationPosition quotationPosition ) {
        final BillOfQuantitiesMeasurementExport boq = new BillOfQuantitiesMeasurementExport();

        boq.setUnit( quotationPosition.getUnit() );
        boq.setShortText( quotationPosition.getShortText() );
        boq.setSurrogatePositionNumber( quotationPosition.getSurrogatePositionNumber() );
        boq.setPricePerUnit( quotationPosition.getPricePerUnit() );
        boq.setRemarks( quotationPosition.getRemarks() );
        boq.setPriceAggregated( quotationPosition.getPriceAggregated() );
        boq.setProduct( quotationPosition.getOrderedAmount() );
        boq.setDiscount( BigDecimal.ZERO );

        return boq;
    }

    /**
     * Once a quotation has at least one CORRECTION position, nothing is written and the existing
     * ones are returned with the unchanged entity, so repeated calls add no second position.
     * Otherwise one correction position is created, attached to the quotation and persisted
     * through stageHandler.update, and the correction positions are read again from the returned
     * entity. Callers map the pair's left side as the quotation and use its right side as the
     * correction list.
     */
    @Nonnull
    private Pair<Quotation, Iterable<QuotationPosition>> internalEnsureCorrectionPosition( @NonNull final Quotation quotation ) {
        // firstNonNull lets a null positions collection count as empty for the filter below.
        final Iterable<QuotationPosition> quotationPositions = MoreObjects.firstNonNull(
                quotation.getQuotationPositions(), ImmutableList.of() );
        final Iterable<QuotationPosition> correctionPositions = Streams.stream( quotationPositions )
                .filter( ( item ) -> EPositionType.CORRECTION == item.getPositionType() )
                .collect( ImmutableList.toImmutableList() );
        if ( Iterables.isEmpty( correctionPositions ) ) {
            // The new position is marked as an alternative position excluded from calculation. Its
            // price per unit and unit amount are one, while the ordered amount and aggregated
            // price are zero.
            final QuotationPosition quotationPosition = entityFactory.quotationPosition();
            quotationPosition.setFlagAlternativePosition( "x" );
            quotationPosition.setAlternativePositionType( EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION );
            quotationPosition.setPositionType( EPositionType.CORRECTION );
            quotationPosition.setJumboPositionType( EPositionType.UNKNOWN );
            quotationPosition.setPricePerUnit( BigDecimal.ONE );
            quotationPosition.setMaterialSellingPricePerUnit( BigDecimal.ONE );
            quotationPosition.setMaterialSellingPriceAggregated( BigDecimal.ONE );
            quotationPosition.setMaterialFactor( BigDecimal.ZERO );
            quotationPosition.setFactorAggregated( BigDecimal.ONE );
            quotationPosition.setPriceAggregated( BigDecimal.ZERO );
            quotationPosition.setWagePerUnit( BigDecimal.ZERO );
            quotationPosition.setOrderedAmount( BigDecimal.ZERO );
            quotationPosition.setWageFactor( BigDecimal.ZERO );
            quotationPosition.setCompanyWagePerItem( BigDecimal.ZERO );
            quotationPosition.setCompanyWageAggregated( BigDecimal.ZERO );
            quotationPosition.setMaterialWholesalePriceDiscount( BigDecimal.ZERO );
            quotationPosition.setMaterialWholesalePriceIncludingDiscountPerItem( BigDecimal.ZERO );
            quotationPosition.setMaterialWholesalePriceExcludingDiscountPerItem( BigDecimal.ZERO );
            quotationPosition.setMaterialWholesalePriceIncludingDiscountAggregated( BigDecimal.ZERO );
            quotationPosition.setMaterialWholesalePriceExcludingDiscountAggregated( BigDecimal.ZERO );
            quotationPosition.setInternalWageAggregated( BigDecimal.ZERO );
            quotationPosition.setSquadWagePerUnit( BigDecimal.ZERO );
            quotationPosition.setWagePerUnit( BigDecimal.ZERO );
            quotationPosition.setShortText( "Korrektur Position 1 EUR" );
            quotationPosition.setLongText( "Korrektur Position 1 EUR" );
            quotationPosition.setPositionNumber( "KP_1EUR" );
            quotationPosition.setUnitAmount( BigDecimal.ONE );
            quotationPosition.setUnit( "" );
            quotationPosition.setSurrogatePositionNumber( "KP_1EUR" );
            // Integer.MAX_VALUE places this position after every other one when positions are
            // ordered by this sequence number in ascending order.
            quotationPosition.setSequenceNumberQuotationStandard( Integer.MAX_VALUE );
            // Sets both the position's parent reference and the parent's collection entry, so the
            // object graph is consistent before the update call.
            quotationPosition.setQuotation( quotation );
            quotation.getQuotationPositions().add( quotationPosition );
            final Quotation quotationUpdated = stageHandler.update( quotation );

            // Correction positions are filtered again from the entity the update returned, not
            // taken from the local object, so the caller receives the instances that update
            // produced.
            final Iterable<QuotationPosition> quotationPositionsUpdated = MoreObjects.firstNonNull(
                    quotationUpdated.getQuotationPositions(), ImmutableList.of() );
            final Iterable<QuotationPosition> correctionPositionsUpdated = Streams.stream( quotationPositionsUpdated )
                    .filter( ( item ) -> EPositionType.CORRECTION == item.getPositionType() )
                    .collect( ImmutableList.toImmutableList() );

            return Pair.of( quotationUpdated, correctionPositionsUpdated );
        }

        // Reached only when correction positions already exist; no write happens on this path.
        return Pair.of( quotation, correctionPositions );
    }
}
