package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.internal.StringSearchFilter;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.MeasurementIndexEntry;
import de.minerel.erp.service.model.search.MeasurementIndexSearchResult;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.service.mapper.MeasurementSearchMapper;
import de.minerel.erp.service.service.mapper.search.DomainQueryHelper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;
import de.minerel.erp.service.service.security.UserService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

/**
 * Service for searching {@link EMeasurementIndexField} related index entries
 */
@Service
public class MeasurementIndexSearchService {

    /**
     * The Logger
     */
    private static final Logger log = LogManager.getLogger(MeasurementIndexSearchService.class);

    /**
     * The Domain Query Helper
     */
    private final DomainQueryHelper domainQueryHelper;

    /**
     * The Index Service
     */
    private final IndexService indexService;

    /**
     * The Mapper
     */
    private final MeasurementSearchMapper mapper;

    private final UserService userService;

    private final ApplicationConfig applicationConfig;

    /**
     * Executes a single search request
     *
     * @param query
     *         the query in raw lucene query syntax
     * @param page
     *         pagination
     * @param size
     *         pagination
     * @return the result
     */
    @Nonnull
    public MeasurementIndexSearchResult search(
            @Nonnull final String query,
            final int page,
            final int size) throws IOException {
        // Restricts the raw query to measurements in the ALL_VALID states.
        final PreparedQuery preparedQuery = this.domainQueryHelper.measurements(query, ImmutableList.of(), EMeasurementState.ALL_VALID);
        // The printed form is used only for the log line below. The request is built from the
        // prepared query.
        final String queryString = InternalQueryHelper.prettyPrint(preparedQuery.getQuery());

        log.info("Executing Query: {}", queryString);

        // page and size are forwarded unchanged to the index service.
        return this.indexService.measurements(InternalSearchRequest.of(preparedQuery, page, size));
    }

    /**
     * Global search over the valid measurements. Like the measurement list, a user with the create
     * privilege but without access to all measurements only finds the ones assigned to him.
     */
    @Nonnull
    public MeasurementIndexSearchResult search(
            @NonNull final User user,
            @Nonnull final String query,
            final boolean optionMyMeasurements,
            final int page,
            final int size) throws IOException {
        final PreparedQuery preparedQuery = this.domainQueryHelper.measurements(query, myMeasurementUserIds(user, optionMyMeasurements), EMeasurementState.ALL_VALID);
        log.info("Executing Query: {}", InternalQueryHelper.prettyPrint(preparedQuery.getQuery()));
        return this.indexService.measurements(InternalSearchRequest.of(preparedQuery, page, size));
    }

    /**
     * Measurement list search with the filters and options of the list, applied as the database
     * listing of the measurement handler applies them.
     */
    @Nonnull
    @SuppressWarnings("java:S107")
    public MeasurementIndexSearchResult search(
            final int page,
            final int size,
            @NonNull final String filterText,
            @NonNull final String filterCostCenter,
            @NonNull final String filterPosition,
            @NonNull final Iterable<Quotation> filterStages,
            @NonNull final Iterable<User> filterUsers,
            @NonNull final Range<LocalDate> filterProjectExecution,
            @Nullable final LocalDate filterAccountingMonth,
            @NonNull final Iterable<String> filterPsxConstructionSiteReferenceIds,
            @NonNull final Iterable<String> filterPsxReleaseOrderReferenceIds,
            final boolean optionShowOnlyTemporary,
            final boolean optionMyMeasurements,
            final boolean optionIncludeDeleted,
            final boolean optionRecent) throws IOException {

        final Iterable<EMeasurementState> measurementStates = optionShowOnlyTemporary ? EMeasurementState.NOT_ACCOUNTED_STATES : ImmutableSet.copyOf(EMeasurementState.values());
        final Iterable<EntityState> entityStates = optionIncludeDeleted ? EntityState.ENTITY_STATES__ALL : EntityState.ENTITY_STATES__NOT_DELETED;
        // Recent means updated since the start of the day the configured number of days ago.
        final long recentSinceEpochSecond = optionRecent
                ? DateTimeHelper.today().minusDays(this.applicationConfig.getMeasurementListingRecentDays()).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
                : Long.MIN_VALUE;

        final PreparedQuery preparedQuery = this.domainQueryHelper.measurements(
                filterText,
                measurementStates,
                entityStates,
                myMeasurementUserIds(this.userService.authenticatedUser(), optionMyMeasurements),
                Streams.stream(filterUsers).map(User::getId).collect(ImmutableList.toImmutableList()),
                Streams.stream(filterStages).map(Quotation::getId).collect(ImmutableList.toImmutableList()),
                filterPsxConstructionSiteReferenceIds,
                filterPsxReleaseOrderReferenceIds,
                CostCenterFilter.from(filterCostCenter),
                StringSearchFilter.from(filterPosition),
                filterAccountingMonth,
                filterProjectExecution.hasLowerBound() ? filterProjectExecution.lowerEndpoint() : null,
                filterProjectExecution.hasUpperBound() ? filterProjectExecution.upperEndpoint() : null,
                recentSinceEpochSecond);
        log.info("Executing Query: {}", InternalQueryHelper.prettyPrint(preparedQuery.getQuery()));
        return this.indexService.measurements(InternalSearchRequest.of(preparedQuery, page, size));
    }

