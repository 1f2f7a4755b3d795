/*
 * Builds JPA queries over QEntity rows. Fixed JPQL queries page through entities by search-index
 * or notify state and bulk-set those states by id. The nested QEntitySpecifications class turns
 * filter inputs into optional Criteria specifications. Each factory returns Optional.empty() when
 * its input would not narrow anything (blank text, an empty collection, an empty or unbounded
 * range), so a caller can keep only the present ones. conjunction folds the present ones onto a
 * start specification, and identity() as that start adds distinct, which collapses the repeated
 * rows that left joins on stages and stageResponsibleUsers produce.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.time.LocalDateTime;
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

/**
 * Spring Data supplies the implementation at runtime; JpaSpecificationExecutor is what lets the
 * specifications below run through findAll and count.
 */
public interface QEntityRepository extends JpaRepository<QEntity, Long>, JpaSpecificationExecutor<QEntity>, BaseRepository {

    /**
     * Fallback endpoints for a range open on one side; interface fields are implicitly public
     * static final, and whenever a fallback is used, values before the MIN or after the MAX
     * constant are left out.
     */
    LocalDateTime LOCAL_DATE_TIME_MIN = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
    LocalDateTime LOCAL_DATE_TIME_MAX = LocalDateTime.of(2100, 1, 1, 0, 0, 0);
    LocalDate LOCAL_DATE_MIN = LocalDate.of(2000, 1, 1);
    LocalDate LOCAL_DATE_MAX = LocalDate.of(2100, 1, 1);

    /**
     * Returns one page of entities whose searchIndexState is any of the given states; without a
     * sort in the Pageable, the order across pages is whatever the database picks.
     */
    @Query("SELECT q FROM QEntity q WHERE "
           + "  q.searchIndexState in :searchIndexStates")
    @Nonnull
    List<QEntity> findAllUnIndexed(@Param("searchIndexStates")
                                   @NonNull
                                   final Iterable<ESearchIndexState> searchIndexStates,
                                   @NonNull
                                   final Pageable pageable);

    /**
     * Bulk JPQL update returning the number of rows changed; it writes straight to the database,
     * so QEntity instances already loaded in the persistence context keep their old state, and
     * Spring Data needs a surrounding transaction to run it.
     */
    @Modifying
    @Query("update QEntity q set q.searchIndexState = :searchIndexState where q.id in :entityIds")
    int updateSearchIndexState(@Param("searchIndexState")
                               @NonNull
                               final ESearchIndexState searchIndexState,
                               @Param("entityIds")
                               @NonNull
                               final Iterable<Long> entityIds);

    /**
     * Same bulk pattern as updateSearchIndexState, for psxNotifyState; the returned count shows
     * how many of the given ids were found.
     */
    @Modifying
    @Query("update QEntity q set q.psxNotifyState = :psxNotifyState where q.id in :entityIds")
    int updatePsxNotifyState(@Param("psxNotifyState")
                             @NonNull
                             final EPsxNotifyState psxNotifyState,
                             @Param("entityIds")
                             @NonNull
                             final Iterable<Long> entityIds);

    /**
     * The enum is matched by its constant name, and ordering by id keeps pages stable; if a caller
     * moves each page out of NOT_NOTIFIED before asking again, page zero yields the next batch.
     */
    @Query("select e FROM QEntity e WHERE e.psxNotifyState = 'NOT_NOTIFIED' order by e.id")
    @Nonnull
    List<QEntity> nextNotNotified(@NonNull
                                  final Pageable pageable);


    /**
     * Each factory returns a lambda that Spring Data runs later, when it builds the query, so
     * joins made inside it belong to that query. Each root.join call adds a separate join, so two
     * specifications that both join stages may each be satisfied by a different stage of the same
     * entity.
     */
    final class QEntitySpecifications {


