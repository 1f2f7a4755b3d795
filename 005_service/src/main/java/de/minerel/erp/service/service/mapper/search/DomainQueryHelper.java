/*
 * Builds Lucene queries for an index whose entries carry a document type: customers, entities,
 * invoices, measurements, stages, sub-projects and users. Each public search method starts a
 * BooleanQuery with that type's document-type query as a FILTER. It turns the raw string into
 * lowercased, deduplicated terms via standardTerms and adds the query fullTextQuery builds over
 * the type's field list. It then adds optional FILTER clauses for states, ids and date ranges. The
 * terms and the finished Lucene query are returned together as a PreparedQuery. The only instance
 * state is the injected analyzer, which normalize applies to every term per field.
 */
package de.minerel.erp.service.service.mapper.search;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.EStringSearchFilterType;
import de.minerel.erp.service.model.internal.StringSearchFilter;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EEntityIndexField;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.ESubProjectIndexField;
import de.minerel.erp.service.model.search.EUserIndexField;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.PreparedQuery;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DomainQueryHelper {

    private static final Logger log = LogManager.getLogger(DomainQueryHelper.class);
    /**
     * Boosts for the two alternatives fullTextQuery builds per term and field: an exact term match
     * weighs 2.5 and a prefix match 0.9. An exact hit also satisfies the prefix clause, so an
     * indexed "müller" queried with "müller" matches both boosted clauses, while "müllerstraße"
     * matches only the 0.9 one.
     */
    private static final float EXACT_MULTIPLIER = 2.5f;
    private static final float PREFIX_MULTIPLIER = 0.9f;
    private static final float WILDCARD_MULTIPLIER = 0.5f;

    /**
     * Analyzer picked by the bean qualifier "indexAnalyzer"; it is used only in normalize, to
     * prepare each query term per field name before term and prefix queries are built from it.
     */
    private final Analyzer indexAnalyzer;

    @Autowired
    public DomainQueryHelper(@Qualifier("indexAnalyzer") final Analyzer indexAnalyzer) {
        this.indexAnalyzer = indexAnalyzer;
    }

    /**
     * Static document-type filters, one per entry type, all delegating to
     * InternalQueryHelper.documentTypeQuery. The search methods below add them as the first FILTER
     * clause, so full-text and state clauses are only evaluated against entries of the requested
     * type.
     */
    @Nonnull
    public static TermQuery customerQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.CUSTOMER);
    }

    @Nonnull
    public static TermQuery entityQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.ENTITY);
    }

    @Nonnull
    public static TermQuery invoiceQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.INVOICE);
    }

    @Nonnull
    public static TermQuery measurementQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.MEASUREMENT);
    }

    @Nonnull
    public static TermQuery stagesQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.STAGE);
    }

    @Nonnull
    public static TermQuery subProjectQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.SUB_PROJECT);
    }

    @Nonnull
    public static TermQuery usersQuery() {
        return InternalQueryHelper.documentTypeQuery(EIndexEntryType.USER);
    }

    /**
     * Customer search. FILTER clauses must all match and add nothing to the score, so the result
     * is the intersection of document type, full-text match of every term, and a customer-state
     * terms query when one is built. States are matched by Enum.name(), so renaming an enum
     * constant changes which indexed entries match.
     */
    @Nonnull
    public PreparedQuery customers(@NonNull final String query, @NonNull final Iterable<ECustomerState> customerStates) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = customerQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);
        final Query fullTextQuery = fullTextQuery(ECustomerIndexField.CUSTOMER__FULLTEXT_QUERY_FIELDS, standardTerms);

        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        final ImmutableSet<String> customerStateValues = Streams.stream(customerStates)
                                                                .map(Enum::name)
                                                                .collect(ImmutableSet.toImmutableSet());

        // When customerStatesFilter returns an empty Optional, no state clause is added and the
        // state does not restrict the result.
        customerStatesFilter(customerStateValues).ifPresent(
                item -> builder.add(item, BooleanClause.Occur.FILTER));

        final BooleanQuery luceneQuery = builder.build();

        // The normalized term set, not the raw string, goes into PreparedQuery, so callers get
        // exactly the lowercased, deduplicated terms that were queried.
        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * Entity search, built like customers but filtering on ENTITY__QENTITY_STATE with the
     * EQEntityState constant names.
     */
    @Nonnull
    public PreparedQuery entities(@NonNull final String query, @NonNull final Iterable<EQEntityState> states) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = entityQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);
        final Query fullTextQuery = fullTextQuery(EEntityIndexField.ENTITY__FULLTEXT_QUERY_FIELDS, standardTerms);

        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        final ImmutableSet<String> stateValues = Streams.stream(states)
                                                        .map(Enum::name)
                                                        .collect(ImmutableSet.toImmutableSet());

        qEntityStatesFilter(stateValues).ifPresent(item -> builder.add(item, BooleanClause.Occur.FILTER));

        final BooleanQuery luceneQuery = builder.build();

        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * Measurement search limited by measurement state and assigned user. User ids become decimal
     * strings via toString, so the assigned-user field is matched as text terms; id 42 becomes the
     * term "42". Each filter that is built narrows the result further.
     */
    @Nonnull
    public PreparedQuery measurements(@NonNull final String query,
                                      @NonNull final Iterable<Long> assignedUserIds,
                                      @NonNull final Iterable<EMeasurementState> measurementStates) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = measurementQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);
        final Query fullTextQuery = fullTextQuery(EMeasurementIndexField.MEASUREMENT__FULLTEXT_QUERY_FIELDS,
                                                  standardTerms);

        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        final ImmutableSet<String> measurementStateValues = Streams.stream(measurementStates)
                                                                   .map(Enum::name)
                                                                   .collect(ImmutableSet.toImmutableSet());

        measurementStatesFilter(measurementStateValues).ifPresent(
                item -> builder.add(item, BooleanClause.Occur.FILTER));

        final ImmutableSet<String> assignedUserIdStrings = Streams.stream(assignedUserIds)
                                                                  .map(Object::toString)
                                                                  .collect(ImmutableSet.toImmutableSet());

        InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_ID,
                                       assignedUserIdStrings)
                           .ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        final BooleanQuery luceneQuery = builder.build();
        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * Full measurement search. Every restriction is an independent FILTER, so adding one can only
     * shrink the result. Null dates leave their criterion out, and empty iterables add a clause
     * only if InternalQueryHelper.termsQuery builds one. The user restriction has two modes: a
     * non-empty myMeasurementUserIds takes precedence, and assignedUserIds is then not used at
     * all.
     */
    @Nonnull
    @SuppressWarnings({ "java:S3776", "java:S107" })
    public PreparedQuery measurements(@NonNull final String query,
                                      @NonNull final Iterable<EMeasurementState> measurementStates,
                                      @NonNull final Iterable<EntityState> entityStates,
                                      @NonNull final Iterable<Long> myMeasurementUserIds,
                                      @NonNull final Iterable<Long> assignedUserIds,
                                      @NonNull final Iterable<Long> stageIds,
                                      @NonNull final Iterable<String> filterPsxConstructionSiteReferenceIds,
                                      @NonNull final Iterable<String> filterPsxReleaseOrderReferenceIds,
                                      @NonNull final CostCenterFilter costCenterFilter,
                                      @NonNull final StringSearchFilter positionFilter,
                                      @Nullable final LocalDate accountingMonth,
                                      @Nullable final LocalDate projectExecutionStart,
                                      @Nullable final LocalDate projectExecutionEnd,
                                      final long recentSinceEpochSecond) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(measurementQuery(), BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);
        builder.add(fullTextQuery(EMeasurementIndexField.MEASUREMENT__FULLTEXT_QUERY_FIELDS, standardTerms),
                    BooleanClause.Occur.FILTER);

        final ImmutableSet<String> measurementStateValues = Streams.stream(measurementStates)
                                                                   .map(Enum::name)
                                                                   .collect(ImmutableSet.toImmutableSet());

        measurementStatesFilter(measurementStateValues).ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        // Entity states are matched on the measurement's own MEASUREMENT__ENTITY_STATE field by
        // constant name, separately from the measurement state filter above.
        final ImmutableSet<String> entityStateValues = Streams.stream(entityStates)
                                                              .map(Enum::name)
                                                              .collect(ImmutableSet.toImmutableSet());

        InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__ENTITY_STATE,
                                       entityStateValues)
                           .ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        // Reference ids are passed to termsQuery as given, without the lowercasing applied below
        // to the cost center and position values.
        final ImmutableSet<String> psxConstructionSiteReferenceIds = Streams.stream(
                                                                                    filterPsxConstructionSiteReferenceIds)
                                                                            .collect(ImmutableSet.toImmutableSet());

        InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__PSX_CS_REFERENCE_ID,
                                       psxConstructionSiteReferenceIds)
                           .ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        final ImmutableSet<String> psxReleaseOrderReferenceIds = Streams.stream(
                                                                                filterPsxReleaseOrderReferenceIds)
                                                                        .collect(ImmutableSet.toImmutableSet());

        InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__PSX_RO_REFERENCE_ID,
                                       psxReleaseOrderReferenceIds)
                           .ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        // With own-user ids, an entry passes if any of those users is its assigned user or its
        // creator. Both term sets sit as SHOULD clauses in a nested query that requires at least
        // one match, and that nested query is a single FILTER. Example: ids {7} keep an entry
        // assigned to user 9 but created by user 7.
        if (!Iterables.isEmpty(myMeasurementUserIds)) {

            final ImmutableSet<String> userIdStrs = Streams.stream(myMeasurementUserIds)
                                                           .map(Object::toString)
                                                           .collect(ImmutableSet.toImmutableSet());

            final BooleanQuery.Builder myMeasurementsBuilder = new BooleanQuery.Builder()
                    .setMinimumNumberShouldMatch(1);

            InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_ID,
                                           userIdStrs)
                               .ifPresent(q -> myMeasurementsBuilder.add(q, BooleanClause.Occur.SHOULD));

            InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__CREATED_BY_USER_ID,
                                           userIdStrs)
                               .ifPresent(q -> myMeasurementsBuilder.add(q, BooleanClause.Occur.SHOULD));

            builder.add(myMeasurementsBuilder.build(), BooleanClause.Occur.FILTER);
        } else {
            // Without own-user ids the plain assigned-user filter applies, so an entry must be
            // assigned to one of the given ids.
            final ImmutableSet<String> assignedUserIdStrs = Streams.stream(assignedUserIds)
                                                                   .map(Object::toString)
                                                                   .collect(ImmutableSet.toImmutableSet());

            InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_ID,
                                           assignedUserIdStrs)
                               .ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));
        }

        // Stage ids become decimal strings like user ids and are matched as terms on
        // MEASUREMENT__STAGE_ID; invoices instead match stage ids as LongPoint values.
        final ImmutableSet<String> stageIdStrs = Streams.stream(stageIds)
                                                        .map(Object::toString)
                                                        .collect(ImmutableSet.toImmutableSet());

        InternalQueryHelper.termsQuery(EMeasurementIndexField.MEASUREMENT__STAGE_ID, stageIdStrs)
                           .ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        // Cost center: ALL adds nothing, and EQ requires the lowercased cost center as an exact
        // term. Every other filter type falls to a prefix query, so "ab" then also matches "abc1".
        if (costCenterFilter.getCostCenterFilterType() != ECostCenterFilterType.ALL) {
            final String cc = StringUtils.lowerCase(costCenterFilter.getCostCenter());
            if (costCenterFilter.getCostCenterFilterType() == ECostCenterFilterType.EQ) {
                builder.add(InternalQueryHelper.termQuery(
                                    EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_COST_CENTER,
                                    cc),
                            BooleanClause.Occur.FILTER);
            } else {
                builder.add(InternalQueryHelper.prefixQuery(
                                    EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_COST_CENTER,
                                    cc),
                            BooleanClause.Occur.FILTER);
            }
        }

        // Position filter: the lowercased value must match the position number or the position
        // short text, since one of the two SHOULD clauses is required. A blank value adds no
        // clause even when the type isn't ALL. EQ uses exact terms, STARTS_WITH uses prefixes, and
        // any other type uses wildcard queries built from the value.
        if (positionFilter.getStringSearchFilterType() != EStringSearchFilterType.ALL) {
            final String positionValue = StringUtils.lowerCase(positionFilter.getValue());
            if (StringUtils.isNotBlank(positionValue)) {
                final BooleanQuery.Builder positionQueryBuilder = new BooleanQuery.Builder().setMinimumNumberShouldMatch(
                        1);
                switch (positionFilter.getStringSearchFilterType()) {
                    case EQ -> {
                        positionQueryBuilder.add(
                                InternalQueryHelper.termQuery(EMeasurementIndexField.MEASUREMENT__POSITION_NUMBER,
                                                              positionValue), BooleanClause.Occur.SHOULD);
                        positionQueryBuilder.add(
                                InternalQueryHelper.termQuery(
                                        EMeasurementIndexField.MEASUREMENT__POSITION_SHORT_TEXT, positionValue),
                                BooleanClause.Occur.SHOULD);
                    }
                    case STARTS_WITH -> {
                        positionQueryBuilder.add(
                                InternalQueryHelper.prefixQuery(EMeasurementIndexField.MEASUREMENT__POSITION_NUMBER,
                                                                positionValue), BooleanClause.Occur.SHOULD);
                        positionQueryBuilder.add(
                                InternalQueryHelper.prefixQuery(
                                        EMeasurementIndexField.MEASUREMENT__POSITION_SHORT_TEXT, positionValue),
                                BooleanClause.Occur.SHOULD);
                    }
                    default -> {
                        positionQueryBuilder.add(
                                InternalQueryHelper.wildCardQuery(EMeasurementIndexField.MEASUREMENT__POSITION_NUMBER,
                                                                  positionValue), BooleanClause.Occur.SHOULD);
                        positionQueryBuilder.add(
                                InternalQueryHelper.wildCardQuery(
                                        EMeasurementIndexField.MEASUREMENT__POSITION_SHORT_TEXT, positionValue),
                                BooleanClause.Occur.SHOULD);
                    }
                }
                builder.add(positionQueryBuilder.build(), BooleanClause.Occur.FILTER);
            }
        }

        // Dates are LongPoint epoch days, so LocalDate.toEpochDay is compared. The accounting
        // month is an exact match on one day, so the caller must pass the same day value that is
        // indexed for that month.
        if (null != accountingMonth) {
            builder.add(LongPoint.newExactQuery(EMeasurementIndexField.MEASUREMENT__ACCOUNTING_MONTH.fieldName(),
                                                accountingMonth.toEpochDay()),
                        BooleanClause.Occur.FILTER);
        }

        // The two execution bounds test overlap, not containment: the start bound is compared to
        // the END date (end >= start) and the end bound to the START date (start <= end). With
        // start day 100 and end day 130, a measurement running from day 90 to day 110 passes, and
        // one from day 131 to day 140 does not. LongPoint ranges include both ends.
        if (null != projectExecutionStart) {
            builder.add(LongPoint.newRangeQuery(
                                EMeasurementIndexField.MEASUREMENT__PROJECT_EXECUTION_END_DATE.fieldName(),
                                projectExecutionStart.toEpochDay(),
                                Long.MAX_VALUE),
                        BooleanClause.Occur.FILTER);
        }

        if (null != projectExecutionEnd) {
            builder.add(LongPoint.newRangeQuery(
                                EMeasurementIndexField.MEASUREMENT__PROJECT_EXECUTION_START_DATE.fieldName(),
                                Long.MIN_VALUE,
                                projectExecutionEnd.toEpochDay()),
                        BooleanClause.Occur.FILTER);
        }

        // Long.MIN_VALUE disables the recency filter; any other value keeps entries whose
        // updated-on epoch second is at or after it.
        if (recentSinceEpochSecond > Long.MIN_VALUE) {
            builder.add(LongPoint.newRangeQuery(EMeasurementIndexField.MEASUREMENT__UPDATED_ON_EPOCH.fieldName(),
                                                recentSinceEpochSecond,
                                                Long.MAX_VALUE),
                        BooleanClause.Occur.FILTER);
        }

        return PreparedQuery.of(standardTerms, builder.build());
    }

    /**
     * Invoice search by state only, built like customers.
     */
    @Nonnull
    public PreparedQuery invoices(@NonNull final String query, @NonNull final Iterable<EInvoiceState> invoiceStates) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = invoiceQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);
        final Query fullTextQuery = fullTextQuery(EInvoiceIndexField.INVOICE__FULLTEXT_QUERY_FIELDS,
                                                  standardTerms);

        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        final ImmutableSet<String> invoiceStateValues = Streams.stream(invoiceStates)
                                                               .map(Enum::name)
                                                               .collect(ImmutableSet.toImmutableSet());

        invoiceStatesFilter(invoiceStateValues).ifPresent(item -> builder.add(item, BooleanClause.Occur.FILTER));

        final BooleanQuery luceneQuery = builder.build();
        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * Full invoice search. Date inputs are paired into inclusive ranges, and a missing bound
     * becomes Long.MIN_VALUE or Long.MAX_VALUE so one-sided ranges work; a pair with both ends
     * null adds nothing. Stage and responsible-user ids are LongPoint set queries, unlike the
     * string terms used for measurements. filterER2Downloaded is a Boolean whose null means no
     * restriction.
     */
    @Nonnull
    @SuppressWarnings({ "java:S3776", "java:S107" })
    public PreparedQuery invoices(@NonNull final String query,
                                  @NonNull final Iterable<EInvoiceState> invoiceStates,
                                  @NonNull final Iterable<EInvoiceType> invoiceTypes,
                                  @NonNull final Iterable<Long> stageIds,
                                  @NonNull final Iterable<Long> primaryResponsibleUserIds,
                                  @Nullable final LocalDate invoiceDateFrom,
                                  @Nullable final LocalDate invoiceDateTo,
                                  @Nullable final LocalDate postingDateFrom,
                                  @Nullable final LocalDate postingDateTo,
                                  @Nullable final LocalDate cancellationDatePeriodFrom,
                                  @Nullable final LocalDate cancellationDatePeriodTo,
                                  @Nullable final LocalDate updatedOnFrom,
                                  @Nullable final LocalDate updatedOnTo,
                                  @Nullable final LocalDate invoiceStateSinceFrom,
                                  @Nullable final LocalDate invoiceStateSinceTo,
                                  final Boolean filterER2Downloaded,
                                  final boolean optionEndOfDay,
                                  final boolean optionEndOfDayMonth) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(invoiceQuery(), BooleanClause.Occur.FILTER);
        final Iterable<String> standardTerms = standardTerms(query);
        builder.add(fullTextQuery(EInvoiceIndexField.INVOICE__FULLTEXT_QUERY_FIELDS,
                                  standardTerms),
                    BooleanClause.Occur.FILTER);

        final ImmutableSet<String> invoiceStateValues = Streams.stream(invoiceStates).map(Enum::name)
                                                               .collect(ImmutableSet.toImmutableSet());
        invoiceStatesFilter(invoiceStateValues).ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        final ImmutableSet<String> invoiceTypeValues = Streams.stream(invoiceTypes).map(Enum::name)
                                                              .collect(ImmutableSet.toImmutableSet());
        invoiceTypesFilter(invoiceTypeValues).ifPresent(q -> builder.add(q, BooleanClause.Occur.FILTER));

        if (!Iterables.isEmpty(stageIds)) {
            // The isEmpty guard turns an empty id list into "no restriction";
            // LongPoint.newSetQuery with no values would match nothing.
            final long[] stageIdArr = Streams.stream(stageIds).mapToLong(Long::longValue).toArray();
            builder.add(
                    LongPoint.newSetQuery(EInvoiceIndexField.INVOICE__STAGE_ID.fieldName(), stageIdArr),
                    BooleanClause.Occur.FILTER);
        }

        if (!Iterables.isEmpty(primaryResponsibleUserIds)) {
            final long[] userIdArr = Streams.stream(primaryResponsibleUserIds).mapToLong(Long::longValue).toArray();
            builder.add(
                    LongPoint.newSetQuery(EInvoiceIndexField.INVOICE__PRIMARY_RESPONSIBLE_USER_ID.fieldName(),
                                          userIdArr),
                    BooleanClause.Occur.FILTER);
        }

        // Example: only invoiceDateFrom at epoch day 19000 gives the range [19000,
        // Long.MAX_VALUE], that day and every later one.
        if (null != invoiceDateFrom || null != invoiceDateTo) {
            final long epochFrom = null != invoiceDateFrom ? invoiceDateFrom.toEpochDay() : Long.MIN_VALUE;
            final long epochTo = null != invoiceDateTo ? invoiceDateTo.toEpochDay() : Long.MAX_VALUE;
            builder.add(LongPoint.newRangeQuery(EInvoiceIndexField.INVOICE__INVOICE_DATE_EPOCH.fieldName(),
                                                epochFrom,
                                                epochTo),
                        BooleanClause.Occur.FILTER);
        }

        // optionEndOfDay excludes invoices whose INVOICE__CANCELLED_ON_INVOICE_DATE holds "true".
        // A query of MUST_NOT clauses alone would match nothing, but this one sits beside the
        // FILTER clauses already added, including the document type, so it only removes entries
        // from their result.
        if (optionEndOfDay) {
            builder.add(new TermQuery(
                            new Term(EInvoiceIndexField.INVOICE__CANCELLED_ON_INVOICE_DATE.fieldName(),
                                     Boolean.toString(Boolean.TRUE))),
                        BooleanClause.Occur.MUST_NOT);
        }

        // optionEndOfDayMonth joins the posting-date and cancellation-period ranges with OR, so an
        // invoice passes if it falls in either range that was given. Without the option, each
        // given range is its own FILTER and both must match.
        if (optionEndOfDayMonth) {
            final BooleanQuery.Builder endOfDayDisjunctionBuilder = new BooleanQuery.Builder()
                    .setMinimumNumberShouldMatch(1);
            if (null != postingDateFrom || null != postingDateTo) {
                final long epochFrom = null != postingDateFrom ? postingDateFrom.toEpochDay() : Long.MIN_VALUE;
                final long epochTo = null != postingDateTo ? postingDateTo.toEpochDay() : Long.MAX_VALUE;
                endOfDayDisjunctionBuilder.add(LongPoint.newRangeQuery(
                                                       EInvoiceIndexField.INVOICE__POSTING_DATE_EPOCH.fieldName(),
                                                       epochFrom,
                                                       epochTo),
                                               BooleanClause.Occur.SHOULD);
            }
            if (null != cancellationDatePeriodFrom || null != cancellationDatePeriodTo) {
                final long epochFrom = null != cancellationDatePeriodFrom ? cancellationDatePeriodFrom.toEpochDay()
                        : Long.MIN_VALUE;
                final long epochTo =
                        null != cancellationDatePeriodTo ? cancellationDatePeriodTo.toEpochDay() : Long.MAX_VALUE;
                endOfDayDisjunctionBuilder.add(
                        LongPoint.newRangeQuery(
                                EInvoiceIndexField.INVOICE__CANCELLATION_DATE_PERIOD_EPOCH.fieldName(),
                                epochFrom,
                                epochTo),
                        BooleanClause.Occur.SHOULD);
            }
            // If neither range was given, the disjunction has no clauses yet still requires one
            // SHOULD match. Adding it would remove every invoice, so it is skipped.
            final BooleanQuery endOfDayDisjunction = endOfDayDisjunctionBuilder.build();
            if (!endOfDayDisjunction.clauses().isEmpty()) {
                builder.add(endOfDayDisjunction, BooleanClause.Occur.FILTER);
            }
        } else {
            if (null != postingDateFrom || null != postingDateTo) {
                final long epochFrom = null != postingDateFrom ? postingDateFrom.toEpochDay() : Long.MIN_VALUE;
                final long epochTo = null != postingDateTo ? postingDateTo.toEpochDay() : Long.MAX_VALUE;
                builder.add(
                        LongPoint.newRangeQuery(EInvoiceIndexField.INVOICE__POSTING_DATE_EPOCH.fieldName(),
                                                epochFrom,
                                                epochTo),
                        BooleanClause.Occur.FILTER);
            }
            if (null != cancellationDatePeriodFrom || null != cancellationDatePeriodTo) {
                final long epochFrom = null != cancellationDatePeriodFrom ? cancellationDatePeriodFrom.toEpochDay()
                        : Long.MIN_VALUE;
                final long epochTo =
                        null != cancellationDatePeriodTo ? cancellationDatePeriodTo.toEpochDay() : Long.MAX_VALUE;
                builder.add(
                        LongPoint.newRangeQuery(
                                EInvoiceIndexField.INVOICE__CANCELLATION_DATE_PERIOD_EPOCH.fieldName(),
                                epochFrom,
                                epochTo),
                        BooleanClause.Occur.FILTER);
            }
        }

        // Updated-on is indexed in epoch seconds, not days, so the day bounds are widened to whole
        // UTC days: from is the first second of updatedOnFrom, and to is the last second of
        // updatedOnTo. Example: epoch day 1 for both bounds gives [86400, 172799].
        if (null != updatedOnFrom || null != updatedOnTo) {
            final long epochFrom =
                    null != updatedOnFrom ? updatedOnFrom.atStartOfDay().toEpochSecond(ZoneOffset.UTC) : Long.MIN_VALUE;
            final long epochTo =
                    null != updatedOnTo ? updatedOnTo.plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 1
                                        : Long.MAX_VALUE;
            builder.add(LongPoint.newRangeQuery(EInvoiceIndexField.INVOICE__UPDATED_ON_EPOCH.fieldName(), epochFrom,
                                                epochTo),
                        BooleanClause.Occur.FILTER);
        }

        // State-since is compared in epoch days, like the invoice, posting and cancellation dates.
        if (null != invoiceStateSinceFrom || null != invoiceStateSinceTo) {
            final long epochFrom =
                    null != invoiceStateSinceFrom ? invoiceStateSinceFrom.toEpochDay() : Long.MIN_VALUE;
            final long epochTo = null != invoiceStateSinceTo ? invoiceStateSinceTo.toEpochDay() : Long.MAX_VALUE;
            builder.add(
                    LongPoint.newRangeQuery(EInvoiceIndexField.INVOICE__INVOICE_STATE_SINCE_EPOCH.fieldName(),
                                            epochFrom,
                                            epochTo),
                    BooleanClause.Occur.FILTER);
        }

        // String.valueOf yields "true" or "false", so the field is matched against those literal
        // terms.
        if (null != filterER2Downloaded) {
            builder.add(
                    InternalQueryHelper.termQuery(EInvoiceIndexField.INVOICE__ER2_DOWNLOADED,
                                                  String.valueOf(filterER2Downloaded)),
                    BooleanClause.Occur.FILTER);
        }

        return PreparedQuery.of(standardTerms, builder.build());
    }

    /**
     * Stage search; the type and state filters are grouped as described below.
     */
    @Nonnull
    public PreparedQuery stages(@NonNull final String query,
                                @NonNull final Iterable<EQStageType> stageTypes,
                                @NonNull final Iterable<EQStageState> stageStates) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = stagesQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);

        final Query fullTextQuery = fullTextQuery(EStageIndexField.STAGE__FULLTEXT_QUERY_FIELDS, standardTerms);
        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        // Stage type and stage state are grouped in one nested query that is added as a single
        // FILTER. This nested query is left out when both are unrestricted.
        final BooleanQuery.Builder stageTypeAndStateBuilder = new BooleanQuery.Builder();

        final ImmutableSet<String> stageTypeValues = Streams.stream(stageTypes)
                                                            .map(Enum::name)
                                                            .collect(ImmutableSet.toImmutableSet());

        stageTypesFilter(stageTypeValues).ifPresent(item -> stageTypeAndStateBuilder.add(item,
                                                                                         BooleanClause.Occur.FILTER));

        final ImmutableSet<String> stageStateValues = Streams.stream(stageStates)
                                                             .map(Enum::name)
                                                             .collect(ImmutableSet.toImmutableSet());
        stageStatesFilter(stageStateValues).ifPresent(item -> stageTypeAndStateBuilder.add(item,
                                                                                           BooleanClause.Occur.FILTER));

        final BooleanQuery stageTypeAndState = stageTypeAndStateBuilder.build();

        // A BooleanQuery without clauses matches no document, which is why the empty group must
        // not be added.
        if (!stageTypeAndState.clauses().isEmpty()) {
            builder.add(stageTypeAndState, BooleanClause.Occur.FILTER);
        }

        final BooleanQuery luceneQuery = builder.build();
        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * Sub-project search has no extra filters, only document type plus full text, so an empty or
     * punctuation-only query string matches every sub-project.
     */
    @Nonnull
    public PreparedQuery subProjects(@NonNull final String query) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = subProjectQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);

        final Query fullTextQuery = fullTextQuery(ESubProjectIndexField.SUB_PROJECT__FULLTEXT_QUERY_FIELDS,
                                                  standardTerms);
        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        final BooleanQuery luceneQuery = builder.build();
        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * User search; entityStates are matched on USER__ENTITY_STATE by constant name.
     */
    @Nonnull
    public PreparedQuery users(@NonNull final String query, @NonNull final Iterable<EntityState> entityStates) {

        final BooleanQuery.Builder builder = new BooleanQuery.Builder();

        final Query documentQuery = usersQuery();
        builder.add(documentQuery, BooleanClause.Occur.FILTER);

        final Iterable<String> standardTerms = standardTerms(query);

        final Query fullTextQuery = fullTextQuery(EUserIndexField.USER__FULLTEXT_QUERY_FIELDS, standardTerms);
        builder.add(fullTextQuery, BooleanClause.Occur.FILTER);

        final ImmutableSet<String> entityStateValues = Streams.stream(entityStates)
                                                              .map(Enum::name)
                                                              .collect(ImmutableSet.toImmutableSet());

        userStatesFilter(entityStateValues).ifPresent(item -> builder.add(item, BooleanClause.Occur.FILTER));

        final BooleanQuery luceneQuery = builder.build();
        return PreparedQuery.of(standardTerms, luceneQuery);
    }

    /**
     * Splits on any whitespace, trims the pieces and drops empty ones, so "a   b" yields just "a"
     * and "b".
     */
    private static final Splitter QUERY_SPLITTER = Splitter.on(CharMatcher.whitespace()).trimResults()
                                                           .omitEmptyStrings();

    private static final boolean INFIX_QUERY = false;

    /**
     * Characters kept in a query are ASCII letters and digits, the listed accented Latin letters,
     * and '/', '_' and '-'. Every other character becomes a space in standardTerms and so acts as
     * a term separator; "a.b@c" yields "a", "b" and "c".
     */
    private static final CharMatcher RETAIN_IN_QUERY =
            CharMatcher.inRange('A', 'Z')
                       .or(
                               CharMatcher.anyOf(
                                       "ÀÁÂÃÄÅÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝßàáâãäåçèéêëìíîïðñòóôõöøùúûüýþÿ"))
                       .or(CharMatcher.inRange('a', 'z'))
                       .or(CharMatcher.inRange('0', '9'))
                       .or(CharMatcher.anyOf("/_-"));

    /**
     * Turns raw input into search terms in four steps: replace each character outside
     * RETAIN_IN_QUERY with a space, lowercase, split on whitespace, then deduplicate, keeping the
     * order of first occurrence. Example: "Foo-Bar, 12/3 foo-bar!" becomes "foo-bar  12/3 foo-bar
     * " and then the terms "foo-bar" and "12/3". Input of only spaces or punctuation gives an
     * empty set, which fullTextQuery treats as match-all.
     */
    @Nonnull
    @VisibleForTesting
    static Iterable<String> standardTerms(@NonNull final String query) {
        final String retainedQuery = RETAIN_IN_QUERY.negate().replaceFrom(query, " ");
        final Iterable<String> terms = QUERY_SPLITTER.splitToList(StringUtils.lowerCase(retainedQuery));
        return ImmutableSet.copyOf(terms);
    }

    /**
     * Builds an AND of terms with an OR of fields inside: every term must match, each in at least
     * one field, either exactly or as a prefix of an indexed term. Example: terms "mül" and "12"
     * over fields {name, number} match an entry with name "müller" and number "12a". With no terms
     * it returns MatchAllDocsQuery, so only the other filters decide.
     */
    @Nonnull
    private Query fullTextQuery(@NonNull final Iterable<? extends IndexField> fieldsToQuery,
                                @NonNull final Iterable<String> standardTerms) {
        if (!Iterables.isEmpty(standardTerms)) {

            // create unique set of fields to query
            final Set<IndexField> uniqueIndexFieldsToQuery = ImmutableSet.copyOf(fieldsToQuery);

            // One clause is added per iteration below, so termsCount equals the clause count, and
            // requiring that many SHOULD matches makes every term mandatory.
            final int termsCount = Iterables.size(standardTerms);
            final BooleanQuery.Builder allTermsBuilder = new BooleanQuery.Builder();
            allTermsBuilder.setMinimumNumberShouldMatch(termsCount);

            // for each query term
            for (final String standardTerm : standardTerms) {
                final BooleanQuery.Builder perTermBuilder = new BooleanQuery.Builder().setMinimumNumberShouldMatch(1);

                for (final IndexField currentIndexField : uniqueIndexFieldsToQuery) {
                    // The term is normalized per field, so fields analyzed differently can receive
                    // different values for the same input term.
                    final String valueToQuery = normalize(currentIndexField, standardTerm);
                    final BooleanQuery.Builder disjunctionBuilder = new BooleanQuery.Builder()
                            .setMinimumNumberShouldMatch(1);

                    disjunctionBuilder.add(new BoostQuery(InternalQueryHelper.termQuery(currentIndexField,
                                                                                        valueToQuery),
                                                          EXACT_MULTIPLIER),
                                           BooleanClause.Occur.SHOULD);
                    disjunctionBuilder.add(new BoostQuery(InternalQueryHelper.prefixQuery(currentIndexField,
                                                                                          valueToQuery),
                                                          PREFIX_MULTIPLIER),
                                           BooleanClause.Occur.SHOULD);

                    final BooleanQuery disjunction = disjunctionBuilder.build();

                    // A boost of 1.0 leaves the disjunction's weight as it is, so every field's
                    // disjunction counts equally within the term.
                    final BoostQuery boostQuery = new BoostQuery(disjunction, 1.0f);

                    // at least one field has to match the term
                    perTermBuilder.add(new BooleanClause(boostQuery, BooleanClause.Occur.SHOULD));
                }

                final BooleanQuery perTermQuery =
                        perTermBuilder.build();

                allTermsBuilder.add(perTermQuery, BooleanClause.Occur.SHOULD);
            }

            return allTermsBuilder.build();
        } else {
            return new MatchAllDocsQuery();
        }
    }

    /**
     * The state and type filters below all delegate to multiStringValuesOnFieldFilter with their
     * own index field; an empty Optional means the caller adds no clause.
     */
    @Nonnull
    private Optional<Query> measurementStatesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EMeasurementIndexField.MEASUREMENT__MEASUREMENT_STATE, values);
    }

    @Nonnull
    private Optional<Query> customerStatesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(ECustomerIndexField.CUSTOMER__CUSTOMER_STATE, values);
    }

    @Nonnull
    private Optional<Query> qEntityStatesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EEntityIndexField.ENTITY__QENTITY_STATE, values);
    }

    @Nonnull
    private Optional<Query> invoiceTypesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EInvoiceIndexField.INVOICE__INVOICE_TYPE, values);
    }

    @Nonnull
    private Optional<Query> invoiceStatesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EInvoiceIndexField.INVOICE__INVOICE_STATE, values);
    }

    @Nonnull
    private Optional<Query> stageTypesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EStageIndexField.STAGE__STAGE_TYPE, values);
    }

    @Nonnull
    private Optional<Query> stageStatesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EStageIndexField.STAGE__STAGE_STATE, values);
    }

    @Nonnull
    private Optional<Query> userStatesFilter(@NonNull final Iterable<String> values) {
        return multiStringValuesOnFieldFilter(EUserIndexField.USER__ENTITY_STATE, values);
    }

    /**
     * Thin wrapper over InternalQueryHelper.termsQuery; whether the returned Optional holds a
     * query decides whether callers add a filter at all.
     */
    @Nonnull
    private Optional<Query> multiStringValuesOnFieldFilter(@NonNull IndexField field,
                                                           @NonNull final Iterable<String> values) {

        return InternalQueryHelper.termsQuery(field, values);
    }

    /**
     * Runs the analyzer's normalization chain for the field name on the whole candidate, without
     * splitting it into tokens, and returns the result decoded as UTF-8 text. fullTextQuery calls
     * it once per term and field; being protected, it can be overridden to change how terms are
     * prepared.
     */
    @Nonnull
    protected String normalize(@NonNull final IndexField field, @NonNull final String candidate) {

        return indexAnalyzer.normalize(field.fieldName(), candidate).utf8ToString();
    }
}
