/*
 * Runs one global search over several internal search indexes and one external search service in
 * parallel, and assembles a single SearchResponse holding one result page per kind plus an
 * optional direct-access hit. search keeps the requested kinds the caller's privileges allow, then
 * submits one task per kind plus one direct-match task to a small thread pool. Each search task
 * queries one source, turns the raw index entries into highlighted buckets through the matching
 * bucket method and a mapper, and publishes the page through its own AtomicReference. The request
 * thread waits on a latch bounded by a configured timeout, then copies each reference into the
 * shared builder, putting in an empty page where a result is missing. The static highlight helpers
 * find query tokens case-insensitively inside chosen entry fields and merge hits that lie close
 * together into single ranges.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.response.search.ConstructionSiteSearchItem;
import de.minerel.erp.common.response.search.CustomerSearchItem;
import de.minerel.erp.common.response.search.EmployeeSearchItem;
import de.minerel.erp.common.response.search.EntitySearchItem;
import de.minerel.erp.common.response.search.InvoiceSearchItem;
import de.minerel.erp.common.response.search.MeasurementSearchItem;
import de.minerel.erp.common.response.search.ReleaseOrderSearchItem;
import de.minerel.erp.common.response.search.SearchResponse;
import de.minerel.erp.common.response.search.StageSearchItem;
import de.minerel.erp.common.response.search.SubProjectSearchItem;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.InvoiceDefinition;
import de.minerel.erp.service.model.external.psx.ExtPsxEntityType;
import de.minerel.erp.service.model.external.psx.search.PsxSearchResponse;
import de.minerel.erp.service.model.internal.search.CustomerSearchItemBucket;
import de.minerel.erp.service.model.internal.search.ESearchTask;
import de.minerel.erp.service.model.internal.search.EntitySearchItemBucket;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.search.InvoiceSearchItemBucket;
import de.minerel.erp.service.model.internal.search.MeasurementSearchItemBucket;
import de.minerel.erp.service.model.internal.search.StageSearchItemBucket;
import de.minerel.erp.service.model.internal.search.SubProjectSearchItemBucket;
import de.minerel.erp.service.model.internal.search.UserSearchItemBucket;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.CustomerIndexEntry;
import de.minerel.erp.service.model.search.CustomerIndexSearchResult;
import de.minerel.erp.service.model.search.CustomerSearchResultItem;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EEntityIndexField;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.ESubProjectIndexField;
import de.minerel.erp.service.model.search.EUserIndexField;
import de.minerel.erp.service.model.search.EntityIndexEntry;
import de.minerel.erp.service.model.search.EntityIndexSearchResult;
import de.minerel.erp.service.model.search.EntitySearchResultItem;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.InvoiceIndexEntry;
import de.minerel.erp.service.model.search.InvoiceIndexSearchResult;
import de.minerel.erp.service.model.search.InvoiceSearchResultItem;
import de.minerel.erp.service.model.search.MeasurementIndexEntry;
import de.minerel.erp.service.model.search.MeasurementIndexSearchResult;
import de.minerel.erp.service.model.search.MeasurementSearchResultItem;
import de.minerel.erp.service.model.search.StageIndexEntry;
import de.minerel.erp.service.model.search.StageIndexSearchResult;
import de.minerel.erp.service.model.search.StageSearchResultItem;
import de.minerel.erp.service.model.search.SubProjectIndexEntry;
import de.minerel.erp.service.model.search.SubProjectIndexSearchResult;
import de.minerel.erp.service.model.search.SubProjectSearchResultItem;
import de.minerel.erp.service.model.search.UserIndexEntry;
import de.minerel.erp.service.model.search.UserIndexSearchResult;
import de.minerel.erp.service.model.search.UserSearchResultItem;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.CustomerMapper;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.mapper.MeasurementMapper;
import de.minerel.erp.service.service.mapper.PsxSearchMapper;
import de.minerel.erp.service.service.mapper.QEntityMapper;
import de.minerel.erp.service.service.mapper.QuotationMapper;
import de.minerel.erp.service.service.mapper.SubProjectMapper;
import de.minerel.erp.service.service.mapper.UserMapper;
import de.minerel.erp.service.service.psx.PsxSearchClientService;
import de.minerel.erp.service.service.route.SearchV2Route;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.StageHelperService;
import de.minerel.erp.service.service.service.search.CustomerIndexSearchService;
import de.minerel.erp.service.service.service.search.EntityIndexSearchService;
import de.minerel.erp.service.service.service.search.InvoiceIndexSearchService;
import de.minerel.erp.service.service.service.search.MeasurementIndexSearchService;
import de.minerel.erp.service.service.service.search.StageIndexSearchService;
import de.minerel.erp.service.service.service.search.SubProjectIndexSearchService;
import de.minerel.erp.service.service.service.search.UserIndexSearchService;

import java.io.Closeable;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that Spring builds through the Lombok-generated constructor, one argument per
 * final instance field. Its own fields are never reassigned, so each call to search keeps all of
 * its per-request state in locals: the response builder, the result references, the latch and a
 * thread pool created for that call.
 */
@Service
@SuppressWarnings({"DuplicatedCode"})
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
@Log4j2
public class SearchV2RouteImpl implements SearchV2Route {

    // Result of directMatch: the id, entity class and number text of the one record that the query
    // names exactly. search copies only the id and the entity class name into the response; text
    // takes part only in equality, hashing and toString.
    private static class DirectMatch {

        private final Long id;

        private final EEntityClass entityClass;

        private final String text;

        /**
         * Private so that instances are created only through of, which takes the same three values
         * in the same order.
         */
        private DirectMatch(Long id, EEntityClass entityClass, String text) {
            this.id = id;
            this.entityClass = entityClass;
            this.text = text;
        }

        public static DirectMatch of(final Long id, final EEntityClass entityClass, final String text) {
            return new DirectMatch(
                    id,
                    entityClass,
                    text
            );
        }

        public Long getId() {
            return id;
        }

        public EEntityClass getEntityClass() {
            return entityClass;
        }

        public String getText() {
            return text;
        }

        /**
         * Null-safe equality over id, entityClass and text in that order, returning false at the
         * first field that differs. The call to canEqual on the other object keeps equality
         * symmetric if a subclass ever narrows which objects it accepts.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof DirectMatch)) return false;
            final DirectMatch other = (DirectMatch) o;
            if (!other.canEqual(this)) return false;
            final Object this$id = this.getId();
            final Object other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
            final Object this$entityClass = this.getEntityClass();
            final Object other$entityClass = other.getEntityClass();
            if (this$entityClass == null ? other$entityClass != null : !this$entityClass.equals(other$entityClass))
                return false;
            final Object this$text = this.getText();
            final Object other$text = other.getText();
            if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
            return true;
        }

        /**
         * Part of the equality pattern above: any DirectMatch accepts any other DirectMatch, so
         * only the three field values decide equality.
         */
        protected boolean canEqual(Object other) {
            return other instanceof DirectMatch;
        }

