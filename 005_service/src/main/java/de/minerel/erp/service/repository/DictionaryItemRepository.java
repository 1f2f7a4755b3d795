/*
 * Spring Data repository for DictionaryItem whose static filter builds one Criteria specification
 * from four restrictions: name text, entity classes, specific (class, id) entities and hidden
 * items. Each helper returns zero or one predicates, or one per term for the text, and filter ANDs
 * everything it receives. An empty input therefore simply drops that restriction. Every text term
 * must occur in the item's name, without regard to case.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.generic.DictionaryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface DictionaryItemRepository
        extends
        JpaRepository<DictionaryItem, Long>,
        JpaSpecificationExecutor<DictionaryItem> {


    /**
     * Implicitly public static final interface field. It splits on single spaces and omits empty
     * pieces, so runs of spaces add no empty terms.
     */
    Splitter                SEARCH_SPLITTER = Splitter
            .on( ' ' )
            .omitEmptyStrings();

    /**
     * The returned lambda captures the arguments and reads them each time the specification is
     * evaluated. Example: text "steel pipe", no entity classes, no entities and includeHidden
     * false give name like '%steel%' AND name like '%pipe%' AND (flagHidden = false OR flagHidden
     * is null).
     */
    @Nonnull
    static Specification<DictionaryItem> filter(
            @NonNull final String text,
            @NonNull final Iterable<EEntityClass> entityClasses,
            @NonNull final Iterable<Pair<EEntityClass, Long>> entities,
            final boolean includeHidden
                                               ) {
        return (
                       Specification<DictionaryItem> & Serializable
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

            entityClassFilter(
                    entityClasses,
                    root,
                    cb
                             ).forEach( predicates::add );

            entityFilter(
                    entities,
                    root,
                    cb
                        ).forEach( predicates::add );

            hidden(
                    includeHidden,
                    root,
                    cb
                  ).forEach( predicates::add );

            // An AND of no predicates is true in JPA, so blank text, empty iterables and
            // includeHidden true together match every item.
            return cb
                             .and( predicates
                                           .toArray( new Predicate[0] ) );

        };
    }

    @Nonnull
    static Iterable<Predicate> entityClassFilter(
            @NonNull final Iterable<EEntityClass> entityClasses,
            @NonNull final Root<DictionaryItem> root,
            @NonNull final CriteriaBuilder cb
                                                ) {
        final ImmutableList.Builder<Predicate> predicateBuilder = ImmutableList
                .builder();

        // No classes means no restriction, rather than an empty IN list.
        if( !Iterables.isEmpty( entityClasses ) ) {
            // The single-argument cb.and only wraps the IN predicate. ImmutableSet.copyOf drops
            // duplicate classes and throws on null elements.
            predicateBuilder.add(
                    cb
                            .and(
                                    root
                                            .get( "entityClass" )
                                            .in(
                                                    ImmutableSet.copyOf(
                                                            entityClasses
                                                                       )
                                                )
                                )
                                );

        }

        return predicateBuilder.build(
                                     );
    }

    /**
     * Example: the entities (A, 5) and (B, 7) give (entityClass = A AND entityId = 5) OR
     * (entityClass = B AND entityId = 7). Because filter ANDs this with entityClassFilter, an item
     * must satisfy both when both inputs are given.
     */
    @Nonnull
    static Iterable<Predicate> entityFilter(
            @NonNull final Iterable<Pair<EEntityClass, Long>> entities,
            @NonNull final Root<DictionaryItem> root,
            @NonNull final CriteriaBuilder cb
                                           ) {

        final ImmutableList.Builder<Predicate> conjunction = ImmutableList
                .builder();

        // Without this guard the OR below would have no arguments, which JPA defines as false, and
        // no item would match.
        if( !Iterables.isEmpty( entities ) ) {

            final List<Predicate> disjunctions = Lists.newArrayList();
            for( final Pair<EEntityClass, Long> entity : entities ) {
                disjunctions.add(
                        cb.and(
                                cb.equal(
                                        root.get( "entityClass" ),
                                        entity.getLeft()
                                        ),
                                cb.equal(
                                        root.get( "entityId" ),
                                        entity.getRight()
                                        )
                              )
                                );
            }

            conjunction.add(
                    cb.or( disjunctions.toArray( new Predicate[0] ) )
                           );
        }

        return conjunction.build();
    }

    /**
     * Adds one LIKE per term on lower(name), and filter ANDs them, so all terms must occur in the
     * name in any order. Blank or space-only text gives no terms and so no text restriction. Each
     * single-argument cb.or wraps one LIKE and equals it.
     */
    @Nonnull
    static Iterable<Predicate> textFilter(
            @NonNull final String text,
            final Root<DictionaryItem> root,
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

        for( final String term : terms ) {
            // Lower-cased to match cb.lower on the column, which makes the comparison
            // case-insensitive.
            final String lowerTerm = StringUtils.lowerCase( term );
            predicateBuilder.add(
                    cb
                            .or(
                                    cb
                                            .like(
                                                    cb.lower( root
                                                                      .get( "name" ) ),
                                                    "%" + lowerTerm + "%"
                                                 )
                               )
                                );
        }

        return predicateBuilder.build(
                                     );
    }

    /**
     * With includeHidden true nothing is added. Otherwise an item counts as visible when
     * flagHidden is false or null, so rows without a value are treated as not hidden.
     */
    @Nonnull
    static Iterable<Predicate> hidden(
            final boolean includeHidden,
            final Root<DictionaryItem> root,
            final CriteriaBuilder cb
                                     ) {
        final ImmutableList.Builder<Predicate> predicateBuilder = ImmutableList
                .builder();

        if( !includeHidden ) {
            predicateBuilder.add(
                    cb
                            .or(
                                    cb
                                            .equal(
                                                    root.get( "flagHidden" ),
                                                    false
                                                  ),
                                    cb
                                            .isNull(
                                                    root.get( "flagHidden" )
                                                   )
                               )
                                );
        }
        return predicateBuilder.build(
                                     );
    }
}
