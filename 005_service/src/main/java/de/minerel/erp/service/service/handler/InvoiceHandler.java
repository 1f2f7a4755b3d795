/*
 * Loads, filters and patches invoice entities for the service layer, using a Spring Data
 * repository and a JPA EntityManager. Most list queries gather optional Specification filters into
 * a list, AND them together and run one sorted, paged findAll; one criteria query sums the net
 * values of accounted invoices per month. The update and delete hooks set the invoice to
 * NOT_INDEXED, as do five of the six patch methods, so dirty and dirtyPage report it until
 * markIndexed sets INDEXED. Each patch method writes columns by id through the repository and then
 * copies the same values onto the passed entity, so the caller's instance matches the row without
 * a reload.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimal;
import de.minerel.erp.service.model.internal.invoice.EEndOfDayType;
import de.minerel.erp.service.model.internal.invoice.EInvoiceSortOption;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceExportState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.BaseRepository;
import de.minerel.erp.service.repository.InvoiceRepository;
import de.minerel.erp.service.repository.InvoiceRepository.InvoiceSpecifications;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import static de.lanneria.common.helper.DateTimeHelper.today;
import static de.minerel.erp.service.model.internal.fieldname.EField.ID;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.internal.invoice.EEndOfDayType.MONTH;
import static de.minerel.erp.service.model.internal.invoice.EEndOfDayType.NONE;
import static de.minerel.erp.service.model.jpa.EntityState.ENTITY_STATES__NOT_DELETED;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceState.INVOICE_STATES_FOR_SECONDARY_INVOICES;
import static de.minerel.erp.service.model.jpa.invoice.EInvoiceType.INVOICE_TYPES_FOR_SECONDARY_INVOICES;
import static de.minerel.erp.service.repository.InvoiceRepository.InvoiceSpecifications.conjunction;
import static de.minerel.erp.service.repository.InvoiceRepository.InvoiceSpecifications.identity;

/**
 * Invoice handler bound to BaseHandler, which receives the repository and persistence helper in
 * the constructor. It keeps its own typed repository reference for the invoice-specific queries
 * and the EntityManager for the criteria-based report.
 */
@SuppressWarnings("UnstableApiUsage")
@Service
public class InvoiceHandler extends BaseHandler<Invoice> {

  private static final Logger log = LogManager.getLogger(InvoiceHandler.class);

  /**
   * Invoice states whose numbers count when reading the current sequential, partial and
   * partial-final numbers; only ACCOUNTED invoices take part.
   */
  private static final ImmutableSet<EInvoiceState> INTERNAL_NUMBER_ALLOWED_STATES = ImmutableSet.of(
    EInvoiceState.ACCOUNTED
  );

  /**
   * Used only by valueOverallOverTime, which builds a criteria query directly instead of going
   * through a Specification.
   */
  private final EntityManager em;

  private final InvoiceRepository repository;

  /**
   * The same repository goes to the base class and into the field, so base operations and the
   * invoice-specific queries work on one instance.
   */
  @Autowired
  public InvoiceHandler(
    final StandardPersistenceHelper standardPersistenceHelper, final EntityManager em, final InvoiceRepository repository
  ) {
    super(standardPersistenceHelper, repository);
    this.em = em;
    this.repository = repository;
  }

  @Override
  protected Class<Invoice> clazz() {
    return Invoice.class;
  }

  /**
   * Marking the invoice NOT_INDEXED before it is saved makes dirty() and dirtyPage() report it
   * until markIndexed runs again.
   */
  @Override
  @Nonnull
  protected Invoice beforeUpdate(@NonNull final Invoice item) {
    item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return item;
  }

  /**
   * No post-processing is needed after update or delete, so the item passes through unchanged.
   */
  @Override
  @Nonnull
  protected Invoice afterUpdate(@NonNull final Invoice item) {
    return item;
  }

  @Override
  @Nonnull
  protected Invoice afterDelete(@NonNull final Invoice item) {
    return item;
  }

  /**
   * Flags the invoice for re-indexing before deletion, the same way as on update.
   */
  @Override
  @Nonnull
  protected Invoice beforeDelete(@NonNull final Invoice item) {
    item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return item;
  }