        /**
         * Folds the three field hashes with multiplier 59 and uses 43 for a null field, so objects
         * that are equal under equals always hash alike. Worked example with all three fields
         * null: 1*59+43 = 102, 102*59+43 = 6061, 6061*59+43 = 357642.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            final Object $entityClass = this.getEntityClass();
            result = result * PRIME + ($entityClass == null ? 43 : $entityClass.hashCode());
            final Object $text = this.getText();
            result = result * PRIME + ($text == null ? 43 : $text.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SearchV2RouteImpl.DirectMatch(id=" + this.getId() + ", entityClass=" + this.getEntityClass() + ", text=" + this.getText() + ")";
        }

    }

    // highlight skips query tokens shorter than this, so one-letter tokens and the empty tokens
    // produced by doubled spaces mark no text. highlight2 has no such length check.
    public static final int MINIMUM_SEARCH_HIGHLIGHT_LENGTH = 2;
    // search starts no search task at all for a query shorter than this, e.g. "a".
    // StringUtils.length counts null as 0.
    public static final int MINIMUM_SEARCH_QUERY_LENGTH = 2;

    // Supplies the per-call wait limit, in milliseconds, used for both the latch wait and the pool
    // termination wait in search.
    ApplicationConfig applicationConfig;

    // Supplies the stage-or-entity number prefix that directMatch puts in front of a bare stage or
    // entity number.
    ConfigService configService;

    // Gives the authenticated user passed to the measurement search, and the privilege checks that
    // determineSearchTasks turns into the allowed task set.
    UserService userService;

    // Used only by directMatch, to fetch one measurement by its exact number.
    MeasurementHandler measurementHandler;

    // Each index search service below feeds exactly one task in search, always with page 0 and the
    // caller's size; the raw result then passes through the matching bucket method.
    CustomerIndexSearchService customerIndexSearchService;

    MeasurementIndexSearchService measurementIndexSearchService;

    EntityIndexSearchService entityIndexSearchService;

    InvoiceIndexSearchService invoiceIndexSearchService;

    StageIndexSearchService stageIndexSearchService;

    SubProjectIndexSearchService subProjectIndexSearchService;

    UserIndexSearchService userIndexSearchService;

    // Together with measurementHandler, these handlers serve directMatch's exact-number lookups,
    // which return an Optional rather than a page.
    InvoiceHandler invoiceHandler;

    StageHandler stageHandler;

    // Each mapper turns one page of buckets into the PageCommon item type of one response field;
    // quotationMapper serves the stage task.
    CustomerMapper customerMapper;

    QEntityMapper entityMapper;

    MeasurementMapper measurementMapper;

    InvoiceMapper invoiceMapper;

    QuotationMapper quotationMapper;

    SubProjectMapper subProjectMapper;

    UserMapper userMapper;

    // Supplies the stage, entity and cost-unit number checks used by directMatch, and its
    // cost-unit pattern is also used by highlightParts.
    StageHelperService stageHelperService;

    // Client for the external search; the construction-site and release-order tasks each call it
    // with a single entity type, and psxSearchMapper converts its response into the two page
    // types.
    PsxSearchClientService psxSearchClientService;

    PsxSearchMapper psxSearchMapper;

    // The whole query must be six or seven ASCII digits, because measurementPattern uses matches()
    // and not find(): 1234567 qualifies, while 12345, 12345678 and "M123456" do not.
    static final Pattern MEASUREMENT_NUMBER_PATTERN = Pattern.compile("[0-9]{6,7}");

    // One of the prefixes r, ir, ib or gu in any letter case, then two digits, a slash and five
    // digits. A one-letter prefix gives exactly 1+2+1+5 = 9 characters and a two-letter prefix
    // gives 10, which matches the length test in invoicePattern; e.g. "IR23/00042" has length 10
    // and matches.
    static final Pattern INVOICE_NUMBER_MATCHER = Pattern.compile("(?i)(r|ir|ib|gu)[0-9]{2}/[0-9]{5}");

    // Each page in the response ends up non-null: either a mapped result or an empty page. Spring
    // binds the read-only transaction to the calling thread, so the work done on the pool's
    // threads does not run inside it. size is passed both to every service as the page size and to
    // PageRequest.of in the bucket methods, which rejects values below 1. For such a size the
    // bucket step throws; the task's catch logs the error and that kind comes back as the empty
    // fallback.
    @Override
    @Transactional(readOnly = true)
    public @Nonnull SearchResponse search(
            @NonNull final String query,
            final int size,
            final boolean includeArchived,
            @NonNull final Iterable<String> entityTypesCandidates) {

        // Parsing just below drops null names, names EEntityClass.lookup does not recognise and
        // classes without an entry in ESearchTask.MAPPING; duplicates collapse in the set. This
        // builder is written by worker threads (skip-branch pages and the direct-access fields)
        // and by this thread after the wait. The page fields are set again after the wait, after
        // any worker has written them.
        final SearchResponse.SearchResponseBuilder searchResponseBuilder = SearchResponse.builder();

        // === Parse/ Validate SearchTypes

        final ImmutableSet<ESearchTask> searchTasksAsked = Streams
                .stream(entityTypesCandidates)
                .filter(Objects::nonNull)
                .map(EEntityClass::lookup)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(ESearchTask.MAPPING::get)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // === Declare Atomic refs

        final AtomicReference<PageCommon<InvoiceSearchItem>> invoices = new AtomicReference<>();
        // Like invoices just above, each reference receives its page only after both the search
        // and the mapping succeed. A null after the wait therefore means the kind was skipped, the
        // task failed, or it had not finished in time.
        final AtomicReference<PageCommon<ConstructionSiteSearchItem>> constructionSites = new AtomicReference<>();
        final AtomicReference<PageCommon<ReleaseOrderSearchItem>> releaseOrders = new AtomicReference<>();
        final AtomicReference<PageCommon<MeasurementSearchItem>> measurements = new AtomicReference<>();
        final AtomicReference<PageCommon<EntitySearchItem>> entities = new AtomicReference<>();
        final AtomicReference<PageCommon<StageSearchItem>> stages = new AtomicReference<>();
        final AtomicReference<PageCommon<SubProjectSearchItem>> subProjects = new AtomicReference<>();
        final AtomicReference<PageCommon<EmployeeSearchItem>> employees = new AtomicReference<>();
        final AtomicReference<PageCommon<CustomerSearchItem>> customers = new AtomicReference<>();

        // When this test fails, no service is called: every page below becomes the empty fallback
        // and the direct-access fields are never set.
        if (StringUtils.length(query) >= MINIMUM_SEARCH_QUERY_LENGTH) {

            // ===  Get Request/ Thread locales

            final Locale locale = LocaleContextHolder.getLocale();
            // The locale and the user are read here on the request thread. Spring's locale holder
            // is bound to the current thread, so each worker copies this locale into its own
            // thread before searching. The user object is handed to the measurement search.
            final User authenticatedUser = userService.authenticatedUser();

            // The set returned is the privileges allowed by determineSearchTasks intersected with
            // the requested kinds, so a kind that was requested but not permitted is treated
            // exactly like one not requested.
            final Iterable<ESearchTask> searchTasksEffective = determineSearchTasks(
                    searchTasksAsked
            );

            log.info("Global Search query: {}, SearchTasks: {}", query, searchTasksEffective);

            // One slot per effective task plus one for the direct-match task; e.g. three effective
            // tasks give a latch of 4. Each of the nine tasks submitted below counts down once
            // after its own work, whether it searched or only wrote an empty page.
            final int expectedLatches = Iterables
                    .size(searchTasksEffective)
                    + 1 // Task with Direct Access
            ;

            log.info("Executing {} SearchTasks: {}", size, searchTasksEffective);

            // The latch lets this thread wait for the tasks with an upper time bound instead of
            // joining the Futures, which are never kept.
            final CountDownLatch countDownLatch = new CountDownLatch(expectedLatches);

            // A new pool of five threads is created on every call; with nine tasks submitted, at
            // most five run at once and the rest wait in the pool's queue in submission order.
            final ExecutorService executorService = Executors.newFixedThreadPool(5);
            // Closing this Closeable shuts the pool down whenever the block is left, including
            // when the latch wait throws. Closeable.close declares IOException, which is why the
            // catch below names it next to InterruptedException.
            try (
                    Closeable closeable = executorService::shutdown
            ) {

                // Every search task below has the same shape. If its kind is effective, it copies
                // the locale into this worker thread, times the work, searches and maps, and
                // publishes the page; any exception is logged and leaves the reference null.
                // Otherwise it writes an empty page whose second constructor argument is size
                // directly to the builder. Because the lambda returns a value, it is submitted as
                // a Callable.
                executorService.submit(() -> {

                    if (Iterables.contains(searchTasksEffective, ESearchTask.FOREIGN_PSX_CONSTRUCTION_SITE)) {
                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);
                        // The elapsed time is logged in the finally block, so it appears after a
                        // failed search as well as after a successful one.
                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            final PsxSearchResponse psxSearchResponse = psxSearchClientService.search(
                                    query,
                                    ImmutableSet.of(ExtPsxEntityType.CONSTRUCTION_SITE),
                                    size
                            );

                            // === Prepare for output
                            final PageCommon<ConstructionSiteSearchItem> pageCommon
                                    = psxSearchMapper.mapConstructionSite(psxSearchResponse);
                            // Publishing the page is the last step in the try block, so a mapping
                            // failure never leaves a partial result visible to the request thread.
                            constructionSites.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Foreign/ConstructionSite Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Foreign/ConstructionSite: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }
                    } else {
                        // This empty page is only a placeholder: after the wait, the request
                        // thread sets constructionSites again from the reference, which is still
                        // null here, so the response finally carries the zero-size fallback.
                        searchResponseBuilder
                                .constructionSites(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    // Placed after the try/catch, so the count drops even when the search threw,
                    // because every exception is caught above.
                    countDownLatch.countDown();
                    return true;
                });

                // Same shape as the construction-site task, except that the external search is
                // asked only for release orders and the result goes through mapReleaseOrder.
                executorService.submit(() -> {

                    if (Iterables.contains(searchTasksEffective, ESearchTask.FOREIGN_PSX_RELEASE_ORDER)) {
                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);
                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            final PsxSearchResponse psxSearchResponse = psxSearchClientService.search(
                                    query,
                                    ImmutableSet.of(ExtPsxEntityType.RELEASE_ORDER),
                                    size
                            );

                            // === Prepare for output
                            final PageCommon<ReleaseOrderSearchItem> pageCommon
                                    = psxSearchMapper.mapReleaseOrder(psxSearchResponse);
                            releaseOrders.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Foreign/ReleaseOrder Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Foreign/ReleaseOrder: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }
                    } else {
                        searchResponseBuilder
                                .releaseOrders(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Entity search. It and the stage search are the only searches here that receive
                // includeArchived.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.ENTITY)) {
                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);
                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            EntityIndexSearchResult indexSearchResult = entityIndexSearchService.search(
                                    query,
                                    0,
                                    size,
                                    includeArchived
                            );

                            // entityBuckets adds highlighting to the raw index hits before
                            // mapping; it reuses the query and the same page 0 and size that were
                            // sent to the index.
                            Page<EntitySearchItemBucket> stageBuckets = entityBuckets(indexSearchResult, query, 0, size);
                            PageCommon<EntitySearchItem> pageCommon = entityMapper
                                    .mapToSearchItem(
                                            stageBuckets
                                    );
                            entities.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Stage Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Stage: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }

                    } else {
                        searchResponseBuilder
                                .entities(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Invoice search. The query is tokenised again in invoiceBuckets, where
                // eight-character cost-unit tokens also get their slash form for highlighting.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.INVOICE)) {

                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);

                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            final InvoiceIndexSearchResult invoiceIndexSearchResult = invoiceIndexSearchService.search(
                                    query,
                                    0,
                                    size
                            );

                            final Page<InvoiceSearchItemBucket> buckets = invoiceBuckets(invoiceIndexSearchResult, query, 0, size);
                            final PageCommon<InvoiceSearchItem> pageCommon = invoiceMapper
                                    .mapToSearchItem(
                                            buckets
                                    );
                            invoices.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Invoice Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Invoice: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }
                    } else {
                        searchResponseBuilder
                                .invoices(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Measurement search. It is the only search that receives the authenticated user,
                // read earlier on the request thread, and it always passes false where the entity
                // and stage searches pass includeArchived.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.MEASUREMENT)) {

                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);

                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            final MeasurementIndexSearchResult measurementPage = measurementIndexSearchService.search(
                                    authenticatedUser,
                                    query,
                                    false,
                                    0,
                                    size
                            );

                            final Page<MeasurementSearchItemBucket> buckets = measurementBuckets(measurementPage, query, 0, size);
                            final PageCommon<MeasurementSearchItem> pageCommon = measurementMapper
                                    .mapToSearchItem(buckets);
                            measurements.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Measurement Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Measurement: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }
                    } else {
                        searchResponseBuilder
                                .measurements(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // The direct-match task runs whenever the query is long enough; directMatch itself
                // decides from the effective tasks which number shapes may count.
                executorService.submit(() -> {
                    // ===  Transfer user locale
                    LocaleContextHolder.setLocale(locale);
                    final Stopwatch sw = Stopwatch.createStarted();

                    try {
                        // === Direct Access/Match
                        final Optional<DirectMatch> directMatchCand = directMatch(
                                searchTasksEffective,
                                query
                        );

                        // These builder fields are not set again after the wait, so this write is
                        // the only source of the direct-access data in the response.
                        if (directMatchCand.isPresent()) {
                            final DirectMatch directMatch = directMatchCand.get();
                            searchResponseBuilder
                                    .directAccess(true)
                                    .directAccessEntityId(directMatch.getId())
                                    .directAccessEntityClass(directMatch.getEntityClass().name());
                        } else {
                            // An explicit false is written when the lookup ran but found nothing,
                            // unlike a failure or timeout, where the field is never set.
                            searchResponseBuilder
                                    .directAccess(false);
                        }
                    } catch (Exception e) {
                        // After an exception, directAccess stays at whatever the builder holds by
                        // default, because neither branch above ran to completion.
                        log.error("Error Running DirectMatch Search: {}", e.getMessage(), e);
                    } finally {
                        log.info("Finished DirectMatch: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Stage search; its buckets are mapped by quotationMapper into the stages field.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.STAGE)) {
                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);
                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            StageIndexSearchResult stageIndexSearchResult = stageIndexSearchService.search(
                                    query,
                                    0,
                                    size,
                                    includeArchived
                            );

                            Page<StageSearchItemBucket> stageBuckets = stageBuckets(stageIndexSearchResult, query, 0, size);
                            PageCommon<StageSearchItem> pageCommon = quotationMapper
                                    .mapToSearchItem(
                                            stageBuckets
                                    );
                            stages.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Stage Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Stage: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }

                    } else {
                        searchResponseBuilder
                                .stages(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Sub-project search, highlighting on name, entity number and primary stage
                // number.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.SUB_PROJECT)) {
                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);
                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            SubProjectIndexSearchResult indexSearchResult = subProjectIndexSearchService.search(
                                    query,
                                    0,
                                    size
                            );

                            Page<SubProjectSearchItemBucket> buckets = subProjectBuckets(indexSearchResult, query, 0, size);
                            PageCommon<SubProjectSearchItem> pageCommon = subProjectMapper
                                    .mapToSearchItem(
                                            buckets
                                    );
                            subProjects.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running SubProject Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished SubProject: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }

                    } else {
                        searchResponseBuilder
                                .subProjects(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // User index search; its results fill the employees field of the response.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.USER)) {
                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);
                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            UserIndexSearchResult userIndexSearchResult = userIndexSearchService.search(
                                    query,
                                    0,
                                    size
                            );

                            Page<UserSearchItemBucket> buckets = userBuckets(userIndexSearchResult, query, 0, size);
                            PageCommon<EmployeeSearchItem> pageCommon = userMapper
                                    .mapToSearchItem(
                                            buckets
                                    );
                            employees.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Employee Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Employee: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }

                    } else {
                        searchResponseBuilder
                                .employees(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Customer search. customerBuckets highlights on the raw query tokens and, unlike
                // the other bucket methods, does not add the slash form of cost-unit tokens.
                executorService.submit(() -> {
                    if (Iterables.contains(searchTasksEffective, ESearchTask.CUSTOMER)) {

                        // ===  Transfer user locale
                        LocaleContextHolder.setLocale(locale);

                        final Stopwatch sw = Stopwatch.createStarted();
                        try {
                            // === Search
                            CustomerIndexSearchResult customerPage = customerIndexSearchService.search(
                                    query,
                                    0,
                                    size
                            );

                            Page<CustomerSearchItemBucket> buckets = customerBuckets(customerPage, query, 0, size);
                            PageCommon<CustomerSearchItem> pageCommon = customerMapper
                                    .mapToSearchItem(
                                            buckets
                                    );
                            customers.set(pageCommon);
                        } catch (Exception e) {
                            log.error("Error Running Customer Search: {}", e.getMessage(), e);
                        } finally {
                            log.info("Finished Customer: {} milliseconds", sw.elapsed(TimeUnit.MILLISECONDS));
                        }
                    } else {
                        searchResponseBuilder
                                .customers(new PageCommon<>(
                                        0,
                                        size,
                                        0,
                                        0L,
                                        ImmutableList.of()
                                ));
                    }

                    countDownLatch.countDown();
                    return true;
                });

                // Read on every call, so a change to the configured value applies to the next
                // search.
                final int globalSearchAutoCompleteMaxTimeoutMS = applicationConfig
                        .getGlobalSearchAutoCompleteMaxTimeoutMS();

                // Returns when the latch reaches zero or when the timeout passes, whichever comes
                // first. The boolean result is not checked, so after a timeout the call simply
                // goes on with whatever references are already set.
                countDownLatch
                        .await(
                                globalSearchAutoCompleteMaxTimeoutMS,
                                TimeUnit.MILLISECONDS
                        );

                // shutdown stops new submissions, and awaitTermination waits up to the same
                // timeout again, so the call can block for up to twice the configured value. Tasks
                // still running after that are not interrupted, and anything they publish later is
                // not read, because the references are read right below.
                executorService.shutdown();
                executorService.awaitTermination(
                        globalSearchAutoCompleteMaxTimeoutMS,
                        TimeUnit.MILLISECONDS
                );
            } catch (IOException | InterruptedException e) {
                // Both checked exceptions are rethrown unchecked; because this happens inside the
                // method, the read-only transaction started for this call is rolled back by
                // Spring's default rule for unchecked exceptions.
                throw new RuntimeException(e);
            }

            log.info("Done Querying");
        }

        // Each kind below is resolved the same way: the published page, or else an empty page that
        // passes 0 where the skip branches pass size. These setters run after the wait, so they
        // set the same fields again after any skip-branch placeholder.
        final PageCommon<ConstructionSiteSearchItem> constructionSiteSearchItemPageCommon
                = MoreObjects.firstNonNull(
                constructionSites.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .constructionSites(constructionSiteSearchItemPageCommon);


        final PageCommon<ReleaseOrderSearchItem> releaseOrderSearchItemPageCommon
                = MoreObjects.firstNonNull(
                releaseOrders.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .releaseOrders(releaseOrderSearchItemPageCommon);

        final PageCommon<InvoiceSearchItem> invoiceSearchItemPageCommon
                = MoreObjects.firstNonNull(
                invoices.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .invoices(invoiceSearchItemPageCommon);

        final PageCommon<MeasurementSearchItem> measurementSearchItemPageCommon
                = MoreObjects.firstNonNull(
                measurements.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .measurements(measurementSearchItemPageCommon);

        final PageCommon<EntitySearchItem> entitySearchItemPageCommon
                = MoreObjects.firstNonNull(
                entities.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .entities(entitySearchItemPageCommon);

        final PageCommon<StageSearchItem> stageSearchItemPageCommon
                = MoreObjects.firstNonNull(
                stages.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .stages(stageSearchItemPageCommon);

        final PageCommon<SubProjectSearchItem> subProjectSearchItemPageCommon
                = MoreObjects.firstNonNull(
                subProjects.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .subProjects(subProjectSearchItemPageCommon);

        final PageCommon<EmployeeSearchItem> employeeSearchItemPageCommon
                = MoreObjects.firstNonNull(
                employees.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .employees(employeeSearchItemPageCommon);

        final PageCommon<CustomerSearchItem> customerSearchItemPageCommon
                = MoreObjects.firstNonNull(
                customers.get(),
                new PageCommon<>(
                        0,
                        0,
                        0,
                        0L,
                        ImmutableList.of()
                )
        );
        searchResponseBuilder
                .customers(customerSearchItemPageCommon);

        // Every page field has now been set on this thread. The direct-access fields come only
        // from the direct-match task, and they are absent when that task failed, did not finish in
        // time, or never ran because the query was too short.
        return searchResponseBuilder
                .build();
    }

    // Builds exactly one bucket per index hit, in the index order. The bucket holds the root
    // highlight on the name, plus the first detail highlight found: first the single-value fields
    // in list order, then the address list, and finally a fallback that carries the name as its
    // text. Page metadata comes from PageRequest.of(page, size) and the index's totalHits, not
    // from the number of buckets.
    private @Nonnull Page<CustomerSearchItemBucket> customerBuckets(
            @NonNull final CustomerIndexSearchResult customerIndexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        // Splits on single spaces without dropping empty pieces, so "Meier  Bau" gives ["Meier",
        // "", "Bau"]. The empty piece is ignored by highlight because of the minimum length, but
        // it still reaches firstHighlight2 for the addresses.
        final List<String> parts = Splitter.on(' ').splitToList(query);

        final Pair<IndexField, Function<CustomerIndexEntry, String>> rootFN = Pair.of(
                ECustomerIndexField.CUSTOMER__NAME,
                CustomerIndexEntry::getName
        );

        // Order decides which field a bucket shows: a name hit wins over a debtor account number
        // hit, because the loop stops at the first field with any highlight.
        final Iterable<Pair<IndexField, Function<CustomerIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(ECustomerIndexField.CUSTOMER__NAME, CustomerIndexEntry::getName),
                Pair.of(ECustomerIndexField.CUSTOMER__DEBTOR_ACCOUNT_NUMBER, CustomerIndexEntry::getDebtorAccountNumber)
        );

        // Addresses are consulted only when neither single-value field matched; each address
        // string is searched separately by highlight2.
        final Iterable<Pair<IndexField, Function<CustomerIndexEntry, Iterable<String>>>> detailFNs2 = ImmutableList.of(
                Pair.of(ECustomerIndexField.CUSTOMER__ADDRESS, CustomerIndexEntry::getAddresses)
        );

        final List<CustomerSearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<CustomerSearchResultItem> customerSearchResultItems = customerIndexSearchResult.getItems();
        for (CustomerSearchResultItem searchResultItem : customerSearchResultItems) {

            final CustomerIndexEntry customerIndexEntry = searchResultItem.getIndexEntry();

            // Used as the root highlight when the name has no hit, and as the detail highlight of
            // the last-resort bucket. It carries the UNKNOWN field and the closed range [0, 0].
            final Highlight fallback = Highlight
                    .of(
                            ECustomerIndexField.UNKNOWN,
                            customerIndexEntry.getName(),
                            Range.closed(0, 0)
                    );

            // Worked example: name "Hans Meier" with the query "meier hans" gives the hits [5, 10]
            // and [0, 4]. merge sorts them, sees a one-step gap from 4 to 5 and spans them into
            // [0, 10], which becomes the root highlight.
            final Highlight rootHighlight = firstHighlight(
                    customerIndexEntry,
                    rootFN,
                    parts
            ).orElse(fallback);

            final List<CustomerSearchItemBucket> buckets = Lists.newArrayList();

            for (Pair<IndexField, Function<CustomerIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        customerIndexEntry,
                        detailFN,
                        parts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();

                    final CustomerSearchItemBucket customerSearchItemBucket = CustomerSearchItemBucket
                            .of(
                                    customerIndexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    buckets.add(customerSearchItemBucket);
                    // Stops after the first matching field, so each entry gets at most one detail
                    // bucket here. This is also what keeps the following isEmpty checks
                    // meaningful.
                    break;
                }
            }

            // The list fallback runs only when no single-value field produced a bucket; the same
            // break rule applies to it.
            if (buckets.isEmpty()) {
                for (Pair<IndexField, Function<CustomerIndexEntry, Iterable<String>>> detailFN : detailFNs2) {
                    final Optional<Highlight> detailHighlightCandidate = firstHighlight2(
                            customerIndexEntry,
                            detailFN,
                            parts
                    );

                    if (detailHighlightCandidate.isPresent()) {
                        final Highlight detailHighlight = detailHighlightCandidate.get();

                        final CustomerSearchItemBucket customerSearchItemBucket = CustomerSearchItemBucket
                                .of(
                                        customerIndexEntry,
                                        detailHighlight.getOriginal(),
                                        rootHighlight,
                                        detailHighlight
                                );
                        buckets.add(customerSearchItemBucket);
                        break;
                    }
                }
            }

            // Last resort when no field matched: unlike the other bucket methods, the bucket text
            // is the customer name rather than an empty string.
            if (buckets.isEmpty()) {

                final CustomerSearchItemBucket customerSearchItemBucket = CustomerSearchItemBucket
                        .of(
                                customerIndexEntry,
                                customerIndexEntry.getName(),
                                rootHighlight,
                                fallback
                        );
                buckets.add(customerSearchItemBucket);
            }

            globalBuckets.addAll(buckets);
        }

        // PageRequest.of throws IllegalArgumentException for a negative page or a size below 1.
        // The total is the index's hit count, so it can exceed the number of buckets on this page.
        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                customerIndexSearchResult.getTotalHits()
        );
    }

    // Same bucket algorithm as customerBuckets, on full name, personal number text and email in
    // that order, with no list-valued fallback. It uses the raw query tokens without the cost-unit
    // slash form.
    private @Nonnull Page<UserSearchItemBucket> userBuckets(
            @NonNull final UserIndexSearchResult userIndexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        final List<String> parts = Splitter.on(' ').splitToList(query);

        final Pair<IndexField, Function<UserIndexEntry, String>> rootFN = Pair.of(
                EUserIndexField.USER__FULL_NAME,
                UserIndexEntry::getFullName
        );

        final Iterable<Pair<IndexField, Function<UserIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(EUserIndexField.USER__FULL_NAME, UserIndexEntry::getFullName),
                Pair.of(EUserIndexField.USER__PERSONAL_NUMBER_TXT, UserIndexEntry::getPersonalNumberTxt),
                Pair.of(EUserIndexField.USER__EMAIL, UserIndexEntry::getEmail)
        );

        final List<UserSearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<UserSearchResultItem> searchResultItems = userIndexSearchResult.getItems();
        for (UserSearchResultItem userSearchResultItem : searchResultItems) {

            final UserIndexEntry userIndexEntry = userSearchResultItem.getIndexEntry();

            // Unlike the customer fallback, this one carries an empty text, so a user whose full
            // name has no hit gets a root highlight whose text is empty rather than the name.
            final Highlight fallback = Highlight
                    .of(
                            EUserIndexField.UNKNOWN,
                            "",
                            Range.closed(0, 0)
                    );

            final Highlight rootHighlight = firstHighlight(
                    userIndexEntry,
                    rootFN,
                    parts
            ).orElse(fallback);

            final List<UserSearchItemBucket> buckets = Lists.newArrayList();

            for (Pair<IndexField, Function<UserIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        userIndexEntry,
                        detailFN,
                        parts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();
                    final UserSearchItemBucket bucket = UserSearchItemBucket
                            .of(
                                    userIndexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    buckets.add(bucket);
                    break;
                }
            }

            // When no field matched, the bucket text is an empty string and the detail highlight
            // is the fallback.
            if (buckets.isEmpty()) {
                final UserSearchItemBucket bucket = UserSearchItemBucket
                        .of(
                                userIndexEntry,
                                "",
                                rootHighlight,
                                fallback
                        );
                buckets.add(bucket);
            }

            globalBuckets.addAll(buckets);
        }

        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                userIndexSearchResult.getTotalHits()
        );
    }

    // Same bucket algorithm over measurement entries: the root is the measurement number, and the
    // detail fields are tried in the listed order of twelve. The tokens pass through
    // highlightParts first, so an eight-character cost-unit token can also match its slash form in
    // fields such as the stage or quotation number.
    private @Nonnull Page<MeasurementSearchItemBucket> measurementBuckets(
            @NonNull final MeasurementIndexSearchResult measurementIndexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        final Iterable<String> originalParts = Splitter.on(' ').splitToList(query);
        // Built once per call and reused for every hit. The set keeps insertion order, so tokens
        // are matched in query order, each slash form coming just before its raw token.
        final Iterable<String> highlightParts = highlightParts(originalParts);

        final Pair<IndexField, Function<MeasurementIndexEntry, String>> rootFN = Pair.of(
                EMeasurementIndexField.MEASUREMENT__MEASUREMENT_NUMBER,
                MeasurementIndexEntry::getMeasurementNumber
        );

        final Iterable<Pair<IndexField, Function<MeasurementIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(EMeasurementIndexField.MEASUREMENT__MEASUREMENT_NUMBER, MeasurementIndexEntry::getMeasurementNumber),
                Pair.of(EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_FULL_NAME, MeasurementIndexEntry::getAssignedUserFullName),
                Pair.of(EMeasurementIndexField.MEASUREMENT__RELEASE_ORDER__NAME, MeasurementIndexEntry::getReleaseOrderName),
                Pair.of(EMeasurementIndexField.MEASUREMENT__PSS_RELEASE_ORDER__NAME, MeasurementIndexEntry::getPssReleaseOrderName),
                Pair.of(EMeasurementIndexField.MEASUREMENT__CONSTRUCTION_SITE, MeasurementIndexEntry::getConstructionSite),
                Pair.of(EMeasurementIndexField.MEASUREMENT__INVOICE_NUMBER, MeasurementIndexEntry::getInvoiceNumber),
                Pair.of(EMeasurementIndexField.MEASUREMENT__STAGE_NUMBER, MeasurementIndexEntry::getStageNumber),
                Pair.of(EMeasurementIndexField.MEASUREMENT__STAGE_ALIAS, MeasurementIndexEntry::getStageAlias),
                Pair.of(EMeasurementIndexField.MEASUREMENT__QUOTATION_NUMBER, MeasurementIndexEntry::getQuotationNumber),
                Pair.of(EMeasurementIndexField.MEASUREMENT__CUSTOMER__NAME, MeasurementIndexEntry::getCustomerName),
                Pair.of(EMeasurementIndexField.MEASUREMENT__CUSTOMER__DEBTOR_ACCOUNT_NUMBER, MeasurementIndexEntry::getCustomerDebtorAccountNumber),
                Pair.of(EMeasurementIndexField.MEASUREMENT__EFFECTIVE_ORDER_NUMBER, MeasurementIndexEntry::getEffectiveOrderNumber)
        );


        final List<MeasurementSearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<MeasurementSearchResultItem> measurementSearchResultItems = measurementIndexSearchResult.getItems();
        for (MeasurementSearchResultItem measurementSearchResultItem : measurementSearchResultItems) {

            final MeasurementIndexEntry measurementIndexEntry = measurementSearchResultItem.getIndexEntry();

            // Carries the measurement number as its text, so a measurement whose number has no hit
            // still shows the number in its root highlight, even though the last-resort bucket
            // text is empty.
            final Highlight fallback = Highlight
                    .of(
                            EMeasurementIndexField.UNKNOWN,
                            measurementIndexEntry.getMeasurementNumber(),
                            Range.closed(
                                    0,
                                    0
                            )
                    );

            final Highlight rootHighlight = firstHighlight(
                    measurementIndexEntry,
                    rootFN,
                    highlightParts
            ).orElse(fallback);

            final List<MeasurementSearchItemBucket> localBuckets = Lists.newArrayList();

            for (Pair<IndexField, Function<MeasurementIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        measurementIndexEntry,
                        detailFN,
                        highlightParts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();
                    final MeasurementSearchItemBucket bucket = MeasurementSearchItemBucket
                            .of(
                                    measurementIndexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    localBuckets.add(bucket);
                    break;
                }
            }

            if (localBuckets.isEmpty()) {
                final MeasurementSearchItemBucket bucket = MeasurementSearchItemBucket
                        .of(
                                measurementIndexEntry,
                                "",
                                rootHighlight,
                                fallback
                        );
                localBuckets.add(bucket);
            }

            globalBuckets.addAll(localBuckets);
        }

        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                measurementIndexSearchResult.getTotalHits()
        );
    }

    // Expands query tokens for highlighting. An eight-character token that the cost-unit pattern
    // accepts is also added in the form xx/xxx/xxx, placed before the token itself. All other
    // tokens pass through unchanged, and duplicates collapse because an ImmutableSet is built.
    // Example: for ["ab", "12345678"], if the pattern accepts the second token, the result is
    // ["ab", "12/345/678", "12345678"].
    @VisibleForTesting
    static @Nonnull Iterable<String> highlightParts(
            @NonNull final Iterable<String> originalParts
    ) {
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();

        for (String originalPart : originalParts) {
            // The length test runs first, so the regex runs only on eight-character tokens. The
            // substrings below rely on exactly those eight characters: positions 0-2, 2-5 and 5-8.
            if (StringUtils.length(originalPart) == 8) {
                if (StageHelperService.COST_UNIT_NUMBER_WOD_MATCHER.matcher(originalPart).matches()) {
                    // also add the slash separated form (xx/xxx/xxx)
                    final String left = StringUtils.substring(originalPart, 0, 2);
                    final String middle = StringUtils.substring(originalPart, 2, 5);
                    final String right = StringUtils.substring(originalPart, 5, 8);
                    builder.add(left + "/" + middle + "/" + right);
                }
            }
            // == Add as is
            builder.add(originalPart);
        }

        return builder.build();
    }

    private Iterable<String> quotationNumbers(
            @NonNull final Quotation stage
    ) {
        final String quotationNumber = stage.getQuotationNumber();
        if (quotationNumber.contains("/")) {

        }
        return null;
    }

    // Same bucket algorithm over invoice entries. The root is the invoice number, and fifteen
    // single-value detail fields are tried in order. When none of them matches, each measurement
    // number linked to the invoice is tried through firstHighlight2, and the last-resort bucket
    // has an empty text.
    private @Nonnull Page<InvoiceSearchItemBucket> invoiceBuckets(
            @NonNull final InvoiceIndexSearchResult invoiceIndexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        final List<String> originalParts = Splitter.on(' ').splitToList(query);
        final Iterable<String> highlightParts = highlightParts(originalParts);

        final Pair<IndexField, Function<InvoiceIndexEntry, String>> rootFN = Pair.of(
                EInvoiceIndexField.INVOICE__INVOICE_NUMBER,
                InvoiceIndexEntry::getInvoiceNumber
        );

        final Iterable<Pair<IndexField, Function<InvoiceIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(EInvoiceIndexField.INVOICE__INVOICE_NUMBER, InvoiceIndexEntry::getInvoiceNumber),
                Pair.of(EInvoiceIndexField.INVOICE__COST_CENTER, InvoiceIndexEntry::getCostCenter),
                Pair.of(EInvoiceIndexField.INVOICE__ORDER_NUMBER, InvoiceIndexEntry::getOrderNumber),
                Pair.of(EInvoiceIndexField.INVOICE__ORDER_DESCRIPTION, InvoiceIndexEntry::getOrderDescription),
                Pair.of(EInvoiceIndexField.INVOICE__VOUCHER_NUMBER, InvoiceIndexEntry::getVoucherNumber),
                Pair.of(EInvoiceIndexField.INVOICE__CREDIT_VOUCHER_NUMBER, InvoiceIndexEntry::getCreditVoucherNumber),
                Pair.of(EInvoiceIndexField.INVOICE__CONSTRUCTION_SITE, InvoiceIndexEntry::getConstructionSite),
                Pair.of(EInvoiceIndexField.INVOICE__INVOICE_NAME, InvoiceIndexEntry::getInvoiceName),
                Pair.of(EInvoiceIndexField.INVOICE__INVOICE_ADDRESS_SUFFIX, InvoiceIndexEntry::getInvoiceAddressSuffix),
                Pair.of(EInvoiceIndexField.INVOICE__INVOICE_REF_ADDRESS_SUFFIX, InvoiceIndexEntry::getInvoiceRefAddressSuffix),
                Pair.of(EInvoiceIndexField.INVOICE__IMPORT_FILE_NAME, InvoiceIndexEntry::getImportFileName),
                Pair.of(EInvoiceIndexField.INVOICE__CONTACT_PERSON, InvoiceIndexEntry::getContactPerson),
                Pair.of(EInvoiceIndexField.INVOICE__STAGE_NUMBER, InvoiceIndexEntry::getStageNumber),
                Pair.of(EInvoiceIndexField.INVOICE__QUOTATION_NUMBER, InvoiceIndexEntry::getQuotationNumber),
                Pair.of(EInvoiceIndexField.INVOICE__FINANCE_DEBTOR_ACCOUNT_NUMBER, InvoiceIndexEntry::getFinanceDebtorAccountNumber)
        );

        // Measurement numbers are a list, so they go through the list variant and only after every
        // single-value field has failed; a match here shows the single measurement number string
        // that contained the token.
        final Iterable<Pair<IndexField, Function<InvoiceIndexEntry, Iterable<String>>>> detailFNs2 = ImmutableList.of(
                Pair.of(EInvoiceIndexField.INVOICE__MEASUREMENT_NUMBER, InvoiceIndexEntry::getMeasurementNumbers)
        );

        final List<InvoiceSearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<InvoiceSearchResultItem> invoiceSearchResultItems = invoiceIndexSearchResult.getItems();
        for (InvoiceSearchResultItem invoiceSearchResultItem : invoiceSearchResultItems) {
            final InvoiceIndexEntry invoiceIndexEntry = invoiceSearchResultItem.getIndexEntry();

            // Keeps the invoice number as its text, so the root highlight still names the invoice
            // when the number itself had no hit.
            final Highlight fallback = Highlight
                    .of(
                            EInvoiceIndexField.UNKNOWN,
                            invoiceIndexEntry.getInvoiceNumber(),
                            Range.closed(
                                    0,
                                    0
                            )
                    );

            final Highlight rootHighlight = firstHighlight(
                    invoiceIndexEntry,
                    rootFN,
                    highlightParts
            ).orElse(fallback);

            final List<InvoiceSearchItemBucket> buckets = Lists.newArrayList();

            for (Pair<IndexField, Function<InvoiceIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        invoiceIndexEntry,
                        detailFN,
                        highlightParts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();
                    final InvoiceSearchItemBucket bucket = InvoiceSearchItemBucket
                            .of(
                                    invoiceIndexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    buckets.add(bucket);
                    break;
                }
            }

            if (buckets.isEmpty()) {
                for (Pair<IndexField, Function<InvoiceIndexEntry, Iterable<String>>> detailFN : detailFNs2) {
                    final Optional<Highlight> detailHighlightCandidate = firstHighlight2(
                            invoiceIndexEntry,
                            detailFN,
                            highlightParts
                    );

                    if (detailHighlightCandidate.isPresent()) {
                        final Highlight detailHighlight = detailHighlightCandidate.get();
                        final InvoiceSearchItemBucket bucket = InvoiceSearchItemBucket
                                .of(
                                        invoiceIndexEntry,
                                        detailHighlight.getOriginal(),
                                        rootHighlight,
                                        detailHighlight
                                );
                        buckets.add(bucket);
                        break;
                    }
                }
            }

            if (buckets.isEmpty()) {
                final InvoiceSearchItemBucket bucket = InvoiceSearchItemBucket
                        .of(
                                invoiceIndexEntry,
                                "",
                                rootHighlight,
                                fallback
                        );
                buckets.add(bucket);
            }

            globalBuckets.addAll(buckets);
        }

        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                invoiceIndexSearchResult.getTotalHits()
        );
    }

    // Same bucket algorithm over entity entries: the root is the entity number, and the detail
    // fields are entity number, alias, primary stage number, primary stage quotation number,
    // primary stage alias and customer name, in that order. When nothing matches, the fallback
    // carries the entity number and the bucket text is empty.
    private @Nonnull Page<EntitySearchItemBucket> entityBuckets(
            @NonNull final EntityIndexSearchResult indexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        final Iterable<String> originalParts = Splitter.on(' ').splitToList(query);
        // Tokens pass through highlightParts, so a bare eight-character cost-unit token can also
        // highlight a slash-separated quotation number.
        final Iterable<String> highlightParts = highlightParts(originalParts);

        final Pair<IndexField, Function<EntityIndexEntry, String>> rootFN = Pair.of(
                EEntityIndexField.ENTITY__ENTITY_NUMBER,
                EntityIndexEntry::getEntityNumber
        );

        final Iterable<Pair<IndexField, Function<EntityIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(EEntityIndexField.ENTITY__ENTITY_NUMBER, EntityIndexEntry::getEntityNumber),
                Pair.of(EEntityIndexField.ENTITY__ENTITY_ALIAS, EntityIndexEntry::getEntityAlias),
                Pair.of(EEntityIndexField.ENTITY__PRIMARY_STAGE_NUMBER, EntityIndexEntry::getPrimaryStageNumber),
                Pair.of(EEntityIndexField.ENTITY__PRIMARY_STAGE_QUOTATION_NUMBER, EntityIndexEntry::getPrimaryStageQuotationNumber),
                Pair.of(EEntityIndexField.ENTITY__PRIMARY_STAGE_ALIAS, EntityIndexEntry::getPrimaryStageAlias),
                Pair.of(EEntityIndexField.ENTITY__CUSTOMER__NAME, EntityIndexEntry::getCustomerName)
        );


        final List<EntitySearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<EntitySearchResultItem> indexSearchResultItems = indexSearchResult.getItems();
        for (EntitySearchResultItem searchResultItem : indexSearchResultItems) {
            final EntityIndexEntry indexEntry = searchResultItem.getIndexEntry();

            final Highlight fallback = Highlight
                    .of(
                            EStageIndexField.UNKNOWN,
                            indexEntry.getEntityNumber(),
                            Range.closed(
                                    0,
                                    0
                            )
                    );

            final Highlight rootHighlight = firstHighlight(
                    indexEntry,
                    rootFN,
                    highlightParts
            ).orElse(fallback);

            final List<EntitySearchItemBucket> buckets = Lists.newArrayList();

            for (Pair<IndexField, Function<EntityIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        indexEntry,
                        detailFN,
                        highlightParts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();
                    final EntitySearchItemBucket bucket = EntitySearchItemBucket
                            .of(
                                    indexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    buckets.add(bucket);
                    break;
                }
            }

            if (buckets.isEmpty()) {
                final EntitySearchItemBucket bucket = EntitySearchItemBucket
                        .of(
                                indexEntry,
                                "",
                                rootHighlight,
                                fallback
                        );
                buckets.add(bucket);
            }

            globalBuckets.addAll(buckets);
        }

        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                indexSearchResult.getTotalHits()
        );
    }

    // Same bucket algorithm over stage entries: the root is the stage number, and thirteen detail
    // fields run from the stage number and alias through entity, project, customer, order,
    // procurement and quotation numbers. The first field with a hit decides the bucket text.
    private @Nonnull Page<StageSearchItemBucket> stageBuckets(
            @NonNull final StageIndexSearchResult stageIndexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        final Iterable<String> originalParts = Splitter.on(' ').splitToList(query);
        final Iterable<String> highlightParts = highlightParts(originalParts);

        final Pair<IndexField, Function<StageIndexEntry, String>> rootFN = Pair.of(
                EStageIndexField.STAGE__STAGE_NUMBER,
                StageIndexEntry::getStageNumber
        );

        final Iterable<Pair<IndexField, Function<StageIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(EStageIndexField.STAGE__STAGE_NUMBER, StageIndexEntry::getStageNumber),
                Pair.of(EStageIndexField.STAGE__STAGE_ALIAS, StageIndexEntry::getStageAlias),
                Pair.of(EStageIndexField.STAGE__ENTITY_NUMBER, StageIndexEntry::getEntityNumber),
                Pair.of(EStageIndexField.STAGE__ENTITY_ALIAS, StageIndexEntry::getEntityAlias),
                Pair.of(EStageIndexField.STAGE__PROJECT__NAME, StageIndexEntry::getProjectName),
                Pair.of(EStageIndexField.STAGE__SUBPROJECT__NAME, StageIndexEntry::getSubProjectName),
                Pair.of(EStageIndexField.STAGE__CUSTOMER__NAME, StageIndexEntry::getCustomerName),
                Pair.of(EStageIndexField.STAGE__PRIMARY_ORDER_NUMBER, StageIndexEntry::getPrimaryOrderNumber),
                Pair.of(EStageIndexField.STAGE__ORDER_NUMBERS_TEXT, StageIndexEntry::getOrderNumbersText),
                Pair.of(EStageIndexField.STAGE__ORDER_DESCRIPTION_CUSTOMER, StageIndexEntry::getOrderDescriptionCustomer),
                Pair.of(EStageIndexField.STAGE__ORDER_DESCRIPTION_INTERNAL, StageIndexEntry::getOrderDescriptionInternal),
                Pair.of(EStageIndexField.STAGE__PROCUREMENT_NUMBER, StageIndexEntry::getProcurementNumber),
                Pair.of(EStageIndexField.STAGE__QUOTATION_NUMBER, StageIndexEntry::getQuotationNumber)
        );


        final List<StageSearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<StageSearchResultItem> stageIndexSearchResultItems = stageIndexSearchResult.getItems();
        for (StageSearchResultItem stageSearchResultItem : stageIndexSearchResultItems) {

            final StageIndexEntry stageIndexEntry = stageSearchResultItem.getIndexEntry();

            // Carries the stage number as its text, so a hit found only in a later field still
            // shows the stage number as the root.
            final Highlight fallback = Highlight
                    .of(
                            EStageIndexField.UNKNOWN,
                            stageIndexEntry.getStageNumber(),
                            Range.closed(
                                    0,
                                    0
                            )
                    );

            final Highlight rootHighlight = firstHighlight(
                    stageIndexEntry,
                    rootFN,
                    highlightParts
            ).orElse(fallback);

            final List<StageSearchItemBucket> buckets = Lists.newArrayList();

            for (Pair<IndexField, Function<StageIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        stageIndexEntry,
                        detailFN,
                        highlightParts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();
                    final StageSearchItemBucket bucket = StageSearchItemBucket
                            .of(
                                    stageIndexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    buckets.add(bucket);
                    break;
                }
            }

            if (buckets.isEmpty()) {
                final StageSearchItemBucket bucket = StageSearchItemBucket
                        .of(
                                stageIndexEntry,
                                "",
                                rootHighlight,
                                fallback
                        );
                buckets.add(bucket);
            }

            globalBuckets.addAll(buckets);
        }

        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                stageIndexSearchResult.getTotalHits()
        );
    }

    // Same bucket algorithm over sub-project entries: the root is the name, and the detail fields
    // are name, entity number and primary stage number in that order. When nothing matches, the
    // fallback carries the name and the bucket text is empty.
    private @Nonnull Page<SubProjectSearchItemBucket> subProjectBuckets(
            @NonNull final SubProjectIndexSearchResult indexSearchResult,
            @NonNull final String query,
            final int page,
            final int size
    ) {

        final Iterable<String> originalParts = Splitter.on(' ').splitToList(query);
        final Iterable<String> highlightParts = highlightParts(originalParts);

        final Pair<IndexField, Function<SubProjectIndexEntry, String>> rootFN = Pair.of(
                ESubProjectIndexField.SUB_PROJECT__NAME,
                SubProjectIndexEntry::getName
        );

        final Iterable<Pair<IndexField, Function<SubProjectIndexEntry, String>>> detailFNs = ImmutableList.of(
                Pair.of(ESubProjectIndexField.SUB_PROJECT__NAME, SubProjectIndexEntry::getName),
                Pair.of(ESubProjectIndexField.SUB_PROJECT__ENTITY_NUMBER, SubProjectIndexEntry::getEntityNumber),
                Pair.of(ESubProjectIndexField.SUB_PROJECT__STAGE_NUMBER, SubProjectIndexEntry::getPrimaryStageNumber)
        );


        final List<SubProjectSearchItemBucket> globalBuckets = Lists.newArrayList();
        final List<SubProjectSearchResultItem> indexSearchResultItems = indexSearchResult.getItems();
        for (SubProjectSearchResultItem searchResultItem : indexSearchResultItems) {
            final SubProjectIndexEntry indexEntry = searchResultItem.getIndexEntry();

            final Highlight fallback = Highlight
                    .of(
                            EStageIndexField.UNKNOWN,
                            indexEntry.getName(),
                            Range.closed(
                                    0,
                                    0
                            )
                    );

            final Highlight rootHighlight = firstHighlight(
                    indexEntry,
                    rootFN,
                    highlightParts
            ).orElse(fallback);

            final List<SubProjectSearchItemBucket> buckets = Lists.newArrayList();

            for (Pair<IndexField, Function<SubProjectIndexEntry, String>> detailFN : detailFNs) {
                final Optional<Highlight> detailHighlightCandidate = firstHighlight(
                        indexEntry,
                        detailFN,
                        highlightParts
                );

                if (detailHighlightCandidate.isPresent()) {
                    final Highlight detailHighlight = detailHighlightCandidate.get();
                    final SubProjectSearchItemBucket bucket = SubProjectSearchItemBucket
                            .of(
                                    indexEntry,
                                    detailHighlight.getOriginal(),
                                    rootHighlight,
                                    detailHighlight
                            );
                    buckets.add(bucket);
                    break;
                }
            }

            if (buckets.isEmpty()) {
                final SubProjectSearchItemBucket bucket = SubProjectSearchItemBucket
                        .of(
                                indexEntry,
                                "",
                                rootHighlight,
                                fallback
                        );
                buckets.add(bucket);
            }

            globalBuckets.addAll(buckets);
        }

        return new PageImpl<>(
                globalBuckets,
                PageRequest.of(
                        page,
                        size
                ),
                indexSearchResult.getTotalHits()
        );
    }

    // Returns the earliest hit of any token in the one field that fnPair selects, or empty when no
    // token hits. merge sorts the hits by start position and combines nearby ones before the first
    // is taken, so the result can span several tokens. Example: "Hans Meier" with the tokens
    // "hans" and "meier" gives the single range [0, 10].
    static @Nonnull <T> Optional<Highlight> firstHighlight(
            @NonNull final T entity,
            @NonNull final Pair<IndexField, Function<T, String>> fnPair,
            @NonNull final Iterable<String> queryTokens
    ) {

        final Iterable<Highlight> highlights = highlight(
                entity,
                fnPair,
                queryTokens
        );

        // With exactly one hit, merge returns it unchanged; with two or more it returns at least
        // one range, so next() always has an element here.
        if (!Iterables.isEmpty(highlights)) {

            final Iterable<Highlight> highlightsMerged = merge(highlights);
            final Highlight highlight = highlightsMerged
                    .iterator()
                    .next();

            return Optional.of(highlight);
        }

        return Optional.empty();
    }

    // List-valued variant of firstHighlight: it collects hits from every string the function
    // returns and merges them together, so the merged range carries the field and text of one of
    // those strings.
    static @Nonnull <T> Optional<Highlight> firstHighlight2(
            @NonNull final T entity,
            @NonNull final Pair<IndexField, Function<T, Iterable<String>>> fnPair,
            @NonNull final Iterable<String> queryTokens
    ) {

        final Iterable<Highlight> highlights = highlight2(
                entity,
                fnPair,
                queryTokens
        );

        if (!Iterables.isEmpty(highlights)) {

            final Iterable<Highlight> highlightsMerged = merge(highlights);
            final Highlight highlight = highlightsMerged
                    .iterator()
                    .next();

            return Optional.of(highlight);
        }

        return Optional.empty();
    }

    // For each token of at least two characters, finds only its first case-insensitive occurrence
    // in the field text. A hit is recorded as the closed range [begin, begin + token length], one
    // position past the last matched character: "MEI" in "Hans Meier" gives [5, 8]. A null field
    // value yields no hits, because StringUtils.indexOfIgnoreCase returns -1 for null text.
    @VisibleForTesting
    static @Nonnull <T> Iterable<Highlight> highlight(
            @NonNull final T entity,
            @NonNull final Pair<IndexField, Function<T, String>> fnPair,
            @NonNull final Iterable<String> queryTokens
    ) {

        final ImmutableList.Builder<Highlight> highlightBuilder = ImmutableList.builder();

        final IndexField field = fnPair.getLeft();
        final Function<T, String> fn = fnPair.getRight();
        final String text = fn.apply(entity);

        for (String queryToken : queryTokens) {

            if (StringUtils.length(queryToken) >= MINIMUM_SEARCH_HIGHLIGHT_LENGTH) {

                final int begin = StringUtils.indexOfIgnoreCase(text, queryToken);
                // end is computed before the begin >= 0 check but is used only when the token was
                // found.
                final int end = begin + queryToken.length();

                if (begin >= 0) {
                    final Highlight highlight = Highlight
                            .of(
                                    field,
                                    text,
                                    Range.closed(begin, end)
                            );
                    highlightBuilder.add(highlight);
                }

            }
        }

        return highlightBuilder
                .build();
    }

    // Searches every token in every string returned for the entity, with no minimum token length,
    // and records the first occurrence per string and token as [begin, begin + length]. Each hit
    // keeps its own string as the original text, so one result can mix hits from different
    // strings.
    @VisibleForTesting
    static @Nonnull <T> Iterable<Highlight> highlight2(
            @NonNull final T entity,
            @NonNull final Pair<IndexField, Function<T, Iterable<String>>> fnPair,
            @NonNull final Iterable<String> queryTokens
    ) {

        final ImmutableList.Builder<Highlight> highlightBuilder = ImmutableList.builder();

        final IndexField field = fnPair.getLeft();
        final Function<T, Iterable<String>> fn = fnPair.getRight();
        final Iterable<String> texts = fn.apply(entity);

        for (String text : texts) {
            for (String queryToken : queryTokens) {

                final int begin = StringUtils.indexOfIgnoreCase(text, queryToken);
                final int end = begin + queryToken.length();

                if (begin >= 0) {
                    final Highlight highlight = Highlight
                            .of(
                                    field,
                                    text,
                                    Range.closed(begin, end)
                            );
                    highlightBuilder.add(highlight);
                }
            }
        }

        return highlightBuilder
                .build();
    }

    // Maps privileges to allowed tasks and returns only those both allowed and asked for. The
    // intersection is a view whose iteration order follows the HashSet of allowed tasks, not the
    // request order. Example: a user holding only INVOICE__READ who asks for invoices and
    // customers gets just INVOICE.
    private @Nonnull Iterable<ESearchTask> determineSearchTasks(
            @NonNull final Iterable<ESearchTask> searchTasksAsked) {

        final Set<ESearchTask> searchTasksAllowed = Sets.newHashSet();
        if (userService.hasPrivilege(EPrivilege.INVOICE__READ)) {
            searchTasksAllowed.add(ESearchTask.INVOICE);
        }

        if (userService.hasPrivilege(EPrivilege.VIS_MENU__ADMIN_USER)) {
            searchTasksAllowed.add(ESearchTask.USER);
        }

        if (userService.hasPrivilege(EPrivilege.OP_MEASUREMENT_CREATE)) {
            searchTasksAllowed.add(ESearchTask.MEASUREMENT);
        }

        if (userService.hasAnyPrivilege(EPrivilege.VIS_MENU__ADMIN_CUSTOMER, EPrivilege.CRM__READ)) {
            searchTasksAllowed.add(ESearchTask.CUSTOMER);
        }

        // A single privilege unlocks the entity, stage and sub-project searches together.
        if (userService.hasPrivilege(EPrivilege.VIS_MENU__Q_OVERVIEW)) {
            searchTasksAllowed.addAll(
                    ImmutableSet.of(
                            ESearchTask.ENTITY,
                            ESearchTask.STAGE,
                            ESearchTask.SUB_PROJECT
                    )
            );
        }

        // The measurement search and both external searches all depend on the same
        // measurement-create privilege.
        if (userService.hasPrivilege(EPrivilege.OP_MEASUREMENT_CREATE)) {
            searchTasksAllowed.add(ESearchTask.FOREIGN_PSX_CONSTRUCTION_SITE);
        }

        if (userService.hasPrivilege(EPrivilege.OP_MEASUREMENT_CREATE)) {
            searchTasksAllowed.add(ESearchTask.FOREIGN_PSX_RELEASE_ORDER);
        }

        // searchTasksAsked is copied into a set so that contains checks on the view are set
        // lookups.
        return Sets.intersection(
                searchTasksAllowed,
                ImmutableSet.copyOf(searchTasksAsked)
        );
    }

    // Checks the query against exact number shapes and looks up at most one record. The order is
    // invoice, then measurement, then stage or entity number, then cost-unit number; the first
    // shape that applies decides, even when its lookup finds nothing. The stage, entity and
    // cost-unit shapes count only when STAGE is an effective task, not ENTITY.
    private @Nonnull Optional<DirectMatch> directMatch(
            @NonNull final Iterable<ESearchTask> searchTasks,
            @NonNull final String query
    ) {
        final boolean isInvoicePattern = Iterables.contains(searchTasks, ESearchTask.INVOICE) && invoicePattern(query);
        final boolean isMeasurementPattern = Iterables.contains(searchTasks, ESearchTask.MEASUREMENT) && measurementPattern(query);
        final boolean isStageNumberPattern = Iterables.contains(searchTasks, ESearchTask.STAGE) && stageHelperService.stageNumberPattern(query);
        final boolean isEntityNumberPattern = Iterables.contains(searchTasks, ESearchTask.STAGE) && stageHelperService.entityNumberPattern(query);
        final boolean isCostUnitNumberPattern = Iterables.contains(searchTasks, ESearchTask.STAGE) && stageHelperService.costUnitNumberPattern(query);

        log.info("DirectMatch Q: {}; isInvoicePattern: {}, isMeasurementPattern: {}, isStageNumberPattern: {}, isEntityNumberPattern: {}, isCostUnitNumberPattern: {}",
                query,
                isInvoicePattern,
                isMeasurementPattern,
                isStageNumberPattern,
                isEntityNumberPattern,
                isCostUnitNumberPattern
        );

        // Each prefix the query starts with, ignoring case, recomputes the number from the
        // original query, replacing every case-insensitive occurrence with the prefix's own
        // spelling. If several prefixes match, only the last one's replacement survives.
        if (isInvoicePattern) {
            String invoiceNumber = query;
            for (String invoiceNumberPrefix : InvoiceDefinition.INVOICE_NUMBER_PREFIXES) {
                if (StringUtils.startsWithIgnoreCase(query, invoiceNumberPrefix)) {
                    invoiceNumber = StringUtils.replaceIgnoreCase(query, invoiceNumberPrefix, invoiceNumberPrefix);
                }
            }

            final Optional<Invoice> invoice = invoiceHandler
                    .byInvoiceNumberNotFailing(invoiceNumber);

            return invoice
                    .map(item -> DirectMatch.of(
                            item.getId(),
                            EEntityClass.INVOICE,
                            item.getInvoiceNumber()
                    ));
        } else if (isMeasurementPattern) {

            final Optional<Measurement> measurement = measurementHandler
                    .byMeasurementNumberNotFailing(query);
            return measurement
                    .map(item -> DirectMatch.of(
                            item.getId(),
                            EEntityClass.MEASUREMENT,
                            item.getMeasurementNumber()
                    ));
        } else if (isEntityNumberPattern || isStageNumberPattern) {
            // Upper-cases the query and adds the configured prefix when it is missing; an entity
            // number also gets "0000" appended to form a stage number. Example with prefix "Q":
            // "q1234" becomes "Q1234", or "Q12340000" for an entity number.
            final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
            final String stageNumber =
                    isEntityNumberPattern
                            ? StringUtils
                            .prependIfMissing(
                                    StringUtils.upperCase(query),
                                    stageOrEntityNumberPrefix
                            ) + "0000"
                            : StringUtils
                            .prependIfMissing(
                                    StringUtils.upperCase(query),
                                    stageOrEntityNumberPrefix
                            );

            final Optional<Quotation> stage = stageHandler
                    .byStageNumberNotFailing(stageNumber);
            return stage
                    .map(item -> DirectMatch.of(
                            item.getId(),
                            EEntityClass.STAGE,
                            item.getQNumber()
                    ));

        } else if (isCostUnitNumberPattern) {

            // A bare eight-character cost-unit number is reshaped into the slash form before the
            // quotation lookup, e.g. "12345678" becomes "12/345/678".
            final String costUnitNumberPattern = ensurePattern(query);

            final Optional<Quotation> stage = stageHandler
                    .byQuotationNumberNotFailing(
                            costUnitNumberPattern,
                            0L
                    );
            return stage
                    .map(item -> DirectMatch.of(
                            item.getId(),
                            EEntityClass.STAGE,
                            item.getQNumber()
                    ));

        }

        return Optional.empty();
    }

    // Only an eight-character query without any slash is rewritten, into the form left 2 / middle
    // 3 / right 3: "12345678" becomes "12/345/678". Every other query, including one that already
    // contains slashes, is returned unchanged.
    private @Nonnull String ensurePattern(
            @NonNull final String query
    ) {
        final int length = StringUtils.length(query);
        if (length == 8 && !StringUtils.contains(query, "/")) {
            return Strings.left(query, 2) +
                    "/" +
                    StringUtils.substring(query, 2, 5) +
                    "/" +
                    StringUtils.right(query, 3);
        }
        return query;
    }

    private boolean measurementPattern(
            @NonNull final String query
    ) {
        return MEASUREMENT_NUMBER_PATTERN
                .matcher(query)
                .matches();
    }

    private boolean invoicePattern(
            @NonNull final String query) {
        final int length = StringUtils.length(query);
        // The length test comes first, so the regex runs only on 9- or 10-character queries;
        // lowerCase handles null, which cannot arrive because of the non-null check.
        return (length == 9 || length == 10) &&
                INVOICE_NUMBER_MATCHER.matcher(
                        StringUtils.lowerCase(query)
                ).matches();
    }

    // Sorts hits by start position, drops duplicates, and combines each run of hits that overlap,
    // touch or lie one step apart into a single range. Example: [0, 4], [5, 10] and [20, 22] give
    // [0, 10] and [20, 22]. Each output range carries the field and text of the hit that closed
    // its run, or of the last hit for the final range.
    @VisibleForTesting
    static @Nonnull Iterable<Highlight> merge(
            @NonNull final Iterable<Highlight> allHighLights
    ) {

        // Zero or one hit is returned as given, so no sorting or copying is done for the common
        // single-hit case.
        if (Iterables.size(allHighLights) < 2) {
            return allHighLights;
        }

        // Sorted by lower endpoint only; the ImmutableSet then removes equal hits while keeping
        // that sorted order.
        final Iterable<Highlight> sortedUniqueRanges = StreamSupport
                .stream(allHighLights.spliterator(), false)
                .sorted((l, r) ->
                        Comparator
                                .<Integer>naturalOrder()
                                .compare(l.getRange().lowerEndpoint(), r.getRange().lowerEndpoint())
                )
                .collect(ImmutableSet.toImmutableSet());

        final ImmutableList.Builder<Highlight> rangeBuilder = ImmutableList.builder();

        Highlight referenceHighLight = null;
        Range<Integer> referenceRange = null;
        for (Highlight highlight : sortedUniqueRanges) {

            final Range<Integer> range = highlight.getRange();

            // The first hit after sorting opens the first run and is not compared with anything.
            if (null == referenceRange) {
                referenceRange = range;
                referenceHighLight = highlight;
                continue;
            }

            // Overlapping or touching closed ranges are connected, e.g. [0, 4] and [4, 7], and
            // span to [0, 7].
            final boolean isConnected = range.isConnected(referenceRange);
            if (isConnected) {
                referenceRange = referenceRange.span(range);
            } else {
                // For disjoint closed ranges the gap is open, e.g. (4..5) between [0, 4] and [5,
                // 10]; 4 + 1 == 5 counts as no gap, so a single separating character such as a
                // space does not split a highlight.
                final Range<Integer> gap = range.gap(referenceRange);
                final boolean noGap = gap.isEmpty() || (1 + gap.lowerEndpoint()) == gap.upperEndpoint();
                if (noGap) {
                    referenceRange = referenceRange.span(range);
                } else {
                    // The finished run is emitted with the field and text of the hit that broke
                    // it, and that hit then starts the next run.
                    final Highlight mergedHighLight = Highlight
                            .of(highlight.getField(), highlight.getOriginal(), referenceRange);
                    rangeBuilder.add(mergedHighLight);

                    referenceRange = range;
                    referenceHighLight = highlight;
                }
            }
        }

        // Emits the still-open last run; referenceHighLight is non-null here whenever at least one
        // hit was iterated.
        if (null != referenceHighLight) {
            rangeBuilder.add(Highlight
                    .of(referenceHighLight.getField(), referenceHighLight.getOriginal(), referenceRange));
        }

        return rangeBuilder
                .build();
    }
}
