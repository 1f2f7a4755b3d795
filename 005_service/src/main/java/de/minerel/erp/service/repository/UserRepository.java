/*
 * Spring Data JPA repository for User entities, combining derived finder queries, a Criteria API
 * search Specification, JPQL lookups of cost-center assignments valid at a reference date, and
 * bulk state updates. The static filter method builds a Specification that callers pass to findAll
 * together with a Pageable. The cost-center queries join each user to its assignment rows, so a
 * user with several matching rows can appear more than once. The two @Modifying methods run as
 * single JPQL update statements and return the number of affected rows.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.dashboard.IReportCountStringLong;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@SuppressWarnings("unused")
public interface UserRepository extends JpaRepository<User, Long>, JpaSpecificationExecutor<User> {

  /**
   * Splits on single spaces only and drops the empty pieces, so "  anna   12 " yields the two
   * terms "anna" and "12"; tabs and other whitespace stay inside a term.
   */
  Splitter SEARCH_SPLITTER = Splitter.on(' ').omitEmptyStrings();

  @SuppressWarnings("DynamicRegexReplaceableByCompiledPattern")
  static @Nonnull Specification<User> filter(
      final @NonNull String text,
      final @NonNull Range<LocalDate> referenceDateRange,
      final boolean considerContract,
      final boolean truncDates) {
    // The intersection cast makes the lambda implement Serializable as well as Specification.
    return (Specification<User> & Serializable) (root, criteria, builder) -> {

      // All collected predicates are ANDed at the end; CriteriaBuilder.and with no arguments is a
      // conjunction that is always true, so with no text and an unbounded range every user
      // matches.
      final List<Predicate> predicates = Lists.newArrayList();

      if (StringUtils.isNoneBlank(text)) {
        // Each term adds its own predicate and the predicates are ANDed, so every term has to
        // match some field of the same user.
        final Iterable<String> terms = ImmutableList.copyOf(SEARCH_SPLITTER.split(text).iterator());
        for (final String term : terms) {
          final String lowerTerm = StringUtils.lowerCase(term);
          // Digit-only terms are matched as substrings of the numbers cast to text, so "12"
          // matches personal number 4123; a term such as "a1" is not numeric and goes to the name
          // branch.
          if (StringUtils.isNumeric(lowerTerm)) {
            predicates.add(builder.or(
                builder.like(root.get("personalNumber").as(String.class), "%" + lowerTerm + "%"),
                builder.like(root.get("squadNumber").as(String.class), "%" + lowerTerm + "%")));
          } else {
            // Both the column and the term are lower-cased, which makes the name match
            // case-insensitive.
            predicates.add(builder.or(
                builder.like(builder.lower(root.get("firstName")), "%" + lowerTerm + "%"),
                builder.like(builder.lower(root.get("lastName")), "%" + lowerTerm + "%"),
                builder.like(builder.lower(root.get("fullName")), "%" + lowerTerm + "%")));
          }
        }
      }

      // Range.all() has no bounds at all, and in that case neither join is added, so users without
      // cost-center rows are still found.
      if (!referenceDateRange.equals(Range.all())) {

        // A missing bound is replaced with a fixed far-past or far-future date; the bound types
        // are ignored and both endpoints are always compared inclusively.
        final LocalDate lowerEndpoint =
            referenceDateRange.hasLowerBound() ? referenceDateRange.lowerEndpoint() : LocalDate.of(1900, 1, 1);

        final LocalDate upperEndpoint =
            referenceDateRange.hasUpperBound() ? referenceDateRange.upperEndpoint() : LocalDate.of(2100, 12, 1);

        // With truncDates both ends move to day 1 of their month, so a range from the 15th of one
        // month to the 20th of another becomes the 1st of each month.
        final LocalDate dateRangeFrom =
            truncDates ? lowerEndpoint.withDayOfMonth(1) : lowerEndpoint;
        final LocalDate dateRangeTo = truncDates ? upperEndpoint.withDayOfMonth(1) : upperEndpoint;

        // An inner join, so users without any cost-center row drop out, and each matching row
        // yields one result row, which distinct later collapses.
        Join<User, UserCostCenter> userCC = root.join("userCostCenters");
        Expression<LocalDate> validBeginPathCC =
            truncDates ? BaseRepository.truncToMonth(builder, userCC.get("validBegin")) : userCC.get("validBegin");

        Expression<LocalDate> validEndPathCC =
            truncDates ? BaseRepository.truncToMonth(builder, userCC.get("validEnd")) : userCC.get("validEnd");

        // Overlap test: the assignment starts no later than the range end and ends no earlier than
        // the range start; under SQL comparison rules a row with a null validEnd fails this.
        predicates.add(
            builder.and(
                builder.lessThanOrEqualTo(validBeginPathCC, dateRangeTo),
                builder.greaterThanOrEqualTo(validEndPathCC, dateRangeFrom)
            ));

        // The contract dates are always truncated to the month, while the range bounds are
        // truncated only when truncDates is set; the contract join is separate from the
        // cost-center join, so any pair of matching rows satisfies both predicates.
        if (considerContract) {
          Join<User, EmployeeContract> userEC = root.join("employeeContracts");
          final Path<LocalDate> validBeginPathEC =
              userEC.get("validBegin");
          final Path<LocalDate> validEndPathEC = userEC.get("validEnd");

          predicates.add(
              builder.and(
                  builder.lessThanOrEqualTo(
                      BaseRepository.truncToMonth(builder, validBeginPathEC),
                      dateRangeTo),
                  builder.greaterThanOrEqualTo(
                      BaseRepository.truncToMonth(builder, validEndPathEC),
                      dateRangeFrom)
              ));
        }
      }

      // Removes the duplicates produced by the one-to-many joins; it is set even when no join was
      // added.
      criteria.distinct(true);
      return builder.and(predicates.toArray(new Predicate[0]));
    };
  }

  /**
   * Finds another user with the same username, ignoring case, while skipping the row with the
   * given id.
   */
  @Nonnull Optional<User> findOneByUsernameIgnoreCaseAndIdNot(
      @NonNull String username,
      @NonNull Long id
  );

  @Nonnull Optional<User> findOneByEmailIgnoreCase(final @NonNull String email);

  @Nonnull Optional<User> findOneByUsernameIgnoreCase(final @NonNull String username);

  @Nonnull Optional<User> findOneByReferenceId(final @NonNull String referenceId);

  @Nonnull Optional<User> findOneByFlagSyncDefault(final boolean flagSyncDefault);

  @Nonnull List<User> findAllByReferenceIdIn(final @NonNull Iterable<String> referenceIds);

  /**
   * Returns users whose disable date is on or before the given date.
   */
  @Nonnull List<User> findAllByDisableDateLessThanEqual(final @NonNull LocalDate disableDate);
  /**
   * Same lookup as the username variant, but on the exact personal number with the given id
   * excluded.
   */
  @Nonnull Optional<User> findOneByPersonalNumberAndIdNot(
      @NonNull Integer personalNumber,
      @NonNull Long id
  );

  @Nonnull Optional<User> findOneByPersonalNumber(final @NonNull Integer personalNumber);

  /**
   * Only validBegin is cut to the month start, so a row starting later in the reference month
   * still matches; validEnd is compared exactly.
   */
  @Query(
      "select u from User u "
          + "join u.userCostCenters uc where "
          + "  trunc(uc.validBegin, MONTH) <= :referenceDate "
          + " AND uc.validEnd >= :referenceDate "
          + " AND uc.costCenter = :costCenter")
  @Nonnull Iterable<User> usersInCostCenterEQ(
      final @Param("referenceDate") @NonNull LocalDate referenceDate,
      final @Param("costCenter") @NonNull String costCenter
  );

  /**
   * Prefix match: ":costCenter%" appends a wildcard, so "10" matches "100" and "1050"; any % or _
   * inside the argument also act as wildcards.
   */
  @Query(
      "select u "
          + "from User u "
          + "join u.userCostCenters uc "
          + "where "
          + "  trunc(uc.validBegin, MONTH) <= :referenceDate "
          + " AND  uc.validEnd >= :referenceDate "
          + " AND uc.costCenter like :costCenter%")
  @Nonnull Iterable<User> usersInCostCenterStartWith(
      final @Param("referenceDate") @NonNull LocalDate referenceDate,
      final @Param("costCenter") @NonNull String costCenter
  );

  /**
   * Counts assignment rows rather than distinct users, so a user with two valid rows in one cost
   * center is counted twice; the aliases label and amount map onto the projection interface.
   */
  @Query(
      "select uc.costCenter as label, count(uc.costCenter) as amount "
          + "from User u join u.userCostCenters uc "
          + "where "
          + "   trunc(uc.validBegin, MONTH) <= :referenceDate "
          + "AND uc.validEnd >= :referenceDate "
          + "group by  "
          + "  uc.costCenter")
  @Nonnull Iterable<IReportCountStringLong> usersPerCostCenter(
      LocalDate referenceDate
  );

  /**
   * Unlike the other cost-center queries, validBegin is not truncated here, and only rows with
   * flagLead set match.
   */
  @Query(
      "select u "
          + "from User u "
          + "join u.userCostCenters uc "
          + "where "
          + "  uc.validBegin <= :referenceDate "
          + " AND uc.validEnd >= :referenceDate "
          + " AND uc.flagLead = true "
          + " AND uc.costCenter = :costCenter")
  @Nonnull Iterable<User> managersInCostCenter(
      final @Param("referenceDate") @NonNull LocalDate referenceDate,

      final @Param("costCenter") @NonNull String costCenter
  );

  /**
   * Redeclared with the Specification and Pageable parameters; this is the method that runs the
   * search built by filter.
   */
  @Override
  Page<User> findAll(@NonNull Specification<User> specification, @NonNull Pageable pageable);

  /**
   * Returns users whose index state is any of the given states; the Pageable limits the batch
   * size.
   */
  @Query(
      value = "SELECT u FROM User u WHERE "
          + "  u.searchIndexState in :searchIndexStates")
  @Nonnull List<User> findAllUnIndexed(
      @Param("searchIndexStates") @NonNull Iterable<ESearchIndexState> searchIndexStates,
      @NonNull Pageable pageable);

  /**
   * Bulk JPQL update: it needs an active transaction, returns the count of changed rows, and does
   * not refresh User instances already loaded in the persistence context.
   */
  @Modifying
  @Query("update User u set u.searchIndexState = :searchIndexState where u.id in :userIds")
  @SuppressWarnings("squid:S00107")
  int updateSearchIndexState(
      @Param("searchIndexState") @NonNull
          ESearchIndexState searchIndexState,
      @Param("userIds") @NonNull
          Iterable<Long> userIds
  );

  @Modifying
  @Query("update User u set u.psxNotifyState = :psxNotifyState where u.id in :userIds")
  int updatePsxNotifyState(
      @Param("psxNotifyState") @NonNull EPsxNotifyState psxNotifyState,
      @Param("userIds") @NonNull Iterable<Long> userIds
  );

  /**
   * Ordering by id gives each page a deterministic content.
   */
  @Query(value = "select u FROM User u WHERE u.psxNotifyState = 'NOT_NOTIFIED' order by u.id")
  @Nonnull List<User> nextNotNotified(@NonNull Pageable pageable);
}
