/*
 * Queries Measurement rows through Spring Data JPA in three ways: derived finder methods, JPQL
 * strings in @Query annotations, and JPA Criteria predicates built on demand. The static
 * predicates method turns a MeasurementFilter into a list of predicates over joins the caller has
 * already created, and reuses those joins so no extra joins are added. The nested
 * MeasurementSpecifications class holds small builders that return Optional and yield empty for
 * empty input, so a caller adds only the conditions that are present. Some builders return a lazy
 * Specification that makes its own joins when evaluated, and others return a Predicate tied to a
 * join the caller passes in. The default methods chain Specifications onto identity(), which makes
 * the query distinct, and then count or page the result.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.EStringSearchFilterType;
import de.minerel.erp.service.model.internal.StringSearchFilter;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType;
import de.minerel.erp.service.model.internal.dashboard.IReportCountDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.measurement.MeasurementAmountPriceWage;
import de.minerel.erp.service.model.internal.measurement.MeasurementFilter;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * JpaRepository supplies the CRUD and paging methods, and JpaSpecificationExecutor supplies the
 * count(Specification) and findAll(Specification, Pageable) calls that the default methods use.
 * BaseRepository is referenced here for truncToMonth and SEARCH_SPLITTER. MIN_DATE and MAX_DATE
 * are used unqualified, so they come from a superinterface.
 */
