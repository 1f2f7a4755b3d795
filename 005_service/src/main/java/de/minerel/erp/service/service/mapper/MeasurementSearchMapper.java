/*
 * Converts measurement entities into search index entries and then into Lucene documents.
 * mapToIndexEntry flattens a measurement and its related invoice, quotation, customer, project,
 * release order, assigned user and positions into a MeasurementIndexEntry. mapToDocument(entry)
 * serializes that entry into a stored source field, adds searchable exact-match, tokenized,
 * numeric, date and sort fields, and builds a catch-all field from values already added. The
 * Measurement overloads chain both steps, and document ids join the entry type and the entity id.
 */
package de.minerel.erp.service.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.helper.search.LuceneHelper;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.MeasurementIndexEntry;
import de.minerel.erp.service.service.mapper.search.MeasurementIndexEntrySerializer;
import de.minerel.erp.service.service.service.ConfigService;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class MeasurementSearchMapper
{
  /**
   * Joins catch-all values with single spaces and drops nulls.
   */
  private static final Joiner ALL_JOINER = Joiner.on(' ').skipNulls();
  /**
   * Builds document ids as entry type and id separated by '_', e.g. a type printing as X with id
   * 42 gives "X_42"; a null part would print as "x".
   */
  private static final Joiner ID_JOINER = Joiner.on('_').useForNull("x");

  /**
   * Splits normalized names at hyphens and commas and trims each piece, e.g. "alpha-beta, gamma"
   * gives "alpha", "beta" and "gamma".
   */
  private static final Splitter NAME_SPLITTER = Splitter.on(CharMatcher.anyOf("-,")).trimResults();

  /**
   * Produces the JSON stored in the _SOURCE field; its failures are swallowed in mapToDocument.
   */
  private final MeasurementIndexEntrySerializer measurementIndexEntrySerializer;
  /**
   * Passed with the field to LuceneHelper.normalize in handleName before names are split.
   */
  private final Analyzer indexAnalyzer;
  /**
   * Supplies the prefix that is stripped from stage and entity numbers before indexing.
   */
  private final ConfigService configService;

  @Nonnull
  public IndexDocument mapToDocument( @NonNull final Measurement measurement, @NonNull final EIndexEntryType indexEntryType )
  {
    // Lombok's @NonNull makes a null argument throw NullPointerException before any mapping.
    return mapToDocument( mapToIndexEntry( measurement, indexEntryType ) );
  }

  @Nonnull
  public Iterable<IndexDocument> mapToDocument( @NonNull final Iterable<Measurement> measurements, @NonNull final EIndexEntryType indexEntryType )
  {
    // Maps eagerly into an immutable list, so every measurement is converted at call time, all
    // with the same entry type.
    return Streams.stream( measurements )
      .map( item -> mapToIndexEntry( item, indexEntryType ) )
      .map( this::mapToDocument )
      .collect( ImmutableList.toImmutableList() );
  }

  @Nonnull
  public MeasurementIndexEntry mapToIndexEntry( @NonNull final Measurement measurement, @NonNull final EIndexEntryType indexEntryType )
  {
    // Related objects that are null leave their entry fields unset, so the entry carries null for
    // them.
    final MeasurementIndexEntry indexEntry = new MeasurementIndexEntry();

    indexEntry.setId( measurement.getId() );
    indexEntry.setIndexEntryType( indexEntryType );
    indexEntry.setCreatedOn( measurement.getCreatedOn() );
    indexEntry.setCreatedBy( measurement.getCreatedBy() );
    indexEntry.setUpdatedOn( measurement.getUpdatedOn() );
    indexEntry.setUpdatedBy( measurement.getUpdatedBy() );

    indexEntry.setEntityState( measurement.getEntityState() );

    final MeasurementState measurementState = measurement.getMeasurementState();
    // A missing state becomes UNKNOWN, so mapToDocument can call name() on the entry's measurement
    // state without a null check.
    final EMeasurementState eMeasurementState = null != measurementState ? measurementState.getMeasurementState() : EMeasurementState.UNKNOWN;

    indexEntry.setMeasurementState( eMeasurementState );

    final EMeasurementType measurementType = measurement.getMeasurementType();
    indexEntry.setMeasurementType( measurementType );

    indexEntry.setMeasurementNumber( measurement.getMeasurementNumber() );

    indexEntry.setOriginalMeasurementNumber( measurement.getOriginalMeasurementNumber() );

    // Kept in a local because the cost-center lookup near the end needs it again.
    final User assignedUser = measurement.getAssignedUser();

    if ( null != assignedUser )
    {
      indexEntry.setAssignedUserId( assignedUser.getId() );
      indexEntry.setAssignedUserFullName( assignedUser.getFullName() );
    }

    // Also reused further down for invoice dates and the responsible user.
    final Invoice invoice = measurement.getInvoice();

    if ( null != invoice )
    {
      final Long id = invoice.getId();
      final String invoiceNumber = invoice.getInvoiceNumber();

      indexEntry.setInvoiceId( id );
      indexEntry.setInvoiceNumber( invoiceNumber );
    }

    indexEntry.setConstructionSite( measurement.getConstructionSite() );

    // The quotation, held here as stage, is the only source of stage, entity, customer and project
    // fields; without it all of those stay null.
    final Quotation stage = measurement.getQuotation();

    if ( null != stage )
    {
      indexEntry.setStageId( stage.getId() );
      indexEntry.setQuotationNumber( stage.getQuotationNumber() );
      indexEntry.setStageNumber( stage.getQNumber() );
      indexEntry.setStageAlias( stage.getAlias() );
      indexEntry.setStageVersion( stage.getVersion() );
      indexEntry.setStagePrimaryOrderNumber( stage.getPrimaryOrderNumber() );

      final QEntity entity = stage.getQEntity();

      if ( null != entity )
      {
        indexEntry.setEntityId( entity.getId() );
        indexEntry.setEntityNumber( entity.getQNumber() );
        indexEntry.setEntityAlias( entity.getAlias() );
      }

      final Customer customer = stage.getCustomer();

      if ( null != customer )
      {
        // The customer name is written twice, as customer name and as stage customer name,
        // alongside the customer id.
        indexEntry.setCustomerName( customer.getName() );
        indexEntry.setCustomerDebtorAccountNumber( customer.getDebtorAccountNumber() );

        indexEntry.setStageCustomerId( customer.getId() );
        indexEntry.setStageCustomerName( customer.getName() );
      }

      final Project project = stage.getProject();

      if ( null != project )
      {
        indexEntry.setProjectId( project.getId() );
        indexEntry.setProjectName( project.getName() );
        indexEntry.setProjectReferenceId( project.getReferenceId() );
      }
    }

    final ReleaseOrder releaseOrder = measurement.getReleaseOrder();

    // The PSX fields below are only set when a release order exists.
    if ( null != releaseOrder )
    {
      indexEntry.setReleaseOrderId( releaseOrder.getId() );
      indexEntry.setReleaseOrderName( releaseOrder.getName() );

      final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();

      if ( null != pssReleaseOrder )
      {
        indexEntry.setPssReleaseOrderId( pssReleaseOrder.getPssId() );
        indexEntry.setPssReleaseOrderName( pssReleaseOrder.getReleaseOrderNamePreviewCurrent() );
        indexEntry.setPssReleaseOrderPSSState( pssReleaseOrder.getPssState() );
      }

      final String psxReleaseOrderReferenceId = releaseOrder.getPsxReleaseOrderReferenceId();
      final String psxConstructionSiteReferenceId = releaseOrder.getPsxConstructionSiteReferenceId();

      final String psxReleaseOrderPsxNumber = releaseOrder.getPsxReleaseOrderPsxNumber();
      final String psxConstructionSitePsxNumber = releaseOrder.getPsxConstructionSitePsxNumber();

      final String psxReleaseOrderOrderNumber = releaseOrder.getPsxReleaseOrderOrderNumber();

      // Prefers the construction-site reference id when it is not blank, otherwise falls back to
      // the release-order one, e.g. blank site id and release-order id "R7" gives "R7".
      final String psxEntityId = StringUtils.isNotBlank( psxConstructionSiteReferenceId ) ? psxConstructionSiteReferenceId : psxReleaseOrderReferenceId;
      // The type follows the construction-site PSX number, not the reference id, so a set site
      // reference id with a blank site PSX number yields the site id with type RELEASE_ORDER.
      final String psxEntityType = StringUtils.isNotBlank( psxConstructionSitePsxNumber ) ? "CONSTRUCTION_SITE" : "RELEASE_ORDER";
      // Same choice as the type: the site PSX number when not blank, else the release-order PSX
      // number.
      final String psxNumber = StringUtils.isNotBlank( psxConstructionSitePsxNumber ) ? psxConstructionSitePsxNumber : psxReleaseOrderPsxNumber;

      indexEntry.setPsxEntityId( psxEntityId );
      indexEntry.setPsxEntityType( psxEntityType );
      indexEntry.setPsxNumber( psxNumber );
      indexEntry.setPsxReleaseOrderOrderNumber( psxReleaseOrderOrderNumber );

      indexEntry.setPsxConstructionSitePsxNumber( psxConstructionSitePsxNumber );
      indexEntry.setPsxReleaseOrderPsxNumber( psxReleaseOrderPsxNumber );

      indexEntry.setPsxConstructionSiteReferenceId( psxConstructionSiteReferenceId );
      indexEntry.setPsxReleaseOrderReferenceId( psxReleaseOrderReferenceId );

      indexEntry.setPsxConstructionSiteStateName( releaseOrder.getPsxConstructionSiteStateName() );
      indexEntry.setPsxReleaseOrderStateName( releaseOrder.getPsxReleaseOrderStateName() );
    }

    final String effectiveOrderNumber = MeasurementHelper.effectiveOrderNumber( measurement );
    indexEntry.setEffectiveOrderNumber( effectiveOrderNumber );

    // Invoice dates and user are filled in a second pass over the same invoice seen above.
    if ( null != invoice )
    {
      indexEntry.setInvoiceDate( invoice.getInvoiceDate() );
      indexEntry.setInvoicePostingDate( invoice.getPostingDate() );

      final User invoiceUser = invoice.getPrimaryResponsibleUser();

      if ( null != invoiceUser )
      {
        indexEntry.setInvoicePrimaryResponsibleUserName( invoiceUser.getFullName() );
      }
    }

    // With the UNKNOWN fallback there is no state entity, so state-since and state-by stay null.
    if ( null != measurementState )
    {
      indexEntry.setMeasurementStateSince( measurementState.getMeasurementStateSince() );
      indexEntry.setMeasurementStateBy( measurementState.getCreatedBy() );
    }

    indexEntry.setSquadWageOverall( measurement.getSquadWageOverall() );
    indexEntry.setValueOverall( measurement.getValueOverall() );
    indexEntry.setMaterialSellingPriceOverall( measurement.getMaterialSellingPriceOverall() );
    indexEntry.setMaterialPurchasePriceOverall( measurement.getMaterialPurchasePriceOverall() );
    indexEntry.setCompanyWageOverall( measurement.getCompanyWageOverall() );
    indexEntry.setExternalServicePurchasePriceOverall( measurement.getExternalServicePurchasePriceOverall() );
    indexEntry.setExternalServiceSellingPriceOverall( measurement.getExternalServiceSellingPriceOverall() );
    
    indexEntry.setPersonResponsibleAtCustomer( measurement.getPersonResponsibleAtCustomer() );

    indexEntry.setAddendumNumbers( measurement.getAddendumNumbers() );

    indexEntry.setRemarks( measurement.getRemarks() );
    indexEntry.setRemarksInternal( measurement.getRemarksInternal() );

    final User createdByUser = measurement.getCreatedByUser();

    if ( null != createdByUser )
    {
      indexEntry.setCreatedByUserId( createdByUser.getId() );
    }

    indexEntry.setAccountingMonth( measurement.getAccountingMonth() );
    indexEntry.setAccountingMonthPlanned( measurement.getAccountingMonthPlanned() );

    indexEntry.setProjectExecutionStartDate( measurement.getProjectExecutionStartDate() );
    indexEntry.setProjectExecutionEndDate( measurement.getProjectExecutionEndDate() );
    
    // extract assigned users actual cost center
    if ( null != assignedUser )
    {
      // Captured once so every cost center is checked against the same day.
      final LocalDate today = DateTimeHelper.today();
      
      assignedUser.getUserCostCenters().stream()
        // is currently valid
        .filter( ucc -> 
        {
          final LocalDate begin = ucc.getValidBegin();
          final LocalDate end = ucc.getValidEnd();
          
          // Both bounds are inclusive and a null bound is open, so a center whose end equals today
          // still counts.
          return ( begin == null || !begin.isAfter( today ) )
            && ( end == null || !end.isBefore( today ) );
        } )
        // extract
        .map( UserCostCenter::getCostCenter )
        .filter( StringUtils::isNotBlank )
        .findFirst()
        // set
        .ifPresent( indexEntry::setAssignedUserCostCenter );
    }
    
    // Keeps non-blank surrogate numbers in position order; distinct compares exact strings, so
    // "a1" and "A1" both remain.
    final List<String> positionNumbers = measurement.getMeasurementPositions()
      .stream()
      .map( MeasurementPosition::getSurrogatePositionNumber )
      .filter( StringUtils::isNotBlank )
      .distinct()
      .collect( ImmutableList.toImmutableList() );

    indexEntry.setPositionNumbers( positionNumbers );

    // Same filtering as the numbers: blank short texts dropped, exact duplicates kept once.
    final List<String> positionShortTexts = measurement.getMeasurementPositions()
      .stream()
      .map( MeasurementPosition::getShortText )
      .filter( StringUtils::isNotBlank )
      .distinct()
      .collect( ImmutableList.toImmutableList() );

    indexEntry.setPositionShortTexts( positionShortTexts );

    return indexEntry;
  }

  @Nonnull
  public IndexDocument mapToDocument( @Nonnull final MeasurementIndexEntry measurementIndexEntry )
  {
    // Field order matters: the catch-all value below reads fields already in this document, so
    // catch-all fields must be added before it is built.
    final Document document = new Document();

    final String documentId = documentId( measurementIndexEntry );
    final String type = measurementIndexEntry.getIndexEntryType().name();

    // Stays empty if serialization throws, and the document is still built and returned with an
    // empty source.
    String source = "";

    try
    {
      source = this.measurementIndexEntrySerializer.serialize( measurementIndexEntry );
    }
    catch ( final JsonProcessingException e )
    {
      // do nothing, use an empty string as default
    }


    // general fields are always added
    LuceneHelper.notTokenized( EMeasurementIndexField._ID, documentId ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField._TYPE, type ).ifPresent( document::add );
    // Unlike the Optional-returning helpers, the source is added unconditionally, even when empty.
    document.add( LuceneHelper.store( EMeasurementIndexField._SOURCE, source ) );

    // entry specific fields
    LuceneHelper.notTokenized( EMeasurementIndexField.ENTRY_TYPE, type ).ifPresent( document::add );

    LuceneHelper.dateTimeStr( EMeasurementIndexField.MEASUREMENT__CREATED_ON, measurementIndexEntry.getCreatedOn() ).ifPresent( document::add );
    LuceneHelper.dateTimeStr( EMeasurementIndexField.MEASUREMENT__UPDATED_ON, measurementIndexEntry.getUpdatedOn() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__CREATED_BY, measurementIndexEntry.getCreatedBy() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__UPDATED_BY, measurementIndexEntry.getUpdatedBy() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__ENTITY_STATE, measurementIndexEntry.getEntityState().name() ).ifPresent( document::add );

    // The state is never null for entries from mapToIndexEntry because of its UNKNOWN fallback.
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__MEASUREMENT_STATE, measurementIndexEntry.getMeasurementState().name() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__MEASUREMENT_TYPE, measurementIndexEntry.getMeasurementType().name() ).ifPresent( document::add );

    if ( null != measurementIndexEntry.getAssignedUserFullName() )
    {
      // Indexes the whole normalized name and each hyphen or comma piece as separate tokenized
      // values, so a search for one part of a compound name matches.
      handleName( EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_FULL_NAME, measurementIndexEntry.getAssignedUserFullName() )
        .forEach( item -> LuceneHelper.tokenized( EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_FULL_NAME, item ).ifPresent( document::add ) );
    }

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__MEASUREMENT_NUMBER, measurementIndexEntry.getMeasurementNumber() ).ifPresent( document::add );

    // Adds the number with slashes removed and unchanged, e.g. "12/3" indexes "123" and "12/3", so
    // both spellings match exactly.
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__QUOTATION_NUMBER, StringUtils.remove( measurementIndexEntry.getQuotationNumber(), "/" ) ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__QUOTATION_NUMBER, measurementIndexEntry.getQuotationNumber() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__ORIGINAL_MEASUREMENT_NUMBER, measurementIndexEntry.getOriginalMeasurementNumber() ).ifPresent( document::add );

    LuceneHelper.tokenized( EMeasurementIndexField.MEASUREMENT__CONSTRUCTION_SITE, measurementIndexEntry.getConstructionSite() ).ifPresent( document::add );

    LuceneHelper.tokenized( EMeasurementIndexField.MEASUREMENT__RELEASE_ORDER__NAME, measurementIndexEntry.getReleaseOrderName() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSS_RELEASE_ORDER__NAME, measurementIndexEntry.getPssReleaseOrderName() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_ENTITY_ID, measurementIndexEntry.getPsxEntityId() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_NUMBER, measurementIndexEntry.getPsxNumber() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_CS_NUMBER, measurementIndexEntry.getPsxConstructionSitePsxNumber() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_RO_NUMBER, measurementIndexEntry.getPsxReleaseOrderPsxNumber() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_CS_REFERENCE_ID, measurementIndexEntry.getPsxConstructionSiteReferenceId() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_RO_REFERENCE_ID, measurementIndexEntry.getPsxReleaseOrderReferenceId() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__STAGE_PRIMARY_ORDER_NUMBER, measurementIndexEntry.getStagePrimaryOrderNumber() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__PSX_RO_ORDER_NUMBER, measurementIndexEntry.getPsxReleaseOrderOrderNumber() ).ifPresent( document::add );
    LuceneHelper.tokenized( EMeasurementIndexField.MEASUREMENT__EFFECTIVE_ORDER_NUMBER, measurementIndexEntry.getEffectiveOrderNumber() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__INVOICE_NUMBER, measurementIndexEntry.getInvoiceNumber() ).ifPresent( document::add );

    // removeStart only strips when the number begins with the configured prefix, e.g. prefix "S"
    // and "S100" index "100", then the raw "S100" is added too.
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__STAGE_NUMBER,
      StringUtils.removeStart( measurementIndexEntry.getStageNumber(), this.configService.getStageOrEntityNumberPrefix() ) )
      .ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__STAGE_NUMBER, measurementIndexEntry.getStageNumber() ).ifPresent( document::add );

    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__STAGE_ALIAS, measurementIndexEntry.getStageAlias() ).ifPresent( document::add );

    // Only the prefix-stripped form of the entity number is indexed.
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__ENTITY_NUMBER,
      StringUtils.removeStart( measurementIndexEntry.getEntityNumber(), this.configService.getStageOrEntityNumberPrefix() ) )
      .ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__ENTITY_ALIAS, measurementIndexEntry.getEntityAlias() ).ifPresent( document::add );

    // Adds the unmodified quotation number again, so this field then holds that value twice plus
    // the slash-free form.
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__QUOTATION_NUMBER, measurementIndexEntry.getQuotationNumber() ).ifPresent( document::add );

    LuceneHelper.tokenized( EMeasurementIndexField.MEASUREMENT__CUSTOMER__NAME, measurementIndexEntry.getCustomerName() ).ifPresent( document::add );
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__CUSTOMER__DEBTOR_ACCOUNT_NUMBER, measurementIndexEntry.getCustomerDebtorAccountNumber() ).ifPresent( document::add );

    // Ids go through longStr, which returns empty for a missing id, so unset users or stages add
    // no field.
    LuceneHelper.longStr( EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_ID, measurementIndexEntry.getAssignedUserId() ).ifPresent( document::add );
    LuceneHelper.longStr( EMeasurementIndexField.MEASUREMENT__CREATED_BY_USER_ID, measurementIndexEntry.getCreatedByUserId() ).ifPresent( document::add );

    LuceneHelper.longStr( EMeasurementIndexField.MEASUREMENT__STAGE_ID, measurementIndexEntry.getStageId() ).ifPresent( document::add );

    LuceneHelper.dateIdx( EMeasurementIndexField.MEASUREMENT__ACCOUNTING_MONTH, measurementIndexEntry.getAccountingMonth() ).ifPresent( document::add );

    LuceneHelper.dateIdx( EMeasurementIndexField.MEASUREMENT__PROJECT_EXECUTION_START_DATE, measurementIndexEntry.getProjectExecutionStartDate() ).ifPresent( document::add );
    LuceneHelper.dateIdx( EMeasurementIndexField.MEASUREMENT__PROJECT_EXECUTION_END_DATE, measurementIndexEntry.getProjectExecutionEndDate() ).ifPresent( document::add );

    // updatedOn is indexed three ways: as a date-time string, as this epoch-based value and as a
    // sort field below.
    LuceneHelper.dateTimeIdx( EMeasurementIndexField.MEASUREMENT__UPDATED_ON_EPOCH, measurementIndexEntry.getUpdatedOn() ).ifPresent( document::add );
    
    LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_COST_CENTER, measurementIndexEntry.getAssignedUserCostCenter() )
      .ifPresent( document::add );

    // Each number is indexed upper- and lower-cased because the field is not tokenized, e.g. "a1b"
    // adds "A1B" and "a1b", so an all-upper or all-lower query matches exactly.
    if ( null != measurementIndexEntry.getPositionNumbers() )
    {
      measurementIndexEntry.getPositionNumbers()
        .forEach( pn ->
        {
          LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__POSITION_NUMBER,
            StringUtils.trimToEmpty( StringUtils.upperCase( pn ) ) ).ifPresent( document::add );
          LuceneHelper.notTokenized( EMeasurementIndexField.MEASUREMENT__POSITION_NUMBER,
            StringUtils.trimToEmpty( StringUtils.lowerCase( pn ) ) ).ifPresent( document::add );
        } );
    }

    // Short texts are trimmed and tokenized, so single words inside them are searchable.
    if ( null != measurementIndexEntry.getPositionShortTexts() )
    {
      measurementIndexEntry.getPositionShortTexts()
        .forEach( item -> LuceneHelper.tokenized( EMeasurementIndexField.MEASUREMENT__POSITION_SHORT_TEXT,
          StringUtils.trimToEmpty( item ) ).ifPresent( document::add ) );
    }

    // Built after all value fields but before the sort fields, so sort fields never feed the
    // catch-all.
    final String allFromDocument = allFromDocument( document );
    LuceneHelper.tokenized( EMeasurementIndexField._ALL, allFromDocument ).ifPresent( document::add );

    LuceneHelper.sort( EMeasurementIndexField.SORT_MEASUREMENT__CREATED_ON, measurementIndexEntry.getCreatedOn() ).ifPresent( document::add );
    LuceneHelper.sort( EMeasurementIndexField.SORT_MEASUREMENT__UPDATED_ON, measurementIndexEntry.getUpdatedOn() ).ifPresent( document::add );

    // The returned wrapper carries the same id and type that were written into the _ID and _TYPE
    // fields.
    return IndexDocument.of( documentId, type, document );
  }


  @Nonnull
  @VisibleForTesting
  public static String documentId( @NonNull final MeasurementIndexEntry measurementIndexEntry )
  {
    return documentId( measurementIndexEntry.getIndexEntryType(), measurementIndexEntry.getId() );
  }

  @Nonnull
  @VisibleForTesting
  public static String documentId( @NonNull final EIndexEntryType indexEntryType, @NonNull final Long id )
  {
    // Both arguments are checked by Lombok, so a null id throws rather than printing as "x".
    return ID_JOINER.join( indexEntryType, id );
  }

  @Nonnull
  @VisibleForTesting
  Iterable<String> handleName( @NonNull final EMeasurementIndexField field, @NonNull final String value )
  {
    final String normalizedValue = LuceneHelper.normalize( this.indexAnalyzer, field, value );

    final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    builder.add( normalizedValue );
    Streams.stream( NAME_SPLITTER.split( normalizedValue ) ).filter( StringUtils::isNotBlank ).forEach( builder::add );

    return builder.build();
  }

  @Nonnull
  private static String allFromDocument( @NonNull final Document document )
  {
    // collect all values from "catch all fields"
    final Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

    EMeasurementIndexField.CATCH_ALL_FIELDS.forEach( EIndexField ->
    {
      final String fieldName = EIndexField.fieldName();
      // trimToEmpty turns a missing field, where get returns null, into an empty string that the
      // blank check then skips.
      final String value = StringUtils.trimToEmpty( document.get( fieldName ) );

      if ( StringUtils.isNotBlank( value ) )
      {
        allFieldValuesCollector.add( value );
      }
    } );

    return ALL_JOINER.join( allFieldValuesCollector );
  }
}
