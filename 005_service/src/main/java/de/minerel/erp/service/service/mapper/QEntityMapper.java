/*
 * Converts quotation entities and their per-stage statistics rows into API response objects, and
 * copies request data back onto entities. The tree path starts in mapPageToCommon. It picks one
 * statistics row per entity (the row whose stage is the primary stage) and indexes all rows by
 * entity id and by stage id. It then hands each entity to the public mapToCommon overload, which
 * builds a parent item plus one child item per included stage through the two treeItem overloads.
 * Children are built first because the parent sums their values. Other methods map single
 * entities, files below a root folder, dashboard rows, autocomplete pages and search hits, and the
 * only state is the injected collaborators.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.request.quotation.QEntityUpdateRequest;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.quotation.EntityCommon;
import de.minerel.erp.common.response.quotation.EntityDashboardCommon;
import de.minerel.erp.common.response.quotation.EntityDashboardListCommon;
import de.minerel.erp.common.response.quotation.QEntityAutoCompleteItemCommon;
import de.minerel.erp.common.response.quotation.QEntityAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.QEntityFileCommon;
import de.minerel.erp.common.response.quotation.QEntityTreeItemCommon;
import de.minerel.erp.common.response.quotation.QEntityTreePageCommon;
import de.minerel.erp.common.response.search.EntitySearchItem;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.internal.quotation.EntityCreateBucket;
import de.minerel.erp.service.model.internal.quotation.EntityStatistics;
import de.minerel.erp.service.model.internal.quotation.QEntityUpdateBucket;
import de.minerel.erp.service.model.internal.search.EntitySearchItemBucket;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.search.EntityIndexEntry;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring-managed bean; every field is final and set once in the constructor, so calls share no
 * mutable state.
 */
@Service
public class QEntityMapper {
  private static final Logger log = LogManager.getLogger(QEntityMapper.class);

  /**
   * Supplies the number prefix passed as a message argument when a search hit's field name is
   * resolved.
   */
  private final ConfigService configService;
  /**
   * Maps a row's customer into the nested customer object of each tree item.
   */
  private final CustomerMapper customerMapper;
  /**
   * Maps the project of an entity's primary stage in the single-entity mapping.
   */
  private final ProjectMapper projectMapper;
  /**
   * Turns the root and detail highlights of a search hit into response highlight lists.
   */
  private final HighlightMapper highlightMapper;
  /**
   * Resolves the display name of the index field that produced a search hit's detail highlight.
   */
  private final MessageService messageService;

  /**
   * Joins autocomplete text parts with one space and drops nulls; alias "North Hall" and number
   * "Q-17" become "North Hall Q-17".
   */
  public static final Joiner AUTOCOMPLETE_TEXT_JOINER = Joiner.on(' ').skipNulls();

  /**
   * Supplies the company name, passed together with the number prefix as arguments for the field
   * display name in search hits.
   */
  private final CompanyConfig companyConfig;

  /**
   * Public entry for single-entity mapping; it delegates to the private map so both paths produce
   * identical output.
   */
  @Nonnull
  public EntityCommon mapToCommon(@NonNull final QEntity entity) {
    return this.map(entity);
  }

  @Nonnull
  private EntityCommon map(@NonNull final QEntity entity) {
    // The primary stage may be null; then the primary stage id, alias, number and the project all
    // stay unset on the result.
    final Quotation primaryStage = entity.getPrimaryStage();

    final EntityCommon common = new EntityCommon();
    // BaseMapper fills the fields it handles first; the setters below run afterwards, so they
    // decide any field both touch.
    BaseMapper.map(entity, common);
    common.setId(entity.getId());
    common.setQentityNumber(entity.getQNumber());
    common.setAlias(entity.getAlias());

    // A null state falls back to UNKNOWN so that name() always has an enum to read.
    final EQEntityState qEntityState = MoreObjects.firstNonNull(entity.getQEntityState(), EQEntityState.UNKNOWN);
    common.setQentityState(qEntityState.name());
    // Both values are fixed at -100.5 here and are not derived from the entity's stages; the tree
    // items compute their own sums and use -1 for fulfilment.
    common.setValueAggregated(BigDecimal.valueOf(-100.5));
    common.setDegreeOfFulfilment(BigDecimal.valueOf(-100.5));

    if (null != primaryStage) {
      common.setQStagePrimaryId(primaryStage.getId());
      common.setQStagePrimaryAlias(primaryStage.getAlias());
      common.setQStagePrimaryQEntityNumber(primaryStage.getQNumber());

      // The project is taken only from the primary stage, so an entity whose primary stage has no
      // project gets no project object.
      Project project = primaryStage.getProject();
      if (null != project) {
        ProjectCommon projectCommon = projectMapper.map(project);
        common.setProject(projectCommon);
      }
    }

    // trimToEmpty turns null into "" and strips outer whitespace, so remarks in the response are
    // never null; "  note " becomes "note".
    common.setRemarksInquiry(StringUtils.trimToEmpty(entity.getRemarksInquiry()));
    common.setRemarksCalculation(StringUtils.trimToEmpty(entity.getRemarksCalculation()));
    common.setRemarksQuotation(StringUtils.trimToEmpty(entity.getRemarksQuotation()));
    common.setRemarksCommission(StringUtils.trimToEmpty(entity.getRemarksCommission()));
    common.setRemarksAddendum(StringUtils.trimToEmpty(entity.getRemarksAddendum()));
    common.setRemarksCostEstimate(StringUtils.trimToEmpty(entity.getRemarksCostEstimate()));

    return common;
  }