public interface MeasurementRepository extends
        JpaRepository<Measurement, Long>,
        JpaSpecificationExecutor<Measurement>,
        BaseRepository {

    /**
     * Largest number of ids placed in one IN list by idsIn. For example, 2500 ids become three IN
     * lists of 1000, 1000 and 500 ids, joined with OR.
     */
    int PARTITION_SIZE = 1000;

    /**
     * Matches only the ASCII digits 0 to 9. precomputed() trades build time for faster matching,
     * which helps because textFilter tests every search term with it.
     */
    CharMatcher DIGIT = CharMatcher.inRange( '0', '9' )
                                   .precomputed();

    /**
     * Returns one predicate for each filter criterion that is set; an unset or empty criterion
     * adds nothing, so an empty filter yields an empty list. The caller has to supply every join
     * already attached to the query root, because the predicates refer to those join aliases
     * directly. limitToUserIds restricts which assigned users may appear, and an empty iterable
     * means no restriction.
     */
    @Nonnull
    static List<Predicate> predicates(
            @NonNull MeasurementFilter measurementFilter,
            @NonNull Root<Measurement> root,
            @NonNull Join<Measurement, Quotation> childrenProd_M_Q,
            @NonNull Join<Quotation, QEntity> childrenProd_Q_E,
            @NonNull Join<Quotation, Project> childrenProd_Q_P,
            @NonNull Join<Measurement, Invoice> childrenProd_M_I,
            @NonNull Join<Measurement, MeasurementState> childrenProd_M_MS,
            @NonNull Join<Measurement, MeasurementPosition> childrenProd_M_MP,
            @NonNull Join<Measurement, User> childrenProd_M_U,
            @NonNull Join<User, UserCostCenter> childrenProd_U_UCU,
            @NonNull CriteriaBuilder builder,
            @NonNull Iterable<Long> limitToUserIds
                                       ) {

        // A mutable list, because predicates are appended one by one depending on which criteria
        // are present.
        final List<Predicate> predicates = Lists.newArrayList();

        final boolean restrictEmptyAssigned = measurementFilter.isRestrictEmptyAssigned();
        final boolean flagNAL = measurementFilter.isFlagNAL();

        // ImmutableSet.copyOf removes duplicates and, being Guava, rejects null elements with a
        // NullPointerException. The same applies to the other filter collections copied below.
        final Set<Long> measurementIds = ImmutableSet.copyOf( measurementFilter.getMeasurementIds() );
        final Set<Long> assignedUserIds = ImmutableSet.copyOf( measurementFilter.getAssignedUserIds() );

        // Copied once so the intersection below and the fallbacks can share one immutable set.
        final Set<Long> limitedUserIds = ImmutableSet.copyOf( limitToUserIds );

        // The set of user ids that is actually applied at the assigned-user step further down.
        // Worked cases with permitted users {1,2}: requested {2,3} gives {2}; requested {} gives
        // {1,2}; requested {3} gives {1,2}. With no permitted-user limit, the requested set is
        // used unchanged.
        final Set<Long> securedAssignedUserIds;
        if( ! Iterables.isEmpty( limitToUserIds ) ) {

            // Sets.intersection returns a live view, so immutableCopy takes a snapshot and later
            // code cannot be affected by changes to the inputs.
            final Set<Long> intersection = Sets.intersection( assignedUserIds, limitedUserIds ).immutableCopy();
            if( restrictEmptyAssigned && intersection.isEmpty() ) {

                // none of the requested users is permitted: match nothing
                predicates.add( builder.and( root.get( "id" ).isNull() ) );
                // The variable is final and so must be assigned on every branch. The IN clause it
                // later produces does not matter here, because the id-is-null predicate added just
                // before already excludes every row.
                securedAssignedUserIds = limitedUserIds;
            } else if( intersection.isEmpty() ) {

                // no requested user is permitted: fall back to the permitted users
                securedAssignedUserIds = limitedUserIds;
            } else {

                // For example, requested {2,3} with permitted {1,2} keeps only {2}, so a caller
                // can never widen the result beyond the permitted users.
                securedAssignedUserIds = intersection;
            }
        } else {

            // No permitted-user limit was given. If no users were requested either, the set is
            // empty and the assigned-user step adds no predicate.
            securedAssignedUserIds = assignedUserIds;
        }

        final Set<EMeasurementState> measurementStates = ImmutableSet.copyOf( measurementFilter.getMeasurementStates() );

        // The range serves two purposes: it gives the reference month for the flagNAL state check,
        // and it bounds either accountingMonth or projectExecutionStartDate further down. An
        // unbounded range (Range.all()) adds no date bounds.
        final Range<LocalDate> accountingMonth = measurementFilter.getAccountingMonth();

        final Range<LocalDate> projectExecution = measurementFilter.getProjectExecution();

        final Set<String> quotationNumbers = ImmutableSet.copyOf( measurementFilter.getQuotationNumbers() );

        final Set<Long> entityIds = ImmutableSet.copyOf( measurementFilter.getEntityIds() );
        final Set<Long> stageIds = ImmutableSet.copyOf( measurementFilter.getStageIds() );
        final Set<Long> projectIds = ImmutableSet.copyOf( measurementFilter.getProjectIds() );

        final Set<CostCenterFilter> costCenterFilters = ImmutableSet.copyOf( measurementFilter.getCostCenters() );

        final Set<StringSearchFilter> positionFilters = ImmutableSet.copyOf( measurementFilter.getPositionNumbers() );

        // Adds a plain IN over the measurement ids. Unlike idsIn, the list is not partitioned, so
        // its length is whatever the filter supplies.
        if( ! Iterables.isEmpty( measurementIds ) ) {

            predicates.add( root.get( "id" ).in( measurementIds ) );
        }

        // Uses the Root overload, which returns an already built predicate instead of a
        // Specification. An empty set of entity states adds nothing.
        MeasurementSpecifications.entityStatesIn( root, measurementFilter.getEntityStates() ).ifPresent( predicates::add );

        // flagNAL has a second effect further down: it widens the measurement-state check by also
        // accepting invoices posted after the reference month.
        if( flagNAL ) {

            // the order end flag of the measurement's stage must not be set
            predicates.add( builder.isFalse( childrenProd_M_Q.get( "flagOrderEnd" ) ) );
        }

        if( ! Iterables.isEmpty( quotationNumbers ) ) {

            // Compares Quotation.quotationNumber through the measurement-to-quotation join. The
            // helper repeats the emptiness check, so the outer guard only skips a call.
            MeasurementSpecifications.quotationNumberIn( childrenProd_M_Q, quotationNumbers ).ifPresent( predicates::add );
        }

        if( ! Iterables.isEmpty( stageIds ) ) {

            // Filters on the id of the quotation (stage) reached through the same
            // measurement-to-quotation join.
            MeasurementSpecifications.stageIdsIn( childrenProd_M_Q, stageIds ).ifPresent( predicates::add );
        }

        if( ! Iterables.isEmpty( entityIds ) ) {

            // Filters on the id of the QEntity joined from the quotation, so this only works when
            // the caller's QEntity join hangs off that quotation join.
            MeasurementSpecifications.entityIdsIn( childrenProd_Q_E, entityIds ).ifPresent( predicates::add );
        }

        if( ! Iterables.isEmpty( projectIds ) ) {

            // Filters on the id of the Project joined from the quotation.
            MeasurementSpecifications.projectIdsIn( childrenProd_Q_P, projectIds ).ifPresent( predicates::add );
        }

        if( ! Iterables.isEmpty( costCenterFilters ) ) {

            // Each cost-center filter becomes one alternative, and the alternatives are ORed, so a
            // measurement matches if its user's cost center satisfies any one of the filters.
            final ImmutableList.Builder<Predicate> specificationBuilder = ImmutableList.builder();

            for( CostCenterFilter costCenterFilter : costCenterFilters ) {

                // Calls the interface-level userCostCenter, which uses the caller's
                // user-to-cost-center join exactly as given. Any restriction on the validity
                // period therefore depends on how that join was built. A filter of an unsupported
                // type adds nothing.
                userCostCenter( builder, childrenProd_U_UCU, costCenterFilter ).ifPresent( specificationBuilder::add );
            }

            final ImmutableList<Predicate> pre = specificationBuilder.build();
            // If every filter had an unsupported type, pre is empty. JPA defines an OR of zero
            // predicates as false, so the query then returns no rows.
            predicates.add( builder.or( pre.toArray( new Predicate[ 0 ] ) ) );
        }

        if( ! Iterables.isEmpty( positionFilters ) ) {

            final ImmutableList.Builder<Predicate> specificationBuilder = ImmutableList.builder();

            for( StringSearchFilter positionFilter : positionFilters ) {

                // Only EQ and STARTS_WITH are handled here, on surrogatePositionNumber alone. The
                // richer position builder in MeasurementSpecifications is not used.
                positionNumber( builder, childrenProd_M_MP, positionFilter ).ifPresent( specificationBuilder::add );
            }

            final ImmutableList<Predicate> pre = specificationBuilder.build();
            // As with cost centers, the alternatives are ORed, and an empty list of alternatives
            // yields a false predicate that matches no rows.
            predicates.add( builder.or( pre.toArray( new Predicate[ 0 ] ) ) );
        }

        if( ! Iterables.isEmpty( securedAssignedUserIds ) ) {

            // toArray() produces an Object[], which goes to the varargs in(Object...) overload.
            // The wrapping and() with a single argument is equivalent to the IN predicate itself.
            predicates.add( builder.and( childrenProd_M_U.get( "id" ).in( securedAssignedUserIds.toArray() ) ) );
        }

        if( ! Iterables.isEmpty( measurementStates ) ) {

            // With flagNAL set, a measurement also passes the state check when its invoice's
            // posting month is later than the reference month, even if its state is not in the
            // requested set.
            if( flagNAL ) {

                // The reference month comes from the lower bound of accountingMonth, otherwise
                // from the upper bound, otherwise from the first day of the current month on the
                // system clock.
                final LocalDate referenceDate = accountingMonth.hasLowerBound() ? accountingMonth.lowerEndpoint() :
                                                accountingMonth.hasUpperBound() ? accountingMonth.upperEndpoint() :
                                                YearMonth.now().atDay( 1 );

                // Both sides are compared as fixed-width yyyyMM strings. With the year first and
                // the month zero-padded, string order equals calendar order, so for example month
                // 02 of a year sorts before month 11 of that year, and month 11 sorts before month
                // 01 of the next year.
                final String accountingMonthToString = YearMonth.from( referenceDate ).format( DateTimeFormatter.ofPattern( "yyyyMM" ) );

                // TO_CHAR is called by name through builder.function, so the database in use must
                // provide a TO_CHAR(date, format) function. The get() on the Optional cannot fail
                // here, because measurementStates was checked to be non-empty.
                predicates.add( builder.or(
                        MeasurementSpecifications.measurementStateIn( childrenProd_M_MS, measurementStates )
                                .get(),
                        builder.greaterThan(
                                builder.function( "TO_CHAR", String.class, childrenProd_M_I.get( "postingDate" ),
                                        builder.literal( "yyyyMM" ) ),
                                accountingMonthToString
                                           ) ) );
            } else {

                // Without flagNAL, only the state of the joined MeasurementState row decides.
                MeasurementSpecifications.measurementStateIn( childrenProd_M_MS, measurementStates ).ifPresent( predicates::add );
            }
        }

        // The accountingMonth range is applied either to accountingMonth or, when the flag is set,
        // to projectExecutionStartDate, but never to both.
        if( ! measurementFilter.isFlagInvoiceDateLaterThanProjectExecutionBegin() ) {

            if( accountingMonth.hasLowerBound() ) {

                final LocalDate localDate = accountingMonth.lowerEndpoint();
                // Guava endpoints are used with >= and <= whatever their bound type, so an open
                // range behaves like a closed one. The same holds for the upper bound and for the
                // flag branch.
                predicates.add( builder.greaterThanOrEqualTo( root.get( "accountingMonth" ), localDate ) );
            }

            if( accountingMonth.hasUpperBound() ) {

                final LocalDate localDate = accountingMonth.upperEndpoint();
                predicates.add( builder.lessThanOrEqualTo( root.get( "accountingMonth" ), localDate ) );
            }
        } else {

            if( accountingMonth.hasLowerBound() ) {

                final LocalDate localDate = accountingMonth.lowerEndpoint();
                // Same bounds as above, but checked against the measurement's project execution
                // start date.
                predicates.add( builder.greaterThanOrEqualTo( root.get( "projectExecutionStartDate" ), localDate ) );
            }

            if( accountingMonth.hasUpperBound() ) {

                final LocalDate localDate = accountingMonth.upperEndpoint();
                predicates.add( builder.lessThanOrEqualTo( root.get( "projectExecutionStartDate" ), localDate ) );
            }
        }

        // Keeps measurements whose execution period overlaps the range: the start is no later than
        // the range end and the end is no earlier than the range start. For a range from day 10 to
        // day 20, a measurement running from day 5 to day 12 passes (5 <= 20 and 12 >= 10), while
        // one ending on day 8 does not.
        if( projectExecution.hasLowerBound() || projectExecution.hasUpperBound() ) {

            // MIN_DATE and MAX_DATE replace a missing bound, so a one-sided range still forms an
            // overlap test. This differs from projectExecutionIntersect, which uses simple start
            // or end comparisons when only one bound is set.
            final LocalDate projectStart =
                    projectExecution.hasLowerBound() ? projectExecution.lowerEndpoint() : MIN_DATE;

            final LocalDate projectEnd =
                    projectExecution.hasUpperBound() ? projectExecution.upperEndpoint() : MAX_DATE;

            predicates.add( builder.and(
                    builder.lessThanOrEqualTo( root.get( "projectExecutionStartDate" ), projectEnd ),
                    builder.greaterThanOrEqualTo( root.get( "projectExecutionEndDate" ), projectStart )
                                       ) );
        }
        // The list may be empty. How the predicates are combined is left to the caller.
        return predicates;
    }

    /**
     * Turns one cost-center filter into a predicate on the caller's user-to-cost-center join. EQ
     * becomes a one-element IN, which is the same as equality, and STARTS_WITH becomes LIKE
     * 'value%'. Any other filter type returns empty, so the caller adds nothing for it.
     */
    @Nonnull
    static Optional<Predicate> userCostCenter( @NonNull final CriteriaBuilder builder,
                                               @NonNull final Join<User, UserCostCenter> childrenProd_U_UCU,
                                               @NonNull final CostCenterFilter costCenterFilter ) {

        final ECostCenterFilterType costCenterFilterType = costCenterFilter.getCostCenterFilterType();
        final String costCenter = costCenterFilter.getCostCenter();

        if( ECostCenterFilterType.EQ == costCenterFilterType ) {

            return Optional.of( childrenProd_U_UCU.get( "costCenter" ).in( ImmutableSet.of( costCenter ) ) );
        }

        if( ECostCenterFilterType.STARTS_WITH == costCenterFilterType ) {

            return Optional.of( builder.like( childrenProd_U_UCU.get( "costCenter" ), costCenter + "%" ) );
        }

        return Optional.empty();
    }

    /**
     * Same pattern as userCostCenter, applied to MeasurementPosition.surrogatePositionNumber. For
     * example, STARTS_WITH "12" yields LIKE '12%' and matches "12", "120" and "12.3". Other filter
     * types return empty.
     */
    @Nonnull
    static Optional<Predicate> positionNumber( @NonNull final CriteriaBuilder builder,
                                               @NonNull final Join<Measurement, MeasurementPosition> childrenProd_M_MP,
                                               @NonNull final StringSearchFilter stringSearchFilter ) {

        final EStringSearchFilterType stringSearchFilterType = stringSearchFilter.getStringSearchFilterType();
        final String value = stringSearchFilter.getValue();

        if( EStringSearchFilterType.EQ == stringSearchFilterType ) {

            return Optional.of( childrenProd_M_MP.get( "surrogatePositionNumber" ).in( ImmutableSet.of( value ) ) );
        }

        if( EStringSearchFilterType.STARTS_WITH == stringSearchFilterType ) {

            return Optional.of( builder.like( childrenProd_M_MP.get( "surrogatePositionNumber" ), value + "%" ) );
        }

        return Optional.empty();
    }

    /**
     * A derived query on measurementNumber. It returns empty when nothing matches, and Spring Data
     * throws IncorrectResultSizeDataAccessException when more than one row matches.
     */
    @Nonnull
    Optional<Measurement> findByMeasurementNumber( @NonNull final String measurementNumber );
    /**
     * A derived IN query that returns every measurement whose number is in the given collection.
     */
    @Nonnull
    Iterable<Measurement> findAllByMeasurementNumberIn(@NonNull final Iterable<String> measurementNumbers);

    /**
     * A derived lookup on referenceId with the same single-result rule as findByMeasurementNumber.
     */
    @Nonnull
    Optional<Measurement> findByReferenceId( @NonNull final String referenceId );

    /**
     * Spring Data wraps the bound query value as %value%, so this is a case-sensitive substring
     * match on catchAll, newest updatedOn first. For the Page result Spring derives a separate
     * count query, and a sort in the Pageable is added after the fixed ORDER BY.
     */
    @Query("select m from Measurement m " +
            "where m.catchAll like %:query% AND m.entityState in (:entityStates)" +
            "order by m.updatedOn desc")
    Page<Measurement> search( @NonNull final Pageable pageable
            , @Param("query") @NonNull final String query,
            @Param("entityStates") @NonNull final Iterable<EntityState> entityStates);

    /**
     * Pages through measurement ids alone in ascending id order, which keeps page boundaries
     * stable while rows are being processed.
     */
    @Query("select m.id from Measurement m where  m.entityState in (:entityStates) order by m.id")
    Page<Long> findEntityIds( @NonNull final Pageable pageable, @Param("entityStates") @NonNull final Iterable<EntityState> entityStates );

    /**
     * Column values are lowercased but the filter is not, so callers must pass a lowercase filter,
     * or letters such as 'A' will never match. The results are distinct after trimming, so "
     * Smith" and "Smith" collapse into one entry.
     */
    @Query(value = "select distinct(trim(m.personResponsibleAtCustomer)) from Measurement m join m.quotation q where q.id = :quotationId AND lower(m.personResponsibleAtCustomer) like %:filter%")
    List<String> personAutoComplete( @Param("quotationId") final long quotationId, @Param("filter") @NonNull final String filter );

    /**
     * The inner join on releaseOrder leaves out measurements without a release order. The match is
     * on the PssReleaseOrder entity linked from that release order.
     */
    @Nonnull
    @Query("select m from   Measurement m join m.releaseOrder ro where  ro.pssReleaseOrder in (:pssReleaseOrders)")
    Iterable<Measurement> allMeasurementsWithPSSRO( @Param("pssReleaseOrders") @NonNull final Iterable<PssReleaseOrder> pssReleaseOrders );


    /**
     * Each empty input is skipped rather than matching nothing. For example, an empty
     * measurementTypes places no limit on type, and all four inputs empty counts every
     * measurement. The count runs on a distinct query, so measurements are not counted twice
     * through the release-order join.
     */
    default Long countMeasurementsWithPSSRO(
            @NonNull final Iterable<Long> measurementIdsToIgnore,
            @NonNull final Iterable<EMeasurementType> measurementTypes,
            @NonNull final Iterable<EMeasurementState> measurementStates,
            @NonNull final Iterable<PssReleaseOrder> pssReleaseOrders
                                           ) {

        final ImmutableList.Builder<Specification<Measurement>> specificationsList = ImmutableList.builder();

        // Excludes the given ids, typically measurements the caller is already handling, so they
        // do not inflate the count.
        MeasurementSpecifications.idNotIn( measurementIdsToIgnore ).ifPresent( specificationsList::add );
        MeasurementSpecifications.measurementTypesIn( measurementTypes ).ifPresent( specificationsList::add );
        MeasurementSpecifications.measurementStateIn( measurementStates ).ifPresent( specificationsList::add );
        MeasurementSpecifications.pssReleaseOrderIn( pssReleaseOrders ).ifPresent( specificationsList::add );

        List<Specification<Measurement>> specs = specificationsList.build();

        // Seeding with identity() keeps the result non-null when no specification is present and
        // makes the query distinct.
        return count( MeasurementSpecifications.conjunction( MeasurementSpecifications.identity(), specs ) );
    }

    /**
     * Uses the same criteria as countMeasurementsWithPSSRO but returns only the first page of
     * maxResults rows. PageRequest.of rejects a size below 1, so maxResults must be at least 1.
     * The Page returned also triggers a count query.
     */
    default Iterable<Measurement> allMeasurementsWithPSSRO(
            @NonNull final Iterable<Long> measurementIdsToIgnore,
            @NonNull final Iterable<EMeasurementType> measurementTypes,
            @NonNull final Iterable<EMeasurementState> measurementStates,
            @NonNull final Iterable<PssReleaseOrder> pssReleaseOrders,
            final int maxResults
                                                          ) {

        final ImmutableList.Builder<Specification<Measurement>> specificationsList = ImmutableList.builder();

        MeasurementSpecifications.idNotIn( measurementIdsToIgnore ).ifPresent( specificationsList::add );
        MeasurementSpecifications.measurementTypesIn( measurementTypes ).ifPresent( specificationsList::add );
        MeasurementSpecifications.measurementStateIn( measurementStates ).ifPresent( specificationsList::add );
        MeasurementSpecifications.pssReleaseOrderIn( pssReleaseOrders ).ifPresent( specificationsList::add );

        List<Specification<Measurement>> specs = specificationsList.build();

        return findAll(
                MeasurementSpecifications.conjunction( MeasurementSpecifications.identity(), specs ), PageRequest.of( 0, maxResults
                                                                                                                    ) );
    }

    @Modifying
    @Query("update Measurement m set m.searchIndexState = :searchIndexState where m.id in :measurementIds")
    int updateSearchIndexState( @Param("searchIndexState") @NonNull final ESearchIndexState searchIndexState,
                                @Param("measurementIds") @NonNull final Iterable<Long> measurementIds );

    /**
     * Marks every measurement of one quotation (stage) with the given search index state, with the
     * same transaction and persistence-context rules as the bulk update above.
     */
    @Modifying
    @Query("update Measurement m set m.searchIndexState = :searchIndexState where m.quotation.id = :stageId")
    int applySearchIndexStateForStageId( @Param("stageId") long stageId,
                                         @Param("searchIndexState") ESearchIndexState searchIndexState );

    /**
     * Returns measurements with the given numbers whose quotation has one of the given
     * pdfExtractType values. The inner join leaves out measurements without a quotation.
     */
    @Query("select m from Measurement m " +
                   "  join m.quotation q " +
                   "where " +
                   "  m.measurementNumber in :measurementNumbers " +
                   "  AND q.pdfExtractType in :pdfExtractTypes")
    Iterable<Measurement> allRelevant( @Param("measurementNumbers") final Iterable<String> measurementNumbers,
                                       @Param("pdfExtractTypes") final Iterable<EPdfExtractType> pdfExtractTypes );

    /**
     * A single id is bound to an IN, which then behaves like equality, so the result is 0 or 1
     * rows updated. The same bulk-update rules apply.
     */
    @Modifying
    @Query("update Measurement m set m.sheetNumberValue = :sheetNumberValue where m.id in :measurementId")
    int patchSheetNumberValue(@Param("measurementId") @NonNull final Long measurementId,
                              @Param("sheetNumberValue") @NonNull final Long sheetNumberValue);

    /**
     * accountingMonth is compared by equality, so referenceDate must equal the stored value
     * exactly, not just fall in the same month. Grouping by that single value gives at most one
     * row. The aliases label, value1 and value2 feed the getters of the projection interface.
     */
    @Query("SELECT m.accountingMonth AS label, sum(m.valueOverall) AS value1, sum(m.wageOverall) AS value2 FROM Measurement m WHERE m.accountingMonth = :referenceDate AND " +
                   "      m.assignedUser in (:referenceUsers) GROUP BY m.accountingMonth ")
    List<IReportCountDateBigDecimalBigDecimal> measurementAmountsInMonth(@Param("referenceDate") @NonNull final LocalDate referenceDate,
                                                             @Param("referenceUsers") @NonNull final Iterable<User> referenceUsers);

    /**
     * The query has no ORDER BY, so unless the Pageable carries a sort, the database decides which
     * rows land on which page.
     */
    @Query("SELECT m FROM Measurement m WHERE   m.searchIndexState in :searchIndexStates")
    @Nonnull
    List<Measurement> findAllUnIndexed(@Param("searchIndexStates") @NonNull final Iterable<ESearchIndexState> searchIndexStates,
                                       @NonNull final Pageable pageable);

    /**
     * Sums position values for each quotation number, position number, addendum number and
     * measurement state, over measurements whose execution period overlaps the inclusive range
     * from dateRangeFrom to dateRangeTo. The inner joins leave out measurements with no state, no
     * positions or no quotation. The aliases must match the property names of
     * MeasurementAmountPriceWage.
     */
    @Query("select " +
                   "mp.surrogatePositionNumber AS surrogatePositionNumber, " +
                   "q.quotationNumber AS quotationNumber, " +
                   "mp.addendumNumber AS addendumNumber, " +
                   "ms.measurementState AS measurementState, " +
                   "sum(mp.product) AS product, " +
                   "sum(mp.priceAggregated) AS price, " +
                   "sum(mp.internalWageAggregated) AS internalWageAggregated, " +
                   "sum(mp.companyWageAggregated) AS companyWageAggregated, " +
                   "sum(mp.materialSellingPriceAggregated) AS materialSellingPriceAggregated " +
                   "from Measurement m " +
                   "join m.measurementState ms " +
                   "join m.measurementPositions mp " +
                   "join m.quotation q " +
                   "where " +
                   "  q.quotationNumber in (:quotationNumbers) " +
                   "  AND ms.measurementState in :measurementStates " +
                   "  AND m.projectExecutionStartDate <= :dateRangeTo " +
                   "  AND m.projectExecutionEndDate >= :dateRangeFrom " +
                   "group by " +
                   "  q.quotationNumber, mp.surrogatePositionNumber, mp.addendumNumber, ms.measurementState")
    @Nonnull
    List<MeasurementAmountPriceWage> amountPriceWage( @Param("quotationNumbers") @NonNull final Iterable<String> quotationNumbers,
                                         @Param("measurementStates") @NonNull final Iterable<EMeasurementState> measurementStates,
                                         @Param("dateRangeFrom") @NonNull final LocalDate dateRangeFrom,
                                         @Param("dateRangeTo") @NonNull final LocalDate dateRangeTo );

    /**
     * Same aggregation as the overload above, further limited to the given surrogate position
     * numbers.
     */
    @Query("select " +
                   "mp.surrogatePositionNumber AS surrogatePositionNumber, " +
                   "q.quotationNumber AS quotationNumber, " +
                   "mp.addendumNumber AS addendumNumber, " +
                   "ms.measurementState AS measurementState, " +
                   "sum(mp.product) AS product, " +
                   "sum(mp.priceAggregated) AS price, " +
                   "sum(mp.internalWageAggregated) AS internalWageAggregated, " +
                   "sum(mp.companyWageAggregated) AS companyWageAggregated, " +
                   "sum(mp.materialSellingPriceAggregated) AS materialSellingPriceAggregated " +
                   "from Measurement m " +
                   "join m.measurementState ms " +
                   "join m.measurementPositions mp " +
                   "join m.quotation q " +
                   "where " +
                   "  q.quotationNumber in (:quotationNumbers) " +
                   " AND mp.surrogatePositionNumber in :surrogatePositionNumbers " +
                   "  AND ms.measurementState in :measurementStates " +
                   "  AND m.projectExecutionStartDate <= :dateRangeTo " +
                   "  AND m.projectExecutionEndDate >= :dateRangeFrom " +
                   "group by " +
                   "  q.quotationNumber, mp.surrogatePositionNumber, mp.addendumNumber, ms.measurementState")
    @Nonnull
    List<MeasurementAmountPriceWage> amountPriceWage( @Param("quotationNumbers") @NonNull final Iterable<String> quotationNumbers,
                                         @Param("surrogatePositionNumbers") @NonNull final Iterable<String> surrogatePositionNumbers,
                                         @Param("measurementStates") @NonNull final Iterable<EMeasurementState> measurementStates,
                                         @Param("dateRangeFrom") @NonNull final LocalDate dateRangeFrom,
                                         @Param("dateRangeTo") @NonNull final LocalDate dateRangeTo );

    /**
     * Returns sorted, distinct quotation numbers from the user's measurements whose
     * accountingMonth lies between the two dates, both ends included. A number is dropped when any
     * Quotation sharing it has flagOrderEnd set, even if it is not the quotation linked to the
     * measurement.
     */
    @Nonnull
    @Query("SELECT distinct q.quotationNumber FROM Measurement m JOIN m.quotation q WHERE " +
                   "   m.assignedUser = :assignedUser AND m.accountingMonth between :referenceDateFrom AND :referenceDateTo" +
                   "   AND NOT exists ( select q2 from Quotation q2 where q2.flagOrderEnd = true AND q2.quotationNumber = q.quotationNumber )" +
                   "ORDER BY q.quotationNumber")
    List<String> quotationNumbersFromMeasurementsForAssignedUser(@Param("assignedUser") @NonNull final User assignedUser,
                                                                 @Param("referenceDateFrom") @NonNull final LocalDate referenceDateFrom,
                                                                 @Param("referenceDateTo") @NonNull final LocalDate referenceDateTo);

    /**
     * A class nested in an interface is implicitly public and static. Every lambda here is cast to
     * Specification & Serializable so the resulting Specification objects can be serialized. A
     * Specification builder makes its own joins each time it is evaluated, while a Predicate
     * builder works on a join the caller passes in and therefore must be used within that caller's
     * query.
     */
    final class MeasurementSpecifications {

        /**
         * The neutral seed for conjunction and disjunction. root.isNotNull() holds for every row.
         * It also sets DISTINCT, which removes the duplicate rows that joins added by later
         * specifications, such as the releaseOrder join, could produce.
         */
        @Nonnull
        public static Specification<Measurement> identity() {

            return ( ( Specification<Measurement> & Serializable ) ( root, query, builder ) -> {

                query.distinct( true );

                return root.isNotNull();
            } );
        }

        /**
         * Empty ids return empty, which means "no restriction", not "no rows".
         * ImmutableList.copyOf runs inside the lambda, so the captured iterable is read when the
         * Specification is evaluated, and changes made to it before then show up in the query.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> idIn( @NonNull final Iterable<Long> ids ) {

            if( Iterables.isEmpty( ids ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return root.get( "id" )
                           .in( ImmutableList.copyOf( ids ) );
            } );

            return Optional.of( specification );
        }

        /**
         * Produces NOT (id IN ids). As in idIn, an empty iterable gives empty, so no measurement
         * is excluded.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> idNotIn( @NonNull final Iterable<Long> ids ) {

            if( Iterables.isEmpty( ids ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return root.get( "id" )
                           .in( ImmutableSet.copyOf( ids ) )
                           .not();
            } );

            return Optional.of( specification );
        }

        /**
         * Both sides are reduced to the first of the month. For example, input days 15 and 20 of
         * the same month collapse to one value, and a stored accountingMonth on any day of that
         * month matches it.
         */
        @Nonnull
        public static Optional<Predicate> accountingMonthIn( @NonNull final CriteriaBuilder criteriaBuilder,
                                                             @NonNull final Root<Measurement> root,
                                                             @NonNull final Iterable<LocalDate> accountingMonths ) {

            if( Iterables.isEmpty( accountingMonths ) ) {

                return Optional.empty();
            }

            final ImmutableSet<LocalDate> truncatedAccountingMonths = Streams.stream( accountingMonths )
                                                                             .map( item -> item.withDayOfMonth( 1 ) )
                                                                             .collect( ImmutableSet.toImmutableSet() );

            final Expression<LocalDate> accountingMonth = BaseRepository.truncToMonth( criteriaBuilder,
                                                                                       root.get( "accountingMonth" ) );
            final Predicate predicate = accountingMonth.in( ImmutableSet.copyOf( truncatedAccountingMonths ) );

            return Optional.of( predicate );
        }

        /**
         * An empty range gives empty, but a range missing either bound makes lowerEndpoint or
         * upperEndpoint throw IllegalStateException, so both bounds are required. A range from day
         * 15 of one month to day 3 of a later month becomes BETWEEN the first days of those two
         * months, which covers every measurement in those months.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> accountingMonthBetween( @NonNull final Range<LocalDate> accountingMonthRange ) {

            if( accountingMonthRange.isEmpty() ) {

                return Optional.empty();
            }

            // The endpoints are computed once, outside the lambda, so the Specification captures
            // plain dates rather than the Range.
            final LocalDate from = accountingMonthRange.lowerEndpoint().withDayOfMonth( 1 );
            final LocalDate to = accountingMonthRange.upperEndpoint().withDayOfMonth( 1 );

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                final Expression<LocalDate> accountingMonth = BaseRepository.truncToMonth( builder, root.get( "accountingMonth" ) );

                return builder.between( accountingMonth, from, to );
            } );

            return Optional.of( specification );
        }

        /**
         * Keeps measurements for which no quotation with the same quotationNumber, and one of the
         * listed stage types, is order-ended or archived. The passed join is used inside the
         * lambda, so it must belong to the same query that this Specification is applied to.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> noQuotationNumberEnded(
                @NonNull final Join<Measurement, Quotation> childrenProd_M_Q
                                                                                 ) {

            final ImmutableSet<EQStageType> stageTypes = ImmutableSet.of( EQStageType.QUOTATION,
                                                                          EQStageType.COMMISSION, EQStageType.COMMISSION__COST_UNIT,
                                                                          EQStageType.COMMISSION__COST_UNIT__CE );

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                // A subquery correlated to the outer query through the quotation number of the
                // caller's join.
                final Subquery<Quotation> subQuery = query.subquery( Quotation.class );

                final Root<Quotation> subRoot = subQuery.from( Quotation.class );

                final Predicate joinPredicate = builder.equal( childrenProd_M_Q.get( "quotationNumber" ),
                                                               subRoot.get( "quotationNumber" ) );

                final Predicate stageEndPredicate = builder.and(
                        subRoot.get( "stageType" ).in( stageTypes ),
                        builder.or(
                                builder.equal( subRoot.get( "flagOrderEnd" ), true ),
                                subRoot.get( "stageState" ).in( ImmutableSet.of( EQStageState.ARCHIVED ) )
                        )
                                                               );

                // EXISTS only checks for a row, so what the subquery selects does not affect the
                // result.
                subQuery.select( subRoot ).where( joinPredicate, stageEndPredicate );

                return builder.exists( subQuery ).not();
            } );

            return Optional.of( specification );
        }

        /**
         * Compares the assignedUser association with the given User entities by identity. An empty
         * iterable gives empty.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> assignedUser( @NonNull final Iterable<User> assignedUsers ) {

            if( Iterables.isEmpty( assignedUsers ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return root.get( "assignedUser" )
                           .in( ImmutableSet.copyOf( assignedUsers ) );
            } );

            return Optional.of( specification );
        }

        /**
         * Adds an inner join to releaseOrder each time it is evaluated, so measurements without a
         * release order are excluded once this Specification applies.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> pssReleaseOrderIn( @NonNull final Iterable<PssReleaseOrder> pssReleaseOrders ) {

            if( Iterables.isEmpty( pssReleaseOrders ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                final Join<Measurement, ReleaseOrder> roJoin = root.join( "releaseOrder" );

                return roJoin.get( "pssReleaseOrder" )
                             .in( ImmutableSet.copyOf( pssReleaseOrders ) );
            } );

            return Optional.of( specification );
        }

        /**
         * Filters on psxConstructionSiteReferenceId stored on ReleaseOrder itself, through the
         * caller's join, unlike psxCSReferenceIdIn, which reads the linked PssReleaseOrder.
         */
        @Nonnull
        public static Optional<Predicate> psxConstructionSiteReferenceIdIn( @NonNull final Join<Measurement, ReleaseOrder> releaseOrderJoin,
                                                                            @NonNull final Iterable<String> filterPsxConstructionSiteReferenceIds ) {

            if( Iterables.isEmpty( filterPsxConstructionSiteReferenceIds ) ) {

                return Optional.empty();
            }

            final Predicate pred =
                    releaseOrderJoin.get( "psxConstructionSiteReferenceId" )
                                    .in( ImmutableSet.copyOf( filterPsxConstructionSiteReferenceIds ) );

            return Optional.of( pred );
        }

        /**
         * Filters on psxReleaseOrderReferenceId stored on ReleaseOrder, through the caller's join.
         */
        @Nonnull
        public static Optional<Predicate> psxReleaseOrderReferenceIdIn( @NonNull final Join<Measurement, ReleaseOrder> releaseOrderJoin,
                                                                        @NonNull final Iterable<String> filterPsxReleaseOrderReferenceIds ) {

            if( Iterables.isEmpty( filterPsxReleaseOrderReferenceIds ) ) {

                return Optional.empty();
            }

            final Predicate pred =
                    releaseOrderJoin.get( "psxReleaseOrderReferenceId" )
                                    .in( ImmutableSet.copyOf( filterPsxReleaseOrderReferenceIds ) );

            return Optional.of( pred );
        }

        /**
         * Unlike the interface-level userCostCenter, this one builds a fresh cost-center join that
         * is limited to the cost center valid at the measurement's project execution start. Each
         * call adds another join, so n filters add n joins. Unsupported filter types return empty
         * without adding a join.
         */
        @Nonnull
        public static Optional<Predicate> userCostCenter( @NonNull final CriteriaBuilder criteriaBuilder,
                                                          @NonNull final Root<Measurement> root,
                                                          @NonNull final Join<Measurement, User> userJoin,
                                                          @NonNull final CostCenterFilter costCenterFilter ) {

            final ECostCenterFilterType costCenterFilterType = costCenterFilter.getCostCenterFilterType();
            final String costCenter = costCenterFilter.getCostCenter();

            if( ECostCenterFilterType.EQ == costCenterFilterType ) {

                final Join<User, UserCostCenter> userCostCenterJoin = MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder,
                                                                                                              root,
                                                                                                              userJoin );

                final Predicate predicate = userCostCenterJoin.get( "costCenter" )
                                                              .in( ImmutableSet.of( costCenter ) );

                return Optional.of( predicate );
            } else if( ECostCenterFilterType.STARTS_WITH == costCenterFilterType ) {

                final Join<User, UserCostCenter> userCostCenterJoin = MeasurementSpecifications.assignedUserCostCenter( criteriaBuilder,
                                                                                                              root,
                                                                                                              userJoin );
                final Predicate predicate = criteriaBuilder.like( userCostCenterJoin.get( "costCenter" ), costCenter + "%" );
                return Optional.of( predicate );
            }

            return Optional.empty();
        }

        /**
         * Matches either the position number or the lowercased shortText. Only shortText is
         * case-insensitive, because surrogatePositionNumber is compared with the value as given.
         * For STARTS_WITH "ab", the generated conditions are number LIKE 'ab%' OR lower(shortText)
         * LIKE 'ab%'.
         */
        @Nonnull
        public static Optional<Predicate> position(
                @NonNull final CriteriaBuilder criteriaBuilder,
                @NonNull final Join<Measurement, MeasurementPosition> positionJoin,
                @NonNull final StringSearchFilter stringSearchFilter ) {

            final EStringSearchFilterType stringSearchFilterType = stringSearchFilter.getStringSearchFilterType();
            final String value = stringSearchFilter.getValue();

            final String lowerValue = StringUtils.lowerCase( value );

            if( EStringSearchFilterType.EQ == stringSearchFilterType ) {

                // For EQ, LIKE without wildcards acts as a case-insensitive equality on shortText,
                // unless the value itself contains % or _.
                final Predicate predicate =
                        criteriaBuilder.or(
                                positionJoin.get( "surrogatePositionNumber" )
                                            .in( ImmutableSet.of( value ) ),
                                criteriaBuilder.like(
                                        criteriaBuilder.lower(
                                                positionJoin.get( "shortText" )
                                        ), lowerValue ) );

                return Optional.of( predicate );

            } else if( EStringSearchFilterType.STARTS_WITH == stringSearchFilterType ) {

                final Predicate predicate = criteriaBuilder.or(
                        criteriaBuilder.like( positionJoin.get( "surrogatePositionNumber" ), value + "%" ),
                        criteriaBuilder.like(
                                criteriaBuilder.lower(
                                        positionJoin.get( "shortText" )
                                                    ), lowerValue + "%" ) );

                return Optional.of( predicate );
            } else if( EStringSearchFilterType.ENDS_WITH == stringSearchFilterType ) {

                final Predicate predicate = criteriaBuilder.or(
                        criteriaBuilder.like( positionJoin.get( "surrogatePositionNumber" ), "%" + value ),
                        criteriaBuilder.like(
                                criteriaBuilder.lower(
                                        positionJoin.get( "shortText" )
                                                    ), "%" + lowerValue ) );

                return Optional.of( predicate );
            } else if( EStringSearchFilterType.CONTAINS == stringSearchFilterType ) {

                final Predicate predicate = criteriaBuilder.or(
                        criteriaBuilder.like( positionJoin.get( "surrogatePositionNumber" ), "%" + value + "%" ),
                        criteriaBuilder.like(
                                criteriaBuilder.lower(
                                        positionJoin.get( "shortText" )
                                                    ), "%" + lowerValue + "%" ) );

                return Optional.of( predicate );
            }

            return Optional.empty();
        }

        /**
         * The Specification form of the entity-state filter. It shares entityStatesInPredicate
         * with the Root form below, so both build the same IN.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> entityStatesIn( @NonNull final Iterable<EntityState> entityStates ) {

            if( Iterables.isEmpty( entityStates ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return entityStatesInPredicate( root, entityStates );
            } );

            return Optional.of( specification );
        }

        /**
         * The same filter, applied directly to a caller's root. predicates() uses this form.
         */
        @Nonnull
        public static Optional<Predicate> entityStatesIn( @NonNull final Root<Measurement> root,
                                                          @NonNull final Iterable<EntityState> entityStates ) {

            if( Iterables.isEmpty( entityStates ) ) {

                return Optional.empty();
            }

            final Predicate predicate = entityStatesInPredicate( root, entityStates );

            return Optional.of( predicate );
        }

        /**
         * Has no emptiness check of its own, so callers must handle an empty iterable first, as
         * both public forms do.
         */
        private static Predicate entityStatesInPredicate( final Root<Measurement> root, final Iterable<EntityState> entityStates ) {

            return root.get( "entityState" )
                       .in( ImmutableSet.copyOf( entityStates ) );
        }

        /**
         * Specification form of the measurement-type IN filter; empty input gives empty.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> measurementTypesIn(
                @NonNull final Iterable<EMeasurementType> measurementTypes ) {

            if( Iterables.isEmpty( measurementTypes ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return root.get( "measurementType" )
                           .in( ImmutableSet.copyOf( measurementTypes ) );
            } );

            return Optional.of( specification );
        }

        /**
         * The same measurement-type filter, built immediately on a caller's root.
         */
        @Nonnull
        public static Optional<Predicate> measurementTypesIn(
                @NonNull final Root<Measurement> root,
                @NonNull final Iterable<EMeasurementType> measurementTypes ) {

            if( Iterables.isEmpty( measurementTypes ) ) {

                return Optional.empty();
            }

            return Optional.of( root.get( "measurementType" ).in( ImmutableSet.copyOf( measurementTypes ) ) );
        }

        /**
         * Uses a LEFT join, but a measurement with no state row still fails, because a null state
         * is never IN the set. Each evaluation adds a new join.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> measurementStateIn( @NonNull final Iterable<EMeasurementState> measurementStates ) {

            if( Iterables.isEmpty( measurementStates ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                final Join<Measurement, MeasurementPosition> measurementState = root.join( "measurementState", JoinType.LEFT );
                return measurementState.get( "measurementState" ).in( ImmutableSet.copyOf( measurementStates ) );
            } );

            return Optional.of( specification );
        }

        /**
         * Always returns a Specification. A B2B quotation must be in a B2B invoiceable state, and
         * a non-B2B quotation in a non-B2B invoiceable state. A quotation whose flagB2B is null
         * matches neither branch and is excluded.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> availableForInvoice() {

            final Set<EMeasurementState> b2BAvailableForInvoice = EMeasurementState.AVAILABLE_FOR_INVOICE_B2B;
            final Set<EMeasurementState> nonB2BAvailableForInvoice = EMeasurementState.AVAILABLE_FOR_INVOICE_NON_B2B;

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                // This inner join on quotation leaves out measurements without a quotation.
                final Join<Measurement, Quotation> quotation = root.join( "quotation" );
                final Join<Measurement, MeasurementState> measurementState = root.join( "measurementState", JoinType.LEFT );

                final Predicate isNotB2B = builder.equal( quotation.get( "flagB2B" ), Boolean.FALSE );
                final Predicate isB2B = builder.equal( quotation.get( "flagB2B" ), Boolean.TRUE );

                return builder.or(
                        builder.and( isB2B,
                                measurementState.get( "measurementState" ).in( b2BAvailableForInvoice ) ),
                        builder.and( isNotB2B,
                                measurementState.get( "measurementState" ).in( nonB2BAvailableForInvoice ) ) );
            } );

            return Optional.of( specification );
        }

        /**
         * Matches the quotation association against the given Quotation entities. Empty input
         * gives empty.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> stageIn( @NonNull final Iterable<Quotation> stages ) {

            if( Iterables.isEmpty( stages ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return root.get( "quotation" )
                           .in( ImmutableSet.copyOf( stages ) );
            } );

            return Optional.of( specification );
        }

        /**
         * The same stage filter, using the join itself as the compared value.
         */
        @Nonnull
        public static Optional<Predicate> stageIn( @NonNull final Join<Measurement, Quotation> measurementStageJoin,
                                                   @NonNull final Iterable<Quotation> stages ) {

            if( Iterables.isEmpty( stages ) ) {

                return Optional.empty();
            }

            return Optional.of( measurementStageJoin.in( ImmutableSet.copyOf( stages ) ) );
        }

        /**
         * Range.all() gives empty. With both bounds, this is an overlap test. With only a lower
         * bound it requires start >= lower, so a measurement that began earlier and is still
         * running is excluded. With only an upper bound it requires end <= upper.
         */
        @Nonnull
        public static Optional<Predicate> projectExecutionIntersect( @NonNull final CriteriaBuilder criteriaBuilder,
                                                                     @NonNull final Root<Measurement> root,
                                                                     @NonNull final Range<LocalDate> projectExecutionRange ) {

            if( projectExecutionRange.equals( Range.all() ) ) {

                return Optional.empty();
            }

            final boolean hasLowerBound = projectExecutionRange.hasLowerBound();
            final boolean hasUpperBound = projectExecutionRange.hasUpperBound();

            // The MIN_DATE and MAX_DATE fallbacks only fill an unused variable, since each
            // one-sided branch reads only the bound that exists.
            final LocalDate lowerBound = hasLowerBound ? projectExecutionRange.lowerEndpoint() : MIN_DATE;
            final LocalDate upperBound = hasUpperBound ? projectExecutionRange.upperEndpoint() : MAX_DATE;

            if( hasLowerBound && hasUpperBound ) {

                return Optional.of( criteriaBuilder.and(
                        projectExecutionStartDateLE( criteriaBuilder, root, upperBound ),
                        projectExecutionEndDateGE( criteriaBuilder, root, lowerBound ) ) );
            }

            if( hasLowerBound ) {

                return Optional.of( projectExecutionStartDateGE( criteriaBuilder, root, lowerBound ) );
            }

            if( hasUpperBound ) {

                return Optional.of( projectExecutionEndDateLE( criteriaBuilder, root, upperBound ) );
            }

            return Optional.empty();
        }

        /**
         * Takes the reference day at 00:00. For example, anything updated at any time on that day
         * or later matches.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> updatedOnGE( @NonNull final LocalDate referenceDate ) {

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return updatedOnDateGE( builder, root, referenceDate.atStartOfDay() );
            } );

            return Optional.of( specification );
        }

        /**
         * Keeps measurements whose id appears as entityId in the user's EntityUsage rows of class
         * MEASUREMENT that are not soft-deleted. Usage rows for other entity classes are ignored
         * even when their ids coincide.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> lastViewed( @NonNull final User user ) {

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                final Subquery<Long> sub = query.subquery( Long.class );
                final Root<EntityUsage> subRoot = sub.from( EntityUsage.class );

                final Predicate userPredicate = builder.equal( subRoot.get( "user" ), user );
                final Predicate entityClassPredicate = builder.equal( subRoot.get( "entityClass" ), EEntityClass.MEASUREMENT );
                final Predicate notDeletedPredicate = subRoot.get( "deletedOn" ).isNull();

                sub.where( builder.and( userPredicate, entityClassPredicate, notDeletedPredicate ) );

                sub.select( subRoot.get( "entityId" ) );

                return root.get( "id" ).in( sub );

            } );

            return Optional.of( specification );
        }

        /**
         * A blank number gives empty. Otherwise this is a case-insensitive substring match on the
         * trimmed input; for example " AB1 " matches a measurement number containing "ab1".
         */
        @Nonnull
        public static Optional<Specification<Measurement>> measurementNumberLike( @NonNull final String measurementNumber ) {

            if( StringUtils.isBlank( measurementNumber ) ) {

                return Optional.empty();
            }

            final Specification<Measurement> specification = ( (Specification<Measurement> & Serializable) ( root, query, builder ) -> {

                return builder.like( builder.lower( root.get( "measurementNumber" ) ), "%" + StringUtils.lowerCase( StringUtils.trimToEmpty( measurementNumber ) ) + "%" );
            } );

            return Optional.of( specification );
        }

        /**
         * A blank text gives empty. Otherwise the single predicate from textFilter is wrapped in
         * and(), which does not change its meaning.
         */
        @Nonnull
        public static Optional<Predicate> text( @NonNull final CriteriaBuilder criteriaBuilder,
                                                @NonNull final Root<Measurement> root,
                                                @NonNull final Join<Measurement, ReleaseOrder> releaseOrderJoin,
                                                @NonNull final Join<Measurement, Invoice> invoiceJoin,
                                                @NonNull final Join<Measurement, Quotation> quotationJoin,
                                                @NonNull final String text
                                              ) {

            if( StringUtils.isBlank( text ) ) {

                return Optional.empty();
            }

            final List<Predicate> predicates = Lists.newArrayList();

            textFilter( criteriaBuilder, root, releaseOrderJoin, invoiceJoin, quotationJoin, text ).forEach( predicates::add );

            final Predicate predicate = criteriaBuilder.and( predicates.toArray( new Predicate[ 0 ] ) );

            return Optional.of( predicate );
        }

        /**
         * Every term must match, and within a term any one of the fields may match. For "abc 42",
         * the predicate is (some field contains "abc") AND (some field contains "42", or a psx id
         * equals 42). If splitting yields no terms, and() has no arguments, which JPA treats as
         * true.
         */
        @Nonnull
        static Iterable<Predicate> textFilter(
                @NonNull final CriteriaBuilder criteriaBuilder,
                @NonNull final Root<Measurement> root,
                @NonNull final Join<Measurement, ReleaseOrder> releaseOrderJoin,
                @NonNull final Join<Measurement, Invoice> invoiceJoin,
                @NonNull final Join<Measurement, Quotation> stageJoin,
                @NonNull final String text ) {

            // The terms are copied into a list because the iterable is walked once per term loop
            // and the splitter output is lazy.
            final Iterable<String> terms = ImmutableList.copyOf( BaseRepository.SEARCH_SPLITTER.split( text ).iterator() );

            final Iterable<String> attributesToSearchFor = ImmutableSet.of(
                    "measurementNumber",
                    "constructionSite" );

            final ImmutableList.Builder<Predicate> allPredicateBuilder = ImmutableList.builder();

            // every term has to match at least one of the searched attributes
            for( final String term : terms ) {

                // A term made only of digits also gets the exact id comparisons below.
                final boolean isDigit = DIGIT.matchesAllOf( term );

                final ImmutableList.Builder<Predicate> localPredicateBuilder = ImmutableList.builder();

                final String lowerTerm = StringUtils.lowerCase( term );

                for( final String attribute : attributesToSearchFor ) {

                    // Each attribute on the measurement root is lowercased and searched for the
                    // lowercased term anywhere in its text.
                    localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( root.get( attribute ) ), "%" + lowerTerm + "%" ) );
                }

                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( releaseOrderJoin.get( "name" ) ), "%" + lowerTerm + "%" ) );

                if( isDigit ) {

                    // psxEntityId is compared as a number, while the two reference ids are
                    // compared as text. Since the term has only digits, lowerTerm equals the term.
                    final Long longValue = Long.valueOf( term );

                    localPredicateBuilder
                            .add( criteriaBuilder.or(
                                    criteriaBuilder.equal( releaseOrderJoin.get( "psxEntityId" ), longValue ),
                                    criteriaBuilder.equal( releaseOrderJoin.get( "psxConstructionSiteReferenceId" ), lowerTerm ),
                                    criteriaBuilder.equal( releaseOrderJoin.get( "psxReleaseOrderReferenceId" ), lowerTerm ) ) );
                }

                // These LIKE checks search the release order's project, order and location fields.
                // They are added for every term, numeric or not.
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( releaseOrderJoin.get( "psxProjectNumber" ) ),
                                                                 "%" + lowerTerm + "%" ) );
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( releaseOrderJoin.get( "psxReleaseOrderOrderNumber" ) ),
                                                                 "%" + lowerTerm + "%" ) );
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( releaseOrderJoin.get( "psxConstructionSiteLocation" ) ),
                                                                 "%" + lowerTerm + "%" ) );
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( releaseOrderJoin.get( "orderNumber" ) ),
                                                                 "%" + lowerTerm + "%" ) );

                // quotationNumber and qNumber are read through the stage join passed in by the
                // caller.
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( stageJoin.get( "quotationNumber" ) ),
                                                                 "%" + lowerTerm + "%" ) );
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( stageJoin.get( "qNumber" ) ),
                                                                 "%" + lowerTerm + "%" ) );

                // The invoice number is read through the caller's invoice join. If that is an
                // inner join, measurements without an invoice never reach this search.
                localPredicateBuilder.add( criteriaBuilder.like( criteriaBuilder.lower( invoiceJoin.get( "invoiceNumber" ) ),
                                                                 "%" + lowerTerm + "%" ) );

                final ImmutableList<Predicate> textPredicates = localPredicateBuilder.build();
                allPredicateBuilder.add( criteriaBuilder.or( textPredicates.toArray( new Predicate[ 0 ] ) ) );
            }

            final ImmutableList<Predicate> allPredicates = allPredicateBuilder.build();
            // Always returns exactly one predicate, wrapped in a set so the caller can iterate it.
            return ImmutableSet.of( criteriaBuilder.and( allPredicates.toArray( new Predicate[ 0 ] ) ) );
        }

        /**
         * Null entries are skipped, and the rest are combined with AND. An empty or all-null
         * iterable gives empty. Unlike the seeded overload, this one does not set DISTINCT.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> conjunction( @NonNull final Iterable<Specification<Measurement>> specs ) {

            return Streams.stream( specs )
                          .filter( Objects::nonNull )
                          .reduce( Specification::and );
        }

        /**
         * Folds rest onto the seed with and. For seed S and specs A and B, the result is (S and A)
         * and B. The result is never empty, and with identity() as seed the query is also
         * distinct.
         */
        @Nonnull
        public static Specification<Measurement> conjunction(
                @NonNull final Specification<Measurement> identity,
                @NonNull final Iterable<Specification<Measurement>> rest ) {

            Specification<Measurement> start = identity;

            for( final Specification<Measurement> item : rest ) {

                start = start.and( item );
            }

            return start;
        }

        /**
         * Null entries are skipped, and the rest are combined with OR. An empty iterable gives
         * empty.
         */
        @Nonnull
        public static Optional<Specification<Measurement>> disjunction( @NonNull final Iterable<Specification<Measurement>> specs ) {

            return Streams.stream( specs )
                          .filter( Objects::nonNull )
                          .reduce( Specification::or );
        }

        /**
         * Folds rest onto the seed with or. Because identity() always evaluates to true, passing
         * it as the seed makes the whole OR true, so the seed should be a real condition.
         */
        @Nonnull
        public static Specification<Measurement> disjunction(
                @NonNull final Specification<Measurement> identity,
                @NonNull final Iterable<Specification<Measurement>> rest ) {

            Specification<Measurement> start = identity;

            for( final Specification<Measurement> item : rest ) {

                start = start.or( item );
            }

            return start;
        }

        /**
         * Empty ids give empty. Otherwise the ids go into OR'ed IN lists of at most PARTITION_SIZE
         * ids each, which gives the same set of rows as a single IN.
         */
        @Nonnull
        public static Optional<Predicate> idsIn( @NonNull final CriteriaBuilder criteriaBuilder,
                                                 @NonNull final Root<Measurement> root,
                                                 @NonNull final Iterable<Long> ids ) {

            if( Iterables.isEmpty( ids ) ) {

                return Optional.empty();
            }

            // split into chunks to keep each IN list small
            final Iterable<List<Long>> partitionedIds = Iterables.partition( ids, PARTITION_SIZE );

            final List<Predicate> predicates = Lists.newArrayList();

            partitionedIds.forEach( partition -> predicates.add( root.get( "id" ).in( partition ) ) );

            return Optional.of( criteriaBuilder.or( predicates.toArray( new Predicate[ 0 ] ) ) );
        }

        /**
         * Compares the state enum on the caller's MeasurementState join, which is the form
         * predicates() uses. Empty input gives empty.
         */
        @Nonnull
        public static Optional<Predicate> measurementStateIn( @NonNull final Join<Measurement, MeasurementState> childrenProd_M_MS,
                                                              @NonNull final Iterable<EMeasurementState> measurementStates ) {

            if( ! Iterables.isEmpty( measurementStates ) ) {

                return Optional.of( childrenProd_M_MS.get( "measurementState" )
                                                     .in( ImmutableSet.copyOf( measurementStates ) ) );
            }

            return Optional.empty();
        }

        /**
         * Reads constructionSiteReferenceId on the PssReleaseOrder reached from a ReleaseOrder
         * join, not the field stored on ReleaseOrder itself.
         */
        @Nonnull
        public static Optional<Predicate> psxCSReferenceIdIn( @NonNull final Join<ReleaseOrder, PssReleaseOrder> childrenProd,
                                                              @NonNull final Iterable<String> psxCSReferenceIdIns ) {

            if( ! Iterables.isEmpty( psxCSReferenceIdIns ) ) {

                return Optional.of( childrenProd.get( "constructionSiteReferenceId" )
                                                .in( ImmutableSet.copyOf( psxCSReferenceIdIns ) ) );
            }

            return Optional.empty();
        }

        /**
         * Reads referenceId on the PssReleaseOrder reached from a ReleaseOrder join.
         */
        @Nonnull
        public static Optional<Predicate> psxROReferenceIdIn( @NonNull final Join<ReleaseOrder, PssReleaseOrder> childrenProd,
                                                              @NonNull final Iterable<String> psxROReferenceIdIns ) {

            if( ! Iterables.isEmpty( psxROReferenceIdIns ) ) {

                return Optional.of( childrenProd.get( "referenceId" )
                                                .in( ImmutableSet.copyOf( psxROReferenceIdIns ) ) );
            }

            return Optional.empty();
        }

        /**
         * Filters by the Quotation id through a QuotationPosition-to-Quotation join, for queries
         * rooted at quotation positions.
         */
        @Nonnull
        public static Optional<Predicate> stageIdInQPQ(
                @NonNull final Join<QuotationPosition, Quotation> childrenProd, @NonNull final Iterable<Long> stageIds ) {

            if( ! Iterables.isEmpty( stageIds ) ) {

                return Optional.of( childrenProd.get( "id" )
                                                .in( ImmutableSet.copyOf( stageIds ) ) );
            }

            return Optional.empty();
        }

        /**
         * Filters by the Quotation id through a measurement's quotation join. It builds the same
         * predicate as stageIdsIn.
         */
        @Nonnull
        public static Optional<Predicate> stageIdIn( @NonNull final Join<Measurement, Quotation> childrenProd,
                                                     @NonNull final Iterable<Long> stageIds ) {

            if( ! Iterables.isEmpty( stageIds ) ) {

                return Optional.of( childrenProd.get( "id" )
                                                .in( ImmutableSet.copyOf( stageIds ) ) );
            }

            return Optional.empty();
        }

        /**
         * Compares quotationNumber on the quotation join. Empty input gives empty.
         */
        @Nonnull
        public static Optional<Predicate> quotationNumberIn( @NonNull final Join<Measurement, Quotation> childrenProd,
                                                             @NonNull final Iterable<String> quotationNumbers ) {

            if( ! Iterables.isEmpty( quotationNumbers ) ) {

                return Optional.of( childrenProd.get( "quotationNumber" )
                                                .in( ImmutableSet.copyOf( quotationNumbers ) ) );
            }

            return Optional.empty();
        }

        /**
         * Despite the parameter name, the values are compared with the quotation's qNumber, not
         * its quotationNumber.
         */
        @Nonnull
        public static Optional<Predicate> stageNumberIn( @NonNull final Join<Measurement, Quotation> childrenProd,
                                                         @NonNull final Iterable<String> quotationNumbers ) {

            if( ! Iterables.isEmpty( quotationNumbers ) ) {

                return Optional.of( childrenProd.get( "qNumber" )
                                                .in( ImmutableSet.copyOf( quotationNumbers ) ) );
            }

            return Optional.empty();
        }

        /**
         * Used by predicates() for the stage-id criterion.
         */
        @Nonnull
        public static Optional<Predicate> stageIdsIn( @NonNull final Join<Measurement, Quotation> childrenProd,
                                                      @NonNull final Iterable<Long> stageIds ) {

            if( ! Iterables.isEmpty( stageIds ) ) {

                return Optional.of( childrenProd.get( "id" )
                                                .in( ImmutableSet.copyOf( stageIds ) ) );
            }

            return Optional.empty();
        }

        /**
         * Compares the id of a QEntity joined from a quotation.
         */
        @Nonnull
        public static Optional<Predicate> entityIdsIn( @NonNull final Join<Quotation, QEntity> childrenProd,
                                                       @NonNull final Iterable<Long> entityIds ) {

            if( ! Iterables.isEmpty( entityIds ) ) {

                return Optional.of( childrenProd.get( "id" )
                                                .in( ImmutableSet.copyOf( entityIds ) ) );
            }

            return Optional.empty();
        }

        /**
         * Compares the id of a Project joined from a quotation.
         */
        @Nonnull
        public static Optional<Predicate> projectIdsIn( @NonNull final Join<Quotation, Project> childrenProd,
                                                        @NonNull final Iterable<Long> projectIds ) {

            if( ! Iterables.isEmpty( projectIds ) ) {

                return Optional.of( childrenProd.get( "id" )
                                                .in( ImmutableSet.copyOf( projectIds ) ) );
            }

            return Optional.empty();
        }

        /**
         * Exact IN match on position numbers through the caller's position join. Since the join is
         * to a collection, it can repeat a measurement once per matching position.
         */
        @Nonnull
        public static Optional<Predicate> measurementPositionSPNIn(
                @NonNull final Join<Measurement, MeasurementPosition> childrenProd,
                @NonNull final Iterable<String> surrogatePositionNumbers ) {

            if( ! Iterables.isEmpty( surrogatePositionNumbers ) ) {

                return Optional.of( childrenProd.get( "surrogatePositionNumber" )
                                                .in( ImmutableSet.copyOf( surrogatePositionNumbers ) ) );
            }

            return Optional.empty();
        }

        /**
         * The bound is inclusive: a measurement starting on referenceDate passes. The same holds
         * for the three comparisons that follow.
         */
        @Nonnull
        public static Predicate projectExecutionStartDateGE( @NonNull final CriteriaBuilder cb,
                                                             @NonNull final Root<Measurement> root,
                                                             @NonNull final LocalDate referenceDate ) {

            return cb.greaterThanOrEqualTo( root.get( "projectExecutionStartDate" ), referenceDate );
        }

        @Nonnull
        public static Predicate projectExecutionStartDateLE( @NonNull final CriteriaBuilder cb,
                                                             @NonNull final Root<Measurement> root,
                                                             @NonNull final LocalDate referenceDate ) {

            return cb.lessThanOrEqualTo( root.get( "projectExecutionStartDate" ), referenceDate );
        }

        @Nonnull
        public static Predicate projectExecutionEndDateGE( @NonNull final CriteriaBuilder cb,
                                                           @NonNull final Root<Measurement> root,
                                                           @NonNull final LocalDate referenceDate ) {

            return cb.greaterThanOrEqualTo( root.get( "projectExecutionEndDate" ), referenceDate );
        }

        @Nonnull
        public static Predicate projectExecutionEndDateLE( @NonNull final CriteriaBuilder cb,
                                                           @NonNull final Root<Measurement> root,
                                                           @NonNull final LocalDate referenceDate ) {

            return cb.lessThanOrEqualTo( root.get( "projectExecutionEndDate" ), referenceDate );
        }

        /**
         * Compares a timestamp, so the caller picks the time of day. updatedOnGE passes the start
         * of the day.
         */
        @Nonnull
        public static Predicate updatedOnDateGE( @NonNull final CriteriaBuilder cb,
                                                 @NonNull final Root<Measurement> root,
                                                 @NonNull final LocalDateTime referenceDateTime ) {

            return cb.greaterThanOrEqualTo( root.get( "updatedOn" ), referenceDateTime );
        }

        /**
         * Compares the joined User entity itself with the given users, so it needs managed User
         * instances, not ids.
         */
        @Nonnull
        public static Optional<Predicate> assignedUserIn( @NonNull final Join<Measurement, User> childrenProd,
                                                          @NonNull final Iterable<User> assignedUsers ) {

            if( ! Iterables.isEmpty( assignedUsers ) ) {

                return Optional.of( childrenProd.in( ImmutableSet.copyOf( assignedUsers ) ) );
            }

            return Optional.empty();
        }

        /**
         * A measurement matches when either its creator or its assigned user is in the set. Both
         * joins come from the caller.
         */
        @Nonnull
        public static Optional<Predicate> assignedUserInOrCreatedByUserIn( @NonNull final CriteriaBuilder cb,
                                                                           @NonNull final Join<Measurement, User> createdByUserProd,
                                                                           @NonNull final Join<Measurement, User> assignedUserProd,
                                                                           @NonNull final Iterable<User> assignedUsers ) {

            if( ! Iterables.isEmpty( assignedUsers ) ) {

                return Optional.of( cb.or(
                        createdByUserProd.in( ImmutableSet.copyOf( assignedUsers ) ),
                        assignedUserProd.in( ImmutableSet.copyOf( assignedUsers ) ) ) );
            }

            return Optional.empty();
        }

        /**
         * Builds the same IN on whatever user join the caller passes, usually the created-by join.
         */
        @Nonnull
        public static Optional<Predicate> createdBsUserIn( @NonNull final Join<Measurement, User> childrenProd,
                                                           @NonNull final Iterable<User> assignedUsers ) {

            if( ! Iterables.isEmpty( assignedUsers ) ) {

                return Optional.of( childrenProd.in( ImmutableSet.copyOf( assignedUsers ) ) );
            }

            return Optional.empty();
        }

        /**
         * Exact IN match on costCenter through the user-to-cost-center join, with no validity
         * check unless the join itself carries one.
         */
        @Nonnull
        public static Optional<Predicate> assignedUserCostCentersIn(
                @NonNull final Join<User, UserCostCenter> childrenProd,
                @NonNull final Iterable<String> userCostCenters ) {

            if( ! Iterables.isEmpty( userCostCenters ) ) {

                return Optional.of( childrenProd.get( "costCenter" )
                                                .in( ImmutableSet.copyOf( userCostCenters ) ) );
            }

            return Optional.empty();
        }

        /**
         * Returns a new LEFT join each time it is called. Because the validity check sits in ON
         * rather than WHERE, a user without a cost center valid at the start date still yields a
         * row, but with a null costCenter, which fails every later IN or LIKE.
         */
        @Nonnull
        public static Join<User, UserCostCenter> assignedUserCostCenter( @NonNull final CriteriaBuilder criteriaBuilder,
                                                                         @NonNull final Root<Measurement> fetchRoot,
                                                                         @NonNull final Join<Measurement, User> childrenProd_M_U ) {

            final Join<User, UserCostCenter> userCostCenterJoin = childrenProd_M_U.join( "userCostCenters", JoinType.LEFT );

            // only the cost center valid at the project execution start
            return userCostCenterJoin.on(
                    criteriaBuilder.greaterThanOrEqualTo( fetchRoot.get( "projectExecutionStartDate" ),
                            userCostCenterJoin.get( "validBegin" ) ),
                    criteriaBuilder.lessThanOrEqualTo( fetchRoot.get( "projectExecutionStartDate" ),
                            userCostCenterJoin.get( "validEnd" ) ) );
        }
    }
}
