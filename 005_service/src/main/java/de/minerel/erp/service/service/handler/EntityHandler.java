/*
 * Serves QEntity records as a Spring service. It builds JPA filter specifications and hand-written
 * Criteria queries over entities, their stages (Quotation joins), projects and final invoices, and
 * it tracks two per-entity flags for search indexing and PSX notification. Filtering starts in the
 * static specification(), which page(), stagesStatistics() and primaryStageStatistics() reuse; the
 * statistics queries then add a stage-state predicate bound to their own stage join. The
 * statistics methods project columns straight into EntityStatistics or QEntityTreeStatistics
 * through multiselect instead of loading entities. The update and delete hooks reset both flags to
 * pending values, and dirty(), dirtyPage(), markIndexed(), nextNotNotified() and markPsxNotified()
 * read and advance them.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.quotation.EEntitySort;
import de.minerel.erp.service.model.internal.quotation.EntityStatistics;
import de.minerel.erp.service.model.internal.quotation.QEntityTreeStatistics;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.QEntityRepository;
import de.minerel.erp.service.repository.QEntityRepository.QEntitySpecifications;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Handler for QEntity built on BaseHandler; the repository serves the specification, paging and
 * flag queries, and the EntityManager serves the Criteria queries assembled by hand below.
 */
@Service
public class EntityHandler extends BaseHandler<QEntity> {

    private static final Logger log = LogManager.getLogger(EntityHandler.class);
    /**
     * Used only to get the CriteriaBuilder and to turn finished Criteria queries into TypedQuery
     * instances.
     */
    private final EntityManager em;
    private final QEntityRepository entityRepository;

    /**
     * The same repository instance is handed to BaseHandler and also kept in this class's own
     * field.
     */
    @Autowired
    public EntityHandler(final StandardPersistenceHelper standardPersistenceHelper, final EntityManager em, final QEntityRepository entityRepository) {
        super(standardPersistenceHelper, entityRepository);
        this.em = em;
        this.entityRepository = entityRepository;
    }

    @Override
    protected Class<QEntity> clazz() {
        return QEntity.class;
    }

    @Override
    @Nonnull
    protected QEntity beforeUpdate(@NonNull final QEntity item) {
        // NOT_INDEXED is one of the two states that dirty() and dirtyPage() query for, and
        // NOT_NOTIFIED replaces any NOTIFIED written by markPsxNotified, so a changed entity
        // becomes pending for both reindexing and notification again.
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
        return item;
    }

    @Override
    @Nonnull
    protected QEntity beforeDelete(@NonNull final QEntity item) {
        // Applies the same two-flag reset as beforeUpdate to an item that is being deleted.
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
        return item;
    }

    @Override
    @Nonnull
    protected QEntity afterUpdate(@NonNull final QEntity item) {
        return item;
    }

    @Override
    @Nonnull
    protected QEntity afterDelete(@NonNull final QEntity item) {
        return item;
    }