  /**
   * Overwrites number, alias, state and all six remark fields of the given entity in place and
   * returns the same instance. Strings are trimmed to empty, so a null in the bucket clears a
   * field to "" rather than null. The state is copied as is and may therefore become null. The
   * bucket's stage update request must be non-null, because its getters are called directly.
   */
  @Nonnull
  public QEntity merge(@NonNull final QEntity entity,
                       @NonNull final EntityCreateBucket updateBucket) {
    entity.setQNumber(StringUtils.trimToEmpty(updateBucket.getEntityNumber()));
    entity.setAlias(StringUtils.trimToEmpty(updateBucket.getAlias()));
    entity.setQEntityState(updateBucket.getEqEntityState());
    StageUpdateRequest updateRequest = updateBucket.getStageUpdateRequest();

    entity.setRemarksInquiry(StringUtils.trimToEmpty(updateRequest.getRemarksInquiry()));
    entity.setRemarksCalculation(StringUtils.trimToEmpty(updateRequest.getRemarksCalculation()));
    entity.setRemarksQuotation(StringUtils.trimToEmpty(updateRequest.getRemarksQuotation()));
    entity.setRemarksCommission(StringUtils.trimToEmpty(updateRequest.getRemarksCommission()));
    entity.setRemarksAddendum(StringUtils.trimToEmpty(updateRequest.getRemarksAddendum()));
    entity.setRemarksCostEstimate(StringUtils.trimToEmpty(updateRequest.getRemarksCostEstimate()));

    return entity;
  }

  /**
   * The update path changes only the alias and the six remarks; number and state keep their
   * current values. It uses the same trimming and in-place semantics as the create variant.
   */
  @Nonnull
  public QEntity merge(@NonNull final QEntity entity,
                       @NonNull final QEntityUpdateBucket updateBucket) {
    QEntityUpdateRequest updateRequest = updateBucket.getUpdateRequest();

    entity.setAlias(StringUtils.trimToEmpty(updateRequest.getAlias()));

    entity.setRemarksInquiry(StringUtils.trimToEmpty(updateRequest.getRemarksInquiry()));
    entity.setRemarksCalculation(StringUtils.trimToEmpty(updateRequest.getRemarksCalculation()));
    entity.setRemarksQuotation(StringUtils.trimToEmpty(updateRequest.getRemarksQuotation()));
    entity.setRemarksCommission(StringUtils.trimToEmpty(updateRequest.getRemarksCommission()));
    entity.setRemarksAddendum(StringUtils.trimToEmpty(updateRequest.getRemarksAddendum()));
    entity.setRemarksCostEstimate(StringUtils.trimToEmpty(updateRequest.getRemarksCostEstimate()));

    return entity;
  }

  /**
   * Describes a file or directory below rootFolder; subpath drops as many leading name elements as
   * the root has. For root /data/q and file /data/q/E1/plan.pdf the subpath is E1/plan.pdf, giving
   * name plan.pdf, path [E1, plan.pdf] and suffix pdf. A file equal to the root makes subpath
   * throw IllegalArgumentException, since the begin and end indexes would be equal.
   */
  @Nonnull
  public QEntityFileCommon mapToCommon(@NonNull final Path rootFolder,
                                       @NonNull final File file) {
    final Path filePath = file.toPath();
    final Path subpath = filePath.subpath(rootFolder.getNameCount(), filePath.getNameCount());

    final ImmutableList.Builder<String> refFilePathBuilder = ImmutableList.builder();

    final int nameCount = subpath.getNameCount();
    final String fileName = subpath.getFileName().toString();
    // Collects every name element including the last one, so the path list always ends with the
    // file name.
    for (int i = 0; i < nameCount; i++) {
      final String namePart = subpath.getName(i).toString();
      refFilePathBuilder.add(namePart);
    }
    final ImmutableList<String> refFilePath = refFilePathBuilder.build();

    final QEntityFileCommon qEntityFileCommon = new QEntityFileCommon();
    // lastModified is milliseconds since the epoch, read here as UTC; File reports 0 for a missing
    // file, which yields 1970-01-01T00:00.
    final LocalDateTime lastModifiedAt = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC);

