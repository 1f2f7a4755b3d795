/*
 * Serves Measurement entities to the rest of the service layer. It offers single lookups by
 * number, reference id or id set that throw ResourceNotFoundException when nothing matches, plain
 * and searched listings, and JPA Criteria report queries that project measurements with their
 * stage, project, invoice, user and release-order data into read models. Dashboard, notAccounted
 * and xls narrow rows to the signed-in user's id unless UserService grants ACCESS_MEASUREMENT_ALL.
 * Search indexing runs as a cycle: beforeUpdate and beforeDelete rebuild the catch-all text and
 * set NOT_INDEXED, dirty and dirtyPage find rows in UNKNOWN or NOT_INDEXED state, and markIndexed
 * sets them to INDEXED.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.ReferenceIdHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.EYearMonthDateRange;
import de.minerel.erp.service.model.internal.StringSearchFilter;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.dashboard.IReportCountDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimal;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.measurement.AggMeasurementWage;
import de.minerel.erp.service.model.internal.measurement.MeasurementAccountData;
import de.minerel.erp.service.model.internal.measurement.MeasurementAmountPriceWage;
import de.minerel.erp.service.model.internal.measurement.MeasurementDashboard;
import de.minerel.erp.service.model.internal.measurement.MeasurementExport;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.internal.measurement.PsxRelevantMeasurementState;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.BaseRepository;
import de.minerel.erp.service.repository.EagerMeasurementRepository;
import de.minerel.erp.service.repository.MeasurementRepository;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.search.MeasurementIndexSearchService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.support.PageableExecutionUtils;
import org.springframework.stereotype.Service;

@Service
public class MeasurementHandler extends BaseHandler<Measurement> {

    private static final Logger log = LogManager.getLogger(MeasurementHandler.class);

    /**
     * Joiner instance to generate CatchAll-String.
     */
    private static final Joiner CATCH_ALL_JOINER = Joiner.on(" ").skipNulls();

    @PersistenceContext
    private EntityManager em;

    /**
     * Read only by measurementPredicates, which takes from it the number of days the optionRecent
     * filter looks back.
     */
    private final ApplicationConfig applicationConfig;

    /**
     * Used only by allEager for its second step, which loads the full entities for one page of ids
     * found through repository.
     */
    private final EagerMeasurementRepository eagerRepository;

    /**
     * Holds the same repository that the base class receives, typed as MeasurementRepository so
     * this class can reach the measurement-specific finders, counts, bulk updates and
     * MeasurementSpecifications helpers.
     */
    private final MeasurementRepository repository;

    /**
     * Supplies both the privilege checks and the signed-in user that narrow measurementPredicates,
     * dashboard, xls and notAccounted to the caller's own measurements.
     */
    private final UserService userService;

    private final MeasurementIndexSearchService measurementIndexSearchService;

    /**
     * Every collaborator except the EntityManager arrives here. The repository is passed twice,
     * once to BaseHandler and once into the local field, so both levels work on the same instance.
     */
    @Autowired
    public MeasurementHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final ApplicationConfig applicationConfig, final EagerMeasurementRepository eagerRepository,
            final MeasurementRepository repository, final UserService userService,
            final MeasurementIndexSearchService measurementIndexSearchService
    ) {
        super( standardPersistenceHelper, repository );
        this.applicationConfig = applicationConfig;
        this.eagerRepository = eagerRepository;
        this.repository = repository;
        this.userService = userService;
        this.measurementIndexSearchService = measurementIndexSearchService;
    }

    /**
     * Performs the same lookup as byMeasurementNumberNotFailing, but turns an absent result into a
     * ResourceNotFoundException. Callers therefore get a Measurement or an exception, never an
     * empty Optional.
     */
    @Nonnull
    public Measurement byMeasurementNumberFailing( @NonNull final String measurementNumber ) {

        Optional<Measurement> byId = byMeasurementNumberNotFailing( measurementNumber );

        if ( byId.isEmpty() ) {
            // The exception carries the entity's simple class name, the field name resolved for
            // MEASUREMENT__MEASUREMENT_NUMBER and the number that was asked for, so the message
            // can point at the exact lookup that failed.
            throw ResourceNotFoundException.of( Measurement.class.getSimpleName(), FieldNamesFactory.simpleFieldName( EField.MEASUREMENT__MEASUREMENT_NUMBER ), measurementNumber );
        }

        return byId.get();
    }

    /**
     * Delegates to the repository finder. An unknown number yields Optional.empty() rather than an
     * exception, which leaves the not-found decision to the caller.
     */
    @Nonnull
    public Optional<Measurement> byMeasurementNumberNotFailing( @NonNull final String measurementNumber ) {
        return this.repository.findByMeasurementNumber( measurementNumber );
    }

    /**
     * Projects one MeasurementAccountData row per matching measurement of the given stage
     * (quotation) ids, with its state, execution start, overall value and invoice date. It reuses
     * measurementPredicates with every other filter neutral, so the privilege-based user
     * restriction and the not-deleted entity states still apply to these rows.
     */
    @Nonnull
    public Iterable<MeasurementAccountData> measurementAccountData( @NonNull final Iterable<Long> filterStageIds ) {

        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<MeasurementAccountData> dataCriteriaQuery                      = criteriaBuilder.createQuery( MeasurementAccountData.class );
        final Root<Measurement>               dataRoot                                    = dataCriteriaQuery.from( Measurement.class );
        // All joins are LEFT. A measurement without a state, invoice, release order, stage or user
        // still appears, with nulls in those columns, unless a predicate tests the missing side.
        final Join<Measurement, MeasurementState>    measurementStateJoin                           = dataRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, Invoice>             invoiceJoin                                    = dataRoot.join( "invoice", JoinType.LEFT );
        final Join<Measurement, ReleaseOrder>        releaseOrderJoin                               = dataRoot.join( "releaseOrder", JoinType.LEFT );
        final Join<Measurement, Quotation>           quotationJoin                                  = dataRoot.join( "quotation", JoinType.LEFT );
        final Join<Measurement, User>                createdByUserJoin                              = dataRoot.join( "createdByUser", JoinType.LEFT );
        final Join<Measurement, User>                assignedUserJoin                               = dataRoot.join( "assignedUser", JoinType.LEFT );

        // predicates
        ImmutableList<Predicate> predicates = measurementPredicates(
                ImmutableSet.of(), "", "",
                filterStageIds, ImmutableList.of(), ImmutableList.of(),
                Range.all(), null,
                false, false, false, false,
                ImmutableList.of(), ImmutableList.of(),
                createdByUserJoin, assignedUserJoin,
                measurementStateJoin, criteriaBuilder, dataRoot, releaseOrderJoin,
                quotationJoin, Optional.empty()
        );

        // The list above was built with only filterStageIds set. Seeds, cost center and position
        // text are empty, the execution range is unbounded, there is no accounting month, every
        // option is false and there are no PSX ids. Optional.empty() for the position join means
        // no position filter is added. The list is folded into one AND, and an empty list gives a
        // conjunction that is true for every row.
        final Predicate                            predicate                   = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // With MeasurementAccountData as the result class, multiselect makes the provider call a
        // constructor with these seven values in this order. Reordering or adding items therefore
        // needs a matching constructor. distinct drops exact duplicate rows.
        final CriteriaQuery<MeasurementAccountData> measurementListingQuery     = dataCriteriaQuery.multiselect(
                dataRoot.get( "id" ).alias( "measurementId" ),
                quotationJoin.get( "id" ).alias( "stageId" ),
                dataRoot.get( "measurementNumber" ).alias( "measurementNumber" ),
                measurementStateJoin.get( "measurementState" ).alias( "measurementState" ),
                dataRoot.get( "projectExecutionStartDate" ).alias( "projectExecutionStartDate" ),
                dataRoot.get( "valueOverall" ).alias( "valueOverall" ),
                invoiceJoin.get( "invoiceDate" ).alias( "invoiceDate" )
        )
                .where( predicate ).distinct( true );

        // The typed query is created from the finished criteria object and run at once; nothing is
        // cached between calls.
        final TypedQuery<MeasurementAccountData>    dataQuery                   = this.em.createQuery( measurementListingQuery );

        return dataQuery.getResultList();
    }

    /**
     * Builds the WHERE parts shared by measurement listings. Each MeasurementSpecifications helper
     * returns an Optional, and only present predicates are added. The caller supplies the root and
     * joins, which must belong to the query the predicates end up in, and combines the list with
     * AND. A Boolean option counts as set only when it is the Boolean.TRUE instance; null and
     * FALSE both mean off.
     */
    @Nonnull
    private ImmutableList<Predicate> measurementPredicates(
            @Nonnull final Iterable<Long> seedIds,
            @Nullable final String filterCostCenter, @Nullable final String filterPosition,
            final Iterable<Long> filterStageIds, final Iterable<Quotation> filterStage, final Iterable<User> filterUsers,
            final Range<LocalDate> filterProjectExecution, @Nullable final LocalDate filterAccountingMonth,
            @Nullable final Boolean optionShowOnlyTemporary,
            @Nullable final Boolean optionMyMeasurements,
            @Nullable final Boolean optionIncludeDeleted,
            @Nullable final Boolean optionRecent,
            @Nonnull final Iterable<String> filterPsxConstructionSiteReferenceIds,
            @Nonnull final Iterable<String> filterPsxReleaseOrderReferenceIds,
            final Join<Measurement, User> createdByUserJoin,
            final Join<Measurement, User> assignedUserJoin,
            final Join<Measurement, MeasurementState> measurementStateJoin, final CriteriaBuilder criteriaBuilder,
            final Root<Measurement> fetchRoot, final Join<Measurement, ReleaseOrder> releaseOrderJoin,
            final Join<Measurement, Quotation> quotationJoin, final Optional<Join<Measurement, MeasurementPosition>> positionJoinOpt
    ) {

        final ImmutableList.Builder<Predicate> predicatesBuilder = ImmutableList.builder();
        // users without access to all measurements but with the create privilege only see their own measurements
        final boolean hasAllMeasurementsPermission = this.userService.hasPrivilege( EPrivilege.ACCESS_MEASUREMENT_ALL );
        // Both privilege checks run on every call, before any argument is read. Together they
        // decide which branch of the user filter below is taken.
        final boolean hasOpCreateMeasurement = this.userService.hasPrivilege( EPrivilege.OP_MEASUREMENT_CREATE );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Assigned Users
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        if ( ( !hasAllMeasurementsPermission && hasOpCreateMeasurement ) || ( Boolean.TRUE == optionMyMeasurements ) ) {
            // Reached when the caller lacks ACCESS_MEASUREMENT_ALL but holds
            // OP_MEASUREMENT_CREATE, or when optionMyMeasurements is TRUE. In this branch
            // filterUsers is ignored. For example, an all-access user with optionMyMeasurements
            // null takes the else branch and is filtered by filterUsers, while the same user with
            // the option TRUE sees only their own measurements.
            final User user = this.userService.authenticatedUser();
            // restrict to measurements assigned to or created by the signed in user
            MeasurementRepository.MeasurementSpecifications.assignedUserInOrCreatedByUserIn( criteriaBuilder, createdByUserJoin, assignedUserJoin, ImmutableList.of( user ) )
                                                           .ifPresent( predicatesBuilder::add );
        } else {
            // otherwise use the selected users for the assigned users filter
            MeasurementRepository.MeasurementSpecifications.assignedUserIn( assignedUserJoin, filterUsers )
                                                           .ifPresent( predicatesBuilder::add );
        }

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Entity States
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final Iterable<EntityState> relevantEntityStates = Boolean.TRUE == optionIncludeDeleted ? EntityState.ENTITY_STATES__ALL : EntityState.ENTITY_STATES__NOT_DELETED;
        // Deleted measurements are left out unless optionIncludeDeleted is TRUE. In that case
        // ENTITY_STATES__ALL admits every entity state.
        MeasurementRepository.MeasurementSpecifications.entityStatesIn( fetchRoot, relevantEntityStates )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Measurement State
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final Iterable<EMeasurementState> relevantMeasurementStates = Boolean.TRUE == optionShowOnlyTemporary ? EMeasurementState.NOT_ACCOUNTED_STATES : ImmutableSet.copyOf( EMeasurementState.values() );
        // With optionShowOnlyTemporary TRUE, only NOT_ACCOUNTED_STATES pass. Otherwise the set
        // holds every EMeasurementState value, so this step excludes no state by name.
        MeasurementRepository.MeasurementSpecifications.measurementStateIn( measurementStateJoin, relevantMeasurementStates )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Cost Center of assigned User
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final CostCenterFilter costCenterFilter = CostCenterFilter.from( filterCostCenter );
        // CostCenterFilter.from turns the raw text into a filter, including the null or empty
        // string that measurementAccountData passes. The helper applies it to the assigned user's
        // cost center through its own join from the root.
        MeasurementRepository.MeasurementSpecifications.userCostCenter( criteriaBuilder, fetchRoot, assignedUserJoin, costCenterFilter )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Project Execution Start / End
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MeasurementRepository.MeasurementSpecifications.projectExecutionIntersect( criteriaBuilder, fetchRoot, filterProjectExecution )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Accounting Month
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final Iterable<LocalDate> accountingMonths = ( null != filterAccountingMonth ) ? ImmutableSet.of( filterAccountingMonth ) : ImmutableSet.of();
        // A null accounting month becomes an empty set rather than null, so the helper always
        // receives a collection. A given month becomes a one-element set.
        MeasurementRepository.MeasurementSpecifications.accountingMonthIn( criteriaBuilder, fetchRoot, accountingMonths )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Construction Sites
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MeasurementRepository.MeasurementSpecifications.psxConstructionSiteReferenceIdIn( releaseOrderJoin, filterPsxConstructionSiteReferenceIds )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Release Orders
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MeasurementRepository.MeasurementSpecifications.psxReleaseOrderReferenceIdIn( releaseOrderJoin, filterPsxReleaseOrderReferenceIds )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Options: Fetch only recently updated items
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        if ( Boolean.TRUE == optionRecent ) {

            // The window is counted in whole days from today's date. For example, with
            // getMeasurementListingRecentDays() returning 14, referenceDate is today minus 14
            // days, and the predicate compares updatedOn with midnight at the start of that day.
            final LocalDate referenceDate = DateTimeHelper.today().minusDays( this.applicationConfig.getMeasurementListingRecentDays() );
            // Unlike the other filters, this helper returns a Predicate directly instead of an
            // Optional, so it is added unconditionally once optionRecent is set.
            predicatesBuilder.add( MeasurementRepository.MeasurementSpecifications.updatedOnDateGE( criteriaBuilder, fetchRoot, referenceDate.atStartOfDay() ) );
        }

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Position
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        if ( positionJoinOpt.isPresent() ) {
            // The position filter needs a join to measurementPositions, which only callers that
            // pass positionJoinOpt provide. Without that join, filterPosition is never read.
            final Join<Measurement, MeasurementPosition> positionJoin = positionJoinOpt.get();
            // StringSearchFilter.from receives the raw position text, which may be null, and the
            // helper decides whether the result yields a predicate.
            final StringSearchFilter stringSearchFilter = StringSearchFilter.from( filterPosition );
            MeasurementRepository.MeasurementSpecifications.position( criteriaBuilder, positionJoin, stringSearchFilter )
                                                           .ifPresent( predicatesBuilder::add );
        }

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter: Stages
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MeasurementRepository.MeasurementSpecifications.stageIn( quotationJoin, filterStage )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter by Stage Ids directly
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MeasurementRepository.MeasurementSpecifications.stageIdIn( quotationJoin, filterStageIds )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Filter by MeasurementIds directly
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        MeasurementRepository.MeasurementSpecifications.idsIn( criteriaBuilder, fetchRoot, seedIds )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Apply Filter
        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        return predicatesBuilder.build();
    }

    /**
     * Pages over all measurements in two steps. A light query fetches one page of ids together
     * with the total, and then the eager repository loads the entities for just those ids. The
     * returned page carries the id page's pageable and total, while its content is in whatever
     * order the eager findAll returns it.
     */
    @Nonnull
    public Page<Measurement> allEager( final int page, final int size, boolean includeDeleted ) {

        // ID Fetch
        final Iterable<EntityState> relevantEntityStates = includeDeleted ? EntityState.ENTITY_STATES__ALL : EntityState.ENTITY_STATES__NOT_DELETED;
        final PageRequest           pageRequest          = PageRequest.of( page, size );
        // Paging on ids keeps the size limit on measurements, independent of whatever the eager
        // repository joins when it loads them.
        final Page<Long>            idsInPage            = this.repository.findEntityIds( pageRequest, relevantEntityStates );

        // Eager Fetch
        final List<Measurement> result         = Lists.newArrayList();
        // The ids go into a HashSet, so their page order is not kept. An empty id page skips the
        // second query and leaves the content list empty.
        final Set<Long>         measurementIds = Sets.newHashSet( idsInPage.getContent() );
        if ( !Iterables.isEmpty( measurementIds ) ) {
            MeasurementRepository.MeasurementSpecifications.idIn( measurementIds )
                                                           .ifPresent( spec -> result.addAll( this.eagerRepository.findAll( spec ) ) );
        }

        // PageableExecutionUtils calls the total supplier only when it cannot work out the total
        // from the page itself. For example, page 0 of size 20 with 7 results reports a total of 7
        // without calling the supplier. Otherwise the id query's total is used.
        return PageableExecutionUtils.getPage( result, pageRequest, idsInPage::getTotalElements );
    }

    @Nonnull
    public Page<Measurement> search( final int page, final int size, @NonNull final String query, final boolean includeDeleted ) {
        final Iterable<EntityState> relevantEntityStates = includeDeleted ? EntityState.ENTITY_STATES__ALL : EntityState.ENTITY_STATES__NOT_DELETED;
        // Runs the repository's text search for one page. Non-deleted measurements are the
        // default, and includeDeleted widens the search to every entity state. The query string is
        // passed on unchanged.
        return this.repository.search( PageRequest.of(  page, size ), query, relevantEntityStates );
    }

    @Override
    protected Class<Measurement> clazz() {
        // Tells BaseHandler which entity class this handler serves.
        return Measurement.class;
    }

    /**
     * Update hook from BaseHandler. It rebuilds the catch-all search text from the current fields.
     * Setting NOT_INDEXED makes the row show up in dirty and dirtyPage, so the search index is
     * refreshed after the change.
     */
    @Override
    @Nonnull
    protected Measurement beforeUpdate( @NonNull final Measurement item ) {
        final String catchAll = catchAll( item );
        item.setCatchAll( catchAll );
        item.setSearchIndexState( ESearchIndexState.NOT_INDEXED );
        // Each position's reference id is derived again from the position itself, so edits to
        // anything ReferenceIdHelper.from reads are reflected before the save.
        item.getMeasurementPositions().forEach( mp -> mp.setReferenceId( ReferenceIdHelper.from( mp ) ) ); // ensure correct reference id
        return item;
    }

    /**
     * Delete hook that repeats the refresh from beforeUpdate. The catch-all text and positions'
     * reference ids are current when the delete goes through, and the row becomes due for indexing
     * again.
     */
    @Override
    @Nonnull
    protected Measurement beforeDelete( @NonNull final Measurement item ) {
        final String catchAll = catchAll( item );
        item.setCatchAll( catchAll );
        item.setSearchIndexState( ESearchIndexState.NOT_INDEXED );
        item.getMeasurementPositions().forEach( mp -> mp.setReferenceId( ReferenceIdHelper.from( mp ) ) ); // ensure correct reference id
        return item;
    }

    @Override
    @Nonnull
    protected Measurement afterUpdate( @NonNull final Measurement item ) {
        // No work is needed after an update, so the item is returned as it came in.
        return item;
    }

    @Override
    @Nonnull
    protected Measurement afterDelete( @NonNull final Measurement item ) {
        return item;
    }

    /**
     * Package-visible so tests can call it directly. The joiner's skipNulls drops missing fields,
     * so they leave neither gaps nor the word null, and other values are joined through toString.
     * For example, id 42, number M-7, no construction site and no accounting month give the text
     * 42 M-7.
     */
    @VisibleForTesting
    static String catchAll( @NonNull final Measurement measurement ) {

        return CATCH_ALL_JOINER.join(
                measurement.getId(),
                measurement.getMeasurementNumber(),
                measurement.getConstructionSite(),
                measurement.getAccountingMonth()
        );
    }

    /**
     * Reference-id counterpart of byMeasurementNumberFailing. An absent result becomes a
     * ResourceNotFoundException.
     */
    @Nonnull
    public Measurement byReferenceIdFailing( @NonNull final String referenceId ) {

        final Optional<Measurement> byId = byReferenceIdNotFailing( referenceId );

        if ( byId.isEmpty() ) {
            // The exception names the REFERENCE_ID field and repeats the reference id that was
            // asked for.
            throw ResourceNotFoundException.of( Measurement.class.getSimpleName(), FieldNamesFactory.simpleFieldName( EField.REFERENCE_ID ), referenceId );
        }

        return byId.get();
    }

    @Nonnull
    public Optional<Measurement> byReferenceIdNotFailing( @NonNull final String referenceId ) {
        // Returns an empty Optional when no measurement has this reference id.
        return this.repository.findByReferenceId( referenceId );
    }

    /**
     * Loads all requested ids with allByIds from the base class and fails as a whole if any is
     * absent. Callers get either every requested measurement or one exception that lists every
     * missing id.
     */
    @Nonnull
    public Iterable<Measurement> byIdsFailing( @NonNull final Iterable<Long> idsRequested ) {

        final Iterable<Measurement> items = allByIds( idsRequested );

        // database check
        final Map<Long, Measurement> itemsExistingById = Streams.stream( items ).collect( Collectors.toMap( Measurement::getId, item -> item ) );
        // The map keyed by id exists only to obtain the set of ids that actually came back from
        // the database.
        final Set<Long>              idsExisting       = itemsExistingById.keySet();
        // Duplicates in the request collapse in ImmutableSet.copyOf. For example, requesting 1, 2,
        // 2 and 3 when measurements 1 and 3 exist gives the missing set {2}.
        final Set<Long>              idsMissing        = Sets.difference( ImmutableSet.copyOf( idsRequested ), idsExisting );

        if ( !idsMissing.isEmpty() ) {
            // The missing ids are joined into one string with ID_JOINER, so a single exception
            // reports all of them.
            final String idsMissingMsg = ID_JOINER.join( idsMissing );
            throw ResourceNotFoundException.of( Measurement.class.getSimpleName(), FieldNamesFactory.simpleFieldName( EField.ID ), idsMissingMsg );
        }

        // Returns an immutable copy in the order allByIds produced.
        return ImmutableList.copyOf( items );
    }

    @Nonnull
    public Iterable<IReportCountDateBigDecimalBigDecimal> sumInMonth( @NonNull final LocalDate referenceDate, @NonNull final Iterable<User> referenceUsers ) {
        // Delegates to the repository's monthly amount report for the given reference date and
        // users; no filtering happens here.
        return this.repository.measurementAmountsInMonth( referenceDate, referenceUsers );
    }

    public boolean dirty() {
        // Looks for any measurement in UNKNOWN or NOT_INDEXED search-index state. Asking for a
        // one-row page limits the query to one row, which is enough for a yes or no answer.
        return !this.repository.findAllUnIndexed( ImmutableSet.of( ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED ), PageRequest.of( 0, 1 ) ).isEmpty();
    }

    /**
     * Ends the indexing cycle for measurements the indexer has handled. Items without an id are
     * skipped, and the remaining ids are deduplicated by the ImmutableSet before the bulk update.
     */
    public int markIndexed( @NonNull final Iterable<Measurement> itemsProcessed ) {

        final ImmutableSet<Long> measurementIDs
                = Streams.stream( itemsProcessed )
                         .map( Measurement::getId )
                         .filter( Objects::nonNull ) // make sure there are no nulls
                         .collect( ImmutableSet.toImmutableSet() );

        // Returns whatever count the repository's update reports for switching these ids to
        // INDEXED.
        return this.repository.updateSearchIndexState( ESearchIndexState.INDEXED, measurementIDs );
    }

    public long markNotIndexed( final long stageId ) {
        // Marks every measurement of one stage as NOT_INDEXED in a single repository update, so
        // they reappear in dirtyPage, and returns the repository's count.
        return this.repository.applySearchIndexStateForStageId( stageId, ESearchIndexState.NOT_INDEXED );
    }

    /**
     * Returns at most max measurements that await indexing, always from page 0. Because
     * markIndexed moves handled rows to INDEXED, the next call sees the next batch.
     */
    @Nonnull
    public Iterable<Measurement> dirtyPage( final int max ) {
        // Sorting by updatedOn and then id serves the longest-waiting rows first and gives rows
        // with equal timestamps a fixed order.
        return this.repository.findAllUnIndexed( ImmutableSet.of( ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED ), PageRequest.of( 0, max, Sort.by( Sort.Direction.ASC, "updatedOn", "id" ) ) );
    }

    /**
     * Sums amounts, prices and wages of measurement positions into one row per measurement,
     * position stage and set of position attributes. Stage, entity, project and sub-project
     * columns come from the quotation of each position's quotation position, not from the
     * measurement's own stage. All given filters are ANDed.
     */
    @Nonnull
    public List<MeasurementAmountPriceWage> amountPriceWageById(
            @NonNull final Iterable<Long> stageIds,
            @NonNull final Iterable<String> surrogatePositionNumbers,
            @NonNull final Iterable<EMeasurementState> measurementStates,
            @NonNull final Range<LocalDate> projectExecutionFilterRange,
            @NonNull final Iterable<User> assignedUsers,
            @NonNull final Iterable<String> costCenters
    ) {

        // An unbounded side of the range is replaced by BaseRepository.MIN_DATE or MAX_DATE, so
        // both date predicates always exist. Only the endpoint values are read; whether a bound is
        // open or closed is ignored.
        final LocalDate dateRangeFrom = projectExecutionFilterRange.hasLowerBound() ? projectExecutionFilterRange.lowerEndpoint() : BaseRepository.MIN_DATE;
        final LocalDate dateRangeTo = projectExecutionFilterRange.hasUpperBound() ? projectExecutionFilterRange.upperEndpoint() : BaseRepository.MAX_DATE;

        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<MeasurementAmountPriceWage> fetchQuery               = criteriaBuilder.createQuery( MeasurementAmountPriceWage.class );
        final Root<Measurement>                         fetchRoot                = fetchQuery.from( Measurement.class );
        final Join<Measurement, MeasurementState>       measurementStateJoin     = fetchRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, Quotation>              quotationJoin            = fetchRoot.join( "quotation", JoinType.LEFT );
        // The LEFT join to the position collection produces one row per position before grouping,
        // which is what lets the SUM columns below add position values together.
        final Join<Measurement, MeasurementPosition>    positionJoin             = fetchRoot.join( "measurementPositions", JoinType.LEFT );
        final Join<MeasurementPosition, QuotationPosition> quotationPositionJoin = positionJoin.join( "quotationPosition", JoinType.LEFT );
        final Join<QuotationPosition, QuotationPosition> referencePositionJoin    = quotationPositionJoin.join( "referencePosition", JoinType.LEFT );
        // This quotation is reached through the quotation position, so a row's stage can differ
        // from the stage of the measurement it belongs to. The qEntity, project and sub-project
        // joins start from this quotation.
        final Join<QuotationPosition, Quotation> positionQuotationJoin      = quotationPositionJoin.join( "quotation", JoinType.LEFT );
        final Join<Quotation, QEntity>           qEntityJoin                = positionQuotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project>           projectJoin                = positionQuotationJoin.join( "project", JoinType.LEFT );
        final Join<Quotation, SubProject>        subProjectJoin             = positionQuotationJoin.join( "subProject", JoinType.LEFT );
        final Join<Measurement, User>            assignedUserJoin           = fetchRoot.join( "assignedUser", JoinType.LEFT );

        // The cost-center join comes from the specification helper, attached to the assigned-user
        // join, and is used only by the cost-center filter.
        final Join<User, UserCostCenter> costCenterJoin = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, fetchRoot, assignedUserJoin );

        // predicates
        final ImmutableList.Builder<Predicate> predicatesBuilder = ImmutableList.builder();

        // Stage ids are tested twice: here against the measurement's quotation, and below through
        // stageIdInQPQ against the position's quotation. A row passes only when both checks
        // succeed.
        MeasurementRepository.MeasurementSpecifications.stageIdIn( quotationJoin, stageIds )
                                                       .ifPresent( predicatesBuilder::add );
        MeasurementRepository.MeasurementSpecifications.stageIdInQPQ( positionQuotationJoin, stageIds )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.measurementStateIn( measurementStateJoin, measurementStates )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.measurementPositionSPNIn( positionJoin, surrogatePositionNumbers )
                                                       .ifPresent( predicatesBuilder::add );

        // Overlap test between the measurement's execution period and the filter range: the start
        // is compared with the upper date and the end with the lower date. For example, execution
        // from day 10 to day 20 of a month and a filter from day 15 to day 30 overlap, so the row
        // is kept. A filter starting at day 21 drops it.
        predicatesBuilder.add( MeasurementRepository.MeasurementSpecifications.projectExecutionStartDateLE( criteriaBuilder, fetchRoot, dateRangeTo ) );
        predicatesBuilder.add( MeasurementRepository.MeasurementSpecifications.projectExecutionEndDateGE( criteriaBuilder, fetchRoot, dateRangeFrom ) );

        MeasurementRepository.MeasurementSpecifications.assignedUserIn( assignedUserJoin, assignedUsers )
                                                       .ifPresent( predicatesBuilder::add );

        // Restricts the rows to assigned users whose cost center is in the given list, through the
        // join obtained above.
        MeasurementRepository.MeasurementSpecifications.assignedUserCostCentersIn( costCenterJoin, costCenters )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final ImmutableList<Predicate> predicates = predicatesBuilder.build();
        // The two date predicates are always present, so the AND here never starts from an empty
        // list.
        final Predicate                predicate  = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // Each non-aggregated item here also appears in groupBy, which SQL requires next to the
        // SUM columns. Rows that agree on every grouped value are added up. For example, two
        // positions of measurement 5 that share all grouped values, with products 3 and 2, give
        // one row with product 5. MeasurementAmountPriceWage needs a constructor that takes these
        // 27 items in this order.
        final CriteriaQuery<MeasurementAmountPriceWage> amountPriceWageQuery = fetchQuery.multiselect(
                        fetchRoot.get( "id" ),
                        positionQuotationJoin.get( "id" ).alias( "stageId" ),
                        positionQuotationJoin.get( "qNumber" ).alias( "stageNumber" ),
                        positionQuotationJoin.get( "alias" ).alias( "stageAlias" ),
                        positionQuotationJoin.get( "version" ).alias( "stageVersion" ),
                        qEntityJoin.get( "id" ).alias( "entityId" ),
                        qEntityJoin.get( "qNumber" ).alias( "entityNumber" ),
                        qEntityJoin.get( "alias" ).alias( "entityAlias" ),
                        projectJoin.get( "id" ).alias( "projectId" ),
                        projectJoin.get( "name" ).alias( "projectName" ),
                        projectJoin.get( "referenceId" ).alias( "projectReferenceId" ),
                        subProjectJoin.get( "id" ).alias( "subProjectId" ),
                        subProjectJoin.get( "name" ).alias( "subProjectName" ),
                        quotationPositionJoin.get( "id" ).alias( "positionId" ),
                        referencePositionJoin.get( "id" ).alias( "referencePositionId" ),
                        positionJoin.get( "addendumNumber" ).alias( "addendumNumber" ),
                        positionJoin.get( "positionType" ).alias( "positionType" ),
                        positionJoin.get( "surrogatePositionNumber" ).alias( "surrogatePositionNumber" ),
                        positionJoin.get( "alternativePositionType" ).alias( "alternativePositionType" ),
                        positionJoin.get( "pricePerUnit" ).alias( "pricePerUnit" ),
                        measurementStateJoin.get( "measurementState" ).alias( "measurementState" ),
                        criteriaBuilder.sum( positionJoin.get( "product" ) ).alias( "product" ),
                        criteriaBuilder.sum( positionJoin.get( "priceAggregated" ) ).alias( "price" ),
                        criteriaBuilder.sum( positionJoin.get( "internalSquadWageAggregated" ) ).alias( "squadWageAggregated" ),
                        criteriaBuilder.sum( positionJoin.get( "companyWageAggregated" ) ).alias( "companyWageAggregated" ),
                        criteriaBuilder.sum( positionJoin.get( "materialSellingPriceAggregated" ) ).alias( "materialSellingPriceAggregated" ),
                        criteriaBuilder.sum( positionJoin.get( "externalServiceSellingPriceAggregated" ) ).alias( "externalServiceSellingPriceAggregated" )
                )
                .where( predicate )
                .distinct( true )
                .groupBy(
                        fetchRoot.get( "id" ),
                        positionQuotationJoin.get( "id" ),
                        positionQuotationJoin.get( "qNumber" ),
                        positionQuotationJoin.get( "alias" ),
                        positionQuotationJoin.get( "version" ),
                        qEntityJoin.get( "id" ),
                        qEntityJoin.get( "qNumber" ),
                        qEntityJoin.get( "alias" ),
                        projectJoin.get( "id" ),
                        projectJoin.get( "name" ),
                        projectJoin.get( "referenceId" ),
                        subProjectJoin.get( "id" ),
                        subProjectJoin.get( "name" ),
                        quotationPositionJoin.get( "id" ),
                        referencePositionJoin.get( "id" ),
                        positionJoin.get( "addendumNumber" ),
                        positionJoin.get( "positionType" ),
                        positionJoin.get( "surrogatePositionNumber" ),
                        positionJoin.get( "alternativePositionType" ),
                        positionJoin.get( "pricePerUnit" ),
                        measurementStateJoin.get( "measurementState" )
                );

        final TypedQuery<MeasurementAmountPriceWage> query = this.em.createQuery( amountPriceWageQuery );

        return query.getResultList();
    }

    /**
     * Computes the same aggregate as amountPriceWageById, with two differences. Stage, entity,
     * project and sub-project columns and the stage-id filter use the measurement's own quotation.
     * The fifth sum reads internalWageAggregated under that alias, where the other method sums
     * internalSquadWageAggregated as squadWageAggregated.
     */
    @Nonnull
    public List<MeasurementAmountPriceWage> amountPriceWageBySPN(
            @NonNull final Iterable<Long> stageIds,
            @NonNull final Iterable<String> surrogatePositionNumbers,
            @NonNull final Iterable<EMeasurementState> measurementStates,
            @NonNull final Range<LocalDate> projectExecutionFilterRange,
            @NonNull final Iterable<User> assignedUsers,
            @NonNull final Iterable<String> costCenters
    ) {

        // Open range ends become MIN_DATE or MAX_DATE, as in amountPriceWageById, so Range.all()
        // widens the date test to the outermost dates BaseRepository defines.
        final LocalDate dateRangeFrom = projectExecutionFilterRange.hasLowerBound() ? projectExecutionFilterRange.lowerEndpoint() : BaseRepository.MIN_DATE;
        final LocalDate dateRangeTo = projectExecutionFilterRange.hasUpperBound() ? projectExecutionFilterRange.upperEndpoint() : BaseRepository.MAX_DATE;

        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<MeasurementAmountPriceWage> fetchQuery               = criteriaBuilder.createQuery( MeasurementAmountPriceWage.class );
        final Root<Measurement>                         fetchRoot                = fetchQuery.from( Measurement.class );
        final Join<Measurement, MeasurementState>       measurementStateJoin     = fetchRoot.join( "measurementState", JoinType.LEFT );
        // The stage-related joins start from the measurement's quotation here. One measurement
        // therefore shows the same stage in all its rows, whatever stage its positions' quotation
        // positions belong to.
        final Join<Measurement, Quotation>              quotationJoin            = fetchRoot.join( "quotation", JoinType.LEFT );
        final Join<Quotation, QEntity>                  qEntityJoin              = quotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project>                  projectJoin              = quotationJoin.join( "project", JoinType.LEFT );
        final Join<Quotation, SubProject>               subProjectJoin           = quotationJoin.join( "subProject", JoinType.LEFT );
        final Join<Measurement, MeasurementPosition>    positionJoin             = fetchRoot.join( "measurementPositions", JoinType.LEFT );
        final Join<MeasurementPosition, QuotationPosition> quotationPositionJoin = positionJoin.join("quotationPosition", JoinType.LEFT);
        final Join<QuotationPosition, QuotationPosition> referencePositionJoin    = quotationPositionJoin.join( "referencePosition", JoinType.LEFT );
        final Join<Measurement, User>            assignedUserJoin           = fetchRoot.join( "assignedUser", JoinType.LEFT );

        final Join<User, UserCostCenter> costCenterJoin = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, fetchRoot, assignedUserJoin );

        // predicates
        final ImmutableList.Builder<Predicate> predicatesBuilder = ImmutableList.builder();

        // Only the measurement's stage is checked against stageIds; positions are not filtered by
        // their own stage in this method.
        MeasurementRepository.MeasurementSpecifications.stageIdIn( quotationJoin, stageIds )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.measurementStateIn( measurementStateJoin, measurementStates )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.measurementPositionSPNIn( positionJoin, surrogatePositionNumbers )
                                                       .ifPresent( predicatesBuilder::add );

        // Same overlap test as in amountPriceWageById: the execution start is compared with the
        // upper date and the execution end with the lower date.
        predicatesBuilder.add( MeasurementRepository.MeasurementSpecifications.projectExecutionStartDateLE( criteriaBuilder, fetchRoot, dateRangeTo ) );
        predicatesBuilder.add( MeasurementRepository.MeasurementSpecifications.projectExecutionEndDateGE( criteriaBuilder, fetchRoot, dateRangeFrom ) );

        MeasurementRepository.MeasurementSpecifications.assignedUserIn( assignedUserJoin, assignedUsers )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.assignedUserCostCentersIn( costCenterJoin, costCenters )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final ImmutableList<Predicate> predicates = predicatesBuilder.build();
        final Predicate                predicate  = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // The grouping mirrors amountPriceWageById, with the quotation columns taken from
        // quotationJoin. The selection and groupBy must change together, because the database
        // rejects a non-aggregated column that is not grouped.
        final CriteriaQuery<MeasurementAmountPriceWage> amountPriceWageQuery = fetchQuery.multiselect(
                        fetchRoot.get( "id" ),
                        quotationJoin.get( "id" ).alias( "stageId" ),
                        quotationJoin.get( "qNumber" ).alias( "stageNumber" ),
                        quotationJoin.get( "alias" ).alias( "stageAlias" ),
                        quotationJoin.get( "version" ).alias( "stageVersion" ),
                        qEntityJoin.get( "id" ).alias( "entityId" ),
                        qEntityJoin.get( "qNumber" ).alias( "entityNumber" ),
                        qEntityJoin.get( "alias" ).alias( "entityAlias" ),
                        projectJoin.get( "id" ).alias( "projectId" ),
                        projectJoin.get( "name" ).alias( "projectName" ),
                        projectJoin.get( "referenceId" ).alias( "projectReferenceId" ),
                        subProjectJoin.get( "id" ).alias( "subProjectId" ),
                        subProjectJoin.get( "name" ).alias( "subProjectName" ),
                        quotationPositionJoin.get( "id" ).alias( "positionId" ),
                        referencePositionJoin.get( "id" ).alias( "referencePositionId" ),
                        positionJoin.get( "addendumNumber" ).alias( "addendumNumber" ),
                        positionJoin.get( "positionType" ).alias( "positionType" ),
                        positionJoin.get( "surrogatePositionNumber" ).alias( "surrogatePositionNumber" ),
                        positionJoin.get( "alternativePositionType" ).alias( "alternativePositionType" ),
                        positionJoin.get( "pricePerUnit" ).alias( "pricePerUnit" ),
                        measurementStateJoin.get( "measurementState" ).alias( "measurementState" ),
                        criteriaBuilder.sum( positionJoin.get( "product" ) ).alias( "product" ),
                        criteriaBuilder.sum( positionJoin.get( "priceAggregated" ) ).alias( "price" ),
                        criteriaBuilder.sum( positionJoin.get( "internalWageAggregated" ) ).alias( "internalWageAggregated" ),
                        criteriaBuilder.sum( positionJoin.get( "companyWageAggregated" ) ).alias( "companyWageAggregated" ),
                        criteriaBuilder.sum( positionJoin.get( "materialSellingPriceAggregated" ) ).alias( "materialSellingPriceAggregated" ),
                        criteriaBuilder.sum( positionJoin.get( "externalServiceSellingPriceAggregated" ) ).alias( "externalServiceSellingPriceAggregated" )
                )
                .where( predicate )
                .distinct( true )
                .groupBy(
                        fetchRoot.get( "id" ),
                        quotationJoin.get( "id" ),
                        quotationJoin.get( "qNumber" ),
                        quotationJoin.get( "alias" ),
                        quotationJoin.get( "version" ),
                        qEntityJoin.get( "id" ),
                        qEntityJoin.get( "qNumber" ),
                        qEntityJoin.get( "alias" ),
                        projectJoin.get( "id" ),
                        projectJoin.get( "name" ),
                        projectJoin.get( "referenceId" ),
                        subProjectJoin.get( "id" ),
                        subProjectJoin.get( "name" ),
                        quotationPositionJoin.get( "id" ),
                        referencePositionJoin.get( "id" ),
                        positionJoin.get( "addendumNumber" ),
                        positionJoin.get( "positionType" ),
                        positionJoin.get( "surrogatePositionNumber" ),
                        positionJoin.get( "alternativePositionType" ),
                        positionJoin.get( "pricePerUnit" ),
                        measurementStateJoin.get( "measurementState" )
                );

        final TypedQuery<MeasurementAmountPriceWage> query = this.em.createQuery( amountPriceWageQuery );

        return query.getResultList();
    }

    /**
     * Lists per-measurement wage totals for the period that yearMonthDateRange derives from
     * accountingMonth. Rows are limited to wage-relevant states, the given users and quotation
     * numbers, and the noQuotationNumberEnded condition on the quotation. The full list is
     * returned inside an unpaged page.
     */
    @Nonnull
    public Iterable<AggMeasurementWage> measurementWagesByStage( @NonNull final LocalDate accountingMonth, @NonNull final EYearMonthDateRange yearMonthDateRange, @NonNull final Iterable<String> quotationNumbers, @NonNull final Iterable<User> assignedUsers ) {

        // limit period to accounting month
        final Range<LocalDate> dateRange = yearMonthDateRange.from( accountingMonth );

        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<AggMeasurementWage> fetchQuery           = criteriaBuilder.createQuery( AggMeasurementWage.class );
        final Root<Measurement>                 fetchRoot            = fetchQuery.from( Measurement.class );
        final Join<Measurement, MeasurementState>       measurementStateJoin = fetchRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, Quotation>              quotationJoin        = fetchRoot.join( "quotation", JoinType.LEFT );
        final Join<Measurement, User> assignedUserJoin = fetchRoot.join( "assignedUser", JoinType.LEFT );
        final Join<Quotation, Project>          projectJoin          = quotationJoin.join( "project", JoinType.LEFT );

        final List<Predicate> predicates = Lists.newArrayList();

        // These two helpers return Specifications rather than Predicates. Each one is turned into
        // a Predicate against this query's own root, query and builder before it joins the plain
        // predicates in the same list.
        MeasurementRepository.MeasurementSpecifications.accountingMonthBetween( dateRange )
                                                       .ifPresent( item -> predicates.add( item.toPredicate( fetchRoot, fetchQuery, criteriaBuilder ) ) );

        MeasurementRepository.MeasurementSpecifications.noQuotationNumberEnded( quotationJoin )
                                                       .ifPresent( item -> predicates.add( item.toPredicate( fetchRoot, fetchQuery, criteriaBuilder ) ) );

        MeasurementRepository.MeasurementSpecifications.assignedUserIn( assignedUserJoin, assignedUsers )
                                                       .ifPresent( predicates::add );

        MeasurementRepository.MeasurementSpecifications.measurementStateIn( measurementStateJoin, EMeasurementState.ALL_RELEVANT_FOR_WAGE )
                                                       .ifPresent( predicates::add );

        MeasurementRepository.MeasurementSpecifications.quotationNumberIn( quotationJoin, quotationNumbers )
                                                       .ifPresent( predicates::add );

        // All collected conditions are ANDed into the single WHERE clause.
        final Predicate predicate = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // Rows come out ordered by quotation number, then measurement number, then accounting
        // month. AggMeasurementWage needs a constructor that takes these eleven values in this
        // order, and distinct removes exact duplicate rows.
        final CriteriaQuery<AggMeasurementWage> where = fetchQuery.multiselect(
                        quotationJoin.get( "quotationNumber" ).alias( "quotationNumber" ),
                        quotationJoin.get( "id" ).alias( "stageId" ),
                        quotationJoin.get( "qNumber" ).alias( "stageNumber" ),
                        quotationJoin.get( "alias" ).alias( "stageAlias" ),
                        quotationJoin.get( "version" ).alias( "stageVersion" ),
                        projectJoin.get( "name" ).alias( "projectName" ),
                        projectJoin.get( "referenceId" ).alias( "projectReferenceId" ),
                        fetchRoot.get( "measurementNumber" ).alias( "measurementNumber" ),
                        fetchRoot.get( "accountingMonth" ).alias( "accountingMonth" ),
                        fetchRoot.get( "wageOverall" ).alias( "wageOverall" ),
                        fetchRoot.get( "squadWageOverall" ).alias( "squadWageOverall" )
                )
                .where( predicate )
                .distinct( true )
                .orderBy(
                        criteriaBuilder.asc( quotationJoin.get( "quotationNumber" ) ),
                        criteriaBuilder.asc( fetchRoot.get( "measurementNumber" ) ),
                        criteriaBuilder.asc( fetchRoot.get( "accountingMonth" ) )
                );

        final TypedQuery<AggMeasurementWage> query = this.em.createQuery( where );

        // The page wraps every row with Pageable.unpaged() and a total equal to the list size, so
        // its metadata always describes the whole result.
        final List<AggMeasurementWage> resultList = query.getResultList();
        // do not page these results!

        return new PageImpl<>( resultList, Pageable.unpaged(), resultList.size() );
    }

    /**
     * Fetch all unique quotation numbers from measurements of an assigned user for a certain month / range of months.
     *
     * @param payrollMonth      payroll month
     * @param yearMonthDateRange range of months
     * @return unique quotation numbers
     */
    @Nonnull
    public Iterable<String> quotationNumbersFromMeasurementsForAssignedUser(
            @NonNull final PayrollMonth payrollMonth,
            @NonNull final EYearMonthDateRange yearMonthDateRange ) {

        // The user who owns this payroll month becomes the assigned-user filter.
        final User assignedUser = payrollMonth.getUser();

        // limit period to accounting month
        final Range<LocalDate> dateRange = yearMonthDateRange.from( payrollMonth.getAccountingMonth() );

        // Guava's lowerEndpoint and upperEndpoint throw IllegalStateException on an unbounded
        // side, so yearMonthDateRange.from must return a range that is bounded at both ends.
        // Copying into an ImmutableSet drops repeated quotation numbers and keeps them in the
        // order first seen.
        return ImmutableSet.copyOf( this.repository.quotationNumbersFromMeasurementsForAssignedUser( assignedUser, dateRange.lowerEndpoint(), dateRange.upperEndpoint() ) );
    }

    /**
     * Count (other) Measurements of a certain type and state that are linked to the provided PSS release order.
     *
     * @param measurement the measurement to leave out
     * @param pssReleaseOrder release order to look for
     * @param measurementType measurement type to look for
     * @param mustBeInMeasurementStates measurement states that are allowed
     * @return amount of matching measurements; 0 if no persisted release order is provided
     */
    @Nonnull
    public Long countOtherWithPssReleaseOrderInState(
            @NonNull final Measurement measurement,
            @Nullable final PssReleaseOrder pssReleaseOrder,
            @NonNull final EMeasurementType measurementType,
            @NonNull final Iterable<EMeasurementState> mustBeInMeasurementStates
    ) {

        final Long measurementId = measurement.getId();

        // A missing release order, or one without an id, returns 0 before any query runs.
        if ( null != pssReleaseOrder && null != pssReleaseOrder.getId() ) {
            // A measurement without an id is sent as an empty set, so no id is given to leave out
            // of the count.
            final Iterable<Long> measurementIds = ( null != measurementId ) ? ImmutableSet.of( measurementId ) : ImmutableSet.of();
            return this.repository.countMeasurementsWithPSSRO(
                    measurementIds,
                    ImmutableSet.of( measurementType ),
                    ImmutableSet.copyOf( mustBeInMeasurementStates ),
                    ImmutableSet.of( pssReleaseOrder )
            );
        }

        return 0L;
    }

    /**
     * Convenience overload that takes the PSS release order from the measurement's current release
     * order. A measurement without a release order, or a release order without a PSS release
     * order, passes null and so gets an empty list from the overload below.
     */
    @Nonnull
    public Iterable<Measurement> otherWithPssReleaseOrderInState(
            @NonNull final Measurement measurement,
            @NonNull final EMeasurementType measurementType,
            @NonNull final Iterable<EMeasurementState> mustBeInMeasurementStates,
            final int maxResults
    ) {

        // release order currently linked to the measurement
        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        final PssReleaseOrder pssReleaseOrder = ( null != releaseOrder ) ? releaseOrder.getPssReleaseOrder() : null;

        return otherWithPssReleaseOrderInState( measurement, pssReleaseOrder, measurementType, mustBeInMeasurementStates, maxResults );
    }

    /**
     * Lists up to maxResults other measurements of the given type and states that are linked to
     * the PSS release order, passing the given measurement's id as the one to leave out. Like
     * countOtherWithPssReleaseOrderInState, it runs no query and returns an empty list when the
     * PSS release order is null or has no id.
     */
    @Nonnull
    public Iterable<Measurement> otherWithPssReleaseOrderInState(
            @NonNull final Measurement measurement,
            @Nullable final PssReleaseOrder pssReleaseOrder,
            @NonNull final EMeasurementType measurementType,
            @NonNull final Iterable<EMeasurementState> mustBeInMeasurementStates,
            final int maxResults
    ) {

        final Long measurementId = measurement.getId();

        if ( null != pssReleaseOrder && null != pssReleaseOrder.getId() ) {
            // An unsaved measurement has no id and is passed as an empty set, as in the count
            // method.
            final Iterable<Long> measurementIds = ( null != measurementId ) ? ImmutableSet.of( measurementId ) : ImmutableSet.of();
            return this.repository.allMeasurementsWithPSSRO(
                    measurementIds,
                    ImmutableSet.of( measurementType ),
                    ImmutableSet.copyOf( mustBeInMeasurementStates ),
                    ImmutableSet.of( pssReleaseOrder ),
                    maxResults
            );
        }

        return ImmutableList.of();
    }

    /**
     * Builds one page of MeasurementDashboard rows from the filter object with two queries on
     * separate roots. One is a distinct projection ordered by measurement number; the other is a
     * distinct count over the same predicates, which gives the page total. Without
     * ACCESS_MEASUREMENT_ALL, the signed-in user's id is passed to
     * MeasurementRepository.predicates as the user limit; with it, the id set stays empty.
     */
    @Nonnull
    public Page<MeasurementDashboard> dashboard( @NonNull final MeasurementFilter measurementFilter ) {

        // The filter also supplies the pageable. An unpaged one returns every matching row in a
        // single page.
        Pageable    pageable = measurementFilter.getPageable();

        final ImmutableSet.Builder<Long> limitToUserIdsBuilder = ImmutableSet.builder();

        final boolean hasAllMeasurementsPermission = userService.hasPrivilege(EPrivilege.ACCESS_MEASUREMENT_ALL);
        if (!hasAllMeasurementsPermission) {
            final User user = userService.authenticatedUser();
            limitToUserIdsBuilder.add( user.getId() );
        }
        // NOTE: if hasAllMeasurementsPermission is set all further checks are omitted
        final ImmutableSet<Long> limitToUserIds = limitToUserIdsBuilder.build();

        final CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<MeasurementDashboard> fetchQuery = criteriaBuilder.createQuery(MeasurementDashboard.class);
        final Root<Measurement> fetchRoot = fetchQuery.from(Measurement.class);
        final Join<Measurement, MeasurementState>  measurementStateJoin =  fetchRoot.join( "measurementState", JoinType.LEFT );
        // The position join is a collection join, so the projection would repeat a measurement
        // once per position. It is there for the filters built by
        // MeasurementRepository.predicates, and distinct over the selected columns, none of which
        // come from positions, folds those repeats.
        final Join<Measurement, MeasurementPosition>  positionJoin =  fetchRoot.join( "measurementPositions", JoinType.LEFT );

        final Join<Measurement, Invoice>  invoiceJoin =  fetchRoot.join( "invoice", JoinType.LEFT );
        final Join<Invoice, User>         responsibleUserJoin =  invoiceJoin.join( "primaryResponsibleUser", JoinType.LEFT );

        final Join<Measurement, User>     assignedUserJoin =  fetchRoot.join( "assignedUser", JoinType.LEFT );

        final Join<Measurement, Quotation> quotationJoin =  fetchRoot.join( "quotation", JoinType.LEFT );
        final Join<Quotation, QEntity>     qEntityJoin =  quotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project>  projectJoin =  quotationJoin.join( "project", JoinType.LEFT );
        final Join<Quotation, Customer>    customerJoin =  quotationJoin.join( "customer", JoinType.LEFT );

        final Join<Measurement, ReleaseOrder>      releaseOrderJoin =  fetchRoot.join( "releaseOrder", JoinType.LEFT );

        // The cost-center join serves both the filter predicates and the assignedUserCostCenter
        // column.
        final Join<User, UserCostCenter> costCenterJoin = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, fetchRoot, assignedUserJoin );

        final Join<ReleaseOrder, PssReleaseOrder>   pssReleaseOrderJoin = releaseOrderJoin.join( "pssReleaseOrder", JoinType.LEFT );

        // predicates
        final List<Predicate> predicates = MeasurementRepository.predicates(
                measurementFilter,

                fetchRoot, quotationJoin, qEntityJoin, projectJoin, invoiceJoin,
                measurementStateJoin, positionJoin, assignedUserJoin, costCenterJoin,

                criteriaBuilder,

                limitToUserIds
        );

      // The predicates from MeasurementRepository.predicates are ANDed into the single WHERE
      // clause of the data query.
      final Predicate predicate = criteriaBuilder.and(predicates.toArray(new Predicate[0]));

        // MeasurementDashboard needs a constructor that matches these items by position and type.
        // notAccounted selects the same list without stageVersion and releaseOrderOrigin, so the
        // class needs a constructor for each list.
        final CriteriaQuery<MeasurementDashboard> where = fetchQuery.multiselect(
                        fetchRoot.get( "id" ).alias("id"),
                        fetchRoot.get( "measurementNumber" ).alias("measurementNumber"),
                        fetchRoot.get( "createdOn" ).alias("createdOn"),
                        fetchRoot.get( "createdBy" ).alias("createdBy"),
                        fetchRoot.get( "updatedOn" ).alias("updatedOn"),
                        fetchRoot.get( "updatedBy" ).alias("updatedBy"),
                        fetchRoot.get( "constructionSite" ).alias("constructionSite"),
                        fetchRoot.get( "personResponsibleAtCustomer" ).alias("personResponsibleAtCustomer"),
                        measurementStateJoin.get( "createdOn" ).alias("measurementStateOn"),
                        measurementStateJoin.get( "createdBy" ).alias("measurementStateBy"),
                        measurementStateJoin.get( "measurementState" ).alias("measurementState"),
                        fetchRoot.get( "measurementType" ).alias("measurementType"),
                        fetchRoot.get( "projectExecutionStartDate" ).alias("projectExecutionStartDate"),
                        fetchRoot.get( "projectExecutionEndDate" ).alias("projectExecutionEndDate"),
                        fetchRoot.get( "accountingMonth" ).alias("accountingMonth"),
                        fetchRoot.get( "accountingMonthPlanned" ).alias("accountingMonthPlanned"),

                        quotationJoin.get( "quotationNumber" ).alias("stageQuotationNumber"),
                        quotationJoin.get( "qNumber" ).alias("stageQNumber"),

                        quotationJoin.get( "alias" ).alias("stageAlias"),
                        quotationJoin.get( "version" ).alias("stageVersion"),
                        quotationJoin.get( "primaryOrderNumber" ).alias("stageOrderNumber"),

                        projectJoin.get( "name" ).alias("projectName"),
                        projectJoin.get( "referenceId" ).alias("projectReferenceId"),
                        qEntityJoin.get( "qNumber" ).alias("entityQNumber"),
                        qEntityJoin.get( "alias" ).alias("entityAlias"),
                        customerJoin.get( "name" ).alias("stageCustomerName"),
                        releaseOrderJoin.get( "name" ).alias("releaseOrderName"),

                        fetchRoot.get( "internalWageOverall" ).alias("internalWageOverall"),
                        fetchRoot.get( "squadWageOverall" ).alias("squadWageOverall"),
                        fetchRoot.get( "valueOverall" ).alias("valueOverall"),
                        fetchRoot.get( "companyWageOverall" ).alias("companyWageOverall"),

                        fetchRoot.get( "materialPurchasePriceOverall" ).alias("materialPurchasePriceOverall"),
                        fetchRoot.get( "materialSellingPriceOverall" ).alias("materialSellingPriceOverall"),
                        fetchRoot.get( "externalServicePurchasePriceOverall" ).alias("externalServicePurchasePriceOverall"),
                        fetchRoot.get( "externalServiceSellingPriceOverall" ).alias("externalServiceSellingPriceOverall"),

                        costCenterJoin.get( "costCenter" ).alias("assignedUserCostCenter"),
                        assignedUserJoin.get( "personalNumber" ).alias("assignedUserPersonalNumber"),
                        assignedUserJoin.get( "fullName" ).alias("assignedUserFullName"),

                        releaseOrderJoin.get( "origin" ).alias("releaseOrderOrigin"),

                        pssReleaseOrderJoin.get( "pssId" ).alias("pssId"),
                        pssReleaseOrderJoin.get( "pssState" ).alias("pssState"),

                        releaseOrderJoin.get( "psxEntityId" ).alias("psxId"),
                        releaseOrderJoin.get( "psxNumber" ).alias("psxNumber"),
                        releaseOrderJoin.get( "psxReleaseOrderStateName" ).alias("psxState"),

                        invoiceJoin.get( "invoiceDate" ).alias("invoiceDate"),
                        invoiceJoin.get( "postingDate" ).alias("invoicePostingDate"),

                        invoiceJoin.get( "invoiceNumber" ).alias("invoiceNumber"),
                        invoiceJoin.get( "orderNumber" ).alias("invoiceOrderNumber"),

                        responsibleUserJoin.get( "fullName" ).alias("invoiceResponsiblePersonFullName"),

                        fetchRoot.get( "remarks" ).alias("remarks"),
                        fetchRoot.get( "remarksInternal" ).alias("remarksInternal")
                )
                .where( predicate ).distinct( true )
                .orderBy(
                        criteriaBuilder.asc( fetchRoot.get( "measurementNumber" ) )
                );

        // total count
        CriteriaQuery<Long> cq = criteriaBuilder.createQuery( Long.class );
        // A Criteria root and its joins belong to one query, so the count query builds its own.
        // Only the joins that MeasurementRepository.predicates reads are rebuilt; the release
        // order, customer and responsible-user joins feed only selected columns and are left out.
        final Root<Measurement> countRoot = cq.from( Measurement.class );
        final Join<Measurement, MeasurementState> countMeasurementStateJoin = countRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, MeasurementPosition> countPositionJoin = countRoot.join( "measurementPositions", JoinType.LEFT );
        final Join<Measurement, Invoice> countInvoiceJoin = countRoot.join( "invoice", JoinType.LEFT );
        final Join<Measurement, User> countAssignedUserJoin = countRoot.join( "assignedUser", JoinType.LEFT );
        final Join<Measurement, Quotation> countQuotationJoin = countRoot.join( "quotation", JoinType.LEFT );
        final Join<Quotation, QEntity> countQEntityJoin = countQuotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project> countProjectJoin = countQuotationJoin.join( "project", JoinType.LEFT );
        final Join<User, UserCostCenter> countCostCenterJoin = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, countRoot, countAssignedUserJoin );

        final List<Predicate> predicatesCount = MeasurementRepository.predicates(
            measurementFilter,
            countRoot, countQuotationJoin, countQEntityJoin, countProjectJoin, countInvoiceJoin,
            countMeasurementStateJoin, countPositionJoin, countAssignedUserJoin, countCostCenterJoin,

            criteriaBuilder, limitToUserIds
        );

        final Predicate countPredicate = criteriaBuilder.and( predicatesCount.toArray(new Predicate[0]));

        // The count query selects count(distinct root), so joined position rows count once.
        cq.select(criteriaBuilder.countDistinct(countRoot));
        cq.where(countPredicate);


        // The count runs first and covers all pages; the data query then fetches only the
        // requested window.
        final Long        count  = this.em.createQuery( cq ).getSingleResult();
        final TypedQuery<MeasurementDashboard> query2 = em.createQuery( where );

        // For example, page 2 of size 20 sets the first result to 40 and the maximum to 20. The
        // long offset is cast to int because setFirstResult takes an int.
        if ( pageable.isPaged() ) {
            // apply pagination
            query2.setFirstResult( ( int ) pageable.getOffset() ).setMaxResults( pageable.getPageSize() );
        }

        // query result
        final List<MeasurementDashboard> resultList   = query2.getResultList();

        // PageImpl receives the separately counted total, so page numbers stay correct even though
        // the content holds only one window.
        return new PageImpl<>( resultList, pageable, count );
    }

    /**
     * Streams MeasurementExport rows for a spreadsheet export, using the same filter predicates
     * and user limit as dashboard, ordered by measurement number and without paging. The stream
     * comes from the query, so it should be consumed and closed while the persistence context that
     * created it is still open.
     */
    @Nonnull
    public Stream<MeasurementExport> xls( @NonNull final MeasurementFilter measurementFilter ) {

        final ImmutableSet.Builder<Long> limitToUserIdsBuilder = ImmutableSet.builder();

        final boolean hasAllMeasurementsPermission = userService.hasPrivilege( EPrivilege.ACCESS_MEASUREMENT_ALL );
        // Same user limit as dashboard: only callers without ACCESS_MEASUREMENT_ALL are narrowed
        // to their own id.
        if ( !hasAllMeasurementsPermission ) {
            final User user = userService.authenticatedUser();
            limitToUserIdsBuilder.add( user.getId() );
        }
        // NOTE: if hasAllMeasurementsPermission is set all further checks are omitted
        final ImmutableSet<Long> limitToUserIds = limitToUserIdsBuilder.build();

        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<MeasurementExport>  fetchQuery          = criteriaBuilder.createQuery( MeasurementExport.class );
        final Root<Measurement>                 fetchRoot           = fetchQuery.from( Measurement.class );
        final Join<Measurement, MeasurementState>       measurementStateJoin    = fetchRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, MeasurementPosition>    positionJoin            = fetchRoot.join( "measurementPositions", JoinType.LEFT );

        final Join<Measurement, User>            assignedUserJoin        = fetchRoot.join( "assignedUser", JoinType.LEFT );
        final Join<Measurement, Quotation>              quotationJoin           = fetchRoot.join( "quotation", JoinType.LEFT );
        final Join<Quotation, QEntity>           qEntityJoin             = quotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project>        projectJoin             = quotationJoin.join( "project", JoinType.LEFT );
        final Join<Measurement, Invoice>    invoiceJoin         = fetchRoot.join( "invoice", JoinType.LEFT );
        // The release order and PSS release order joins feed only selected columns, not the
        // predicates.
        final Join<Measurement, ReleaseOrder>    releaseOrderJoin    = fetchRoot.join( "releaseOrder", JoinType.LEFT );
        final Join<ReleaseOrder, PssReleaseOrder>    pssReleaseOrderJoin    = releaseOrderJoin.join( "pssReleaseOrder", JoinType.LEFT );

        final Join<User, UserCostCenter>  costCenterJoin = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, fetchRoot, assignedUserJoin );

        // predicates
        final List<Predicate> predicates = MeasurementRepository.predicates(
                measurementFilter,

                fetchRoot, quotationJoin, qEntityJoin, projectJoin, invoiceJoin,
                measurementStateJoin, positionJoin, assignedUserJoin, costCenterJoin,

                criteriaBuilder,

                limitToUserIds
        );

        // The 23-item projection below must match a MeasurementExport constructor in order and
        // type. distinct folds the row repeats caused by the position join.
        final Predicate predicate = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // excel export
        final CriteriaQuery<MeasurementExport> where = fetchQuery.multiselect(
                        fetchRoot.get( "measurementNumber" ).alias( "measurementNumber" ),
                        measurementStateJoin.get( "measurementState" ).alias( "measurementState" ),
                        fetchRoot.get( "measurementType" ).alias( "measurementType" ),
                        fetchRoot.get( "constructionSite" ).alias( "constructionSite" ),
                        fetchRoot.get( "personResponsibleAtCustomer" ).alias( "personResponsibleAtCustomer" ),
                        fetchRoot.get( "projectExecutionStartDate" ).alias( "projectExecutionStartDate" ),
                        fetchRoot.get( "projectExecutionEndDate" ).alias( "projectExecutionEndDate" ),
                        fetchRoot.get( "accountingMonth" ).alias( "accountingMonth" ),
                        fetchRoot.get( "addendumNumbers" ).alias( "addendumNumbers" ),
                        assignedUserJoin.get( "fullName" ).alias( "assignedUserFullName" ),
                        costCenterJoin.get( "costCenter" ).alias( "costCenter" ),
                        releaseOrderJoin.get( "name" ).alias( "releaseOrderName" ),
                        pssReleaseOrderJoin.get( "pssId" ).alias( "pssReleaseOrderId" ),
                        pssReleaseOrderJoin.get( "pssState" ).alias( "pssReleaseOrderState" ),
                        invoiceJoin.get( "invoiceNumber" ).alias( "invoiceNumber" ),
                        fetchRoot.get( "squadWageOverall" ).alias( "squadWageOverall" ),
                        fetchRoot.get( "valueOverall" ).alias( "valueOverall" ),
                        fetchRoot.get( "materialSellingPriceOverall" ).alias( "materialSellingPriceOverall" ),
                        fetchRoot.get( "materialPurchasePriceOverall" ).alias( "materialPurchasePriceOverall" ),
                        fetchRoot.get( "externalServicePurchasePriceOverall" ).alias( "externalServicePurchasePriceOverall" ),
                        fetchRoot.get( "externalServiceSellingPriceOverall" ).alias( "externalServiceSellingPriceOverall" ),
                        fetchRoot.get( "companyWageOverall" ).alias( "companyWageOverall" ),
                        fetchRoot.get( "internalWageOverall" ).alias( "internalWageOverall" )
                        )
                .where( predicate )
                .distinct( true )
                .orderBy( criteriaBuilder.asc( fetchRoot.get( "measurementNumber" ) ) )
        ;

        // getResultStream returns the rows as a Stream. No row limit is set, so the filter alone
        // decides how many rows come back.
        return em.createQuery( where ).getResultStream();
    }

    /**
     * Uses the same two-query paging as dashboard over the same filter, but orders rows by stage
     * qNumber, assigned-user cost center and measurement number. This method adds no state
     * predicate of its own; which states appear depends entirely on the MeasurementFilter passed
     * in.
     */
    @Nonnull
    public Page<MeasurementDashboard> notAccounted( @NonNull final MeasurementFilter measurementFilter ) {

        Pageable    pageable = measurementFilter.getPageable();

        final ImmutableSet.Builder<Long> limitToUserIdsBuilder = ImmutableSet.builder();

        final boolean hasAllMeasurementsPermission = userService.hasPrivilege(EPrivilege.ACCESS_MEASUREMENT_ALL);
        if (!hasAllMeasurementsPermission) {
            final User user = userService.authenticatedUser();
            limitToUserIdsBuilder.add( user.getId() );
        }
        // NOTE: if hasAllMeasurementsPermission is set all further checks are omitted
        final ImmutableSet<Long> limitToUserIds = limitToUserIdsBuilder.build();

        final CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<MeasurementDashboard> fetchQuery = criteriaBuilder.createQuery(MeasurementDashboard.class);
        final Root<Measurement> fetchRoot = fetchQuery.from(Measurement.class);
        final Join<Measurement, MeasurementState>  measurementStateJoin =  fetchRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, MeasurementPosition>  positionJoin =  fetchRoot.join( "measurementPositions", JoinType.LEFT );

        final Join<Measurement, User>     assignedUserJoin =  fetchRoot.join( "assignedUser", JoinType.LEFT );

        final Join<Measurement, Quotation> quotationJoin =  fetchRoot.join( "quotation", JoinType.LEFT );
        final Join<Quotation, QEntity>     qEntityJoin =  quotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project>  projectJoin =  quotationJoin.join( "project", JoinType.LEFT );
        final Join<Quotation, Customer> customerJoin =  quotationJoin.join( "customer", JoinType.LEFT );

        final Join<Measurement, Invoice>  invoiceJoin =  fetchRoot.join( "invoice", JoinType.LEFT );

        final Join<Measurement, ReleaseOrder>    releaseOrderJoin  =  fetchRoot.join( "releaseOrder", JoinType.LEFT );
        final Join<User, UserCostCenter>   costCenterJoin    = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, fetchRoot, assignedUserJoin );

        final Join<ReleaseOrder, PssReleaseOrder>  pssReleaseOrderJoin  =  releaseOrderJoin.join( "pssReleaseOrder", JoinType.LEFT );
        final Join<Invoice, User>       responsibleUserJoin =  invoiceJoin.join( "primaryResponsibleUser", JoinType.LEFT );

        // predicates
        final List<Predicate> predicates = MeasurementRepository.predicates(
                measurementFilter,

                fetchRoot, quotationJoin, qEntityJoin, projectJoin, invoiceJoin,
                measurementStateJoin, positionJoin, assignedUserJoin, costCenterJoin,

                criteriaBuilder,

                limitToUserIds
        );

        final Predicate predicate = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // The selection matches dashboard's, except that stageVersion and releaseOrderOrigin are
        // not selected, which selects a different MeasurementDashboard constructor.
        final CriteriaQuery<MeasurementDashboard> where = fetchQuery.multiselect(
                        fetchRoot.get( "id" ).alias("id"),
                        fetchRoot.get( "measurementNumber" ).alias("measurementNumber"),
                        fetchRoot.get( "createdOn" ).alias("createdOn"),
                        fetchRoot.get( "createdBy" ).alias("createdBy"),
                        fetchRoot.get( "updatedOn" ).alias("updatedOn"),
                        fetchRoot.get( "updatedBy" ).alias("updatedBy"),
                        fetchRoot.get( "constructionSite" ).alias("constructionSite"),
                        fetchRoot.get( "personResponsibleAtCustomer" ).alias("personResponsibleAtCustomer"),
                        measurementStateJoin.get( "createdOn" ).alias("measurementStateOn"),
                        measurementStateJoin.get( "createdBy" ).alias("measurementStateBy"),
                        measurementStateJoin.get( "measurementState" ).alias("measurementState"),
                        fetchRoot.get( "measurementType" ).alias("measurementType"),
                        fetchRoot.get( "projectExecutionStartDate" ).alias("projectExecutionStartDate"),
                        fetchRoot.get( "projectExecutionEndDate" ).alias("projectExecutionEndDate"),
                        fetchRoot.get( "accountingMonth" ).alias("accountingMonth"),
                        fetchRoot.get( "accountingMonthPlanned" ).alias("accountingMonthPlanned"),

                        quotationJoin.get( "quotationNumber" ).alias("stageQuotationNumber"),
                        quotationJoin.get( "qNumber" ).alias("stageQNumber"),

                        quotationJoin.get( "alias" ).alias("stageAlias"),
                        quotationJoin.get( "primaryOrderNumber" ).alias("stageOrderNumber"),
                        projectJoin.get( "name" ).alias("projectName"),
                        projectJoin.get( "referenceId" ).alias("projectReferenceId"),
                        qEntityJoin.get( "qNumber" ).alias("entityQNumber"),
                        qEntityJoin.get( "alias" ).alias("entityAlias"),
                        customerJoin.get( "name" ).alias("stageCustomerName"),
                        releaseOrderJoin.get( "name" ).alias("releaseOrderName"),

                        fetchRoot.get( "internalWageOverall" ).alias("internalWageOverall"),
                        fetchRoot.get( "squadWageOverall" ).alias("squadWageOverall"),
                        fetchRoot.get( "valueOverall" ).alias("valueOverall"),
                        fetchRoot.get( "companyWageOverall" ).alias("companyWageOverall"),

                        fetchRoot.get( "materialPurchasePriceOverall" ).alias("materialPurchasePriceOverall"),
                        fetchRoot.get( "materialSellingPriceOverall" ).alias("materialSellingPriceOverall"),
                        fetchRoot.get( "externalServicePurchasePriceOverall" ).alias("externalServicePurchasePriceOverall"),
                        fetchRoot.get( "externalServiceSellingPriceOverall" ).alias("externalServiceSellingPriceOverall"),

                        costCenterJoin.get( "costCenter" ).alias("assignedUserCostCenter"),
                        assignedUserJoin.get( "personalNumber" ).alias("assignedUserPersonalNumber"),
                        assignedUserJoin.get( "fullName" ).alias("assignedUserFullName"),

                        pssReleaseOrderJoin.get( "pssId" ).alias("pssId"),
                        pssReleaseOrderJoin.get( "pssState" ).alias("pssState"),

                        releaseOrderJoin.get( "psxEntityId" ).alias("psxId"),
                        releaseOrderJoin.get( "psxNumber" ).alias("psxNumber"),
                        releaseOrderJoin.get( "psxReleaseOrderStateName" ).alias("psxState"),

                        invoiceJoin.get( "invoiceDate" ).alias("invoiceDate"),
                        invoiceJoin.get( "postingDate" ).alias("invoicePostingDate"),

                        invoiceJoin.get( "invoiceNumber" ).alias("invoiceNumber"),
                        invoiceJoin.get( "orderNumber" ).alias("invoiceOrderNumber"),

                        responsibleUserJoin.get( "fullName" ).alias("invoiceResponsiblePersonFullName"),

                        fetchRoot.get( "remarks" ).alias("remarks"),
                        fetchRoot.get( "remarksInternal" ).alias("remarksInternal")
                )
                .where( predicate )
                .distinct( true )
                .orderBy(
                        criteriaBuilder.asc( quotationJoin.get( "qNumber" ) ),
                        criteriaBuilder.asc( costCenterJoin.get( "costCenter" ) ),
                        criteriaBuilder.asc( fetchRoot.get( "measurementNumber" ) )
                );

        // total count
        CriteriaQuery<Long> cq = criteriaBuilder.createQuery( Long.class );
        // A fresh root and joins for the count, as in dashboard. Only the joins that
        // MeasurementRepository.predicates needs are built.
        final Root<Measurement> countRoot = cq.from( Measurement.class );
        final Join<Measurement, MeasurementState>               countMeasurementStateJoin = countRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, User>                           countAssignedUserJoin = countRoot.join( "assignedUser", JoinType.LEFT );
        final Join<Measurement, MeasurementPosition>            countPositionJoin = countRoot.join( "measurementPositions", JoinType.LEFT );
        final Join<Measurement, Quotation>                      countQuotationJoin = countRoot.join( "quotation", JoinType.LEFT );
        final Join<Measurement, Invoice>                        countInvoiceJoin = countRoot.join( "invoice", JoinType.LEFT );
        final Join<Quotation, QEntity>                          countQEntityJoin = countQuotationJoin.join( "qEntity", JoinType.LEFT );
        final Join<Quotation, Project>                     countProjectJoin = countQuotationJoin.join( "project", JoinType.LEFT );
        final Join<User, UserCostCenter>                        countCostCenterJoin = MeasurementRepository.MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder, countRoot, countAssignedUserJoin );

        final List<Predicate> predicatesCount = MeasurementRepository.predicates(
                measurementFilter,
                countRoot, countQuotationJoin, countQEntityJoin, countProjectJoin, countInvoiceJoin,
                countMeasurementStateJoin, countPositionJoin, countAssignedUserJoin, countCostCenterJoin,

                criteriaBuilder, limitToUserIds
        );

        final Predicate countPredicate = criteriaBuilder.and( predicatesCount.toArray(new Predicate[0]));

        // Keeps the total in step with the distinct data query. For example, a measurement with
        // three positions adds one to the count, not three.
        cq.select(criteriaBuilder.countDistinct(countRoot));
        cq.where(countPredicate);


        // query result
        final Long        count  = this.em.createQuery( cq ).getSingleResult();
        final TypedQuery<MeasurementDashboard> query2 = em.createQuery( where );

        // Same window logic as dashboard; an unpaged filter skips it and returns all rows.
        if ( pageable.isPaged() ) {
            // apply pagination
            query2.setFirstResult( ( int ) pageable.getOffset() ).setMaxResults( pageable.getPageSize() );
        }

        // query result
        final List<MeasurementDashboard> resultList   = query2.getResultList();

        return new PageImpl<>( resultList, pageable, count );
    }

    /**
     * Offers not-deleted measurements of the given stages that match the filter text and the
     * availableForInvoice condition. Only the first page, ordered by measurement number from the
     * highest down, is ever returned.
     */
    @Nonnull
    public Page<Measurement> availableInvoiceMeasurements( @NonNull final Iterable<Quotation> stages, @NonNull final String filterText ) {

        // sort descending by measurement number
        final ImmutableList.Builder<Specification<Measurement>> specsBuilder = ImmutableList.builder();

        // Each helper returns an Optional Specification, and only present ones are added, so the
        // availableForInvoice condition and the others apply only when their helper produces one.
        MeasurementRepository.MeasurementSpecifications.entityStatesIn( EntityState.ENTITY_STATES__NOT_DELETED )
                                                       .ifPresent( specsBuilder::add );
        MeasurementRepository.MeasurementSpecifications.stageIn( stages )
                                                       .ifPresent( specsBuilder::add );
        MeasurementRepository.MeasurementSpecifications.measurementNumberLike( filterText )
                                                       .ifPresent( specsBuilder::add );

        MeasurementRepository.MeasurementSpecifications.availableForInvoice()
                                                       .ifPresent( specsBuilder::add );

        final ImmutableList<Specification<Measurement>> specs = specsBuilder.build();

        // Page 0 with size 25: further matches are cut off, although the returned Page still
        // reports the full total from the repository's count.
        final PageRequest pageRequest = PageRequest.of( 0, 25, Sort.by( Sort.Order.desc( "measurementNumber" ) ) );

        // conjunction is seeded with identity() and ANDs each collected specification onto it.
        final Specification<Measurement> conjunction = MeasurementRepository.MeasurementSpecifications.conjunction( MeasurementRepository.MeasurementSpecifications.identity(), specs );

        return this.repository.findAll( conjunction, pageRequest );
    }

    /**
     * Autocomplete for new invoices. Every space-separated token must match the measurement
     * number, and the availableForInvoice condition is added on top. At most 25 results are
     * returned, ordered by ascending id.
     */
    @Nonnull
    public Iterable<Measurement> newInvoiceAutoCompleteByText( @NonNull final String filterText ) {

        // Tokens are trimmed and deduplicated. Because the splitter does not omit empty strings,
        // repeated spaces produce an empty token that is kept. For example, A1 followed by two
        // spaces and B2 gives the tokens A1, an empty token and B2.
        final Iterable<String> tokens = ImmutableSet.copyOf( Splitter.on( ' ' ).trimResults().split( filterText ) );

        final ImmutableList.Builder<Specification<Measurement>> specsBuilder = ImmutableList.builder();

        // Each token builds its own OR group, which holds only a measurementNumberLike condition,
        // and the groups are ANDed. The text A1 B2 therefore requires the number to match both A1
        // and B2.
        for ( final String token : tokens ) {

            final ImmutableList.Builder<Specification<Measurement>> localSpecsBuilder = ImmutableList.builder();

            MeasurementRepository.MeasurementSpecifications.measurementNumberLike( token )
                                                           .ifPresent( localSpecsBuilder::add );

            final ImmutableList<Specification<Measurement>> localSpecs = localSpecsBuilder.build();

            MeasurementRepository.MeasurementSpecifications.disjunction( localSpecs )
                                                           .ifPresent( specsBuilder::add );
        }

        // The invoice-availability condition is added once, after the token groups, so it applies
        // whatever the text contains.
        MeasurementRepository.MeasurementSpecifications.availableForInvoice()
                                                       .ifPresent( specsBuilder::add );

        final ImmutableList<Specification<Measurement>> globalSpecs = specsBuilder.build();

        final Sort        sort        = Sort.by( Sort.Order.asc( "id" ) );
        // Sorting by id gives the same order on every call, so the 25-row cut is stable.
        final PageRequest pageRequest = PageRequest.of( 0, 25, sort );

        final Specification<Measurement> conjunction = MeasurementRepository.MeasurementSpecifications.conjunction( globalSpecs )
                                                                                                      .get();

        return this.repository.findAll( conjunction, pageRequest );
    }

    @Nonnull
    public Iterable<Measurement> allRelevant( @NonNull final EPdfExtractType pdfExtractType, @NonNull final Iterable<String> measurementNumbers ) {

        // Wraps both arguments in sets before the repository call, so repeated measurement numbers
        // are sent once.
        return this.repository.allRelevant( ImmutableSet.copyOf( measurementNumbers ), ImmutableSet.of( pdfExtractType ) );
    }

    /**
     * Sums valueOverall per accounting month for one stage, counting only measurements in
     * wage-relevant states. It returns one row per month present, with no order imposed. For
     * example, two measurements of the stage in the same month with values 100 and 50 give one row
     * with 150.
     */
    @Nonnull
    public Iterable<ReportDateBigDecimal> valueOverallOverTime( final Long stageId ) {

        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<ReportDateBigDecimal>    fetchQuery               = criteriaBuilder.createQuery( ReportDateBigDecimal.class );

        final Root<Measurement>                      fetchRoot                = fetchQuery.from( Measurement.class );

        final Join<Measurement, Quotation>                 quotationJoin            = fetchRoot.join( "quotation", JoinType.LEFT );
        final Join<Measurement, MeasurementState>          measurementStateJoin     = fetchRoot.join( "measurementState", JoinType.LEFT );

        // predicates
        final ImmutableList.Builder<Predicate> predicatesBuilder = ImmutableList.builder();

        MeasurementRepository.MeasurementSpecifications.stageIdIn( quotationJoin, ImmutableSet.of( stageId ) )
                                                       .ifPresent( predicatesBuilder::add );

        // The state filter reuses ALL_RELEVANT_FOR_WAGE, the same set that measurementWagesByStage
        // applies.
        MeasurementRepository.MeasurementSpecifications.measurementStateIn( measurementStateJoin, EMeasurementState.ALL_RELEVANT_FOR_WAGE )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final ImmutableList<Predicate> predicates = predicatesBuilder.build();
        final Predicate                predicate  = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // Only accountingMonth and the sum are selected, which matches the groupBy.
        // ReportDateBigDecimal needs a constructor for this pair.
        final CriteriaQuery<ReportDateBigDecimal> amountPriceWageQuery = fetchQuery.multiselect(
                fetchRoot.get( "accountingMonth" ),
                criteriaBuilder.sum( fetchRoot.get( "valueOverall" ) )
        ).where( predicate )
                                                                                                         .groupBy( fetchRoot.get( "accountingMonth" ) );

        final TypedQuery<ReportDateBigDecimal> query = this.em.createQuery( amountPriceWageQuery );

        return query.getResultList();
    }

    /**
     * Updates one measurement's sheet number through a repository update and returns the number
     * the repository reports. The update hooks are not called here, so the catch-all text and
     * index state stay as they are.
     */
    public int patchSheetNumberValue( @NonNull final Long measurementId, @NonNull final Long sheetNumberValueNew ) {

        return this.repository.patchSheetNumberValue( measurementId, sheetNumberValueNew );
    }

    /**
     * Search for measurement states that are relevant for PSx relevant information.
     * <br />
     * Define a list of construction-sites and release-orders to check.
     * <br />
     * The method returns the found measurement's id, number, type, measurement state and the release order's referenceId.
     * @param constructionSiteReferenceIds reference ids of construction sites
     * @param releaseOrderReferenceIds     reference ids of release order
     * @return iterable of PSx-relevant measurement state information
     */
    @Nonnull
    public Iterable<PsxRelevantMeasurementState> psxRelevantMeasurementStates(
            @NonNull final Iterable<String> constructionSiteReferenceIds,
            @NonNull final Iterable<String> releaseOrderReferenceIds
    ) {

        // The reference-id filters apply to the PSS release order join, together with fixed type
        // and state sets from EMeasurementType and EMeasurementState.
        CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();

        final CriteriaQuery<PsxRelevantMeasurementState> fetchQuery                      = criteriaBuilder.createQuery( PsxRelevantMeasurementState.class );
        final Root<Measurement>                          fetchRoot                       = fetchQuery.from( Measurement.class );
        final Join<Measurement, MeasurementState>                     measurementStateJoin            = fetchRoot.join( "measurementState", JoinType.LEFT );
        final Join<Measurement, ReleaseOrder>                         releaseOrderJoin                = fetchRoot.join( "releaseOrder", JoinType.LEFT );
        final Join<ReleaseOrder, PssReleaseOrder>                     pssReleaseOrderJoin             = releaseOrderJoin.join( "pssReleaseOrder", JoinType.LEFT);

        // predicates
        final ImmutableList.Builder<Predicate> predicatesBuilder = ImmutableList.builder();

        // Construction-site and release-order reference ids are two separate conditions, ANDed, on
        // the same PSS release order join.
        MeasurementRepository.MeasurementSpecifications.psxCSReferenceIdIn( pssReleaseOrderJoin, constructionSiteReferenceIds )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.psxROReferenceIdIn( pssReleaseOrderJoin, releaseOrderReferenceIds )
                                                       .ifPresent( predicatesBuilder::add );

        // The type and state sets are constants, not parameters. Changing
        // PREVENT_FURTHER_PSS_MEASUREMENT_TYPES or PREVENT_FURTHER_PSS_MEASUREMENT_STATE changes
        // which measurements this method reports.
        MeasurementRepository.MeasurementSpecifications.measurementTypesIn( fetchRoot, EMeasurementType.PREVENT_FURTHER_PSS_MEASUREMENT_TYPES )
                                                       .ifPresent( predicatesBuilder::add );

        MeasurementRepository.MeasurementSpecifications.measurementStateIn( measurementStateJoin, EMeasurementState.PREVENT_FURTHER_PSS_MEASUREMENT_STATE )
                                                       .ifPresent( predicatesBuilder::add );

        // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

        final ImmutableList<Predicate> predicates = predicatesBuilder.build();

        final Predicate predicate  = criteriaBuilder.and( predicates.toArray( new Predicate[0] ) );

        // No distinct is set here. The five items must match a PsxRelevantMeasurementState
        // constructor in order and type.
        final CriteriaQuery<PsxRelevantMeasurementState> amountPriceWageQuery = fetchQuery.multiselect(
                fetchRoot.get( "id" ).alias( "measurementId" ),
                fetchRoot.get( "measurementNumber" ).alias( "measurementNumber" ),
                fetchRoot.get( "measurementType" ).alias( "measurementType" ),
                measurementStateJoin.get( "measurementState" ).alias( "measurementState" ),
                releaseOrderJoin.get( "referenceId" ).alias( "releaseOrderReferenceId" )
        ).where( predicate );

        final TypedQuery<PsxRelevantMeasurementState> query = this.em.createQuery( amountPriceWageQuery );

        return query.getResultList();
    }
}