    /**
     * Builds one Specification from all filter inputs: each QEntitySpecifications factory returns
     * an Optional, and only present ones are collected. The text terms first become a single OR
     * term, and all terms are then combined into one conjunction. The PS-suffixed customer list
     * and the plain customer list go to different factories (customersInPS versus customersIn),
     * and callers choose between them by passing an empty list in the other slot. autocompleteMode
     * additionally requires one of the autocomplete stage types.
     */
    @Nonnull
    public static Specification<QEntity> specification(@NonNull final String filterText,
                                                       @NonNull final Range<LocalDateTime> submissionDateTimeRangePS,
                                                       @NonNull final Range<LocalDate> plannedSubmissionDateRangePS,
                                                       @NonNull final Range<LocalDate> executionPeriodDateRangePS,
                                                       @NonNull final Iterable<Customer> filterCustomers,
                                                       @NonNull final Iterable<Customer> filterCustomersPS,
                                                       @NonNull final Iterable<Project> projectsPS,
                                                       @NonNull final Iterable<User> responsibleUsersPS,
                                                       @NonNull final Iterable<EQEntityState> entityStates,
                                                       final boolean autocompleteMode,
                                                       final boolean searchInStageText,
                                                       final boolean searchInCustomer) {
        final ImmutableList.Builder<Specification<QEntity>> specsBuilder = ImmutableList.builder();

        // text matches are OR-combined before being added to the conjunction
        final List<Specification<QEntity>> textSpecs = Lists.newArrayList();
        // Example: with searchInStageText true and searchInCustomer false, at most two specs land
        // here, entity text and stage text; if the filter text yields neither, the list stays
        // empty, the reduce below produces nothing, and no text condition applies.
        QEntitySpecifications.entityText(filterText).ifPresent(textSpecs::add);
        if (searchInStageText) {
            QEntitySpecifications.stageText(filterText).ifPresent(textSpecs::add);
        }
        if (searchInCustomer) {
            QEntitySpecifications.customerText(filterText).ifPresent(textSpecs::add);
        }

        QEntitySpecifications.submissionDateTimeBetween(submissionDateTimeRangePS).ifPresent(specsBuilder::add);
        QEntitySpecifications.plannedSubmissionDateBetween(plannedSubmissionDateRangePS).ifPresent(specsBuilder::add);
        QEntitySpecifications.executionPeriodDateRangeBetween(executionPeriodDateRangePS).ifPresent(specsBuilder::add);
        // Null entries are dropped before reducing; reduce(Specification::or) over [a, b, c] gives
        // a.or(b).or(c), and a single element is returned as is.
        textSpecs.stream().filter(Objects::nonNull).reduce(Specification::or).ifPresent(specsBuilder::add);
        QEntitySpecifications.customersIn(filterCustomers).ifPresent(specsBuilder::add);
        QEntitySpecifications.customersInPS(filterCustomersPS).ifPresent(specsBuilder::add);
        QEntitySpecifications.projectsInPS(projectsPS).ifPresent(specsBuilder::add);
        QEntitySpecifications.responsibleUsersInPS(responsibleUsersPS).ifPresent(specsBuilder::add);
        QEntitySpecifications.qEntityStateIn(entityStates).ifPresent(specsBuilder::add);

        // page() passes the caller's flag here, while both statistics queries always pass false.
        if (autocompleteMode) {
            QEntitySpecifications.containsStageType(EQStageType.ENTITY_AUTOCOMPLETE_STAGE_TYPES).ifPresent(specsBuilder::add);
        }

        final ImmutableList<Specification<QEntity>> specs = specsBuilder.build();
        // identity() is passed as the base that the collected terms are combined onto; the
        // immutable list keeps the order in which the terms were added above.
        return QEntitySpecifications.conjunction(QEntitySpecifications.identity(), specs);
    }

    /**
     * Returns one page of matching entities with the highest id first, or only a count when size
     * is zero or negative. The customers go into the PS slot with an empty plain-customer list,
     * the reverse of what the statistics queries do. page is zero-based: page 2 with size 20
     * covers rows 40 to 59 of the id-descending order.
     */
    @SuppressWarnings("java:S6204")
    @Nonnull
    public Page<QEntity> page(final int page,
                              final int size,
                              @NonNull final String filterText,
                              @NonNull final Range<LocalDateTime> submissionDateTimeRange,
                              @NonNull final Range<LocalDate> plannedSubmissionDateRange,
                              @NonNull final Range<LocalDate> executionPeriodDateRange,
                              @NonNull final Iterable<Customer> filterCustomers,
                              @NonNull final Iterable<Project> projects,
                              @NonNull final Iterable<User> responsibleUsers,
                              @NonNull final Iterable<EQEntityState> entityStates,
                              final boolean autoCompleteMode,
                              final boolean searchInStageText,
                              final boolean searchInCustomer
    ) {
        final Specification<QEntity> specification = specification(filterText, submissionDateTimeRange, plannedSubmissionDateRange, executionPeriodDateRange, ImmutableList.of(), filterCustomers, projects, responsibleUsers, entityStates, autoCompleteMode, searchInStageText, searchInCustomer);

        if (size > 0) {
            // PageRequest.of throws IllegalArgumentException for a negative page; size is already
            // known to be at least 1 in this branch.
            final Pageable pageable = PageRequest.of(page, size, Sort.by(Sort.Order.desc("id")));
            return this.entityRepository.findAll(specification, pageable);
        } else {
            // no page requested: only the total count is returned
            final long total = this.entityRepository.count(specification);
            // The empty, unpaged page carries total as its element count, so callers read the
            // match count from getTotalElements().
            return new PageImpl<>(ImmutableList.of(), Pageable.unpaged(), total);
        }
    }

