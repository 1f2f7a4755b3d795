/*
 * Spring Data repository for ContactPerson that also accepts JPA Criteria specifications, with a
 * nested factory of reusable specifications. The optional builders (entityStatesIn, customerIn,
 * text) return Optional.empty when their input gives no restriction, so a caller keeps only the
 * present ones and folds them with conjunction, starting from identity. Free-text search splits
 * the input on spaces and builds case-insensitive substring matches over five name and contact
 * columns. A contact matches when any one term is found in any one of those columns.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ContactPersonRepository
        extends
        JpaRepository<ContactPerson, Long>,
        JpaSpecificationExecutor<ContactPerson> {

    /**
     * Interface fields are implicitly public static final, so one splitter is shared by all
     * callers. It splits on single spaces only and drops empty pieces, so "a  b" gives two terms.
     */
    Splitter           SEARCH_SPLITTER = Splitter.on( ' ' )
                                                 .omitEmptyStrings();

    /**
     * Static factory for ContactPerson specifications. Each lambda is cast to Specification &
     * Serializable so that the resulting object is serializable.
     */
    final class ContactPersonSpec {


        @Nonnull
        public static Optional<Specification<ContactPerson>> entityStatesIn(
                @NonNull final Iterable<EntityState> entityStates
                                                                           ) {
            // The emptiness check runs when the specification is created. ImmutableSet.copyOf
            // inside the lambda reads the iterable again each time the specification becomes a
            // predicate, and Guava throws on null elements there.
            if( Iterables.isEmpty( entityStates ) ) {return Optional.empty();}
            final Specification<ContactPerson> specification = (
                    Specification<ContactPerson> & Serializable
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

        /**
         * Neutral start for conjunction: root.isNotNull() holds for every row, so its only effect
         * is setting the distinct flag whenever the specification is evaluated.
         */
        @Nonnull
        public static Specification<ContactPerson> identity(
                final boolean distinct
                                                           ) {
            return (
                           Specification<ContactPerson> & Serializable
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
         * ANDs each item of rest onto identity, left to right. An empty rest returns identity
         * itself, which still applies the distinct setting.
         */
        @Nonnull
        public static Specification<ContactPerson> conjunction(
                @NonNull final Specification<ContactPerson> identity,
                @NonNull final Iterable<Specification<ContactPerson>> rest
                                                              ) {
            Specification<ContactPerson> start = identity;

            for( final Specification<ContactPerson> item : rest ) {
                start = start
                                .and( item );
            }

            return start;
        }


        @Nonnull
        public static Optional<Specification<ContactPerson>> customerIn(
                @NonNull final Iterable<Customer> customers
                                                                       ) {
            // Same empty handling as entityStatesIn, restricting contacts to those whose customer
            // association is one of the given customers.
            if( Iterables.isEmpty( customers ) ) {return Optional.empty();}
            final Specification<ContactPerson> specification = (
                    Specification<ContactPerson> & Serializable
            ) (
                    root,
                    query,
                    builder
            ) -> root
                         .get( "customer" )
                         .in( ImmutableSet.copyOf( customers ) );
            return Optional
                    .of( specification );
        }

        @Nonnull
        public static Optional<Specification<ContactPerson>> text(
                @NonNull final String text
        ) {
            // Blank text yields no filter. This guard matters because textFilter with no terms
            // builds an OR of nothing, which JPA defines as false and which would match no
            // contact.
            if( StringUtils.isBlank( text ) ) {return Optional.empty();}
            final Specification<ContactPerson> CustomerSpecification = (
                    Specification<ContactPerson> & Serializable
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

                // textFilter returns a single predicate, so this AND only wraps it.
                return cb
                                 .and( predicates
                                               .toArray( new Predicate[0] ) );
            };
            return Optional
                    .of( CustomerSpecification );
        }

        /**
         * Example: "anna sales" gives the terms anna and sales. With five columns that makes ten
         * LIKE predicates, such as lower(lastName) like '%sales%', and the returned OR is true
         * when any one of the ten holds. Each inner cb.or has a single argument and so equals its
         * LIKE.
         */
        @Nonnull
        static Iterable<Predicate> textFilter(
                @NonNull final String text,
                final Root<ContactPerson> root,
                final CriteriaBuilder cb
        ) {
            final ImmutableList.Builder<Predicate> predicateBuilder = ImmutableList
                    .builder();

            final Iterable<String> terms = ImmutableList
                    .copyOf(
                            SEARCH_SPLITTER
                                    .split( text )
                                    .iterator(
                                             )
                                    );

            final Iterable<String> attributesToSearchFor = ImmutableSet.of(
                    "firstName",
                    "lastName",
                    "department",
                    "position",
                    "email"
                                                                          );

            for( final String term : terms ) {

                // Lower-cased to match cb.lower on the column, which makes the comparison
                // case-insensitive.
                final String lowerTerm = StringUtils.lowerCase( term );

                for( final String attribute : attributesToSearchFor ) {


                    predicateBuilder.add(
                            cb
                                    .or(
                                            cb.like(
                                                    cb.lower( root
                                                                      .get( attribute ) ),
                                                    "%" + lowerTerm + "%"
                                                   )
                                       )
                                        );
                }
            }
            final ImmutableList<Predicate> textPredicates = predicateBuilder
                    .build(
                          );


            // A one-element collection holding the OR of all term and column matches.
            return ImmutableSet.of(
                    cb
                            .or(
                                    textPredicates
                                            .toArray( new Predicate[0] )
                               )
                                  );

        }

    }


}
