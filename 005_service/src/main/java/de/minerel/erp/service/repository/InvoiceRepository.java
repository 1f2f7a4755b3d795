/*
 * Spring Data repository for Invoice entities. It combines derived and JPQL queries that find the
 * current highest sequential and partial numbers per quotation, native SQL that finds gaps in the
 * invoice-number series, and paged reads of invoices still awaiting a DMS, file-store or
 * search-index step. Bulk @Modifying updates record the outcome of those steps. The nested
 * InvoiceSpecifications class builds optional criteria filters; an empty or blank input yields
 * Optional.empty, meaning "no filter". Callers collect the present filters and fold them onto
 * identity with conjunction.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.sqm.TemporalUnit;
import org.hibernate.query.sqm.internal.SqmCriteriaNodeBuilder;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InvoiceRepository extends JpaRepository<Invoice, Long>, JpaSpecificationExecutor<Invoice>, BaseRepository {

  /**
   * Derived count query: counts the invoices whose financeTaxKey equals the given key.
   */
  @Nonnull
  Integer countByFinanceTaxKey(@NonNull final TaxKey financeTaxKey);

  /**
   * Highest sequentialNumber among invoices whose quotation number is in the set and whose state
   * is in the given states. The inner join leaves out invoices without a quotation. The result is
   * null when no row matches, so callers must handle a missing maximum before adding to it.
   */
  @Query("select max(i.sequentialNumber) from Invoice i join i.quotation q " +
      "where " +
      "  q.quotationNumber in (:quotationNumber) " +
      "  AND " +
      "  i.invoiceState in (:invoiceStates) ")
  @Nullable
  Integer currentSequentialNumber(@Param("quotationNumber") @NonNull final Set<String> quotationNumber,
                                  @Param("invoiceStates") @NonNull final Set<EInvoiceState> invoiceStates);

  /**
   * Same pattern as currentSequentialNumber, but returns the maximum internalPartialNumber and
   * also requires the invoice type to be in invoiceTypes. It returns null when nothing matches.
   */
  @Query("select max(i.internalPartialNumber) from Invoice i join i.quotation q  " +
         "where " +
         "  q.quotationNumber in (:quotationNumber) " +
         "  AND " +
         "  i.invoiceType in (:invoiceTypes) " +
         "  AND " +
         "  i.invoiceState in (:invoiceStates) ")
  @Nullable
  Integer currentPartialNumber(@Param("quotationNumber") @NonNull final Set<String> quotationNumber,
                               @Param("invoiceTypes") @NonNull final Set<EInvoiceType> invoiceType,
                               @Param("invoiceStates") @NonNull final Set<EInvoiceState> invoiceStates);

  /**
   * Returns the maximum internalPartialFinalNumber, filtered by quotation number, invoice type and
   * state exactly as currentPartialNumber is. It returns null when no invoice qualifies.
   */
  @Query("select max(i.internalPartialFinalNumber) from Invoice i join i.quotation q  " +
         "where " +
         "  q.quotationNumber in (:quotationNumber) " +
         "  AND " +
         "  i.invoiceType in (:invoiceTypes) " +
         "  AND " +
         "  i.invoiceState in (:invoiceStates) ")
  @Nullable
  Integer currentPartialFinalNumber(@Param("quotationNumber") @NonNull final Set<String> quotationNumber,
                                    @Param("invoiceTypes") @NonNull final Set<EInvoiceType> invoiceType,
                                    @Param("invoiceStates") @NonNull final Set<EInvoiceState> invoiceState);

  /**
   * Pages through invoices whose dmsExportState, type and state each fall in the given sets. The
   * query has no ORDER BY, so page order comes only from the Pageable's sort; if that is unsorted,
   * the order is whatever the database returns.
   */
  @Query("select i " +
         "from Invoice i " +
         "where " +
         "  i.dmsExportState in (:dmsExportState) " +
         "  AND " +
         "  i.invoiceType in (:invoiceTypes) " +
         "  AND " +
         "  i.invoiceState in (:invoiceStates) ")
  @Nonnull
  List<Invoice> notExportedToDMS(@Param("dmsExportState") @NonNull final Set<EInvoiceExportState> dmsExportState,
                                 @Param("invoiceTypes") @NonNull final Set<EInvoiceType> invoiceTypes,
                                 @Param("invoiceStates") @NonNull final Set<EInvoiceState> invoiceStates,
                                 @NonNull final Pageable pageable);

  /**
   * Like notExportedToDMS, but filters on the company-group export state. It keeps only invoices
   * whose address's customer has flagCompanyGroup set. The inner joins on invoiceAddress and
   * customer drop invoices that lack either.
   */
  @Query("select i " +
         "from Invoice i " +
         " join i.invoiceAddress a " +
         " join a.customer c " +
         "where " +
         "  c.flagCompanyGroup = true " +
         "  AND " +
         "  i.dmsCompanyGroupExportState in (:dmsCompanyGroupExportState) " +
         "  AND " +
         "  i.invoiceType in (:invoiceTypes) " +
         "  AND " +
         "  i.invoiceState in (:invoiceStates) ")
  @Nonnull
  List<Invoice> notExportedToDMSCompanyGroup(@Param("dmsCompanyGroupExportState") @NonNull final Set<EInvoiceExportState> dmsCompanyGroupExportState,
                                             @Param("invoiceTypes") @NonNull final Set<EInvoiceType> invoiceTypes,
                                             @Param("invoiceStates") @NonNull final Set<EInvoiceState> invoiceStates,
                                             @NonNull final Pageable pageable);

  /**
   * The parameter named dmsExportState is matched against fileStoreExportState here, so the set
   * describes file-store export states. Otherwise it works like notExportedToDMS.
   */
  @Query("select i " +
         "from Invoice i " +
         "where " +
         "  i.fileStoreExportState in (:dmsExportState) " +
         "  AND " +
         "  i.invoiceType in (:invoiceTypes) " +
         "  AND " +
         "  i.invoiceState in (:invoiceStates) ")
  @Nonnull
  List<Invoice> notExportedToStore(@Param("dmsExportState") @NonNull final Set<EInvoiceExportState> dmsExportState,
                                   @Param("invoiceTypes") @NonNull final Set<EInvoiceType> invoiceTypes,
                                   @Param("invoiceStates") @NonNull final Set<EInvoiceState> invoiceStates,
                                   @NonNull final Pageable pageable);

  /**
   * Native query for numbers shaped as a four-character prefix followed by a five-digit counter,
   * read from characters 5 to 9. For each number with a counter above 1, it checks whether the
   * number with counter minus one exists. It returns the largest missing predecessor. Example:
   * with counters 00001, 00002 and 00005, only 00005 lacks its predecessor, so the result is 4.
   * invoicePrefix is used as a LIKE pattern exactly as given. If no row qualifies, max is null and
   * the result is empty.
   */
  @Query(value = "select " +
                 "  max(to_number(substr(a.invoice_number, 5, 5)) - 1) " +
                 "from " +
                 "  invoice a " +
                 "where " +
                 "  a.invoice_number like :invoicePrefix " +
                 "  and to_number(substr(a.invoice_number, 5, 5)) > 1 " +
                 "  and not exists( " +
                 "    select '*' " +
                 "    from invoice b " +
                 "    where b.invoice_number = substr(a.invoice_number, 1, 4) || lpad(to_char(to_number(substr(a.invoice_number, 5, 5)) - 1), 5, '0') " +
                 "  )",
         nativeQuery = true)
  @Nonnull
  Optional<Long> findHolesWithPrefixLength1(@Param("invoicePrefix") @NonNull final String invoicePrefix);

  /**
   * Same gap search as findHolesWithPrefixLength1, but for a five-character prefix: the five-digit
   * counter starts at character 6, and the predecessor is rebuilt from the first five characters
   * plus the zero-padded counter minus one.
   */
  @Query(value = "select " +
                 "  max(to_number(substr(a.invoice_number, 6, 5)) - 1) " +
                 "from " +
                 "  invoice a " +
                 "where " +
                 " a.invoice_number like :invoicePrefix " +
                 "  and to_number(substr(a.invoice_number, 6, 5)) > 1 " +
                 "  and not exists( " +
                 "    select '*' " +
                 "    from invoice b " +
                 "    where b.invoice_number = substr(a.invoice_number, 1, 5) || lpad(to_char(to_number(substr(a.invoice_number, 6, 5)) - 1), 5, '0')" +
                 ")",
         nativeQuery = true)
  @Nonnull
  Optional<Long> findHolesWithPrefixLength2(@Param("invoicePrefix") @NonNull final String invoicePrefix);

  /**
   * Derived lookup by exact invoice number; it is empty when no invoice has that number.
   */
  @Nonnull
  Optional<Invoice> findByInvoiceNumber(@NonNull final String invoiceNumber);

  /**
   * Pages through invoices whose searchIndexState is one of the given states. It has no ORDER BY,
   * so ordering depends on the Pageable.
   */
  @Query("SELECT i " +
         "FROM Invoice i " +
         "WHERE " +
         "  i.searchIndexState in :searchIndexStates")
  @Nonnull
  List<Invoice> findAllUnIndexed(@Param("searchIndexStates") @NonNull final Iterable<ESearchIndexState> searchIndexStates,
                                 @NonNull final Pageable pageable);

  /**
   * Bulk JPQL update that sets one search-index state on all listed ids and returns the number of
   * rows updated. Being a bulk update, it bypasses the persistence context: Invoice instances
   * already loaded keep their old searchIndexState until they are reloaded. It must run inside a
   * transaction.
   */
  @Modifying
  @Query(value = "update Invoice i set i.searchIndexState = :searchIndexState where i.id in :invoiceIds")
  int updateSearchIndexState(@Param("searchIndexState") @NonNull final ESearchIndexState searchIndexState,
                             @Param("invoiceIds") @NonNull final Iterable<Long> invoiceIds);

  @Modifying
  @Query("update Invoice i " +
         " set " +
         "  i.dmsExportedOn = :dmsExportedOn," +
         "  i.dmsExportedBy = :dmsExportedBy," +
         "  i.dmsExportedToPath = :dmsExportedToPath, " +
         "  i.dmsExportedValue = :dmsExportedValue, " +
         "  i.dmsExportState = :dmsExportState " +
         "  where i.id = :invoiceId")
  void patchDMSStore(@Param("invoiceId") final long invoiceId,
                     @Param("dmsExportedOn") final LocalDateTime dmsExportedOn,
                     @Param("dmsExportedBy") final User dmsExportedBy,
                     @Param("dmsExportedToPath") final String dmsExportedToPath,
                     @Param("dmsExportedValue") final BigDecimal dmsExportedValue,
                     @Param("dmsExportState") final EInvoiceExportState dmsExportState);

  /**
   * Bulk update of the company-group DMS export fields for one invoice. It has the same caveats as
   * patchDMSStore.
   */
  @Modifying
  @Query("update Invoice i " +
         " set " +
         "  i.dmsCompanyGroupExportedOn = :dmsCompanyGroupExportedOn," +
         "  i.dmsCompanyGroupExportedToPath = :dmsCompanyGroupExportedToPath, " +
         "  i.dmsCompanyGroupExportState = :dmsCompanyGroupExportState " +
         "  where i.id = :invoiceId")
  void patchDMSCompanyGroupStore(@Param("invoiceId") final long invoiceId,
                                 @Param("dmsCompanyGroupExportedOn") final LocalDateTime dmsCompanyGroupExportedOn,
                                 @Param("dmsCompanyGroupExportedToPath") final String dmsCompanyGroupExportedToPath,
                                 @Param("dmsCompanyGroupExportState") final EInvoiceExportState dmsCompanyGroupExportState);

  /**
   * Writes the three file-store export fields of one invoice. It has the same bulk-update
   * behaviour as patchDMSStore.
   */
  @Modifying
  @Query("update Invoice i " +
         " set " +
         "  i.fileStoreExportedOn = :fileStoreExportedOn," +
         "  i.fileStoreExportedToPath = :fileStoreExportedToPath, " +
         "  i.fileStoreExportState = :fileStoreExportState " +
         "  where i.id = :invoiceId")
  void patchFileStore(@Param("invoiceId") final long invoiceId,
                      @Param("fileStoreExportedOn") final LocalDateTime fileStoreExportedOn,
                      @Param("fileStoreExportedToPath") final String fileStoreExportedToPath,
                      @Param("fileStoreExportState") final EInvoiceExportState fileStoreExportState);

  /**
   * Static factories of criteria filters. Most return Optional so that "no input" can be told
   * apart from "a filter that matches nothing". The Iterables passed in are captured by reference
   * and copied only when the lambda runs, that is, each time the specification is turned into a
   * query.
   */
  final class InvoiceSpecifications {

    /**
     * These stand in for a missing lower or upper bound of a half-bounded range, so that between
     * always gets two endpoints.
     */
    private static final LocalDate DEFAULT_MIN = LocalDate.of(1900, 1, 1);
    private static final LocalDate DEFAULT_MAX = LocalDate.of(2100, 1, 1);

    /**
     * Always-true base specification. Its only effect is to set the query's distinct flag.
     * Distinct matters when text() is used, because textFilter joins the invoiceMeasurements
     * collection and can otherwise return the same invoice once per measurement.
     */
    @Nonnull
    public static Specification<Invoice> identity(final boolean distinct) {
      return (root, query, builder) -> {
        // This is a side effect on the query itself, so it applies to the whole query, not just to
        // this predicate.
        query.distinct(distinct);
        return root.isNotNull();
      };
    }

    /**
     * An empty id list gives no filter rather than a filter that matches nothing.
     * ImmutableList.copyOf throws on null elements, so ids must not contain nulls.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> idIn(@NonNull final Iterable<Long> ids) {
      if (Iterables.isEmpty(ids)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("id").in(ImmutableList.copyOf(ids)));
      }
    }

    /**
     * The negated form of idIn. With no ids there is nothing to exclude, so no filter is returned.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> idNotIn(@NonNull final Iterable<Long> ids) {
      if (Iterables.isEmpty(ids)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("id").in(ImmutableSet.copyOf(ids)).not());
      }
    }

    /**
     * An empty range or Range.all() produces no filter. Any other range becomes an inclusive
     * between on invoiceDate.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> invoiceDateBetween(@NonNull final Range<LocalDate> invoiceDateRange) {
      // Range.all() is checked explicitly because it has neither bound and would otherwise become
      // a DEFAULT_MIN..DEFAULT_MAX filter that still excludes null dates.
      if (invoiceDateRange.isEmpty() || invoiceDateRange.equals(Range.all())) {
        return Optional.empty();
      } else {
        // Bound types are not consulted: between always includes both endpoints, so an open range
        // such as (a, b) still matches a and b. A range with only an upper bound u becomes
        // DEFAULT_MIN..u.
        LocalDate min = invoiceDateRange.hasLowerBound() ? invoiceDateRange.lowerEndpoint() : DEFAULT_MIN;
        LocalDate max = invoiceDateRange.hasUpperBound() ? invoiceDateRange.upperEndpoint() : DEFAULT_MAX;
        return Optional.of((root, query, builder) -> builder.between(root.get("invoiceDate"), min, max));
      }
    }

    /**
     * Excludes invoices whose current state is CANCELLED and whose invoiceStateSince, truncated to
     * the day, equals invoiceDate. Truncation is available only through Hibernate's
     * SqmCriteriaNodeBuilder, so this cast requires Hibernate as the JPA provider.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> notAccountedAndCancelledAtSameDay() {
      return Optional.of((root, query, builder) -> {
        // day of the last state change, compared with the invoice date
        Expression<TemporalAccessor> truncInvoiceStateSince = ((SqmCriteriaNodeBuilder) builder).truncate(root.get("invoiceStateSince"), TemporalUnit.DAY);
        // Under SQL three-valued logic, a cancelled invoice with a null invoiceStateSince makes
        // this comparison unknown. The negated AND is then also unknown, so that invoice is
        // filtered out as well.
        Predicate invoiceDateEqualsLastStateChange = builder.equal(truncInvoiceStateSince, root.get("invoiceDate"));
        Predicate currentStateIsCancelled = builder.equal(root.get("invoiceState"), EInvoiceState.CANCELLED);
        return builder.and(invoiceDateEqualsLastStateChange, currentStateIsCancelled).not();
      });
    }

    /**
     * Same range handling as invoiceDateBetween, applied to postingDate.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> postingDateBetween(@NonNull final Range<LocalDate> postingDateRange) {
      if (postingDateRange.isEmpty() || postingDateRange.equals(Range.all())) {
        return Optional.empty();
      } else {
        LocalDate min = postingDateRange.hasLowerBound() ? postingDateRange.lowerEndpoint() : DEFAULT_MIN;
        LocalDate max = postingDateRange.hasUpperBound() ? postingDateRange.upperEndpoint() : DEFAULT_MAX;
        return Optional.of((root, query, builder) -> builder.between(root.get("postingDate"), min, max));
      }
    }

    /**
     * Same range handling as invoiceDateBetween, applied to the cancellationPeriod attribute.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> cancellationDatePeriodBetween(@NonNull final Range<LocalDate> cancellationDatePeriodRange) {
      if (cancellationDatePeriodRange.isEmpty() || cancellationDatePeriodRange.equals(Range.all())) {
        return Optional.empty();
      } else {
        LocalDate min = cancellationDatePeriodRange.hasLowerBound() ? cancellationDatePeriodRange.lowerEndpoint() : DEFAULT_MIN;
        LocalDate max = cancellationDatePeriodRange.hasUpperBound() ? cancellationDatePeriodRange.upperEndpoint() : DEFAULT_MAX;
        return Optional.of((root, query, builder) -> builder.between(root.get("cancellationPeriod"), min, max));
      }
    }

    /**
     * invoiceStateSince is a date-time, so the date bounds are widened to cover whole days.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> invoiceStateSinceBetween(@NonNull final Range<LocalDate> invoiceStateSince) {
      if (invoiceStateSince.isEmpty() || invoiceStateSince.equals(Range.all())) {
        return Optional.empty();
      } else {
        LocalDate min = invoiceStateSince.hasLowerBound() ? invoiceStateSince.lowerEndpoint() : DEFAULT_MIN;
        LocalDate max = invoiceStateSince.hasUpperBound() ? invoiceStateSince.upperEndpoint() : DEFAULT_MAX;
        // The minimum becomes midnight of the first day and the maximum 23:59:59 of the last day,
        // so both end days are included down to the second.
        return Optional.of((root, query, builder) -> builder.between(root.get("invoiceStateSince"), min.atStartOfDay(), max.atTime(23, 59, 59)));
      }
    }

    /**
     * Same whole-day widening as invoiceStateSinceBetween, applied to updatedOn.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> updatedOnBetween(@NonNull final Range<LocalDate> editDateRange) {
      if (editDateRange.isEmpty() || editDateRange.equals(Range.all())) {
        return Optional.empty();
      } else {
        LocalDate min = editDateRange.hasLowerBound() ? editDateRange.lowerEndpoint() : DEFAULT_MIN;
        LocalDate max = editDateRange.hasUpperBound() ? editDateRange.upperEndpoint() : DEFAULT_MAX;
        return Optional.of((root, query, builder) -> builder.between(root.get("updatedOn"), min.atStartOfDay(), max.atTime(23, 59, 59)));
      }
    }

    /**
     * Three-way filter: null means no filter, true keeps invoices with er2ExportedOn set, and
     * false keeps those where it is null.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> er2Download(@Nullable final Boolean er2Download) {
      if (null == er2Download) {
        return Optional.empty();
      }

      final Specification<Invoice> specification;
      // This compares references, so it relies on the value being the shared Boolean.TRUE
      // instance, as autoboxing and Boolean.valueOf produce.
      if (Boolean.TRUE == er2Download) {
        // if downloaded
        specification = (root, query, builder) -> builder.isNotNull(root.get("er2ExportedOn"));
      } else {
        // if not downloaded
        specification = (root, query, builder) -> builder.isNull(root.get("er2ExportedOn"));
      }

      return Optional.of(specification);
    }

    /**
     * Matches invoices whose assignedUser is one of the given User entities. No users gives no
     * filter.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> assignedUser(@NonNull final Iterable<User> assignedUsers) {
      if (Iterables.isEmpty(assignedUsers)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("assignedUser").in(ImmutableSet.copyOf(assignedUsers)));
      }
    }

    /**
     * An IN filter on entityState. An empty input leaves entity state unfiltered.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> entityStateIn(@NonNull final Iterable<EntityState> entityStates) {
      if (Iterables.isEmpty(entityStates)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("entityState").in(ImmutableSet.copyOf(entityStates)));
      }
    }

    /**
     * Builds the same predicate as invoiceTypeIn below. The two methods are interchangeable.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> invoiceTypesIn(@NonNull final Iterable<EInvoiceType> invoiceTypes) {
      if (Iterables.isEmpty(invoiceTypes)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("invoiceType").in(ImmutableSet.copyOf(invoiceTypes)));
      }
    }

    /**
     * Overload for callers that build their own criteria query. It returns a ready Predicate on
     * the given root instead of a Specification, and returns empty when no states are given.
     */
    @Nonnull
    public static Optional<Predicate> invoiceStateIn(@NonNull final Root<Invoice> root,
                                                     @NonNull final Iterable<EInvoiceState> invoiceStates) {
      if (!Iterables.isEmpty(invoiceStates)) {
        return Optional.of(root.get("invoiceState").in(ImmutableSet.copyOf(invoiceStates)));
      } else {
        return Optional.empty();
      }
    }

    /**
     * Specification form of the invoice-state IN filter. An empty input means no filter.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> invoiceStateIn(@NonNull final Iterable<EInvoiceState> invoiceStates) {
      if (Iterables.isEmpty(invoiceStates)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("invoiceState").in(ImmutableSet.copyOf(invoiceStates)));
      }
    }

    @Nonnull
    public static Optional<Specification<Invoice>> invoiceTypeIn(@NonNull final Iterable<EInvoiceType> invoiceTypes) {
      if (Iterables.isEmpty(invoiceTypes)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("invoiceType").in(ImmutableSet.copyOf(invoiceTypes)));
      }
    }

    /**
     * Always present. It keeps invoices that no other invoice has closed, that is, those whose
     * closedByInvoice is null.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> notClosed() {
      return Optional.of((root, query, builder) -> root.get("closedByInvoice").isNull());
    }

    /**
     * Null quotations are dropped, and the rest are reduced to their quotation numbers before the
     * lambda is built. The filter therefore compares numbers, not entity identity.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> quotationNumberIn(@NonNull final Iterable<Quotation> quotations) {
      if (Iterables.isEmpty(quotations)) {
        return Optional.empty();
      } else {
        Set<String> safeQuotations = Streams.stream(quotations)
            .filter(Objects::nonNull)
            .map(Quotation::getQuotationNumber)
            .collect(ImmutableSet.toImmutableSet());

        return Optional.of((root, query, builder) -> {
              // Each application adds its own LEFT join, separate from the quotation join made by
              // textFilter. The isNotNull condition then removes invoices without a quotation, so
              // the join behaves like an inner join here.
              Join<Invoice, User> quotation = root.join("quotation", JoinType.LEFT);
              final Predicate stdPred = builder.and(quotation.get("quotationNumber").isNotNull(), quotation.get("quotationNumber").in(safeQuotations));
              return stdPred;
            }
        );
      }
    }

    /**
     * Predicate form for hand-built queries. It matches the given quotation join's id against
     * quotationIds and is empty when there are no ids.
     */
    @Nonnull
    public static Optional<Predicate> stageIn(@NonNull final Join<Invoice, Quotation> childrenProd,
                                              @NonNull final Iterable<Long> quotationIds) {
      if (!Iterables.isEmpty(quotationIds)) {
        return Optional.of(childrenProd.get("id").in(ImmutableSet.copyOf(quotationIds)));
      } else {
        return Optional.empty();
      }
    }

    /**
     * Compares the quotation association with the given Quotation entities directly, whereas the
     * overload above compares ids on a join supplied by the caller.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> stageIn(@NonNull final Iterable<Quotation> stages) {
      if (Iterables.isEmpty(stages)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("quotation").in(ImmutableSet.copyOf(stages)));
      }
    }

    @Nonnull
    public static Optional<Specification<Invoice>> primaryResponsibleUserIn(@NonNull final Iterable<User> users) {
      if (Iterables.isEmpty(users)) {
        return Optional.empty();
      } else {
        return Optional.of((root, query, builder) -> root.get("primaryResponsibleUser").in(ImmutableSet.copyOf(users)));
      }
    }

    /**
     * Rows where flagClosed is null always pass. With false, the filter keeps unflagged and false
     * rows; with true, it keeps unflagged and true rows. A null argument gives no filter.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> flagClosed(@Nullable final Boolean flagTerminated) {

      if (null == flagTerminated) {
        return Optional.empty();
      } else {
        Specification<Invoice> or =
            (root, query, builder) -> builder.or(builder.isNull(root.get("flagClosed")), builder.equal(root.get("flagClosed"), flagTerminated));
        return Optional.of(or);
      }
    }

    /**
     * Blank text, including whitespace only, gives no filter. Otherwise textFilter's single
     * predicate is wrapped as a Specification.
     */
    @Nonnull
    public static Optional<Specification<Invoice>> text(@NonNull final String text) {

      if (StringUtils.isBlank(text)) {
        return Optional.empty();
      }

      Specification<Invoice> invoiceSpecification = (root, cq, cb) -> {

        final List<Predicate> predicates = Lists.newArrayList();

        // textFilter returns one AND-combined predicate, so the list ends up with exactly one
        // element.
        textFilter(text, root, cb)
            .forEach(predicates::add);

        return cb.and(predicates.toArray(new Predicate[0]));
      };

      return Optional.of(invoiceSpecification);

    }

    /**
     * Free-text search. Every term must match somewhere: the predicates for one term are ORed, and
     * the terms are ANDed. Example: "smith 42" keeps an invoice only if "smith" appears in some
     * searched column and "42" appears in some, possibly different, column.
     */
    @Nonnull
    static Iterable<Predicate> textFilter(@NonNull final String text,
                                          final Root<Invoice> invoiceRoot,
                                          final CriteriaBuilder builder) {

      // The terms come from the shared SEARCH_SPLITTER. If it yields no terms, the final and() is
      // empty, which is true in JPA criteria, so every invoice matches.
      final Iterable<String> terms = ImmutableList.copyOf(SEARCH_SPLITTER.split(text).iterator());

      final Iterable<String> attributesToSearchFor = ImmutableSet.of("invoiceNumber", "costCenter", "contactPerson", "orderNumber",
                                                                     "voucherNumber", "creditVoucherNumber", "constructionSite",
                                                                     "invoiceName", "invoiceAddressSuffix",
                                                                     "invoiceRefName", "invoiceRefAddressSuffix", "importFileName",
                                                                     "orderDescription", "financeDebtorAccountNumber");

      // All joins are LEFT, so a missing user, squad, quotation, measurement or referencing
      // invoice does not remove the invoice; that branch of the OR simply cannot match.
      final Join<Invoice, User> primaryResponsibleUser = invoiceRoot.join("primaryResponsibleUser", JoinType.LEFT);
      final Join<Invoice, User> assignedSquad = invoiceRoot.join("assignedSquad", JoinType.LEFT);
      final Join<Invoice, Quotation> quotationJoin = invoiceRoot.join("quotation", JoinType.LEFT);
      // This is a collection join, so an invoice with several measurements produces several rows.
      // This is why identity(true) sets distinct.
      final Join<Invoice, InvoiceMeasurement> invoiceMeasurements = invoiceRoot.join("invoiceMeasurements", JoinType.LEFT);
      final Join<InvoiceMeasurement, Measurement> measurements = invoiceMeasurements.join("measurement", JoinType.LEFT);
      final Join<Invoice, Invoice> referenceInvoice = invoiceRoot.join("referencedByInvoice", JoinType.LEFT);
      final ImmutableList.Builder<Predicate> allPredicateBuilder = ImmutableList.builder();
      // The joins are created once outside the loop and reused by every term, so adding terms does
      // not add joins.
      for (final String term : terms) {

        final ImmutableList.Builder<Predicate> localPredicateBuilder = ImmutableList.builder();
        final String lowerTerm = StringUtils.lowerCase(term);

        // Each attribute is lowercased in SQL and matched as a substring of the lowercased term.
        for (final String attribute : attributesToSearchFor) {

          localPredicateBuilder.add(builder.like(builder.lower(invoiceRoot.get(attribute)), "%" + lowerTerm + "%"));
        }

        // join tables
        localPredicateBuilder.add(builder.like(builder.lower(assignedSquad.get("fullName")), "%" + lowerTerm + "%"));
        localPredicateBuilder.add(builder.like(builder.lower(primaryResponsibleUser.get("fullName")), "%" + lowerTerm + "%"));
        localPredicateBuilder.add(builder.like(builder.lower(measurements.get("measurementNumber")), "%" + lowerTerm + "%"));
        final Path<String> quotationNumberPath = quotationJoin.get("quotationNumber");
        // Slashes are removed from both the term and the stored quotation number, so "12/34"
        // matches "1234" and the reverse. The column side is lowercased like the term.
        final String quotationNumberPattern = "%" + StringUtils.trimToEmpty(StringUtils.replace(lowerTerm, "/", "")) + "%";
        localPredicateBuilder.add(builder.like(
            builder.lower(BaseRepository.replace(builder, quotationNumberPath, "/", "")), quotationNumberPattern));
        localPredicateBuilder.add(builder.like(builder.lower(quotationJoin.get("qNumber")), "%" + lowerTerm + "%"));
        localPredicateBuilder.add(builder.like(builder.lower(quotationJoin.get("alias")), "%" + lowerTerm + "%"));
        localPredicateBuilder.add(builder.like(builder.lower(referenceInvoice.get("invoiceNumber")), "%" + lowerTerm + "%"));

        final ImmutableList<Predicate> textPredicates = localPredicateBuilder.build();
        // The OR of this term's alternatives becomes one conjunct of the final predicate.
        allPredicateBuilder.add(builder.or(textPredicates.toArray(new Predicate[0])));
      }

      final ImmutableList<Predicate> allPredicates = allPredicateBuilder.build();
      // A single-element set is returned so that callers can add the predicate alongside others of
      // their own.
      return ImmutableSet.of(builder.and(allPredicates.toArray(new Predicate[0])));
    }

    /**
     * Folds rest onto identity in iteration order with Specification.and. With an empty rest,
     * identity alone is returned, which only applies its distinct flag.
     */
    @Nonnull
    public static Specification<Invoice> conjunction(@NonNull final Specification<Invoice> identity,
                                                     @NonNull final Iterable<Specification<Invoice>> rest) {
      Specification<Invoice> start = identity;
      // Callers pass the specifications already unwrapped from their Optionals; absent filters
      // simply do not appear in rest.
      for (Specification<Invoice> item : rest) {
        start = start.and(item);
      }
      return start;
    }
  }
}