    /**
     * Lists one row per matching entity and stage pair: the LEFT join over stages yields a row for
     * each stage, and each row carries entity columns, the primary stage's id, that stage's own
     * columns, its project and its final invoice. The stage-state filter is bound to the same
     * stage join, so a row is kept when its own stage has an allowed state, not merely when some
     * stage of the entity does. Customers go into the plain customer slot, and autocomplete is
     * always off.
     */
    @SuppressWarnings("java:S6204")
    @Nonnull
    public Iterable<EntityStatistics> stagesStatistics(
            final int page,
            final int size,
            @NonNull final String filterText,
            @NonNull final Range<LocalDateTime> submissionDateTimeRange,
            @NonNull final Range<LocalDate> plannedSubmissionDateRange,
            @NonNull final Range<LocalDate> executionPeriodDateRange,
            @NonNull final Iterable<Customer> customers,
            @NonNull final Iterable<Project> projects,
            @NonNull final Iterable<User> responsibleUsers,
            @NonNull final Iterable<EQEntityState> entityStates,
            @NonNull final Iterable<EQStageState> stageStates,
            final boolean searchInStageText,
            final boolean searchInCustomer,
            @NonNull final EEntitySort sort
    ) {
        // PageRequest.of requires page >= 0 and size >= 1 and otherwise throws
        // IllegalArgumentException, so unlike page() there is no count-only mode here.
        final Pageable pageable = PageRequest.of(page, size);

        final CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();
        final CriteriaQuery<EntityStatistics> fetchQuery = criteriaBuilder.createQuery(EntityStatistics.class);
        final Root<QEntity> fetchRoot = fetchQuery.from(QEntity.class);
        final Join<QEntity, Quotation> childrenProd_Q = fetchRoot.join("stages", JoinType.LEFT);
        // The primary stage is joined separately so that its id can be selected. This is
        // independent of which stage row the result is for.
        final Join<QEntity, Quotation> childrenProd_PS = fetchRoot.join("primaryStage", JoinType.LEFT);
        // Invoice and project hang off the per-row stage, not the primary stage, and are LEFT
        // joins, so stages without an invoice or project still appear with null values in those
        // columns.
        final Join<Quotation, Invoice> childrenProd_Q_I = childrenProd_Q.join("finalInvoice", JoinType.LEFT);
        final Join<Quotation, Project> childrenProd_P = childrenProd_Q.join("project", JoinType.LEFT);

        Specification<QEntity> textAndCustomerSpec = specification(filterText, submissionDateTimeRange, plannedSubmissionDateRange, executionPeriodDateRange, customers, ImmutableList.of(), projects, responsibleUsers, entityStates, false, searchInStageText, searchInCustomer);
        // get() unwraps the Optional without a check, so this relies on stageStateIn returning a
        // spec for the given states; an empty Optional would throw NoSuchElementException.
        Specification<QEntity> stageStateSpecification = QEntitySpecifications.stageStateIn(childrenProd_Q, stageStates).get();

        textAndCustomerSpec = textAndCustomerSpec.and(stageStateSpecification);

        // Converted after all joins exist, against this query's own root and CriteriaQuery,
        // because the stage-state spec refers to childrenProd_Q of this same statement.
        final Predicate predicate = textAndCustomerSpec.toPredicate(fetchRoot, fetchQuery, criteriaBuilder);
        // With a non-Tuple result class, multiselect builds each row by calling an
        // EntityStatistics constructor whose parameters match these selections in order and type.
        // The aliases do not steer that mapping, so adding, removing or reordering a column needs
        // the matching constructor change. The chosen sort comes first, then entity qNumber
        // ascending as a tiebreaker, and distinct(true) drops identical rows.
        CriteriaQuery<EntityStatistics> where = fetchQuery.multiselect(
                fetchRoot.get("id").alias("entityId"),
                fetchRoot.get("alias").alias("entityAlias"),
                fetchRoot.get("qNumber").alias("entityQNumber"),
                fetchRoot.get("qEntityState").alias("entityQEntityState"),
                childrenProd_PS.get("id").alias("primaryStageId"),

                childrenProd_Q.get("version").alias("version"),
                childrenProd_Q.get("versionSince").alias("versionSince"),
                childrenProd_Q.get("stageNotifyUsersText").alias("notifyUsersText"),
                childrenProd_Q.get("stageSignatureUsersText").alias("signatureUsersText"),
                childrenProd_Q.get("stageResponsibleUsersText").alias("responsibleUsersText"),
                childrenProd_Q.get("id").alias("stageId"),
                childrenProd_Q.get("updatedOn").alias("updatedOn"),
                childrenProd_Q.get("updatedBy").alias("updatedBy"),
                childrenProd_Q.get("alias").alias("stageAlias"),
                childrenProd_Q.get("qNumber").alias("stageQNumber"),
                childrenProd_Q.get("projectExecutionStartDate").alias("projectExecutionStartDate"),
                childrenProd_Q.get("projectExecutionEndDate").alias("projectExecutionEndDate"),
                childrenProd_Q.get("commissionDate").alias("commissionDate"),
                childrenProd_Q.get("orderDescriptionCustomer").alias("orderDescriptionCustomer"),
                childrenProd_Q.get("orderDescriptionInternal").alias("orderDescriptionInternal"),
                childrenProd_Q.get("primaryOrderNumber").alias("primaryOrderNumber"),
                childrenProd_P.get("id").alias("projectId"),
                childrenProd_P.get("name").alias("projectName"),
                childrenProd_P.get("referenceId").alias("projectReferenceId"),
                childrenProd_Q.get("stageType").alias("stageType"),
                childrenProd_Q.get("stageState").alias("stageState"),
                childrenProd_Q.get("orderValueEstimate").alias("orderValueEstimate"),
                childrenProd_Q.get("valueAggregated").alias("valueAggregated"),
                childrenProd_Q.get("priceAggregated").alias("priceAggregated"),
                childrenProd_Q.get("budget").alias("budget"),
                childrenProd_Q.get("customer").alias("customer"),
                childrenProd_Q_I.get("id").alias("finalInvoiceId"),
                childrenProd_Q_I.get("invoiceNumber").alias("finalInvoiceNumber"),
                childrenProd_Q.get("procurementNumber").alias("procurementNumber"),
                childrenProd_Q.get("commissionType").alias("commissionType"),
                childrenProd_Q.get("submissionDateTime").alias("submissionDateTime"),
                childrenProd_Q.get("submissionOfBidDate").alias("submissionOfBidDate"),
                childrenProd_Q.get("plannedSubmissionDate").alias("plannedSubmissionDate"),
                childrenProd_Q.get("bindingPeriodDate").alias("bindingPeriodDate"),
                childrenProd_Q.get("priceWithDiscountSum").alias("priceWithDiscountSum"),
                childrenProd_Q.get("priceWithoutDiscountSum").alias("priceWithoutDiscountSum"),
                childrenProd_Q.get("orderValue").alias("orderValue"),
                childrenProd_Q.get("orderValueWithDiscount").alias("orderValueWithDiscount"),
                childrenProd_Q.get("flagMeasurementWithoutCommissionNumberAllowed").alias("flagMeasurementWithoutCommissionNumberAllowed")
        ).where(predicate).orderBy(orderBy(sort, criteriaBuilder, fetchRoot, childrenProd_Q), criteriaBuilder.asc(fetchRoot.get("qNumber"))).distinct(true);

        final TypedQuery<EntityStatistics> query = this.em.createQuery(where);

        // getOffset() is page times size: page 3 with size 25 starts at row 75 and returns at most
        // 25 rows; the long offset is narrowed to int for setFirstResult.
        if (pageable.isPaged()) {
            query.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize());
        }

