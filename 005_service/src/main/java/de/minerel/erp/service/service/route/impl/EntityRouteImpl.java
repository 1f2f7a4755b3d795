/*
 * Answers entity requests: it looks entities up by id, pages them for a tree view and a dashboard
 * list, builds the stage tree of one entity, saves entities or their alias, picks addendum numbers
 * and serves autocomplete. Paging requests are first turned into filter values (customers,
 * projects, users, states, date ranges) that go to the entity handler, and its results go to the
 * entity mapper. The stage tree is built from one flat list of stage statistics, indexed three
 * ways and walked recursively from fixed root stage groups. Both update paths that take a full
 * request go through mergeAndPersist, which merges, assigns a Q-number when none is set and
 * persists.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;
import com.google.common.primitives.Ints;

import de.minerel.erp.common.request.quotation.QEntityAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.QEntityUpdateRequest;
import de.minerel.erp.common.response.quotation.EntityCommon;
import de.minerel.erp.common.response.quotation.EntityDashboardListCommon;
import de.minerel.erp.common.response.quotation.QEntityAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.QEntityNextAddendumNumberResponse;
import de.minerel.erp.common.response.quotation.QEntityTreePageCommon;
import de.minerel.erp.common.response.quotation.QStageTreeItemCommon;
import de.minerel.erp.common.response.quotation.QStagesTreeListCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.service.helper.DateRangeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.QEntityHelper;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.model.internal.quotation.EEntitySort;
import de.minerel.erp.service.model.internal.quotation.EQEntityAutoCompleteMode;
import de.minerel.erp.service.model.internal.quotation.EntityStatistics;
import de.minerel.erp.service.model.internal.quotation.QEntityTreeStatistics;
import de.minerel.erp.service.model.internal.quotation.QEntityUpdateBucket;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EntityNumber;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EQTreeRootStage;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.QEntityMapper;
import de.minerel.erp.service.service.mapper.StageMapper;
import de.minerel.erp.service.service.route.EntityRoute;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.QNumberService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose final fields are injected through the constructor Lombok generates; it
 * holds no mutable state between calls.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class EntityRouteImpl implements EntityRoute {

    /**
     * Orders tree statistics by their display stage name, ignoring case.
     */
    private static final Comparator<QEntityTreeStatistics> QENTITY_TREE_COMPARATOR = (left, right) -> {
        final String leftString = QuotationHelper.stageName(left);
        final String rightString = QuotationHelper.stageName(right);
        return StringUtils.compareIgnoreCase(leftString, rightString);
    };

    /**
     * Orders by version first, with a null version counted as 0, then by stage name ignoring case.
     * For example, versions null and 2 compare as 0 against 2, so the versionless stage comes
     * first; two stages both at version 1 fall back to their names.
     */
    private static final Comparator<QEntityTreeStatistics> QENTITY_VERSION_TREE_COMPARATOR = (left, right) -> {
        final Integer leftVersion = MoreObjects.firstNonNull(left.getVersion(), 0);
        final Integer rightVersion = MoreObjects.firstNonNull(right.getVersion(), 0);
        final int versionCompare = Ints.compare(leftVersion, rightVersion);
        if (0 != versionCompare) {
            return versionCompare;
        }
        final String leftString = QuotationHelper.stageName(left);
        final String rightString = QuotationHelper.stageName(right);
        return StringUtils.compareIgnoreCase(leftString, rightString);
    };

    private final EntityFactory entityFactory;
    private final CustomerHandler customerHandler;

    private final MessageService messageService;

    private final QEntityMapper entityMapper;
    private final StageMapper stageMapper;

    private final EntityHandler entityHandler;
    private final StageHandler stageHandler;
    private final QNumberService qNumberService;
    private final ProjectHandler projectHandler;
    private final UserHandler userHandler;

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public EntityCommon byId(final long qEntityId) {
        // Loaded and mapped inside one read-only transaction, so the mapper can still reach lazily
        // loaded data of the entity.
        final QEntity entity = entityHandler.byIdFailing(qEntityId);
        return entityMapper.mapToCommon(entity);
    }

    @Override
    @Nonnull
    public StageListCommon stagesById(final long id) {
        final QEntity entity = entityHandler.byIdFailing(id);
        // A null stage set is replaced by an empty one, so the mapper always receives a
        // collection.
        final Set<Quotation> stages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());
        return stageMapper.mapToList(stages, true);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public QEntityTreePageCommon pageAsTree(final int page, final int size, @NonNull final String filterText, @Nullable final Long filterCustomerId, final boolean flagShowCostUnits, final boolean includeArchived) {

        // With a customer id, the filter holds exactly that customer, looked up through
        // byIdFailing; without one, an empty set is passed.
        final Iterable<Customer> customers = null != filterCustomerId
                ? ImmutableSet.of(customerHandler.byIdFailing(filterCustomerId))
                : ImmutableSet.of();
        // includeArchived switches both the entity states and the stage states to their wider
        // sets.
        final Iterable<EQEntityState> entityStates = includeArchived ? EQEntityState.ALL : EQEntityState.ALL_NON_ARCHIVED;
        final Iterable<EQStageState> stageStates = includeArchived ? EQStageState.ALL_VALID : EQStageState.ALL_STATES_WITHOUT_ARCHIVED;

        // No date limits (all three ranges are Range.all()), no project or user filter, and a
        // fixed STAGE_NUMBER_DESC order are used for the tree page.
        final Iterable<EntityStatistics> statistics = entityHandler.stagesStatistics(page,
                                                                                     size, filterText, Range.all(), Range.all(), Range.all(), customers, ImmutableList.of(), ImmutableList.of(), entityStates, stageStates, true, true, EEntitySort.STAGE_NUMBER_DESC);

        // The page request is rebuilt from the same page and size so the mapper can describe the
        // page next to the statistics.
        return entityMapper.mapPageToCommon(PageRequest.of(page, size), flagShowCostUnits, statistics);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public EntityDashboardListCommon pageAsList(final int page, final int size, @NonNull final String filterText, @Nullable final LocalDateTime submissionDateTimeUntil, @Nullable final LocalDate plannedSubmissionDateUntil, @Nullable final LocalDate executionPeriodFrom, @Nullable final LocalDate executionPeriodTo, final Iterable<Long> filterProjectTeamIds, final Iterable<Long> filterPersonResponsibleIds, final Iterable<Long> filterCustomerIds, final Iterable<String> filterEntityStates, final String sort) {

        // The sort key comes in as a string and is resolved before any data is read.
        final EEntitySort entitySort = EEntitySort.lookupFailing(sort);
        final Iterable<Customer> customers = customerHandler.allByIds(filterCustomerIds);
        final Iterable<Project> projects = projectHandler.allByIds(filterProjectTeamIds);
        final Iterable<User> responsibleUsers = userHandler.allByIds(filterPersonResponsibleIds);
        // Null state strings are dropped, and each other string is looked up with UNKNOWN passed
        // as the fallback; collecting into a set merges duplicates, so ["COMMISSION_ACTIVE", null,
        // "x", "y"] yields at most two states.
        final Iterable<EQEntityState> entityStates = Streams.stream(filterEntityStates)
                .filter(Objects::nonNull)
                .map(item -> EQEntityState.lookup(item, EQEntityState.UNKNOWN))
                .collect(Collectors.toSet());
        // Submission and planned-submission ranges are given only an upper bound (the lower bound
        // is null), while the execution period may have both ends.
        final Range<LocalDateTime> submissionDateTimeRange = DateRangeHelper.dateTimeRange(null, submissionDateTimeUntil);
        final Range<LocalDate> plannedSubmissionDateRange = DateRangeHelper.dateRange(null, plannedSubmissionDateUntil);
        final Range<LocalDate> executionPeriodRange = DateRangeHelper.dateRange(executionPeriodFrom, executionPeriodTo);

        // fetch data
        final Iterable<EntityStatistics> entityStatistics
                = entityHandler.primaryStageStatistics(page, size, filterText, submissionDateTimeRange, plannedSubmissionDateRange, executionPeriodRange, customers, projects, responsibleUsers, entityStates, EQStageState.ALL_VALID, true, true, entitySort);

        // Unlike pageAsTree, the dashboard mapping gets only the statistics and no page request.
        return entityMapper.mapToDashboardCommon(entityStatistics);
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public QStagesTreeListCommon treeById(final long id, final boolean filterArchived) {

        // One flat list of stage statistics for the entity is the only data read; all tree
        // structure is derived from it in memory below.
        final Iterable<QEntityTreeStatistics> statistics = entityHandler.stagesStatistics(id, filterArchived);

        // Stages without a parent id are left out of the parent index because Guava's
        // Multimaps.index rejects null keys.
        final Iterable<QEntityTreeStatistics> stagesWithParent = Streams.stream(statistics)
                .filter(item -> null != item.getParentId())
                .collect(ImmutableSet.toImmutableSet());

        final ImmutableList.Builder<QStageTreeItemCommon> itemCommonBuilder = ImmutableList.builder();
        // Three lookups over the same statistics: by stage type (used to find descendants of
        // commissions), by stage id (used to walk parent chains) and by parent id (used to find
        // direct children).
        final Multimap<EQStageType, QEntityTreeStatistics> stagesByStageType = Multimaps.index(statistics, QEntityTreeStatistics::getStageType);
        final Map<Long, QEntityTreeStatistics> stagesById = MapsHelper.mapFirst(statistics, QEntityTreeStatistics::getStageId);
        final Multimap<Long, QEntityTreeStatistics> stagesByReferenceId = Multimaps.index(stagesWithParent, QEntityTreeStatistics::getParentId);
        // Counter giving ids 1, 2, 3 and so on to the placeholder items made for root groups that
        // have no stages.
        final AtomicLong rootId = new AtomicLong(1L);

        // Every root stage group yields either its stages with their subtrees or one placeholder
        // item, so each root group appears in the result in the order of ROOT_STAGE_TYPES.
        for (final EQTreeRootStage rootStage : EQTreeRootStage.ROOT_STAGE_TYPES) {
            // The stages of a root group are all stages whose type is one of the group's child
            // types, gathered across those types before sorting.
            final ImmutableCollection<EQStageType> stageTypes = EQTreeRootStage.ROOT_STAGE_TYPE_CHILDREN.get(rootStage);
            final ImmutableList<QEntityTreeStatistics> stagesForStage = stageTypes.stream()
                    .flatMap(item -> stagesByStageType.get(item).stream())
                    .collect(ImmutableList.toImmutableList());

            // Sorting the merged list puts stages of different types but the same version next to
            // each other, ordered by name.
            final ImmutableList<QEntityTreeStatistics> stagesForStageSorted = ImmutableList.sortedCopyOf(QENTITY_VERSION_TREE_COMPARATOR, stagesForStage);

            // The localized group name becomes the first path segment of every item in this group.
            final String stageTypeName = messageService.get(rootStage);
            if (!stagesForStageSorted.isEmpty()) {
                itemCommonBuilder.addAll(treeItemsForStages(ImmutableList.of(stageTypeName),
                                                            stagesForStageSorted,
                                                            stagesByStageType,
                                                            stagesById,
                                                            stagesByReferenceId));
            } else {
                // Placeholder item: its path is only the group name, it has no Q-number or
                // reference, its stage type is the root stage's enum name and its state is
                // UNKNOWN.
                itemCommonBuilder.add(treeItem(rootId.getAndIncrement(), ImmutableList.of(stageTypeName), stageTypeName, "", null, "", rootStage.name(), EQStageState.UNKNOWN, "", "", ""));
            }
        }

        final ImmutableList<QStageTreeItemCommon> qStageTreeItemCommons = itemCommonBuilder.build();
        // The result carries the item count alongside the flat list; tree nesting is expressed
        // only through each item's path.
        return new QStagesTreeListCommon(qStageTreeItemCommons.size(), qStageTreeItemCommons);
    }

    /**
     * Emits each given stage, its matching children and, through recursion, deeper descendants as
     * one flat list in depth-first order. Each emitted item's path ends with its own segment, and
     * children take that path as their prefix, so paths grow one level per tree step (plus a
     * sub-project segment where set). Recursion stops where a stage has no children of the allowed
     * types. An empty stage list gives an empty result.
     */
    @Nonnull
    private ImmutableList<QStageTreeItemCommon> treeItemsForStages(
            @NonNull final Iterable<String> path,
            @NonNull final Iterable<QEntityTreeStatistics> stages,
            @NonNull final Multimap<EQStageType, QEntityTreeStatistics> allStages,
            @NonNull final Map<Long, QEntityTreeStatistics> stagesById,
            @NonNull final Multimap<Long, QEntityTreeStatistics> stagesByReferenceId
                                                                      ) {

        final ImmutableList.Builder<QStageTreeItemCommon> itemCommonBuilder = ImmutableList.builder();
        if (!Iterables.isEmpty(stages)) {
            for (final QEntityTreeStatistics parentStage : stages) {
                final EQStageType parentStageType = parentStage.getStageType();

                // The path is extended with the stage's sub-project name when one is set, before
                // the stage's own segment is added.
                final List<String> pathToBeUsed = pathToBeUsed(parentStage, path);

                final QStageTreeItemCommon parent = treeItem(pathToBeUsed, parentStage);

                itemCommonBuilder.add(parent);

                // Taken from the built item, so it already includes the parent's own name and id
                // segment.
                final List<String> parentPath = parent.getPath();
                // Which child types are looked for depends only on the parent's type, and they are
                // visited in the order that lookup returns them.
                final Iterable<EQStageType> childStageTypes = EQStageType.CHILD_STAGE_TYPES.get(parentStageType);
                for (final EQStageType childStageType : childStageTypes) {

                    final Collection<QEntityTreeStatistics> childStagesForType;

                    if (parentStageType == EQStageType.COMMISSION) {
                        // match parent stage with root commission of all children (traversal in this direction is cumbersome)
                        childStagesForType = allStages.get(childStageType).stream()
                                .filter(item -> Objects.equals(parentStage, rootCommission(stagesById, item)))
                                .sorted(QENTITY_VERSION_TREE_COMPARATOR)
                                .collect(ImmutableList.toImmutableList());
                    } else {
                        // For any other parent type only the direct children of this parent, found
                        // by parent id, with the child type are taken.
                        childStagesForType = stagesByReferenceId.get(parentStage.getStageId()).stream()
                                .filter(item -> childStageType == item.getStageType())
                                .sorted(QENTITY_VERSION_TREE_COMPARATOR)
                                .collect(ImmutableList.toImmutableList());
                    }

                    for (final QEntityTreeStatistics childStage : childStagesForType) {
                        // Children inherit the parent's full path, again extended with their own
                        // sub-project name if they have one.
                        final List<String> childPathToBeUsed = pathToBeUsed(childStage, parentPath);

                        final EQStageType stageType = childStage.getStageType();
                        final Long childStageId = childStage.getStageId();
                        // Child types of the child decide which grandchildren are passed to the
                        // next recursion level.
                        final Iterable<EQStageType> childChildStageTypes = EQStageType.CHILD_STAGE_TYPES.get(stageType);

                        final QStageTreeItemCommon self = treeItem(childPathToBeUsed, childStage);
                        itemCommonBuilder.add(self);

                        final List<String> selfPath = self.getPath();
                        for (final EQStageType childChildStageType : childChildStageTypes) {
                            // the aggregation happens here
                            final Iterable<QEntityTreeStatistics> childrenOfStage = stagesByReferenceId.get(childStageId).stream()
                                    .filter(item -> childChildStageType == item.getStageType())
                                    .sorted(QENTITY_VERSION_TREE_COMPARATOR)
                                    .collect(ImmutableList.toImmutableList());

                            // The grandchildren become the stage list of the recursive call, with
                            // the child's path as the prefix, so each deeper level is handled by
                            // the same logic as the top.
                            final ImmutableList<QStageTreeItemCommon> childTreeItems = treeItemsForStages(selfPath,
                                                                                                          childrenOfStage,
                                                                                                          allStages,
                                                                                                          stagesById,
                                                                                                          stagesByReferenceId);

                            itemCommonBuilder.addAll(childTreeItems);
                        }
                    }
                }
            }
        }

        return itemCommonBuilder.build();
    }

    /**
     * Returns the nearest ancestor of type COMMISSION by following parent ids through the id map,
     * starting at the item's parent. For example, an item with parent 7, where stage 7 is not a
     * commission and has parent 3, which is one, returns stage 3. The walk ends with null when a
     * parent id has no entry in the map, including a stage without a parent.
     */
    @Nullable
    private static QEntityTreeStatistics rootCommission(
            @NonNull final Map<Long, QEntityTreeStatistics> stagesById,
            @NonNull final QEntityTreeStatistics item) {
        Long referenceId = item.getParentId();

        QEntityTreeStatistics supposedParent = stagesById.get(referenceId);
        while (null != supposedParent) {
            final EQStageType stageType = supposedParent.getStageType();
            if (stageType == EQStageType.COMMISSION) {
                return supposedParent;
            }
            referenceId = supposedParent.getParentId();
            supposedParent = stagesById.get(referenceId);
        }
        // we walked up the complete tree backwards but couldn't find any commission stage
        return null;
    }

    /**
     * Adds the sub-project name as an extra path segment when the stage has a sub-project id;
     * otherwise returns a copy of the parent path. For example, parent path [Quotations, Main[S5]]
     * with sub-project "Lot A" becomes [Quotations, Main[S5], Lot A]. The name must be non-null
     * whenever the id is set, since ImmutableList rejects null elements.
     */
    @Nonnull
    private static List<String> pathToBeUsed(@NonNull final QEntityTreeStatistics stage, @NonNull final Iterable<String> parentPath) {
        final String subProjectName = stage.getSubProjectName();
        final Long subProjectId = stage.getSubProjectId();
        final List<String> pathToBeUsed;
        if (null != subProjectId) {
            // insert sub-project into path to display it
            pathToBeUsed = ImmutableList.<String>builder()
                    .addAll(parentPath)
                    .add(subProjectName)
                    .build();
        } else {
            pathToBeUsed = ImmutableList.copyOf(parentPath);
        }
        return pathToBeUsed;
    }

    @Nonnull
    private static QStageTreeItemCommon treeItem(@NonNull final Iterable<String> path, @NonNull final QEntityTreeStatistics treeStatistics) {
        // Trimming turns null strings into empty ones, so every text field of the item is
        // non-null.
        final String referenceAlias = StringUtils.trimToEmpty(treeStatistics.getReferenceAlias());
        final String referenceQNumber = StringUtils.trimToEmpty(treeStatistics.getReferenceQNumber());
        // The parent's alias is shown when it has visible text; otherwise the parent's Q-number is
        // used.
        final String referenceName = StringUtils.isNotBlank(referenceAlias) ? referenceAlias : referenceQNumber;
        final Long referenceId = treeStatistics.getParentId();
        final Long stageId = treeStatistics.getStageId();
        final String stageQNumber = StringUtils.trimToEmpty(treeStatistics.getStageQNumber());
        final String orderDescriptionCustomer = StringUtils.trimToEmpty(treeStatistics.getOrderDescriptionCustomer());
        final String orderDescriptionInternal = StringUtils.trimToEmpty(treeStatistics.getOrderDescriptionInternal());
        final String orderNumber = StringUtils.trimToEmpty(treeStatistics.getPrimaryOrderNumber());
        // Missing type or state is shown as UNKNOWN instead of null.
        final EQStageType stageType = MoreObjects.firstNonNull(treeStatistics.getStageType(), EQStageType.UNKNOWN);
        final EQStageState stageState = MoreObjects.firstNonNull(treeStatistics.getStageState(), EQStageState.UNKNOWN);
        final String stageName = QuotationHelper.stageName(treeStatistics);
        // The own path segment joins name and stage id, e.g. stage 42 named "Main" gives
        // "Main[S42]", so two siblings with the same name still get different paths.
        final ImmutableList<String> localPath = Stream.concat(Streams.stream(path), Stream.of(stageName + "[S" + stageId + "]")).collect(ImmutableList.toImmutableList());

        return treeItem(stageId, localPath, stageName, stageQNumber, referenceId, referenceName, stageType.name(), stageState, orderDescriptionCustomer, orderDescriptionInternal, orderNumber);
    }

    @Override
    @Transactional
    @Nonnull
    public EntityCommon update(@NonNull final QEntityUpdateRequest updateRequest) {

        // A new entity from the factory goes through the same merge as an existing one, and so
        // receives a fresh Q-number on save.
        final QEntity entity = entityFactory.qEntity();

        return mergeAndPersist(entity, updateRequest);
    }

    @Override
    @Transactional
    @Nonnull
    public EntityCommon update(@NonNull final Long id, @NonNull final QEntityUpdateRequest updateRequest) {

        // The existing entity is loaded first so the merge changes it rather than a copy.
        final QEntity entity = entityHandler.byIdFailing(id);

        return mergeAndPersist(entity, updateRequest);
    }

    @Override
    @Transactional
    @Nonnull
    public EntityCommon update(@NonNull final Long id, @NonNull final QEntityAliasUpdateRequest aliasUpdateRequest) {
        final QEntity entity = entityHandler.byIdFailing(id);

        // Only the alias is changed; a null alias is stored as an empty string and surrounding
        // spaces are removed.
        entity.setAlias(StringUtils.trimToEmpty(aliasUpdateRequest.getAlias()));

        final QEntity entityUpdated = entityHandler.update(entity);

        return entityMapper.mapToCommon(entityUpdated);
    }

    @Override
    @Nonnull
    public QEntityNextAddendumNumberResponse nextAddendumNumber(@NonNull final Long id, @Nullable final Long stageId) {
        // If a stage is named and already has an addendum number, that number is returned
        // unchanged. Otherwise, including when the stage has none, the number is derived from the
        // whole entity.
        if (null != stageId) {
            final Quotation stage = stageHandler.byIdFailing(stageId);
            final Long addendumNumber = stage.getAddendumNumber();

            if (null != addendumNumber) {
                return QEntityNextAddendumNumberResponse.of(addendumNumber);
            }
        }

        final QEntity entity = entityHandler.byIdFailing(id);

        final Long nextAddendumNumber = QEntityHelper.determineAvailableAddendumNumber(entity);

        return QEntityNextAddendumNumberResponse.of(nextAddendumNumber);
    }

    @Override
    @Nonnull
    public QEntityAutoCompleteResponse standardAutoComplete(@NonNull final String filterText, @NonNull final String autoCompleteMode) {
        // An unrecognized mode string falls back to ALL.
        final EQEntityAutoCompleteMode entityAutoCompleteMode = EQEntityAutoCompleteMode.lookup(autoCompleteMode, EQEntityAutoCompleteMode.ALL);

        final ImmutableSet.Builder<EQEntityState> entityStatesBuilder = ImmutableSet.builder();

        switch (entityAutoCompleteMode) {
            case REPORT:
                // REPORT limits suggestions to these five states: active, closed, rework and
                // archived commissions and submitted quotations.
                entityStatesBuilder
                        .addAll(ImmutableSet.of(EQEntityState.COMMISSION_ACTIVE,
                                                EQEntityState.COMMISSION_CLOSED,
                                                EQEntityState.COMMISSION_REWORK,
                                                EQEntityState.COMMISSION_ARCHIVED,
                                                EQEntityState.QUOTATION_SUBMITTED));
                break;
            case ALL: // fall-through
            default:
                // we take all available
                break;
        }

        // Under ALL the set stays empty.
        final ImmutableSet<EQEntityState> entityStates = entityStatesBuilder.build();

        // Only the first page of 25 entities is fetched, with no date, customer, project or user
        // limits and only the state set built above.
        final Page<QEntity> page = entityHandler.page(0,
                                                      25,
                                                      filterText,
                                                      Range.all(),
                                                      Range.all(),
                                                      Range.all(),
                                                      ImmutableList.of(),
                                                      ImmutableList.of(),
                                                      ImmutableList.of(),
                                                      entityStates,
                                                      true,
                                                      false,
                                                      false);

        return entityMapper.mapAutoComplete(page);
    }

    /**
     * A Q-number is drawn only for an entity that has none yet; an existing entity keeps its number.
     */
    @Nonnull
    private EntityCommon mergeAndPersist(@NonNull final QEntity entity, final QEntityUpdateRequest updateRequest) {
        // The bucket pairs the current entity with the request, and the mapper merges from it.
        final QEntityUpdateBucket updateBucket = QEntityUpdateBucket.of(entity, updateRequest);

        final QEntity entityMerged = entityMapper.merge(entity, updateBucket);

        // Blank covers null, empty and whitespace-only numbers, so any of these triggers a new
        // number.
        if (StringUtils.isBlank(entityMerged.getQNumber())) {
            // The next number is determined first and then formatted into the string stored on the
            // entity.
            final EntityNumber entityNumber = qNumberService.determineNextQNumber();

            final String entityNumberAsString = qNumberService.format(entityNumber);

            entityMerged.setQNumber(entityNumberAsString);
        }

        // The merged entity is persisted before mapping, so the response reflects the saved state.
        final QEntity entityUpdated = entityHandler.update(entityMerged);

        return entityMapper.mapToCommon(entityUpdated);
    }

    /**
     * Copies the given values into a new tree item; the stage state is stored by its enum name.
     */
    @Nonnull
    private static QStageTreeItemCommon treeItem(
            @NonNull final Long id,
            @NonNull final List<String> path,
            @NonNull final String name,
            @NonNull final String qnumber,
            final Long referenceId,
            @NonNull final String referenceName,
            @NonNull final String stageTypeString,
            @NonNull final EQStageState stageState,
            @NonNull final String orderDescriptionCustomer,
            @NonNull final String orderDescriptionInternal,
            @NonNull final String primaryOrderNumber
                                                ) {
        final QStageTreeItemCommon treeItemCommon = new QStageTreeItemCommon();
        treeItemCommon.setId(id);
        treeItemCommon.setName(name);
        treeItemCommon.setQentityNumber(qnumber);
        treeItemCommon.setStageType(stageTypeString);
        final String stageStateString = stageState.name();
        treeItemCommon.setStageState(stageStateString);
        treeItemCommon.setPath(path);
        treeItemCommon.setReferenceId(referenceId);
        treeItemCommon.setReferenceName(referenceName);
        treeItemCommon.setOrderDescriptionCustomer(orderDescriptionCustomer);
        treeItemCommon.setOrderDescriptionInternal(orderDescriptionInternal);
        // orderNumber gets the primary order number behind a "DEPRECATED:" prefix, e.g. "A-100"
        // becomes "DEPRECATED:A-100", while primaryOrderNumber below holds the plain value.
        treeItemCommon.setOrderNumber("DEPRECATED:" + primaryOrderNumber);
        treeItemCommon.setPrimaryOrderNumber(primaryOrderNumber);
        return treeItemCommon;
    }
}