  /**
   * Finds the secondary invoices of the given quotations, dated on or before this invoice's date
   * (today if it has none), oldest first. The invoice date becomes the inclusive upper bound
   * invoiceDateTo, so an invoice dated the same day is included. The single page holds up to 10000
   * rows. The filter compares references, so it drops only this exact instance; a separately
   * loaded copy with the same id stays in the result.
   */
  @Nonnull
  public Iterable<Invoice> cumulativeInvoices(@NonNull final Invoice invoice, @NonNull final Iterable<Quotation> quotations) {
    final LocalDate invoiceDate = MoreObjects.firstNonNull(invoice.getInvoiceDate(), today());
    final Iterable<Invoice> secondaryInvoices = this.page(
      0, 10_000, "", null, invoiceDate, null,
      null, null, null, null,
      null, null, null, null, false, NONE, quotations, ImmutableSet.of(),
      INVOICE_STATES_FOR_SECONDARY_INVOICES, INVOICE_TYPES_FOR_SECONDARY_INVOICES, EInvoiceSortOption.INVOICE_DATE_ASC
    );
    return ImmutableList.copyOf(
      StreamSupport.stream(secondaryInvoices.spliterator(), false).filter(
        item -> item != invoice
      ).collect(Collectors.toList())
    );
  }

  /**
   * Convenience overload that filters by text only: every date bound null, no end-of-day option,
   * empty quotation, user, state and type sets, newest invoice date first.
   */
  public Page<Invoice> page(
    @SuppressWarnings("SameParameterValue") final int page,
    @SuppressWarnings("SameParameterValue") final int size,
    @NonNull final String filterText
  ) {
    return this.page(
      page, size, filterText, null,
      null, null, null, null,
      null, null, null, null, null,
      null, false, NONE, ImmutableSet.of(),
      ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(),
      EInvoiceSortOption.INVOICE_DATE_DESC
    );
  }

  /**
   * Builds the main invoice search. Each nullable from/to pair becomes a Guava Range through
   * dateRange, each filter helper returns an Optional Specification, and only present ones are
   * collected. All collected specifications are then ANDed with conjunction, and one page is read
   * with the chosen sort. The page index is zero-based, and PageRequest.of rejects a negative page
   * or a size below 1.
   */
  @Nonnull
  public Page<Invoice> page(
    final int page,
    final int size,
    @NonNull final String filterText,
    @Nullable final LocalDate invoiceDateFrom,
    @Nullable final LocalDate invoiceDateTo,
    @Nullable final LocalDate postingDateFrom,
    @Nullable final LocalDate postingDateTo,
    @Nullable final LocalDate cancellationDateFrom,
    @Nullable final LocalDate cancellationDateTo,
    @Nullable final LocalDate updatedOnDateFrom,
    @Nullable final LocalDate updatedOnDateTo,
    @Nullable final LocalDate invoiceStateSinceFrom,
    @Nullable final LocalDate invoiceStateSinceTo,
    @Nullable final Boolean filterER2Downloaded,
    @NonNull final Boolean optionEndOfDay,
    @NonNull final EEndOfDayType endOfDayType,
    @NonNull final Iterable<Quotation> filterQuotations,
    @NonNull final Iterable<User> filterPrimaryResponsibleUsers,
    @NonNull final Iterable<EInvoiceState> invoiceStates,
    @NonNull final Iterable<EInvoiceType> invoiceTypes,
    @NonNull final EInvoiceSortOption invoiceSortOption
  ) {

    final ImmutableList.Builder<Specification<Invoice>> specsBuilder = ImmutableList.builder();

    // All five ranges are built up front, even though the end-of-day branch below decides which of
    // the posting, cancellation and state-since ranges are actually used.
    final Range<LocalDate> invoiceDateRange = this.dateRange(invoiceDateFrom, invoiceDateTo);
    final Range<LocalDate> postingDateRange = this.dateRange(postingDateFrom, postingDateTo);
    final Range<LocalDate> cancellationDatePeriodRange = this.dateRange(cancellationDateFrom, cancellationDateTo);
    final Range<LocalDate> updatedOnDateRange = this.dateRange(updatedOnDateFrom, updatedOnDateTo);
    final Range<LocalDate> invoiceStateSinceRange = this.dateRange(invoiceStateSinceFrom, invoiceStateSinceTo);

    // Excluding deleted entities is always requested, whatever the other filters are.
    InvoiceSpecifications.entityStateIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);
    InvoiceSpecifications.invoiceDateBetween(invoiceDateRange).ifPresent(specsBuilder::add);
    InvoiceSpecifications.updatedOnBetween(updatedOnDateRange).ifPresent(specsBuilder::add);
    InvoiceSpecifications.quotationNumberIn(filterQuotations).ifPresent(specsBuilder::add);
    InvoiceSpecifications.primaryResponsibleUserIn(filterPrimaryResponsibleUsers).ifPresent(specsBuilder::add);
    InvoiceSpecifications.invoiceStateIn(invoiceStates).ifPresent(specsBuilder::add);
    InvoiceSpecifications.invoiceTypeIn(invoiceTypes).ifPresent(specsBuilder::add);
    InvoiceSpecifications.text(filterText).ifPresent(specsBuilder::add);