        return query.getResultList();
    }

    /**
     * Uses the same filters and sort choices as stagesStatistics but yields at most one row per
     * entity, because only the single primary stage is joined instead of the stages collection.
     * Its project, final invoice, stage-state filter and date sorts all come from that primary
     * stage. Because the join is LEFT, an entity without a primary stage that still passes the
     * filters comes back with null stage columns.
     */
    @SuppressWarnings("java:S6204")
    @Nonnull
    public Iterable<EntityStatistics> primaryStageStatistics(
            final int page,
            final int size,
            @NonNull final String filterText,
            @NonNull final Range<LocalDateTime> submissionDateTimeRange,
            @NonNull final Range<LocalDate> plannedSubmissionDateRange,
            @NonNull final Range<LocalDate> executionPeriodDateRange,
            @NonNull final Iterable<Customer> customers,
            @NonNull final Iterable<Project> projects,
            @NonNull final Iterable<User> responsibleUsers,
            @NonNull final Iterable<EQEntityState> entityStates,
            @NonNull final Iterable<EQStageState> stageStates,
            final boolean searchInStageText,
            final boolean searchInCustomer,
            @NonNull final EEntitySort sort
    ) {
        // As in stagesStatistics, page must be non-negative and size at least 1.
        final Pageable pageable = PageRequest.of(page, size);

        final CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();
        final CriteriaQuery<EntityStatistics> fetchQuery = criteriaBuilder.createQuery(EntityStatistics.class);
        final Root<QEntity> fetchRoot = fetchQuery.from(QEntity.class);
        final Join<QEntity, Quotation> childrenProd_PS = fetchRoot.join("primaryStage", JoinType.LEFT);
        final Join<Quotation, Invoice> childrenProd_Q_I = childrenProd_PS.join("finalInvoice", JoinType.LEFT);
        final Join<Quotation, Project> childrenProd_P = childrenProd_PS.join("project", JoinType.LEFT);

        Specification<QEntity> textAndCustomerSpec = specification(filterText, submissionDateTimeRange, plannedSubmissionDateRange, executionPeriodDateRange, customers, ImmutableList.of(), projects, responsibleUsers, entityStates, false, searchInStageText, searchInCustomer);
        // Bound to the primary-stage join, so only the primary stage's state decides whether the
        // entity passes.
        Specification<QEntity> stageStateSpecification = QEntitySpecifications.stageStateIn(childrenProd_PS, stageStates).get();

        textAndCustomerSpec = textAndCustomerSpec.and(stageStateSpecification);

        final Predicate predicate = textAndCustomerSpec.toPredicate(fetchRoot, fetchQuery, criteriaBuilder);
        // This selection has no separate stageId item, because the primary stage's id already
        // appears as primaryStageId, so it is one item shorter than the per-stage list and must
        // match an EntityStatistics constructor of that shape.
        CriteriaQuery<EntityStatistics> where = fetchQuery.multiselect(
                fetchRoot.get("id").alias("entityId"),
                fetchRoot.get("alias").alias("entityAlias"),
                fetchRoot.get("qNumber").alias("entityQNumber"),
                fetchRoot.get("qEntityState").alias("entityQEntityState"),
                childrenProd_PS.get("id").alias("primaryStageId"),

                childrenProd_PS.get("version").alias("version"),
                childrenProd_PS.get("versionSince").alias("versionSince"),
                childrenProd_PS.get("stageNotifyUsersText").alias("notifyUsersText"),
                childrenProd_PS.get("stageSignatureUsersText").alias("signatureUsersText"),
                childrenProd_PS.get("stageResponsibleUsersText").alias("responsibleUsersText"),
                childrenProd_PS.get("updatedOn").alias("updatedOn"),
                childrenProd_PS.get("updatedBy").alias("updatedBy"),
                childrenProd_PS.get("alias").alias("stageAlias"),
                childrenProd_PS.get("qNumber").alias("stageQNumber"),
                childrenProd_PS.get("projectExecutionStartDate").alias("projectExecutionStartDate"),
                childrenProd_PS.get("projectExecutionEndDate").alias("projectExecutionEndDate"),
                childrenProd_PS.get("commissionDate").alias("commissionDate"),
                childrenProd_PS.get("orderDescriptionCustomer").alias("orderDescriptionCustomer"),
                childrenProd_PS.get("orderDescriptionInternal").alias("orderDescriptionInternal"),
                childrenProd_PS.get("primaryOrderNumber").alias("primaryOrderNumber"),
                childrenProd_P.get("id").alias("projectId"),
                childrenProd_P.get("name").alias("projectName"),
                childrenProd_P.get("referenceId").alias("projectReferenceId"),
                childrenProd_PS.get("stageType").alias("stageType"),
                childrenProd_PS.get("stageState").alias("stageState"),
                childrenProd_PS.get("orderValueEstimate").alias("orderValueEstimate"),
                childrenProd_PS.get("valueAggregated").alias("valueAggregated"),
                childrenProd_PS.get("priceAggregated").alias("priceAggregated"),
                childrenProd_PS.get("budget").alias("budget"),
                childrenProd_PS.get("customer").alias("customer"),
                childrenProd_Q_I.get("id").alias("finalInvoiceId"),
                childrenProd_Q_I.get("invoiceNumber").alias("finalInvoiceNumber"),
                childrenProd_PS.get("procurementNumber").alias("procurementNumber"),
                childrenProd_PS.get("commissionType").alias("commissionType"),
                childrenProd_PS.get("submissionDateTime").alias("submissionDateTime"),
                childrenProd_PS.get("submissionOfBidDate").alias("submissionOfBidDate"),
                childrenProd_PS.get("plannedSubmissionDate").alias("plannedSubmissionDate"),
                childrenProd_PS.get("bindingPeriodDate").alias("bindingPeriodDate"),
                childrenProd_PS.get("priceWithDiscountSum").alias("priceWithDiscountSum"),
                childrenProd_PS.get("priceWithoutDiscountSum").alias("priceWithoutDiscountSum"),
                childrenProd_PS.get("orderValue").alias("orderValue"),
                childrenProd_PS.get("orderValueWithDiscount").alias("orderValueWithDiscount"),
                childrenProd_PS.get("flagMeasurementWithoutCommissionNumberAllowed").alias("flagMeasurementWithoutCommissionNumberAllowed")
        ).where(predicate).orderBy(orderBy(sort, criteriaBuilder, fetchRoot, childrenProd_PS), criteriaBuilder.asc(fetchRoot.get("qNumber"))).distinct(true);

        // As in the per-stage query, the offset and limit below come from the PageRequest built at
        // the top.
        final TypedQuery<EntityStatistics> query = this.em.createQuery(where);

        if (pageable.isPaged()) {
            query.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize());
        }

        return query.getResultList();
    }

    /**
     * Maps the requested EEntitySort to one Criteria Order, and any sort value without its own
     * branch falls back to ascending entity id. The fourth parameter is named for the primary
     * stage but receives the per-stage join when called from stagesStatistics. The entity-state
     * sort passes DECODE through criteriaBuilder.function, so it needs a database that offers that
     * function. It compares the qEntityState column with each constant's name(): COMMISSION_REWORK
     * ranks 1 and INQUIRY_ARCHIVED ranks 13, so rework rows come first.
     */
    private static Order orderBy(@NonNull final EEntitySort entitySort,
                                 @NonNull final CriteriaBuilder criteriaBuilder,
                                 @NonNull final Root<QEntity> fetchRoot,
                                 @NonNull final Join<QEntity, Quotation> childrenProd_PS
    ) {
        if (EEntitySort.ID_DESC == entitySort) {
            return criteriaBuilder.desc(fetchRoot.get("id"));
        } else if (EEntitySort.ENTITY_STATE_ASC == entitySort) {
            // maps each entity state to a fixed rank; unknown states sort last
            return criteriaBuilder.asc(
                    criteriaBuilder.function("DECODE", String.class,
                            fetchRoot.get("qEntityState"),
                            criteriaBuilder.literal(EQEntityState.COMMISSION_REWORK.name()), criteriaBuilder.literal(1),
                            criteriaBuilder.literal(EQEntityState.QUOTATION_DESIGNATED_COMMISSION.name()), criteriaBuilder.literal(2),
                            criteriaBuilder.literal(EQEntityState.COMMISSION_CLOSED.name()), criteriaBuilder.literal(3),
                            criteriaBuilder.literal(EQEntityState.QUOTATION_SUBMITTED.name()), criteriaBuilder.literal(4),
                            criteriaBuilder.literal(EQEntityState.INQUIRY_NOTIFIED.name()), criteriaBuilder.literal(5),
                            criteriaBuilder.literal(EQEntityState.COMMISSION_TEMPORARY.name()), criteriaBuilder.literal(6),
                            criteriaBuilder.literal(EQEntityState.COMMISSION_ACTIVE.name()), criteriaBuilder.literal(7),
                            criteriaBuilder.literal(EQEntityState.QUOTATION_TEMPORARY.name()), criteriaBuilder.literal(8),
                            criteriaBuilder.literal(EQEntityState.CALCULATION_TEMPORARY.name()), criteriaBuilder.literal(9),
                            criteriaBuilder.literal(EQEntityState.INQUIRY_TEMPORARY.name()), criteriaBuilder.literal(10),
                            criteriaBuilder.literal(EQEntityState.COMMISSION_ARCHIVED.name()), criteriaBuilder.literal(11),
                            criteriaBuilder.literal(EQEntityState.QUOTATION_ARCHIVED.name()), criteriaBuilder.literal(12),
                            criteriaBuilder.literal(EQEntityState.INQUIRY_ARCHIVED.name()), criteriaBuilder.literal(13),
                            criteriaBuilder.literal(99)));
        } else if (EEntitySort.SUBMISSION_DATE_TIME_ASC == entitySort) {
            // Date sorts use the passed stage join's value: the primary stage in the primary-stage
            // query, and each row's own stage in the per-stage query.
            return criteriaBuilder.asc(childrenProd_PS.get("submissionDateTime"));
        } else if (EEntitySort.PLANNED_SUBMISSION_DATE_ASC == entitySort) {
            return criteriaBuilder.asc(childrenProd_PS.get("plannedSubmissionDate"));
        } else if (EEntitySort.STAGE_NUMBER_DESC == entitySort) {
            // Sorts by entity qNumber descending; the qNumber-ascending tiebreaker the callers
            // append then has no further effect.
            return criteriaBuilder.desc(fetchRoot.get("qNumber"));
        }

        // Reached for any sort value not matched by the branches above.
        return criteriaBuilder.asc(fetchRoot.get("id"));
    }

    /**
     * Lists the stages of one entity as tree nodes: for each stage it selects its reference stage,
     * its parent stage and its sub-project, all LEFT joined so that missing links come back as
     * null. filterArchived true limits stages to ALL_STATES_WITHOUT_ARCHIVED; otherwise ALL_VALID
     * is used. No ORDER BY is set, so rows arrive in whatever order the database returns them.
     */
    @SuppressWarnings("java:S6204")
    @Nonnull
    public Iterable<QEntityTreeStatistics> stagesStatistics(final long entityId,
                                                            final boolean filterArchived
    ) {

        final CriteriaBuilder criteriaBuilder = this.em.getCriteriaBuilder();
        final CriteriaQuery<QEntityTreeStatistics> fetchQuery = criteriaBuilder.createQuery(QEntityTreeStatistics.class);
        final Root<QEntity> fetchRoot = fetchQuery.from(QEntity.class);
        final Join<QEntity, Quotation> childrenProd_Q = fetchRoot.join("stages", JoinType.LEFT);
        final Join<Quotation, Quotation> referenceProd_Q = childrenProd_Q.join("reference", JoinType.LEFT);
        final Join<Quotation, Quotation> parentProd_Q = childrenProd_Q.join("parent", JoinType.LEFT);
        final Join<Quotation, SubProject> childrenProd_Q_SP = childrenProd_Q.join("subProject", JoinType.LEFT);

        // The lambda ignores its root argument and compares fetchRoot's id directly, so it is only
        // meaningful when applied to this query.
        final Specification<QEntity> qEntityIdSpec = (root, cq, cb) -> {
            final List<Predicate> predicates = Lists.newArrayList();

            predicates.add(cb.equal(fetchRoot.get("id"), entityId));

            return cb.and(predicates.toArray(new Predicate[0]));
        };


        final Predicate entityPredicate = qEntityIdSpec.toPredicate(fetchRoot, fetchQuery, criteriaBuilder);
        final Collection<EQStageState> statesToBeUsed = filterArchived ? EQStageState.ALL_STATES_WITHOUT_ARCHIVED : EQStageState.ALL_VALID;
        // Because this IN test is on the LEFT-joined stage column, an entity without stages has a
        // null stageState, which fails the test, so the query returns no rows for it.
        final Predicate statesPredicate = childrenProd_Q.get("stageState").in(statesToBeUsed);
        final Predicate predicate = criteriaBuilder.and(entityPredicate, statesPredicate);
        final CriteriaQuery<QEntityTreeStatistics> where = fetchQuery.multiselect(
                childrenProd_Q.get("id").alias("stageId"),
                childrenProd_Q.get("alias").alias("stageAlias"),
                childrenProd_Q.get("qNumber").alias("stageQNumber"),
                childrenProd_Q.get("quotationNumber").alias("stageQuotationNumber"),
                childrenProd_Q.get("version").alias("version"),
                childrenProd_Q.get("stageType").alias("stageType"),
                childrenProd_Q.get("stageState").alias("stageState"),
                referenceProd_Q.get("id").alias("referenceId"),
                referenceProd_Q.get("alias").alias("referenceAlias"),
                referenceProd_Q.get("qNumber").alias("referenceQNumber"),
                parentProd_Q.get("id").alias("parentId"),
                parentProd_Q.get("alias").alias("parentAlias"),
                parentProd_Q.get("qNumber").alias("parentQNumber"),
                childrenProd_Q_SP.get("id").alias("subProjectId"),
                childrenProd_Q_SP.get("name").alias("subProjectName"),
                childrenProd_Q.get("orderDescriptionCustomer").alias("orderDescriptionCustomer"),
                childrenProd_Q.get("orderDescriptionInternal").alias("orderDescriptionInternal"),
                childrenProd_Q.get("primaryOrderNumber").alias("primaryOrderNumber")
        ).where(predicate).distinct(true); // one entity: an ORDER BY its id (not selected) is refused with DISTINCT

        final TypedQuery<QEntityTreeStatistics> query = this.em.createQuery(where);

        final Pageable pageable = Pageable.unpaged();

        if (pageable.isPaged()) {
            query.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize());
        }

        // No limit is applied, so every stage row of the entity that passes the state filter is
        // returned.
        return query.getResultList();
    }

    /**
     * Asks for at most one pending entity (page 0, size 1) only to test existence; UNKNOWN counts
     * as pending alongside NOT_INDEXED.
     */
    public boolean dirty() {
        return !this.entityRepository.findAllUnIndexed(ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED), PageRequest.of(0, 1)).isEmpty();
    }

    @Nonnull
    public Iterable<QEntity> dirtyPage(final int max) {
        // Returns up to max pending entities, oldest updatedOn first with id breaking ties, so the
        // order is deterministic; a max below 1 makes PageRequest.of throw
        // IllegalArgumentException.
        return this.entityRepository.findAllUnIndexed(ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED), PageRequest.of(0, max, Sort.by(Sort.Direction.ASC, "updatedOn", "id")));
    }

    public int markIndexed(@NonNull final Iterable<QEntity> itemsProcessed) {
        // Entities without an id are skipped and repeated ids collapse in the set: items with ids
        // 5, 5 and null give {5}. The repository's int result is returned unchanged.
        final ImmutableSet<Long> entityIds = Streams.stream(itemsProcessed).map(QEntity::getId).filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
        return this.entityRepository.updateSearchIndexState(ESearchIndexState.INDEXED, entityIds);
    }

    @Nonnull
    public Iterable<QEntity> nextNotNotified() {
        // A page of size 1, so each call yields zero or one entity from the repository's
        // not-notified query.
        return this.entityRepository.nextNotNotified(PageRequest.of(0, 1));
    }

    public int markPsxNotified(final long entityId) {
        // Writes NOTIFIED for the single id and returns the repository's int result; beforeUpdate
        // and beforeDelete set NOT_NOTIFIED on the item they are given.
        return this.entityRepository.updatePsxNotifyState(EPsxNotifyState.NOTIFIED, ImmutableSet.of(entityId));
    }
}