    qEntityFileCommon.setName(fileName);
    qEntityFileCommon.setPath(refFilePath);
    qEntityFileCommon.setFileModifiedOn(lastModifiedAt);
    qEntityFileCommon.setFlagFile(file.isFile());
    qEntityFileCommon.setFlagDirectory(file.isDirectory());
    // The suffix is the text after the last dot: "archive.tar.gz" gives "gz", and a name without a
    // dot gives "".
    qEntityFileCommon.setSuffix(StringUtils.substringAfterLast(fileName, "."));
    qEntityFileCommon.setLocalPath(filePath.toAbsolutePath().toString());
    qEntityFileCommon.setReferencePath(subpath.toString());

    return qEntityFileCommon;
  }

  /**
   * Builds one page that holds every tree item. The pageable only supplies the page number and
   * size that are echoed back, totalPages is fixed at 1, and totalElements counts the input rows,
   * not the items produced. statistics is iterated several times, so it must be a re-iterable
   * collection rather than a one-shot iterable.
   */
  @Nonnull
  public QEntityTreePageCommon mapPageToCommon(final Pageable pageable,
                                               final boolean flagIncludeCostUnits,
                                               @NonNull final Iterable<EntityStatistics> statistics) {
    final long totalElements = Iterables.size(statistics);
    final int totalPages = 1;
    final int pageSize = pageable.getPageSize();
    final int pageNumber = pageable.getPageNumber();
    // The linked map keeps entities in input order. A row counts as the entity row when its stage
    // id equals its primary stage id, and two nulls also match under Objects.equals. A later
    // matching row for the same entity replaces the earlier value but keeps the original position.
    final Map<Long, EntityStatistics> entityById = Maps.newLinkedHashMap();
    for (EntityStatistics statistic : statistics) {
      if (Objects.equals(statistic.getPrimaryStageId(), statistic.getStageId())) {
        entityById.put(statistic.getEntityId(), statistic);
      }
    }

    // Multimaps.index rejects null keys, so rows without an entity id or stage id are filtered out
    // first. The entity index gives all rows of one entity for counts and invoices, and the stage
    // index gives each child its own rows.
    final Multimap<Long, EntityStatistics> statisticsByEntityId = Multimaps.index(Streams.stream(statistics)
        .filter(item -> null != item.getEntityId()).iterator(), EntityStatistics::getEntityId);
    final Multimap<Long, EntityStatistics> statisticsByStageId = Multimaps.index(Streams.stream(statistics)
        .filter(item -> null != item.getStageId()).iterator(), EntityStatistics::getStageId);

    final Set<Long> qEntityIDs = entityById.keySet();
    final ImmutableList.Builder<QEntityTreeItemCommon> treeItemCommonBuilder = ImmutableList.builder();
    // Each entity contributes its parent item followed by its sorted children, so the flat list
    // reads parent, children, next parent, and so on.
    for (Long qEntityID : qEntityIDs) {
      EntityStatistics qEntity = entityById.get(qEntityID);
      final Iterable<QEntityTreeItemCommon> qEntityTreeItemCommons = mapToCommon(qEntity,
          flagIncludeCostUnits,
          statisticsByEntityId,
          statisticsByStageId);
      treeItemCommonBuilder.addAll(qEntityTreeItemCommons);
    }
    final ImmutableList<QEntityTreeItemCommon> treeItemCommons = treeItemCommonBuilder.build();
    return new QEntityTreePageCommon(pageNumber, pageSize, totalPages, totalElements, treeItemCommons);
  }

  /**
   * Returns the entity's parent item followed by one child per included stage. The root path label
   * is the alias when not blank, else the number, plus the entity id: a blank alias, number Q-17
   * and id 5 give "Q-17[E5]". The same label prefixes every child's path.
   */
  @Nonnull
  public Iterable<QEntityTreeItemCommon> mapToCommon(@NonNull final EntityStatistics qEntity,
                                                     final boolean flagIncludeCostUnits,
                                                     @NonNull final Multimap<Long, EntityStatistics> statisticsByEntityId,
                                                     @NonNull final Multimap<Long, EntityStatistics> statisticsByStageId) {
    final Long entityId = qEntity.getEntityId();
    final String qNumber = qEntity.getEntityQNumber();
    final String alias = qEntity.getEntityAlias();
    final String rootPath = (StringUtils.isNotBlank(alias) ? alias : qNumber) + "[E" + entityId + "]";
    final Collection<EntityStatistics> entityStatistics = statisticsByEntityId.get(entityId);

    // Commission stages are always shown; the flag adds the two cost-unit commission types as
    // well.
    final ImmutableSet.Builder<EQStageType> stageTypesToIncludeBuilder = ImmutableSet.builder();
    stageTypesToIncludeBuilder.add(EQStageType.COMMISSION);
    if (flagIncludeCostUnits) {
      stageTypesToIncludeBuilder.add(EQStageType.COMMISSION__COST_UNIT);
      stageTypesToIncludeBuilder.add(EQStageType.COMMISSION__COST_UNIT__CE);
    }
    final ImmutableSet<EQStageType> stageTypesToInclude = stageTypesToIncludeBuilder.build();

    final Iterable<EntityStatistics> stages = statisticsByEntityId.get(entityId);
    // Collecting into a set drops rows the set considers equal. The rest are sorted by stage
    // number as text, ignoring case, with null numbers first: q-2, Q-10, Q-1 sort as Q-1, Q-10,
    // q-2, not numerically.
    final ImmutableSet<EntityStatistics> stagesToInclude = Streams
        .stream(stages)
        .filter(item -> stageTypesToInclude.contains(item.getStageType()))
        .collect(ImmutableSet.toImmutableSet());
    final Stream<EntityStatistics> sortedStages = stagesToInclude
        .stream()
        .sorted((o1, o2) -> StringUtils.compareIgnoreCase(o1.getStageQNumber(), o2.getStageQNumber()));

    final ImmutableList.Builder<QEntityTreeItemCommon> childrenBuilder = ImmutableList.builder();
    sortedStages.forEach(stage -> {
      final Long stageId = stage.getStageId();
      // A child receives the rows for its own stage id, which decide its invoice fields.
      final Collection<EntityStatistics> stageStatistics = statisticsByStageId.get(stageId);
      childrenBuilder.add(treeItem(rootPath, stage, stageStatistics));
    });
    final ImmutableList<QEntityTreeItemCommon> children = childrenBuilder.build();

    // The parent is built after the children because its aggregated value and order value estimate
    // are sums over the finished child items.
    final QEntityTreeItemCommon parent = treeItem(rootPath,
        qEntity,
        children,
        entityStatistics);

    final ImmutableList.Builder<QEntityTreeItemCommon> itemCommonBuilder = ImmutableList.builder();
    itemCommonBuilder.add(parent);
    itemCommonBuilder.addAll(children);

    return itemCommonBuilder.build();
  }

  /**
   * Builds the parent row of an entity from its primary-stage row; the item id is the entity id.
   * Order descriptions, order numbers, commission data and budget come from the first row in
   * statistics whose stage id equals the primary stage id. If there is no such row, those fields
   * stay unset and the budget is zero. Stage-type counts run over all rows of the entity, while
   * the value sums cover only the included children.
   */
  @Nonnull
  private QEntityTreeItemCommon treeItem(@NonNull final String treeRoot,
                                         @NonNull final EntityStatistics entityStatistics,
                                         @NonNull final Iterable<QEntityTreeItemCommon> children,
                                         @NonNull final Iterable<EntityStatistics> statistics) {
    final String entityNumber = entityStatistics.getEntityQNumber();
    final String stageNumberAlias = entityStatistics.getEntityAlias();

    final QEntityTreeItemCommon treeItem = new QEntityTreeItemCommon();
    treeItem.setId(entityStatistics.getEntityId());
    treeItem.setEntityId(entityStatistics.getEntityId());
    treeItem.setStageId(entityStatistics.getStageId());
    treeItem.setVersion(entityStatistics.getVersion());
    treeItem.setVersionSince(entityStatistics.getVersionSince());
    treeItem.setText(StageHelper.stageText(entityStatistics));
    treeItem.setUpdatedBy(entityStatistics.getUpdatedBy());
    treeItem.setUpdatedOn(entityStatistics.getUpdatedOn());
    treeItem.setQentityNumber(entityNumber);
    treeItem.setAlias(stageNumberAlias);
    final EQEntityState qEntityState = MoreObjects.firstNonNull(entityStatistics.getEntityQEntityState(), EQEntityState.UNKNOWN);
    treeItem.setState(qEntityState.name());

    // A missing stage type is reported as UNKNOWN instead of failing on name().
    final EQStageType stageType = MoreObjects.firstNonNull(entityStatistics.getStageType(), EQStageType.UNKNOWN);
    treeItem.setStageType(stageType.name());

    final LocalDate projectExecutionStartDate = entityStatistics.getProjectExecutionStartDate();
    final LocalDate projectExecutionEndDate = entityStatistics.getProjectExecutionEndDate();
    treeItem.setProjectExecutionStartDate(projectExecutionStartDate);
    treeItem.setProjectExecutionEndDate(projectExecutionEndDate);

    treeItem.setBindingPeriodDate(entityStatistics.getBindingPeriodDate());
    treeItem.setPlannedSubmissionDate(entityStatistics.getPlannedSubmissionDate());

    treeItem.setProcurementNumber(entityStatistics.getProcurementNumber());
    treeItem.setSubmissionDateTime(entityStatistics.getSubmissionDateTime());

    treeItem.setPriceWithDiscountSum(entityStatistics.getPriceWithDiscountSum());
    treeItem.setPriceWithoutDiscountSum(entityStatistics.getPriceWithoutDiscountSum());

    treeItem.setOrderValue(entityStatistics.getOrderValue());
    treeItem.setOrderValueWithDiscount(entityStatistics.getOrderValueWithDiscount());
    treeItem.setFlagMeasurementWithoutCommissionNumberAllowed(entityStatistics.getFlagMeasurementWithoutCommissionNumberAllowed());

    final BigDecimal budget;
    final Optional<EntityStatistics> primaryStageCandidate = Streams.stream(statistics)
        .filter(item -> Objects.equals(item.getStageId(), entityStatistics.getPrimaryStageId()))
        .findFirst();
    if (primaryStageCandidate.isPresent()) {
      final EntityStatistics primaryStage = primaryStageCandidate.get();
      treeItem.setOrderDescriptionCustomer(primaryStage.getOrderDescriptionCustomer());
      treeItem.setOrderDescriptionInternal(primaryStage.getOrderDescriptionInternal());
      // The order number is the primary order number with the literal prefix "DEPRECATED_"; the
      // plain value goes to primaryOrderNumber.
      treeItem.setOrderNumber("DEPRECATED_" + primaryStage.getPrimaryOrderNumber());
      treeItem.setPrimaryOrderNumber(primaryStage.getPrimaryOrderNumber());
      treeItem.setCommissionDate(primaryStage.getCommissionDate());
      // A null commission type is reported as UNKNOWN.
      final ECommissionType commissionType = MoreObjects.firstNonNull(primaryStage.getCommissionType(), ECommissionType.UNKNOWN);
      treeItem.setCommissionType(commissionType.name());
      budget = primaryStage.getBudget();
    } else {
      budget = BigDecimal.ZERO;
    }
    treeItem.setProjectId(entityStatistics.getProjectId());
    treeItem.setProjectName(entityStatistics.getProjectName());
    treeItem.setProjectReferenceId(entityStatistics.getProjectReferenceId());

    treeItem.setPrimaryStageId(entityStatistics.getPrimaryStageId());
    treeItem.setNotifyUsersText(entityStatistics.getNotifyUsersText());
    treeItem.setResponsibleUsersText(entityStatistics.getResponsibleUsersText());
    treeItem.setSignatureUsersText(entityStatistics.getSignatureUsersText());

    final Customer customer = entityStatistics.getCustomer();
    if (null != customer) {
      // Both false arguments are passed for every tree item, parent and child alike.
      final CustomerCommon customerCommon = customerMapper.map(customer, false, false);
      treeItem.setCustomer(customerCommon);
    }

    // Degree of fulfilment is fixed at -1 on parent and child items.
    treeItem.setDegreeOfFulfilment(BigDecimal.ONE.negate());

    // Uses the distinct, non-blank final invoice numbers of all the entity's rows. The flag is
    // true when at least one exists, and no single invoice id is set because several may apply.
    final String invoiceNumbersString = invoiceNumbersString(statistics);

    treeItem.setFlagFinalInvoice(StringUtils.isNotBlank(invoiceNumbersString));
    treeItem.setFinalInvoiceId(null);
    treeItem.setFinalInvoiceNumber(invoiceNumbersString);

    // Counts rows per stage type over all the entity's rows, not only the included ones: rows
    // typed CALCULATION, QUOTATION, QUOTATION give calculation 1 and quotation 2.
    final long calculationAmount =
        Streams.stream(statistics).filter(item -> item.getStageType() == EQStageType.CALCULATION).count();
    final long quotationAmount =
        Streams.stream(statistics).filter(item -> item.getStageType() == EQStageType.QUOTATION).count();
    final long addendumAmount;
    {
      // Addendum and cost-unit counts test membership in the type groups that EQStageType defines,
      // so several types can add to one count.
      addendumAmount = Streams.stream(statistics).filter(item -> Iterables.contains(EQStageType.ADDENDUM_TYPES, item.getStageType())).count();
    }
    final long costUnitAmount;
    {
      costUnitAmount = Streams.stream(statistics).filter(item -> Iterables.contains(EQStageType.COST_UNIT_TYPES, item.getStageType())).count();
    }
    final long costEstimateAmount;
    {
      costEstimateAmount = Streams.stream(statistics).filter(item -> item.getStageType() == EQStageType.COMMISSION__COST_ESTIMATE).count();
    }

    treeItem.setCalculationAmount(calculationAmount);
    treeItem.setCostEstimateAmount(costEstimateAmount);
    treeItem.setAddendumAmount(addendumAmount);
    treeItem.setCostUnitAmount(costUnitAmount);
    treeItem.setQuotationAmount(quotationAmount);

    // Sums the children's values and skips nulls; no children give zero, and children with 100 and
    // 250.50 give 350.50.
    final BigDecimal valueAggregated = Streams.stream(children)
        .map(QEntityTreeItemCommon::getValueAggregated)
        .filter(Objects::nonNull)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    final BigDecimal orderValueEstimate = Streams.stream(children)
        .map(QEntityTreeItemCommon::getOrderValueEstimate)
        .filter(Objects::nonNull)
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    treeItem.setValueAggregated(valueAggregated);
    treeItem.setOrderValueEstimate(orderValueEstimate);
    treeItem.setBudget(budget);

    // The parent's path holds only the root label, which puts it at the top level; children carry
    // [root, stage label].
    treeItem.setPath(ImmutableList.of(treeRoot));

    return treeItem;
  }

  /**
   * ImmutableSet keeps first-seen order and drops duplicates after blanks are removed. Numbers
   * R-1, "", R-2, R-1 give "R-1,R-2", and no numbers give "".
   */
  @Nonnull
  private static String invoiceNumbersString(@NonNull final Iterable<EntityStatistics> statistics) {
    final ImmutableSet<String> invoiceNumbers = Streams.stream(statistics)
        .map(EntityStatistics::getFinalInvoiceNumber)
        .filter(StringUtils::isNotBlank)
        .collect(ImmutableSet.toImmutableSet());

    @SuppressWarnings("UnstableApiUsage")
    final String invoiceNumbersString = Joiner.on(',').join(invoiceNumbers);
    return invoiceNumbersString;
  }

  /**
   * Builds a child row for one stage; the item id is the stage id, while the parent's id is an
   * entity id. The path label is the alias when not blank, else the stage number, plus the stage
   * id, for example "Q-17-1[S42]". Values default to zero instead of null.
   */
  @Nonnull
  private QEntityTreeItemCommon treeItem(@NonNull final String root,
                                         @NonNull final EntityStatistics stageStatistics,
                                         @NonNull final Iterable<EntityStatistics> stageChildStatistics) {
    final Long entityId = stageStatistics.getEntityId();
    final Long stageId = stageStatistics.getStageId();
    final String stageNumber = stageStatistics.getStageQNumber();
    final String stageAlias = stageStatistics.getStageAlias();

    final String pathName = (StringUtils.isNotBlank(stageAlias) ? stageAlias : stageNumber) + "[S" + stageId + "]";

    final QEntityTreeItemCommon treeItem = new QEntityTreeItemCommon();
    treeItem.setId(stageId);
    treeItem.setUpdatedBy(stageStatistics.getUpdatedBy());
    treeItem.setUpdatedOn(stageStatistics.getUpdatedOn());
    treeItem.setEntityId(entityId);
    treeItem.setStageId(stageId);
    treeItem.setVersion(stageStatistics.getVersion());
    treeItem.setVersionSince(stageStatistics.getVersionSince());
    treeItem.setText(StageHelper.stageText(stageStatistics));
    treeItem.setQentityNumber(stageNumber);
    treeItem.setAlias(stageAlias);

    // Child items show the stage state with an UNKNOWN fallback, while parents show the entity
    // state.
    final EQStageState stageState = MoreObjects.firstNonNull(stageStatistics.getStageState(), EQStageState.UNKNOWN);
    treeItem.setState(stageState.name());

    final EQStageType stageType = MoreObjects.firstNonNull(stageStatistics.getStageType(), EQStageType.UNKNOWN);
    treeItem.setStageType(stageType.name());

    treeItem.setProjectExecutionStartDate(stageStatistics.getProjectExecutionStartDate());
    treeItem.setProjectExecutionEndDate(stageStatistics.getProjectExecutionEndDate());

    treeItem.setOrderDescriptionCustomer(stageStatistics.getOrderDescriptionCustomer());
    treeItem.setOrderDescriptionInternal(stageStatistics.getOrderDescriptionInternal());
    treeItem.setOrderNumber("DEPRECATED_" + stageStatistics.getPrimaryOrderNumber());
    treeItem.setPrimaryOrderNumber(stageStatistics.getPrimaryOrderNumber());
    treeItem.setProjectId(stageStatistics.getProjectId());
    treeItem.setProjectName(stageStatistics.getProjectName());
    treeItem.setProjectReferenceId(stageStatistics.getProjectReferenceId());
    treeItem.setCommissionDate(stageStatistics.getCommissionDate());
    treeItem.setProcurementNumber(stageStatistics.getProcurementNumber());
    final ECommissionType commissionType = MoreObjects.firstNonNull(stageStatistics.getCommissionType(), ECommissionType.UNKNOWN);
    treeItem.setCommissionType(commissionType.name());
    treeItem.setSubmissionDateTime(stageStatistics.getSubmissionDateTime());
    treeItem.setPlannedSubmissionDate(stageStatistics.getPlannedSubmissionDate());
    treeItem.setBindingPeriodDate(stageStatistics.getBindingPeriodDate());
    treeItem.setPriceWithDiscountSum(stageStatistics.getPriceWithDiscountSum());
    treeItem.setPriceWithoutDiscountSum(stageStatistics.getPriceWithoutDiscountSum());
    treeItem.setOrderValue(stageStatistics.getOrderValue());
    treeItem.setOrderValueWithDiscount(stageStatistics.getOrderValueWithDiscount());
    treeItem.setFlagMeasurementWithoutCommissionNumberAllowed(stageStatistics.getFlagMeasurementWithoutCommissionNumberAllowed());
    treeItem.setResponsibleUsersText(stageStatistics.getResponsibleUsersText());

    // With exactly one row for the stage, its invoice id and number are used directly, and the
    // flag follows the id. With zero or several rows, the joined distinct numbers are used, with
    // no id, and the flag follows the numbers.
    if (1 == Iterables.size(stageChildStatistics)) {
      final EntityStatistics statistics = stageChildStatistics.iterator().next();
      treeItem.setFlagFinalInvoice(null != statistics.getFinalInvoiceId());
      treeItem.setFinalInvoiceId(statistics.getFinalInvoiceId());
      treeItem.setFinalInvoiceNumber(statistics.getFinalInvoiceNumber());
    } else {
      final String invoiceNumbersString = invoiceNumbersString(stageChildStatistics);
      treeItem.setFlagFinalInvoice(StringUtils.isNotBlank(invoiceNumbersString));
      treeItem.setFinalInvoiceId(null);
      treeItem.setFinalInvoiceNumber(invoiceNumbersString);
    }

    treeItem.setDegreeOfFulfilment(BigDecimal.ONE.negate());

    // These counts stay null on stage rows; only the parent carries them.
    treeItem.setCalculationAmount(null);
    treeItem.setAddendumAmount(null);
    treeItem.setCostUnitAmount(null);
    treeItem.setQuotationAmount(null);

    // Null values become zero, so the parent's sums always add real numbers from these children.
    treeItem.setValueAggregated(MoreObjects.firstNonNull(stageStatistics.getValueAggregated(), BigDecimal.ZERO));
    treeItem.setOrderValueEstimate(MoreObjects.firstNonNull(stageStatistics.getOrderValueEstimate(), BigDecimal.ZERO));
    treeItem.setBudget(MoreObjects.firstNonNull(stageStatistics.getBudget(), BigDecimal.ZERO));

    final Customer customer = stageStatistics.getCustomer();
    if (null != customer) {
      final CustomerCommon customerCommon = customerMapper.map(customer, false, false);
      treeItem.setCustomer(customerCommon);
    }

    // The two-element path places the stage below its entity's root label.
    treeItem.setPath(ImmutableList.of(root, pathName));

    return treeItem;
  }

  /**
   * Maps rows one to one in input order without paging; the count equals the number of rows
   * mapped.
   */
  @Nonnull
  public EntityDashboardListCommon mapToDashboardCommon(@NonNull final Iterable<EntityStatistics> entityStatistics) {
    final List<EntityDashboardCommon> commons = Streams.stream(entityStatistics)
        .map(this::mapToDashboardCommon)
        .collect(Collectors.toList());
    return new EntityDashboardListCommon(commons.size(),
        commons);
  }

  /**
   * Copies one statistics row into a dashboard entry, falling back to UNKNOWN for a missing entity
   * state.
   */
  @Nonnull
  public EntityDashboardCommon mapToDashboardCommon(@NonNull final EntityStatistics entityStatistics) {
    final EntityDashboardCommon common = new EntityDashboardCommon();
    common.setEntityId(entityStatistics.getEntityId());
    common.setQentityNumber(entityStatistics.getEntityQNumber());
    final EQEntityState entityQEntityState = MoreObjects.firstNonNull(entityStatistics.getEntityQEntityState(), EQEntityState.UNKNOWN);
    common.setState(entityQEntityState.name());
    common.setAlias(entityStatistics.getEntityAlias());
    common.setPrimaryStageId(entityStatistics.getPrimaryStageId());

    // Customer fields stay unset when the row has no customer.
    final Customer customer = entityStatistics.getCustomer();
    if (null != customer) {
      common.setCustomerId(customer.getId());
      common.setCustomerName(customer.getName());
      common.setCustomerText(common.getCustomerText());
    }

    common.setProjectId(entityStatistics.getProjectId());
    common.setProjectName(entityStatistics.getProjectName());
    common.setProjectReferenceId(entityStatistics.getProjectReferenceId());

    common.setOrderDescriptionCustomer(entityStatistics.getOrderDescriptionCustomer());
    common.setOrderDescriptionInternal(entityStatistics.getOrderDescriptionInternal());

    common.setPriceWithoutDiscountSum(entityStatistics.getPriceWithoutDiscountSum());
    common.setPriceWithDiscountSum(entityStatistics.getPriceWithDiscountSum());
    common.setFlagMeasurementWithoutCommissionNumberAllowed(entityStatistics.getFlagMeasurementWithoutCommissionNumberAllowed());

    common.setOrderValueEstimate(entityStatistics.getOrderValueEstimate());

    common.setPlannedSubmissionDate(entityStatistics.getPlannedSubmissionDate());
    common.setSubmissionDateTime(entityStatistics.getSubmissionDateTime());
    common.setSubmissionOfBidDate(entityStatistics.getSubmissionOfBidDate());
    common.setBindingPeriodDate(entityStatistics.getBindingPeriodDate());
    common.setProcurementNumber(entityStatistics.getProcurementNumber());

    common.setProjectExecutionStartDate(entityStatistics.getProjectExecutionStartDate());
    common.setProjectExecutionEndDate(entityStatistics.getProjectExecutionEndDate());

    common.setResponsibleUsersText(entityStatistics.getResponsibleUsersText());

    return common;
  }

  /**
   * size is the page's requested size from Page.getSize, not the number of entities returned: a
   * last page holding 3 of 10 reports 10.
   */
  @Nonnull
  public QEntityAutoCompleteResponse mapAutoComplete(@NonNull final Page<QEntity> entitiesPage) {
    final int size = entitiesPage.getSize();
    final List<QEntity> entities = entitiesPage.getContent();
    final List<QEntityAutoCompleteItemCommon> commons = this.mapAutoComplete(entities);

    return new QEntityAutoCompleteResponse(size, commons);
  }

  /**
   * Maps the page content in order into an immutable list.
   */
  @Nonnull
  private List<QEntityAutoCompleteItemCommon> mapAutoComplete(@NonNull final List<QEntity> entities) {
    return entities.stream()
        .map(this::mapAutoComplete)
        .collect(ImmutableList.toImmutableList());
  }

  /**
   * The text is the alias followed by the number, each only when not blank. The linked set keeps
   * that order and collapses identical values, so alias "Q-17" and number "Q-17" give just "Q-17".
   * Both blank give "".
   */
  @Nonnull
  private QEntityAutoCompleteItemCommon mapAutoComplete(@NonNull final QEntity entity) {
    QEntityAutoCompleteItemCommon common = new QEntityAutoCompleteItemCommon();
    common.setEntityId(entity.getId());

    final String qNumber = entity.getQNumber();
    common.setQentityNumber(qNumber);

    final String alias = entity.getAlias();
    common.setAlias(alias);

    final Set<String> textParts = Sets.newLinkedHashSet();
    if (StringUtils.isNotBlank(alias)) {
      textParts.add(alias);
    }
    if (StringUtils.isNotBlank(qNumber)) {
      textParts.add(qNumber);
    }

    @SuppressWarnings("UnstableApiUsage")
    final String text = AUTOCOMPLETE_TEXT_JOINER.join(textParts);

    common.setText(text);

    return common;
  }

  /**
   * BaseMapper walks the page, maps each bucket through the single-bucket overload and builds the
   * result with the given factory.
   */
  @Nonnull
  public PageCommon<EntitySearchItem> mapToSearchItem(final Page<EntitySearchItemBucket> bucketPage) {
    return BaseMapper.map(bucketPage, this::mapToSearchItem,
        (pageNumber, pageSize, totalElements, totalPages, items) -> new PageCommon(pageNumber, pageSize,
            totalPages, totalElements, items));
  }

  /**
   * The detail highlight must be non-null, since its field is read directly. The field's display
   * name comes from the message service, with the company name and number prefix as arguments. The
   * shown number is the entity number, or the trimmed alias when the number is blank; both blank
   * give "".
   */
  @Nonnull
  public EntitySearchItem mapToSearchItem(@NonNull final EntitySearchItemBucket bucket) {
    final EntityIndexEntry entity = bucket.getEntityIndexEntry();
    final String details = bucket.getDetails();
    final Highlight rootHighlight = bucket.getRootHighlight();
    final Highlight detailHighlight = bucket.getDetailHighlight();

    final String companyName = companyConfig.getCompanyName();
    final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();

    final IndexField field = detailHighlight.getField();
    final String fieldName = messageService.get(field, new Object[]{companyName, stageOrEntityNumberPrefix});
    final Iterable<HighlightCommon> rootHighlightCommon = highlightMapper.map(rootHighlight);
    final Iterable<HighlightCommon> detailHighlightCommon = highlightMapper.map(detailHighlight);

    String entityNumber = entity.getEntityNumber();
    final String effectiveEntityNumber;
    if (StringUtils.isNotBlank(entityNumber)) {
      effectiveEntityNumber = entityNumber;
    } else {
      effectiveEntityNumber = StringUtils.trimToEmpty(entity.getEntityAlias());
    }
    return EntitySearchItem.of(entity.getId(),
        effectiveEntityNumber,
        rootHighlightCommon,
        details,
        field.fieldName(),
        fieldName,
        detailHighlightCommon);
  }

  /**
   * Spring injects all collaborators through this single constructor.
   */
  public QEntityMapper(final ConfigService configService,
                       final CustomerMapper customerMapper,
                       final ProjectMapper projectMapper,
                       final HighlightMapper highlightMapper,
                       final MessageService messageService,
                       final CompanyConfig companyConfig) {
    this.configService = configService;
    this.customerMapper = customerMapper;
    this.projectMapper = projectMapper;
    this.highlightMapper = highlightMapper;
    this.messageService = messageService;
    this.companyConfig = companyConfig;
  }
}
