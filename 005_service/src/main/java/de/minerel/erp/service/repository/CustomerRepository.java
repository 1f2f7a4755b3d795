/*
 * Spring Data repository for Customer that combines three kinds of access. It offers paged lookups
 * of customers in given sync states (search index, SharePoint, PSX notification), and bulk JPQL
 * updates that set those states by id. It also holds a nested factory of Criteria specifications
 * for filtering customer lists. Builders that return Optional give an empty result for empty or
 * blank input, so callers keep only the present ones and fold them with conjunction onto identity.
 * The free-text filter requires every search term to occur in the same column, and any one of five
 * columns is enough.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.sharepoint.ESharepointState;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Customer repository.
 *
 */
@Repository
public interface CustomerRepository
        extends
        JpaRepository<Customer, Long>,
        JpaSpecificationExecutor<Customer> {

    /**
     * Selects customers whose searchIndexState is in the given set. The query has no ORDER BY, so
     * the order of rows across pages comes only from the Pageable's sort, if it has one.
     */
    @Query( "SELECT c FROM Customer c WHERE " +
                    "  c.searchIndexState in :searchIndexStates"
          )
    @Nonnull
    List<Customer> findAllUnIndexed(
            @Param( "searchIndexStates" ) @NonNull final Iterable<ESearchIndexState> searchIndexStates,
            @NonNull final Pageable pageable
                                                                      );

    @Modifying
    @Query( "update Customer c set " +
                    "  c.searchIndexState = :searchIndexState " +
                    "where " +
                    "  c.id in :customerIds"
          )
    int updateSearchIndexState(
            @Param( "searchIndexState" ) @NonNull final ESearchIndexState searchIndexState,
            @Param( "customerIds" ) @NonNull final Iterable<Long> customerIds
                              );

    /**
     * Same pattern as findAllUnIndexed, filtering on sharepointState.
     */
    @Query( "SELECT c FROM Customer c WHERE " +
                    "  c.sharepointState in :sharepointStates"
          )
    @Nonnull
    List<Customer> findAllSharepointNotSynced(
            @Param( "sharepointStates" ) @NonNull final Iterable<ESharepointState> sharepointStates,
            @NonNull final Pageable pageable
                                                                      );

    /**
     * Writes the SharePoint state and the four SharePoint identifiers of one customer in a single
     * statement. Returns the row count, which is 0 when no customer has that id.
     */
    @Modifying
    @Query( "update Customer c set " +
                    "  c.sharepointState = :sharepointState, " +
                    "  c.sharepointUrl = :sharepointUrl, " +
                    "  c.sharepointSiteId = :sharepointSiteId, " +
                    "  c.sharepointDriveId = :sharepointDriveId, " +
                    "  c.sharepointDriveItemId = :sharepointDriveItemId " +
                    "where " +
                    "  c.id = :id"
          )
    int updateSharepointState(
            @Param( "sharepointState" ) @NonNull final ESharepointState sharepointState,
            @Param( "sharepointUrl" ) @NonNull final String sharepointUrl,
            @Param( "sharepointSiteId" ) @NonNull final String sharepointSiteId,
            @Param( "sharepointDriveId" ) @NonNull final String sharepointDriveId,
            @Param( "sharepointDriveItemId" ) @NonNull final String sharepointDriveItemId,
            @Param( "id" ) final long id
                             );

    /**
     * Fetches customers still in NOT_NOTIFIED, ordered by id so that pages are deterministic. Rows
     * whose state changes between calls drop out of the result, which shifts later pages.
     */
    @Query(
            "select c " +
                    "FROM Customer c " +
                    "WHERE c.psxNotifyState = 'NOT_NOTIFIED' " +
                    "order by c.id"
          )
    @Nonnull
    List<Customer> nextNotNotified(
            @NonNull final Pageable pageable
                                  );

    /**
     * Bulk update of psxNotifyState for all the given ids, returning the number of rows changed.
     * The same transaction and persistence-context rules apply as for updateSearchIndexState.
     */
    @Modifying
    @Query(
            "update " +
                    "Customer c " +
                    "set " +
                    "c.psxNotifyState = :psxNotifyState " +
                    "where " +
                    "c.id in :customerIds"
          )
    int updatePsxNotifyState(
            @Param( "psxNotifyState" ) @NonNull final EPsxNotifyState ePsxNotifyState,
            @Param( "customerIds" ) @NonNull Iterable<Long> customerIds
                            );


    /**
     * Static factory for Customer specifications. Each lambda is cast to Specification &
     * Serializable so that it can be serialized.
     */
    final class CustomerSpec {

        /**
         * Public static and not final, so it is one shared splitter. It splits on single spaces
         * and omits empty pieces, so "acme  gmbh" gives two terms.
         */
        public static Splitter          SEARCH_SPLITTER = Splitter
                .on( ' ' )
                .omitEmptyStrings();

        @Nonnull
        public static Optional<Specification<Customer>> entityStatesIn(
                @NonNull final Iterable<EntityState> entityStates
                                                                      ) {
            // Empty input gives Optional.empty, meaning no restriction. The emptiness check runs
            // here, but ImmutableSet.copyOf inside the lambda reads the iterable again each time
            // the specification is evaluated.
            if( Iterables.isEmpty( entityStates ) ) {return Optional.empty();}
            final Specification<Customer> specification = (
                    Specification<Customer> & Serializable
            ) (
                    root,
                    query,
                    builder
            ) -> root
                         .get( "entityState" )
                         .in( ImmutableSet.copyOf( entityStates ) );
            return Optional
                    .of( specification );
        }

        @Nonnull
        public static Optional<Specification<Customer>> customerStatesIn(
                @NonNull final Iterable<ECustomerState> customerStates
                                                                        ) {
            // Same empty handling and late copy as entityStatesIn, applied to customerState.
            if( Iterables.isEmpty( customerStates ) ) {return Optional.empty();}
            final Specification<Customer> specification = (
                    Specification<Customer> & Serializable
            ) (
                    root,
                    query,
                    builder
            ) -> root
                         .get( "customerState" )
                         .in( ImmutableSet.copyOf( customerStates ) );
            return Optional
                    .of( specification );
        }

        @Nonnull
        public static Optional<Specification<Customer>> text(
                @NonNull final String text
        ) {
            // Blank text gives no filter. The guard matters because textFilter with no terms would
            // put an AND of nothing on each column, which JPA defines as true, so every customer
            // would match.
            if( StringUtils.isBlank( text ) ) {return Optional.empty();}
            final Specification<Customer> CustomerSpecification = (
                    Specification<Customer> & Serializable
            ) (
                    root,
                    cq,
                    cb
            ) -> {

                final List<Predicate> predicates = Lists.newArrayList();

                textFilter(
                        text,
                        root,
                        cb
                          ).forEach( predicates::add );

                // textFilter returns exactly one predicate, which this AND only wraps.
                return cb
                                 .and( predicates
                                               .toArray( new Predicate[0] ) );
            };
            return Optional
                    .of( CustomerSpecification );
        }

        /**
         * Builds a ContactPerson specification rather than a Customer one, and always returns a
         * present Optional.
         */
        @Nonnull
        public static Optional<Specification<ContactPerson>> onlyValid(
        ) {

            // Keeps rows whose validity window contains today: validBegin is on or before today,
            // and validEnd is after today or null. DateTimeHelper.today() is called when the
            // predicate is built, not when onlyValid is called. Example: with validBegin today and
            // validEnd tomorrow the row is kept. With validEnd equal to today it is excluded, so
            // the end of the window is exclusive.
            final Specification<ContactPerson> spec = (
                    Specification<ContactPerson> & Serializable
            ) (
                    root,
                    cq,
                    cb
            ) -> cb.and(
                    cb.lessThanOrEqualTo(
                            root.get( "validBegin" ),
                            DateTimeHelper.today()
                                        ),
                    cb.or(
                            cb.greaterThan(
                                    root.get( "validEnd" ),
                                    DateTimeHelper.today()
                                          ),
                            cb.isNull(
                                    root.get( "validEnd" )
                                     )
                         )
                       );

            return Optional.of( spec );
        }

        /**
         * Example: "acme gmbh" gives the terms acme and gmbh. For each column it builds
         * lower(column) like '%acme%' AND lower(column) like '%gmbh%', then ORs the five column
         * results. A customer named "Acme GmbH" matches. One with acme only in name and gmbh only
         * in shortName does not.
         */
        @Nonnull
        static Iterable<Predicate> textFilter(
                @NonNull final String text,
                final Root<Customer> root,
                final CriteriaBuilder cb
        ) {
            final ImmutableList.Builder<Predicate> globalPredicateBuilder = ImmutableList
                    .builder();

            final Iterable<String> terms = ImmutableList
                    .copyOf(
                            SEARCH_SPLITTER
                                    .split( text )
                                    .iterator(
                                             )
                                    );

            final Iterable<String> attributesToSearchFor = ImmutableSet.of(
                    "name",
                    "shortName",
                    "debtorAccountNumber",
                    "customerEmail",
                    "invoiceEmail"
                                                                          );

            // The outer loop runs over columns and the inner loop over terms. This nesting is what
            // forces all terms into one column, unlike the any-term-in-any-column search for
            // contacts.
            for( final String attribute : attributesToSearchFor ) {


                final ImmutableList.Builder<Predicate> localPredicateBuilder = ImmutableList
                        .builder();

                for( final String term : terms ) {

                    // Lower-cased to match cb.lower on the column, which makes the LIKE
                    // case-insensitive.
                    final String lowerTerm = StringUtils.lowerCase( term );

                    localPredicateBuilder.add(
                            cb
                                    .like(
                                            cb.lower( root
                                                              .get( attribute ) ),
                                            "%" + lowerTerm + "%"
                                         )
                                             );
                }

                final ImmutableList<Predicate> localPredicate = localPredicateBuilder
                        .build(
                              );

                globalPredicateBuilder.add(
                        cb
                                .and(
                                        localPredicate
                                                .toArray( new Predicate[0] )
                                    )
                                          );
            }
            final ImmutableList<Predicate> textPredicates = globalPredicateBuilder
                    .build(
                          );


            // A one-element collection holding the OR across all five column conjunctions.
            return ImmutableSet.of(
                    cb
                            .or(
                                    textPredicates
                                            .toArray( new Predicate[0] )
                               )
                                  );

        }

        /**
         * Neutral start for conjunction: root.isNotNull() is true for every row, so its only
         * effect is setting the query's distinct flag whenever the specification is evaluated.
         */
        @Nonnull
        public static Specification<Customer> identity(
                final boolean distinct
                                                      ) {
            return (
                           Specification<Customer> & Serializable
                   ) (
                           root,
                           query,
                           builder
                   ) -> {
                query.distinct( distinct );
                return root.isNotNull();
            };
        }

        /**
         * ANDs each specification in rest onto identity in iteration order. An empty rest returns
         * identity unchanged, which still applies the distinct flag.
         */
        @Nonnull
        public static Specification<Customer> conjunction(
                @NonNull final Specification<Customer> identity,
                @NonNull final Iterable<Specification<Customer>> rest
                                                         ) {
            Specification<Customer> start = identity;

            for( final Specification<Customer> item : rest ) {
                start = start
                                .and( item );
            }

            return start;
        }

    }
}