    /**
     * The user's id when only his own measurements are to be found: asked for, or the user may
     * create measurements but not access all of them. Empty otherwise.
     */
    @Nonnull
    private Iterable<Long> myMeasurementUserIds(@NonNull final User user, final boolean optionMyMeasurements) {
        final boolean ownOnly = optionMyMeasurements
                || (!this.userService.hasPrivilege(user, EPrivilege.ACCESS_MEASUREMENT_ALL)
                    && this.userService.hasPrivilege(user, EPrivilege.OP_MEASUREMENT_CREATE));
        return ownOnly ? ImmutableList.of(user.getId()) : ImmutableList.of();
    }

    /**
     * Removes a measurement entry from the index
     *
     * @param documentId
     *         the document id
     * @return the result of the delete operation
     */
    public long remove(@NonNull final String documentId) throws IOException {
        // Deletes every entry whose measurement id field equals the given id.
        return this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(EMeasurementIndexField._ID, documentId));
    }

    /**
     * Indexes a single measurement entry
     *
     * @param measurementIndexRequest
     *         the index request
     * @return the {@link IndexResult} of the execution
     */
    @Nonnull
    public IndexResult index(@NonNull final MeasurementIndexEntry measurementIndexRequest)
            throws IOException {
        // The entry is mapped before the write, so a mapping failure leaves the index unchanged.
        final IndexDocument indexDocument = this.mapper.mapToDocument(measurementIndexRequest);
        return this.indexService.updateIndex(indexDocument);
    }

    /**
     * Indexes multiple measurement entries
     *
     * @param measurementIndexEntries
     *         the index requests
     * @return the {@link IndexResult}s of the execution
     */
    @Nonnull
    public Iterable<IndexResult> index(@NonNull final Iterable<MeasurementIndexEntry> measurementIndexEntries)
            throws IOException {

        // Entries are processed in order, one write per entry. The first exception becomes a
        // RuntimeException and stops the stream, while entries already written stay indexed. An
        // empty input gives an empty list.
        return Streams.stream(measurementIndexEntries)
                      .map(wrap(this.mapper::mapToDocument))
                      .map(wrap(this.indexService::updateIndex))
                      .collect(ImmutableList.toImmutableList());
    }

    /**
     * helper interface
     *
     * @param <T>
     *         the input type
     * @param <R>
     *         the output type
     */
    @FunctionalInterface
    public interface CheckedFunction<T, R> {
        /**
         * Needed because the mapper and the index service throw checked exceptions that Function
         * does not allow.
         */
        R apply(T t) throws Exception;
    }

    /**
     * Wraps the given {@link CheckedFunction} in a normal function
     *
     * @param checkedFunction
     *         the function to wrap
     * @param <T>
     *         the input type
     * @param <R>
     *         the output type
     * @return the wrapped function
     */
    public static <T, R> Function<T, R> wrap(@NonNull final CheckedFunction<T, R> checkedFunction) {
        // Wraps every exception from the call in a RuntimeException that keeps the original as its
        // cause.
        return t -> {
            try {
                return checkedFunction.apply(t);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Retrieves a {@link Document} by its ID from the underlying {@link IndexService}
     *
     * @param documentId
     *         the document id
     * @return the resulting document, if present and its score
     */
    @Nonnull
    private List<Pair<Document, Float>> document(@NonNull final String documentId) throws IOException {
        // Delegates directly to the index service. The list is empty when no document matches the
        // id.
        return this.indexService.document(documentId);
    }

    /**
     * Constructor
     *
     * @param domainQueryHelper
     *         the query helper
     * @param indexService
     *         the {@link IndexService} to use
     * @param mapper
     *         the {@link MeasurementSearchMapper}
     */
    public MeasurementIndexSearchService(
            final DomainQueryHelper domainQueryHelper,
            final IndexService indexService,
            final MeasurementSearchMapper mapper,
            final UserService userService,
            final ApplicationConfig applicationConfig) {
        this.domainQueryHelper = domainQueryHelper;
        this.indexService = indexService;
        this.mapper = mapper;
        this.userService = userService;
        this.applicationConfig = applicationConfig;
    }
}