        @Nonnull
        public static Optional<Specification<QEntity>> entityText(@NonNull
                                                                  final String text) {
            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<QEntity> spec = (root, cq, cb) -> {

                final List<Predicate> predicates = Lists.newArrayList();

                entityTextFilter(cb, root, text)
                        .forEach(predicates::add);

                // entityTextFilter returns one combined predicate, so this and only wraps it
                // again; an empty array would give a conjunction matching every row.
                return cb.and(predicates.toArray(new Predicate[0]));
            };

            return Optional.of(spec);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> stageText(@NonNull
                                                                 final String text) {
            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<QEntity> spec = (root, cq, cb) -> {

                final List<Predicate> predicates = Lists.newArrayList();

                // A left join on stages gives one row per stage, so an entity matches when any of
                // its stages matches the text; the repeats only collapse when the query is
                // distinct, as identity() makes it.
                final Join<QEntity, Quotation> stageJoin = root.join("stages", JoinType.LEFT);
                stageTextFilter(cb, stageJoin, text)
                        .forEach(predicates::add);

                return cb.and(predicates.toArray(new Predicate[0]));
            };

            return Optional.of(spec);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> customerText(@NonNull
                                                                    final String text) {
            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<QEntity> spec = (root, cq, cb) -> {

                final List<Predicate> predicates = Lists.newArrayList();

                // The customer is reached only through the primary stage; left joins keep entities
                // with no primary stage or customer, but LIKE on a null column is not true, so
                // they drop out anyway.
                final Join<QEntity, Quotation> primaryStageJoin = root.join("primaryStage", JoinType.LEFT);

                final Join<Quotation, Customer> customerJoin = primaryStageJoin.join("customer", JoinType.LEFT);

                customerTextFilter(cb, customerJoin, text)
                        .forEach(predicates::add);

                return cb.and(predicates.toArray(new Predicate[0]));
            };

            return Optional.of(spec);
        }

        @Nonnull
        static Iterable<Predicate> entityTextFilter(@NonNull
                                                    final CriteriaBuilder cb,
                                                    @NonNull
                                                    final Root<QEntity> root,
                                                    @NonNull
                                                    final String text) {
            // Each term must occur, case-insensitively, as a substring of at least one attribute.
            // Example: if the splitter yields the terms ab and 7, the result is (lower(qNumber)
            // like '%ab%' or lower(alias) like '%ab%') and (lower(qNumber) like '%7%' or
            // lower(alias) like '%7%').
            final Iterable<String> terms = ImmutableList.copyOf(BaseRepository.SEARCH_SPLITTER.split(text).iterator());
            final Iterable<String> entityAttributesToSearchFor = ImmutableSet.of("qNumber",
                                                                                 "alias");

            final ImmutableList.Builder<Predicate> allPredicateBuilder = ImmutableList.builder();

            for (String term : terms) {
                final ImmutableList.Builder<Predicate> localPredicateBuilder = ImmutableList.builder();
                // Only the term is lower-cased here; the column side is lower-cased in SQL, so
                // both sides ignore case.
                final String lowerTerm = StringUtils.lowerCase(term);

                for (String attribute : entityAttributesToSearchFor) {
                    localPredicateBuilder.add(cb.like(cb.lower(root.get(attribute)), "%" + lowerTerm + "%"));
                }

                final ImmutableList<Predicate> textPredicates = localPredicateBuilder.build();
                // OR across attributes per term and AND across terms mean neither word order nor
                // which field holds which word matters.
                allPredicateBuilder.add(cb.or(textPredicates.toArray(new Predicate[0])));
            }

            final ImmutableList<Predicate> allPredicates = allPredicateBuilder.build();

            // A one-element set keeps all three text filters the same shape; with no terms the and
            // has no arguments and is true.
            return ImmutableSet.of(cb.and(allPredicates.toArray(new Predicate[0])));
        }

        @Nonnull
        static Iterable<Predicate> customerTextFilter(@NonNull
                                                      final CriteriaBuilder cb,
                                                      @NonNull
                                                      final Join<Quotation, Customer> customerJoin,
                                                      @NonNull
                                                      final String text) {

            // Same term-by-term scheme as entityTextFilter, applied to the customer's name and
            // debtorAccountNumber through the given join instead of the root.
            final Iterable<String> terms = ImmutableList.copyOf(BaseRepository.SEARCH_SPLITTER.split(text).iterator());
            final Iterable<String> stageAttributesToSearchFor = ImmutableSet.of("name",
                                                                                "debtorAccountNumber");

            final ImmutableList.Builder<Predicate> allPredicateBuilder = ImmutableList.builder();

            for (String term : terms) {
                final ImmutableList.Builder<Predicate> localPredicateBuilder = ImmutableList.builder();
                final String lowerTerm = StringUtils.lowerCase(term);

                for (String attribute : stageAttributesToSearchFor) {
                    localPredicateBuilder.add(cb.like(cb.lower(customerJoin.get(attribute)), "%" + lowerTerm + "%"));
                }

                final ImmutableList<Predicate> textPredicates = localPredicateBuilder.build();
                allPredicateBuilder.add(cb.or(textPredicates.toArray(new Predicate[0])));
            }

            final ImmutableList<Predicate> allPredicates = allPredicateBuilder.build();

            return ImmutableSet.of(cb.and(allPredicates.toArray(new Predicate[0])));
        }

        @Nonnull
        static Expression<String> replace(@NonNull
                                          final CriteriaBuilder builder,
                                          @NonNull
                                          final Path<String> path,
                                          @NonNull
                                          String first,
                                          @NonNull
                                          String second) {
            // Calls the database's own REPLACE(value, first, second) through cb.function, because
            // CriteriaBuilder has no replace; the query then depends on the database offering that
            // function with this argument order.
            return builder.function("REPLACE", String.class, path, builder.literal(first), builder.literal(second));
        }

        @Nonnull
        static Iterable<Predicate> stageTextFilter(@NonNull
                                                   final CriteriaBuilder cb,
                                                   @NonNull
                                                   final Join<QEntity, Quotation> stageJoin,
                                                   @NonNull
                                                   final String text) {
            // Per attribute, either the value with every "/" removed or the lower-cased value must
            // contain the term. The slash-stripped side is lower-cased as well, so both sides ignore
            // case. For example, term "12" finds "1/2".
            final Iterable<String> terms = ImmutableList.copyOf(BaseRepository.SEARCH_SPLITTER.split(text).iterator());
            // Each of these five columns goes into both the slash-stripped and the plain LIKE, so
            // every term adds ten LIKE tests.
            final Iterable<String> stageAttributesToSearchFor = ImmutableSet.of("qNumber",
                                                                                "alias",
                                                                                "primaryOrderNumber",
                                                                                "orderDescriptionCustomer",
                                                                                "orderDescriptionInternal");

            final ImmutableList.Builder<Predicate> allPredicateBuilder = ImmutableList.builder();

            for (String term : terms) {
                final ImmutableList.Builder<Predicate> localPredicateBuilder = ImmutableList.builder();
                final String lowerTerm = StringUtils.lowerCase(term);
                final String pattern = "%" + lowerTerm + "%";
                for (String attribute : stageAttributesToSearchFor) {

                    final Path<String> attributePath = stageJoin.get(attribute);

                    // match either with all "/" removed from the value or case-insensitively
                    localPredicateBuilder.add(
                            cb.or(
                                    cb.like(cb.lower(replace(cb, attributePath, "/", "")), pattern),
                                    cb.like(cb.lower(attributePath), pattern)
                            ));

                }
                final ImmutableList<Predicate> textPredicates = localPredicateBuilder.build();
                // All terms are tested against the same joined stage row, so a multi-term text
                // matches only when a single stage holds every term.
                allPredicateBuilder.add(cb.or(textPredicates.toArray(new Predicate[0])));
            }

            final ImmutableList<Predicate> allPredicates = allPredicateBuilder.build();

            return ImmutableSet.of(cb.and(allPredicates.toArray(new Predicate[0])));
        }

        @Nonnull
        public static Optional<Specification<QEntity>> customersIn(@NonNull
                                                                   final Iterable<Customer> customers) {

            // An empty collection yields no filter instead of an IN with no values.
            if (Iterables.isEmpty(customers)) {
                return Optional.empty();
            }

            final Specification<QEntity> specification = (root, query, builder) -> {
                final Join<QEntity, Quotation> quotationJoin = root.join("stages",
                                                                         JoinType.LEFT);

                // The iterable is read each time the specification runs, not when customersIn is
                // called, so later changes to it show in the query; duplicates vanish in the set
                // copy.
                return quotationJoin.get("customer")
                                    .in(ImmutableSet.copyOf(customers));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> customersInPS(@NonNull
                                                                     final Iterable<Customer> customers) {

            if (Iterables.isEmpty(customers)) {
                return Optional.empty();
            }

            final Specification<QEntity> specification = (root, query, builder) -> {
                // Same as customersIn, but only the customer of the primary stage is compared, not
                // that of any stage.
                final Join<QEntity, Quotation> quotationJoin = root.join("primaryStage",
                                                                         JoinType.LEFT);

                return quotationJoin.get("customer")
                                    .in(ImmutableSet.copyOf(customers));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> projectsInPS(@NonNull
                                                                    final Iterable<Project> projects) {

            if (Iterables.isEmpty(projects)) {
                return Optional.empty();
            }

            final Specification<QEntity> specification = (root, query, builder) -> {
                final Join<QEntity, Quotation> quotationJoin = root.join("primaryStage",
                                                                         JoinType.LEFT);

                // Project counterpart of customersInPS, reading the primary stage's project.
                return quotationJoin.get("project")
                                    .in(ImmutableSet.copyOf(projects));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> responsibleUsersInPS(@NonNull
                                                                            final Iterable<User> responsibleUsers) {

            if (Iterables.isEmpty(responsibleUsers)) {
                return Optional.empty();
            }

            final Specification<QEntity> specification = (root, query, builder) -> {
                final Join<QEntity, Quotation> quotationJoin = root.join("primaryStage",
                                                                         JoinType.LEFT);
                // The join yields one row per linked StageResponsibleUser, so an entity matches
                // when any of them has a user in the set.
                final Join<Quotation, StageResponsibleUser> stageResponsibleUserJoin = quotationJoin.join(
                        "stageResponsibleUsers",
                        JoinType.LEFT);

                return stageResponsibleUserJoin.get("user")
                                               .in(ImmutableSet.copyOf(responsibleUsers));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> submissionDateTimeBetween(@NonNull
                                                                                 final Range<LocalDateTime> submissionDateTimeRange) {

            if (submissionDateTimeRange.isEmpty() || submissionDateTimeRange.equals(Range.all())) {
                return Optional.empty();
            }

            // A missing endpoint becomes the constant, and open or closed bound types are ignored
            // because between includes both ends. Example: Range.open(a, b) still matches a and b
            // exactly; Range.atMost(b) becomes between LOCAL_DATE_TIME_MIN and b.
            final LocalDateTime lowerBound = submissionDateTimeRange.hasLowerBound() ? submissionDateTimeRange.lowerEndpoint() : LOCAL_DATE_TIME_MIN;
            final LocalDateTime upperBound = submissionDateTimeRange.hasUpperBound() ? submissionDateTimeRange.upperEndpoint() : LOCAL_DATE_TIME_MAX;

            final Specification<QEntity> specification = (root, query, builder) -> {
                // Inner join: whenever this filter is present, entities without a primary stage
                // are excluded, unlike with the left joins of the text and customer filters.
                final Join<QEntity, Quotation> primaryStage = root.join("primaryStage");
                return builder.between(primaryStage.get("submissionDateTime"), lowerBound, upperBound);
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> plannedSubmissionDateBetween(@NonNull
                                                                                    final Range<LocalDate> plannedSubmissionDateRange) {
            if (plannedSubmissionDateRange.isEmpty() || plannedSubmissionDateRange.equals(Range.all())) {
                return Optional.empty();
            }

            // Same bound handling as submissionDateTimeBetween, with the LocalDate fallbacks.
            final LocalDate lowerBound = plannedSubmissionDateRange.hasLowerBound() ? plannedSubmissionDateRange.lowerEndpoint() : LOCAL_DATE_MIN;
            final LocalDate upperBound = plannedSubmissionDateRange.hasUpperBound() ? plannedSubmissionDateRange.upperEndpoint() : LOCAL_DATE_MAX;

            final Specification<QEntity> specification = (root, query, builder) -> {
                final Join<QEntity, Quotation> primaryStage = root.join("primaryStage");
                return builder.between(primaryStage.get("plannedSubmissionDate"), lowerBound, upperBound);
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> executionPeriodDateRangeBetween(@NonNull
                                                                                       final Range<LocalDate> executionPeriodDateRange) {
            if (executionPeriodDateRange.isEmpty() || executionPeriodDateRange.equals(Range.all())) {
                return Optional.empty();
            }

            final LocalDate lowerBound = executionPeriodDateRange.hasLowerBound() ? executionPeriodDateRange.lowerEndpoint() : LOCAL_DATE_MIN;
            final LocalDate upperBound = executionPeriodDateRange.hasUpperBound() ? executionPeriodDateRange.upperEndpoint() : LOCAL_DATE_MAX;

            final Specification<QEntity> specification = (root, query, builder) -> {
                final Join<QEntity, Quotation> primaryStage = root.join("primaryStage");

                final Path<LocalDate> val1 = primaryStage.get("projectExecutionStartDate");
                final Path<LocalDate> val2 = primaryStage.get("projectExecutionEndDate");

                // Matches when the start or the end date lies in the range. Example with a range
                // from day 10 to day 20: a period from day 5 to day 15 matches through its end,
                // one from day 5 to day 25 matches neither and is left out.
                return builder.or(
                        builder.between(val1, lowerBound, upperBound),
                        builder.between(val2, lowerBound, upperBound)
                                 );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> qEntityStateIn(@NonNull
                                                                      final Iterable<EQEntityState> entityStates) {
            if (Iterables.isEmpty(entityStates)) {
                return Optional.empty();
            }
            // Filters on the entity's own state, so no join is needed.
            final Specification<QEntity> specification = (root, query, builder) -> root.get("qEntityState")
                                                                                       .in(ImmutableSet.copyOf(
                                                                                               entityStates));
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> containsStageType(@NonNull
                                                                         final Iterable<EQStageType> stageTypes) {

            if (Iterables.isEmpty(stageTypes)) {
                return Optional.empty();
            }

            final Specification<QEntity> specification = (root, query, builder) -> {
                final Join<QEntity, Quotation> primaryStage = root.join("primaryStage");

                // Only the primary stage's stageType is compared, not the types of the other
                // stages.
                return primaryStage.get("stageType").in(ImmutableSet.copyOf(stageTypes));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QEntity>> stageStateIn(@NonNull
                                                                    final Join<QEntity, Quotation> stages,
                                                                    @NonNull
                                                                    final Iterable<EQStageState> stageStates) {
            if (Iterables.isEmpty(stageStates)) {
                return Optional.empty();
            }
            // The predicate reads from the join passed in and ignores root, so the caller must
            // supply a join made on the root of the query this specification runs in.
            final Specification<QEntity> specification = (root, query, builder) -> stages.get("stageState")
                                                                                         .in(ImmutableSet.copyOf(
                                                                                                 stageStates));
            return Optional.of(specification);
        }

        @Nonnull
        public static Specification<QEntity> conjunction(@NonNull
                                                         final Specification<QEntity> identity,
                                                         @NonNull
                                                         final Iterable<Specification<QEntity>> rest) {

            Specification<QEntity> start = identity;
            for (Specification<QEntity> item : rest) {
                // and combines left to right; with an empty rest the result is the start
                // specification itself.
                start = start.and(item);
            }

            return start;
        }

        @Nonnull
        public static Specification<QEntity> identity() {
            return (root, query, builder) -> {
                // This is what collapses duplicate rows from collection joins, as long as this
                // specification is part of the conjunction.
                query.distinct(true);
                // Always true for the root entity, so it serves only as a neutral start for and.
                return root.isNotNull();
            };
        }

    }

}