    // End-of-day mode additionally asks for the notAccountedAndCancelledAtSameDay restriction.
    if (optionEndOfDay) {
      InvoiceSpecifications.notAccountedAndCancelledAtSameDay().ifPresent(specsBuilder::add);
    }
    // Monthly end-of-day mode ORs the posting-date range with the cancellation-period range, so an
    // invoice passes if either date falls in its range. The disjunction is added only when both
    // specifications are present; if either is absent, neither date filter applies. The
    // invoiceStateSince range is not used on this path.
    if (optionEndOfDay && endOfDayType == MONTH) {
      final Optional<Specification<Invoice>> invoiceSpecification1 = InvoiceSpecifications.postingDateBetween(postingDateRange);
      final Optional<Specification<Invoice>> invoiceSpecification2 = InvoiceSpecifications.cancellationDatePeriodBetween(cancellationDatePeriodRange);
      if (invoiceSpecification1.isPresent() && invoiceSpecification2.isPresent()) {
        final Specification<Invoice> disjunction = invoiceSpecification1.get().or(invoiceSpecification2.get().or(null));
        if (null != disjunction) {
          specsBuilder.add(disjunction);
        }
      }
    } else {
      // Every other case ANDs the posting-date range and the invoice-state-since range as separate
      // filters.
      InvoiceSpecifications.postingDateBetween(postingDateRange).ifPresent(specsBuilder::add);
      InvoiceSpecifications.invoiceStateSinceBetween(invoiceStateSinceRange).ifPresent(specsBuilder::add);
    }
    // A null filterER2Downloaded is passed through; the helper decides whether that yields a
    // specification.
    InvoiceSpecifications.er2Download(filterER2Downloaded).ifPresent(specsBuilder::add);

    final ImmutableList<Specification<Invoice>> specs = specsBuilder.build();
    final Sort sort = this.sortBy(invoiceSortOption);
    final PageRequest pageRequest = PageRequest.of(page, size, sort);
    // Folds every collected specification into one with conjunction, starting from identity(true).
    final Specification<Invoice> conjunction = conjunction(identity(true), specs);
    return this.repository.findAll(conjunction, pageRequest);
  }

  /**
   * Reads the current sequential number among ACCOUNTED invoices of this invoice's quotation. The
   * invoice must have a quotation, because its quotation number is read directly. The result may
   * be null.
   */
  @Nullable
  public Integer currentSequentialNumber(@NonNull final Invoice invoice) {
    final Quotation quotation = invoice.getQuotation();
    final String quotationNumber = quotation.getQuotationNumber();
    return this.repository.currentSequentialNumber(ImmutableSet.of(quotationNumber), INTERNAL_NUMBER_ALLOWED_STATES);
  }

  /**
   * Same lookup as currentSequentialNumber, limited to PARTIAL_INVOICE rows of the same quotation
   * in ACCOUNTED state.
   */
  @Nullable
  public Integer currentPartialNumber(@NonNull final Invoice invoice) {
    final Quotation quotation = invoice.getQuotation();
    final String quotationNumber = quotation.getQuotationNumber();
    return this.repository.currentPartialNumber(ImmutableSet.of(quotationNumber), ImmutableSet.of(EInvoiceType.PARTIAL_INVOICE), INTERNAL_NUMBER_ALLOWED_STATES);
  }

  /**
   * Same lookup, limited to PARTIAL_FINAL_INVOICE rows of the same quotation in ACCOUNTED state.
   */
  @Nullable
  public Integer currentPartialFinalNumber(@NonNull final Invoice invoice) {
    final Quotation quotation = invoice.getQuotation();
    final String quotationNumber = quotation.getQuotationNumber();
    return this.repository.currentPartialFinalNumber(ImmutableSet.of(quotationNumber), ImmutableSet.of(EInvoiceType.PARTIAL_FINAL_INVOICE), INTERNAL_NUMBER_ALLOWED_STATES);
  }

  /**
   * Loads all requested invoices, or throws ResourceNotFoundException that lists every id not
   * found. Duplicate requested ids collapse in the ImmutableSet, so they are neither reported nor
   * loaded twice. Example: request {1, 2, 3} and find {1, 3}; the difference is {2}, and the
   * exception names field ID with value 2. With no ids missing, an immutable copy of the loaded
   * items is returned.
   */
  @Nonnull
  public Iterable<Invoice> byIdsFailing(@NonNull final Iterable<Long> idsRequested) {

    final Iterable<Invoice> items = this.allByIds(idsRequested);

    // All existing resources
    final Map<Long, Invoice> itemsExistingById = StreamSupport.stream(items.spliterator(), false)
                                                              .collect(Collectors.toMap(Invoice::getId, item -> item));
    final Set<Long> idsExisting = itemsExistingById.keySet();

    final Set<Long> idsMissing = Sets.difference(ImmutableSet.copyOf(idsRequested), idsExisting);
    if (!idsMissing.isEmpty()) {
      final String idsMissingMsg = ID_JOINER.join(idsMissing);
      throw ResourceNotFoundException.of(Invoice.class.getSimpleName(), simpleFieldName(ID), idsMissingMsg);
    }

    return ImmutableList.copyOf(items);
  }

  /**
   * Returns accounted, not-closed, non-deleted partial invoices of the given quotations, sorted by
   * invoice number. Only the first 100 matches are returned, because the result is a single page
   * of size 100. The type set is a non-empty constant, so the query always runs and the empty-list
   * return is not reached.
   */
  @Nonnull
  public Iterable<Invoice> closingInvoices(@NonNull final Iterable<Quotation> quotations) {

    final Set<EInvoiceType> selectableInvoiceTypes = ImmutableSet.of(EInvoiceType.PARTIAL_INVOICE);
    if (!Iterables.isEmpty(selectableInvoiceTypes)) {

            final ImmutableList.Builder<Specification<Invoice>> specsBuilder = ImmutableList.builder();

            InvoiceSpecifications.entityStateIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);
            InvoiceSpecifications.invoiceStateIn(ImmutableSet.of(EInvoiceState.ACCOUNTED)).ifPresent(specsBuilder::add);
            InvoiceSpecifications.quotationNumberIn(quotations).ifPresent(specsBuilder::add);
            InvoiceSpecifications.invoiceTypesIn(selectableInvoiceTypes).ifPresent(specsBuilder::add);
            InvoiceSpecifications.flagClosed(false).ifPresent(specsBuilder::add);

            final ImmutableList<Specification<Invoice>> specs = specsBuilder.build();
            final Sort sort = this.sortBy(EInvoiceSortOption.INVOICE_NUMBER_ASC);
            final PageRequest pageRequest = PageRequest.of(0, 100, sort);
            final Specification<Invoice> conjunction = conjunction(identity(true), specs);
            return this.repository.findAll(conjunction, pageRequest);
    }

    return ImmutableList.of();
  }

  /**
   * Like closingInvoices, but for FINAL_INVOICE rows, and it also requires an invoice date on or
   * after minDateToValidate. Range.atLeast makes that bound inclusive. At most the first 100
   * matches are returned.
   */
  @Nonnull
  public Iterable<Invoice> finalInvoices(@NonNull final Iterable<Quotation> quotations, @NonNull final LocalDate minDateToValidate) {

    final Set<EInvoiceType> selectableInvoiceTypes = ImmutableSet.of(EInvoiceType.FINAL_INVOICE);
    if (!Iterables.isEmpty(selectableInvoiceTypes)) {

            final ImmutableList.Builder<Specification<Invoice>> specsBuilder = ImmutableList.builder();

            InvoiceSpecifications.entityStateIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);
            InvoiceSpecifications.invoiceStateIn(ImmutableSet.of(EInvoiceState.ACCOUNTED)).ifPresent(specsBuilder::add);
            InvoiceSpecifications.quotationNumberIn(quotations).ifPresent(specsBuilder::add);
            InvoiceSpecifications.invoiceTypesIn(selectableInvoiceTypes).ifPresent(specsBuilder::add);
            InvoiceSpecifications.flagClosed(false).ifPresent(specsBuilder::add);
            InvoiceSpecifications.invoiceDateBetween(Range.atLeast(minDateToValidate)).ifPresent(specsBuilder::add);

            final ImmutableList<Specification<Invoice>> specs = specsBuilder.build();
            final Sort sort = this.sortBy(EInvoiceSortOption.INVOICE_NUMBER_ASC);
            final PageRequest pageRequest = PageRequest.of(0, 100, sort);
            final Specification<Invoice> conjunction = conjunction(identity(true), specs);
            return this.repository.findAll(conjunction, pageRequest);
    }

    return ImmutableList.of();
  }

  /**
   * Turns two optional bounds into a Range. Both set gives closed [from, to], and Range.closed
   * throws IllegalArgumentException when from is after to. Only from gives atLeast, only to gives
   * atMost, and neither gives all(). The parameter names say invoice date, but every date filter
   * in page uses this method.
   */
  @Nonnull
  private Range<LocalDate> dateRange(
    @Nullable final LocalDate invoiceDateFrom, @Nullable final LocalDate invoiceDateTo
  ) {
    final Range<LocalDate> invoiceDateRange;
    if (null != invoiceDateFrom && null != invoiceDateTo) {
      invoiceDateRange = Range.closed(invoiceDateFrom, invoiceDateTo);
    } else if (null != invoiceDateFrom) {
      invoiceDateRange = Range.atLeast(invoiceDateFrom);
    } else if (null != invoiceDateTo) {
      invoiceDateRange = Range.atMost(invoiceDateTo);
    } else {
      invoiceDateRange = Range.all();
    }
    return invoiceDateRange;
  }

  /**
   * Maps a sort option to entity property names; INVOICE_NUMBER_ASC, for example, sorts by
   * invoiceNumber ascending. Any option not listed falls back to descending id, so the newest ids
   * come first.
   */
  @Nonnull
  private Sort sortBy(@NonNull final EInvoiceSortOption invoiceSortOption) {
    final Sort sort;
    switch (invoiceSortOption) {
      case INVOICE_DATE_ASC -> sort = Sort.by(Sort.Order.asc("invoiceDate"));
      case INVOICE_DATE_DESC -> sort = Sort.by(Sort.Order.desc("invoiceDate"));
      case INVOICE_NUMBER_ASC -> sort = Sort.by(Sort.Order.asc("invoiceNumber"));
      default -> sort = Sort.by(Sort.Order.desc("id"));
    }
    return sort;
  }

  /**
   * Only NOT_EXPORTED counts as pending when selecting invoices for the DMS, company-group and
   * store exports.
   */
  private static final Set<EInvoiceExportState> NOT_EXPORTED_INVOICE_EXPORT_STATES = ImmutableSet.of(EInvoiceExportState.NOT_EXPORTED);

  /**
   * Selects up to amount invoices still NOT_EXPORTED with the given types and states, oldest
   * updatedOn first, with id breaking ties so batches come in a stable order. PageRequest.of
   * throws if amount is below 1.
   */
  @Nonnull
  public Iterable<Invoice> notExportedToDMS(
    @NonNull final Set<EInvoiceState> dmsPushInvoiceStates,
    @NonNull final Set<EInvoiceType> dmsPushInvoiceTypes,
    final int amount
  ) {
    final PageRequest pageable = PageRequest.of(0, amount, Sort.by(Sort.Direction.ASC, "updatedOn", "id"));
    return this.repository.notExportedToDMS(NOT_EXPORTED_INVOICE_EXPORT_STATES, dmsPushInvoiceTypes, dmsPushInvoiceStates, pageable);
  }

  /**
   * Company-group counterpart of notExportedToDMS, with the same pending state, ordering and
   * amount limit.
   */
  @Nonnull
  public Iterable<Invoice> notExportedToDMSCompanyGroup(
    @NonNull final Set<EInvoiceState> dmsPushInvoiceStates,
    @NonNull final Set<EInvoiceType> dmsPushInvoiceTypes,
    final int amount
  ) {
    final PageRequest pageable = PageRequest.of(0, amount, Sort.by(Sort.Direction.ASC, "updatedOn", "id"));
    return this.repository.notExportedToDMSCompanyGroup(NOT_EXPORTED_INVOICE_EXPORT_STATES, dmsPushInvoiceTypes, dmsPushInvoiceStates, pageable);
  }

  /**
   * File-store counterpart of notExportedToDMS, with the same pending state, ordering and amount
   * limit.
   */
  @Nonnull
  public Iterable<Invoice> notExportedToStore(
    @NonNull final Set<EInvoiceState> storePushInvoiceStates,
    @NonNull final Set<EInvoiceType> storePushInvoiceTypes,
    final int amount
  ) {
    final PageRequest pageable = PageRequest.of(0, amount, Sort.by(Sort.Direction.ASC, "updatedOn", "id"));
    return this.repository.notExportedToStore(NOT_EXPORTED_INVOICE_EXPORT_STATES, storePushInvoiceTypes, storePushInvoiceStates, pageable);
  }

  /**
   * Builds the LIKE pattern from the prefix; "%%" in the format string yields a literal percent,
   * so prefix "RE" becomes "RE/%". The repository query then finds a hole for that prefix.
   */
  @Nonnull
  public Optional<Long> findHolesWithPrefixLength1(@NonNull final String invoicePrefix) {
    final String invoicePrefixPattern = String.format("%s/%%", invoicePrefix);
    return this.repository.findHolesWithPrefixLength1(invoicePrefixPattern);
  }

  /**
   * Same pattern as findHolesWithPrefixLength1, passed to the repository's length-2 variant.
   */
  @Nonnull
  public Optional<Long> findHolesWithPrefixLength2(@NonNull final String invoicePrefix) {
    final String invoicePrefixPattern = String.format("%s/%%", invoicePrefix);
    return this.repository.findHolesWithPrefixLength2(invoicePrefixPattern);
  }

  public int count(@NonNull final TaxKey taxKey) {
    return this.repository.countByFinanceTaxKey(taxKey);
  }

  /**
   * Lists non-deleted invoices of the given stages that are still IN_ACCOUNTING, in invoice number
   * order. Only the first page of 100 is returned.
   */
  @Nonnull
  public Page<Invoice> notAccounted(@NonNull final Iterable<Quotation> stages) {

    final ImmutableList.Builder<Specification<Invoice>> specsBuilder = ImmutableList.builder();

    InvoiceSpecifications.stageIn(ImmutableSet.copyOf(stages)).ifPresent(specsBuilder::add);
    InvoiceSpecifications.invoiceStateIn(ImmutableSet.of(EInvoiceState.IN_ACCOUNTING)).ifPresent(specsBuilder::add);
    InvoiceSpecifications.entityStateIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);

    final ImmutableList<Specification<Invoice>> specs = specsBuilder.build();
    final Sort sort = this.sortBy(EInvoiceSortOption.INVOICE_NUMBER_ASC);
    final PageRequest pageRequest = PageRequest.of(0, 100, sort);
    final Specification<Invoice> conjunction = conjunction(identity(true), specs);
    return this.repository.findAll(conjunction, pageRequest);
  }

  /**
   * Lists non-deleted, not-closed partial invoices of the given stages that are ACCOUNTED or
   * IN_ACCOUNTING, in invoice number order. Only the first page of 100 is returned.
   */
  @Nonnull
  public Page<Invoice> partialWithoutFinal(@NonNull final Iterable<Quotation> stages) {

    final ImmutableList.Builder<Specification<Invoice>> specsBuilder = ImmutableList.builder();

    InvoiceSpecifications.entityStateIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);
    InvoiceSpecifications.stageIn(ImmutableSet.copyOf(stages)).ifPresent(specsBuilder::add);
    InvoiceSpecifications.invoiceStateIn(ImmutableSet.of(
      EInvoiceState.ACCOUNTED, EInvoiceState.IN_ACCOUNTING
    )).ifPresent(specsBuilder::add);
    InvoiceSpecifications.invoiceTypeIn(ImmutableSet.of(EInvoiceType.PARTIAL_INVOICE)).ifPresent(specsBuilder::add);
    InvoiceSpecifications.notClosed().ifPresent(specsBuilder::add);

    final ImmutableList<Specification<Invoice>> specs = specsBuilder.build();
    final Sort sort = this.sortBy(EInvoiceSortOption.INVOICE_NUMBER_ASC);
    final PageRequest pageRequest = PageRequest.of(0, 100, sort);
    final Specification<Invoice> conjunction = conjunction(identity(true), specs);
    return this.repository.findAll(conjunction, pageRequest);
  }

  /**
   * Matches invoices of the given stages that are IN_ACCOUNTING, or ACCOUNTED with an invoice date
   * strictly after referenceDate. Range.greaterThan excludes an invoice dated exactly on the
   * reference date. Deleted entities are excluded, and only the first 100 matches by invoice
   * number are returned.
   */
  @Nonnull
  public Page<Invoice> invoiceWithDateGreaterThanOrInAccounting(@NonNull final Iterable<Quotation> stages, @NonNull final LocalDate referenceDate) {

    final ImmutableList.Builder<Specification<Invoice>> specsBuilder = ImmutableList.builder();

    InvoiceSpecifications.stageIn(ImmutableSet.copyOf(stages)).ifPresent(specsBuilder::add);
    // orElseThrow fails with NoSuchElementException if a helper returns no specification; with
    // these fixed, non-empty arguments the code expects all three to be present.
    final Specification<Invoice> inAccountingInvoiceStateSpec = InvoiceSpecifications.invoiceStateIn(
      ImmutableSet.of(EInvoiceState.IN_ACCOUNTING)
    ).orElseThrow();
    final Specification<Invoice> accountedInvoiceStateSpec = InvoiceSpecifications.invoiceStateIn(
      ImmutableSet.of(EInvoiceState.ACCOUNTED)
    ).orElseThrow();
    final Specification<Invoice> invoiceDateSpec = InvoiceSpecifications.invoiceDateBetween(
      Range.greaterThan(referenceDate)
    ).orElseThrow();

    // Builds (ACCOUNTED and date after reference) or IN_ACCOUNTING. This is one spec in the list,
    // so the outer conjunction ANDs it with the stage and entity-state filters.
    final Specification<Invoice> disjunction = (accountedInvoiceStateSpec.and(invoiceDateSpec)
                                                                         .or(inAccountingInvoiceStateSpec));
    specsBuilder.add(disjunction);
    InvoiceSpecifications.entityStateIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);

    final ImmutableList<Specification<Invoice>> specs = specsBuilder.build();
    final Sort sort = this.sortBy(EInvoiceSortOption.INVOICE_NUMBER_ASC);
    final PageRequest pageRequest = PageRequest.of(0, 100, sort);
    final Specification<Invoice> conjunction = conjunction(identity(true), specs);
    return this.repository.findAll(conjunction, pageRequest);
  }

  /**
   * Sums totalValueNet of ACCOUNTED invoices for one stage, grouped by invoice date truncated to
   * the month, giving one row per month. This query uses only these two predicates and does not
   * filter on entity state. If neither predicate is present, criteriaBuilder.and with no arguments
   * is always true.
   */
  @Nonnull
  public Iterable<ReportDateBigDecimal> valueOverallOverTime(@NonNull final Long stageId) {

    final CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();
    final CriteriaQuery<ReportDateBigDecimal> fetchQuery = criteriaBuilder.createQuery(ReportDateBigDecimal.class);

    final Root<Invoice> fetchRoot = fetchQuery.from(Invoice.class);
    // The left join exposes the quotation to the stage predicate, which is applied to the join
    // instead of the invoice root.
    final Join<Invoice, Quotation> quotationJoin = fetchRoot.join("quotation", JoinType.LEFT);

    final ImmutableList.Builder<Predicate> predicatesBuilder = ImmutableList.builder();

    InvoiceRepository.InvoiceSpecifications.stageIn(quotationJoin, ImmutableSet.of(stageId)).ifPresent(predicatesBuilder::add);
    InvoiceRepository.InvoiceSpecifications.invoiceStateIn(fetchRoot, ImmutableSet.of(EInvoiceState.ACCOUNTED)).ifPresent(predicatesBuilder::add);

    final ImmutableList<Predicate> predicates = predicatesBuilder.build();
    final Predicate predicate = criteriaBuilder.and(predicates.toArray(Predicate[]::new));

    // The same truncated expression is selected and grouped by, so each result row's date is the
    // month key of its sum.
    final Expression<LocalDate> invoiceDateMM = BaseRepository.truncToMonth(criteriaBuilder, fetchRoot.get("invoiceDate"));
    // multiselect with a ReportDateBigDecimal result makes the JPA provider build each row through
    // a constructor taking the month date and the summed value.
    final CriteriaQuery<ReportDateBigDecimal> amountPriceWageQuery = fetchQuery.multiselect(
      invoiceDateMM,
      criteriaBuilder.sum(fetchRoot.get("totalValueNet"))
    ).where(predicate).groupBy(invoiceDateMM);

    final TypedQuery<ReportDateBigDecimal> query = this.em.createQuery(amountPriceWageQuery);
    return query.getResultList();
  }

  /**
   * Returns empty instead of throwing when no invoice has this number.
   */
  @Nonnull
  public Optional<Invoice> byInvoiceNumberNotFailing(@NonNull final String invoiceNumber) {
    return this.repository.findByInvoiceNumber(invoiceNumber);
  }

  /**
   * Checks whether any invoice is UNKNOWN or NOT_INDEXED by reading a single-row page and testing
   * whether it is empty.
   */
  public boolean dirty() {
    return !this.repository.findAllUnIndexed(
      ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED),
      PageRequest.of(0, 1)
    ).isEmpty();
  }

  /**
   * Returns up to max unindexed invoices, oldest updatedOn first and then by id, so repeated calls
   * with markIndexed in between work through the backlog in order.
   */
  @Nonnull
  public Iterable<Invoice> dirtyPage(final int max) {
    return this.repository.findAllUnIndexed(
      ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED),
      PageRequest.of(0, max, Sort.by(Sort.Direction.ASC, new String[]{"updatedOn", "id"}))
    );
  }

  /**
   * Sets INDEXED for the ids of the processed invoices and returns the number the repository
   * reports as updated. Null ids are dropped first, and duplicate entries collapse in the set.
   */
  public int markIndexed(@NonNull final Iterable<Invoice> itemsProcessed) {
    final ImmutableSet<Long> invoiceIds = StreamSupport.stream(itemsProcessed.spliterator(), false).map(Invoice::getId)
                                                       .filter(
                                                         Objects::nonNull
                                                       )
                                                       .collect(ImmutableSet.toImmutableSet());
    return this.repository.updateSearchIndexState(ESearchIndexState.INDEXED, invoiceIds);
  }

  /**
   * Records a file-store export in the row and on the entity. Unboxing the id to long throws
   * NullPointerException for an invoice that has no id yet. Unlike the reset overload below, this
   * one leaves the entity's search index state unchanged.
   */
  @Nonnull
  public Invoice patchFileStore(
    @NonNull final Invoice invoice,
    @NonNull final LocalDateTime exportDateTime,
    @NonNull final String fullPath,
    @NonNull final EInvoiceExportState invoiceExportState
  ) {
    final long invoiceId = invoice.getId();
    this.repository.patchFileStore(invoiceId, exportDateTime, fullPath, invoiceExportState);

    invoice.setFileStoreExportState(invoiceExportState);
    invoice.setFileStoreExportedOn(exportDateTime);
    invoice.setFileStoreExportedToPath(fullPath);
    return invoice;
  }

  /**
   * Resets the file-store export fields: no export time, empty path and the given state. It also
   * marks the in-memory entity NOT_INDEXED.
   */
  @Nonnull
  public Invoice patchFileStore(
    @NonNull final Invoice invoice,
    @NonNull final EInvoiceExportState invoiceExportState
  ) {

    final long invoiceId = invoice.getId();
    this.repository.patchFileStore(invoiceId, null, "", invoiceExportState);

    invoice.setFileStoreExportState(invoiceExportState);
    invoice.setFileStoreExportedOn(null);
    invoice.setFileStoreExportedToPath("");
    invoice.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return invoice;
  }

  /**
   * Records a DMS export (who, when, path, exported net value and state) in the row, mirrors it on
   * the entity, and marks the entity NOT_INDEXED.
   */
  @Nonnull
  public Invoice patchDMSStore(
    @NonNull final Invoice invoice,
    @NonNull final User exportedBy,
    @NonNull final LocalDateTime exportedOn,
    @NonNull final String exportedToPath,
    @NonNull final BigDecimal financeValueOverallNet,
    @NonNull final EInvoiceExportState dmsExportState
  ) {
    final long invoiceId = invoice.getId();
    this.repository.patchDMSStore(invoiceId, exportedOn, exportedBy, exportedToPath, financeValueOverallNet, dmsExportState);

    invoice.setDmsExportedBy(exportedBy);
    invoice.setDmsExportedOn(exportedOn);
    invoice.setDmsExportedToPath(exportedToPath);
    invoice.setDmsExportedValue(financeValueOverallNet);
    invoice.setDmsExportState(dmsExportState);
    invoice.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return invoice;
  }

  /**
   * Records a company-group DMS export. Only the time, path and state are written to the row and
   * copied to the entity; the entity is marked NOT_INDEXED.
   */
  @Nonnull
  public Invoice patchDMSCompanyGroupStore(
    @NonNull final Invoice invoice,
    @NonNull final User exportedBy,
    @NonNull final LocalDateTime exportedOn,
    @NonNull final String exportedToPath,
    @NonNull final BigDecimal financeValueOverallNet,
    @NonNull final EInvoiceExportState dmsExportState
  ) {
    final long invoiceId = invoice.getId();
    this.repository.patchDMSCompanyGroupStore(invoiceId, exportedOn, exportedToPath, dmsExportState);

    invoice.setDmsCompanyGroupExportedOn(exportedOn);
    invoice.setDmsCompanyGroupExportedToPath(exportedToPath);
    invoice.setDmsCompanyGroupExportState(dmsExportState);
    invoice.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return invoice;
  }
  
  /**
   * Clears the DMS export fields, setting user, time and value to null and the path to empty, and
   * applies the given state in the row and on the entity.
   */
  @Nonnull
  public Invoice patchDMSStore(
    @NonNull final Invoice invoice,
    @NonNull final EInvoiceExportState dmsExportState
  ) {

    final long invoiceId = invoice.getId();
    this.repository.patchDMSStore(invoiceId, null, null, "", null, dmsExportState);

    invoice.setDmsExportedBy(null);
    invoice.setDmsExportedOn(null);
    invoice.setDmsExportedToPath("");
    invoice.setDmsExportedValue(null);
    invoice.setDmsExportState(dmsExportState);
    invoice.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return invoice;
  }

  /**
   * Clears the company-group DMS export time and path and applies the given state in the row and
   * on the entity, marking the entity NOT_INDEXED.
   */
  @Nonnull
  public Invoice patchDMSCompanyGroupStore(
    @NonNull final Invoice invoice,
    @NonNull final EInvoiceExportState dmsExportState
  ) {

    final long invoiceId = invoice.getId();
    this.repository.patchDMSCompanyGroupStore(invoiceId, null, "", dmsExportState);

    invoice.setDmsCompanyGroupExportedOn(null);
    invoice.setDmsCompanyGroupExportedToPath("");
    invoice.setDmsCompanyGroupExportState(dmsExportState);
    invoice.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
    return invoice;
  }

}
