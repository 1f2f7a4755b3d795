/*
 * Provides the service operations on Quotation stages. It persists stages through the inherited
 * update and delete flow. It looks stages up by reference id, quotation number, stage number or
 * version. It builds filtered, paged searches by collecting optional Specification fragments and
 * joining them in one conjunction. The beforeUpdate and beforeDelete hooks reset the search index
 * and PSX notify states, and the dirty, dirtyPage and markIndexed methods work off the search
 * index state. Two Criteria API projections return flat rows for position amounts and budgets.
 * allPositionStages gathers a stage, its related stages and their positions into one map.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.JpaConfig;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.StageAmountPriceWage;
import de.minerel.erp.service.model.internal.quotation.StageBudget;
import de.minerel.erp.service.model.internal.quotation.StageIdTypeState;
import de.minerel.erp.service.model.internal.quotation.StageTypeAndState;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.EER2ExportState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.repository.QuotationRepository;
import de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.helper.MapsHelper.mapKeyAndValue;
import static de.minerel.erp.service.helper.StageHelper.MEASUREMENT_ACTIVE__COMMISSION_TYPE_AND_STATES;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_UNIT;
import static de.minerel.erp.service.model.jpa.quotation.EQStageType.COMMISSION__COST_UNIT__CE;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.entitiesIn;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.positionIdIn;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.positionTypeIn;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.stageIdIn;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.stageStateIn;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.stageTypeIn;
import static de.minerel.erp.service.repository.QuotationRepository.QuotationSpecifications.stagesIn;

@Service
@Log4j2
@SuppressWarnings({"ClassCanBeRecord", "ClassWithTooManyMethods"})
public class StageHandler extends BaseHandler<Quotation> {

    // The only entity state page(page, size, quotationNumbers) accepts, so that search returns
    // VALID stages and nothing else.
    private static final List<EntityState> ENTITY_STATES__NOT_DELETED = ImmutableList.of( //
            EntityState.VALID //
    );

    // Read only in allWithReferencePositionForStagePropagation, where its clause limit sets the
    // partition size for large position lists.
    private final JpaConfig jpaConfig;

    // Used directly only by amountPriceWage and budgets, which build Criteria projections into DTO
    // rows instead of loading Quotation entities.
    private final EntityManager em;
    // Kept here as well as handed to the base class, because most methods below call
    // stage-specific derived, specification or modifying queries on it.
    private final QuotationRepository repository;

    @Autowired
    public StageHandler( //
                         final StandardPersistenceHelper standardPersistenceHelper, //
                         final JpaConfig jpaConfig, //
                         final EntityManager em, //
                         final QuotationRepository repository //
    ) {
        // The base handler gets the same repository instance, so inherited persistence and the
        // queries in this class work on the same repository.
        super(standardPersistenceHelper, repository);
        this.jpaConfig = jpaConfig;
        this.em = em;
        this.repository = repository;
    }

    @Override
    protected Class<Quotation> clazz() {
        return Quotation.class;
    }

    // Delegates unchanged to the base implementation; stage-specific preparation is done in the
    // beforeUpdate hook below.
    @Override
    public @Nonnull Quotation update(@NonNull final Quotation item) {
        return super.update(item);
    }

    // Prepares a stage for saving. It aligns the quotation number with the stage number for
    // QUANTE_V2 stages and derives the primary order number from the order number set. It then
    // resets the index and notify states. The same item is changed in place and returned.
    @Override
    protected @Nonnull Quotation beforeUpdate(@NonNull final Quotation item) {
        final EStageOrigin origin = item.getOrigin();
        final String supposedQuotationNumber = item.getQNumber();
        final String existingQuotationNumber = item.getQuotationNumber();
        // Both branches assign qNumber. The net rule: for QUANTE_V2 the quotation number ends up
        // equal to qNumber, except when it is already equal ignoring case, where the stored casing
        // is kept. Example: existing "q-100" and qNumber "Q-100" stays "q-100"; existing "Q-99"
        // becomes "Q-100". Other origins are never touched.
        if (EStageOrigin.QUANTE_V2 == origin && StringUtils.isBlank(existingQuotationNumber)) {
            // initially set the quotation number
            item.setQuotationNumber(supposedQuotationNumber);
        } else if (EStageOrigin.QUANTE_V2 == origin && //
                   StringUtils.isNotBlank(existingQuotationNumber) && //
                   !StringUtils.equalsIgnoreCase(existingQuotationNumber, supposedQuotationNumber) //
        ) {
            // update the quotation number if it differs from the stage number
            item.setQuotationNumber(supposedQuotationNumber);
        }

        // Natural order with nulls last makes a null id compare greater than every real id, so an
        // order number that has no id yet wins the max. Example: ids 5, 9 and null select the
        // null-id entry.
        final Ordering<Long> maxOrderNumber = //
                Ordering.natural().nullsLast();
        // A null order number set is treated as empty. In that case the primary order number
        // becomes the empty string, not null.
        final Set<StageOrderNumber> orderNumbers = //
                MoreObjects.firstNonNull(item.getOrderNumbers(), ImmutableSet.of());
        // Blank order numbers are filtered out before the max, so the entry with the highest id
        // among non-blank ones is chosen. If none are non-blank, "" is stored.
        final String primaryOrderNumberAsText = orderNumbers //
                .stream() //
                .filter(x -> StringUtils.isNotBlank(x.getOrderNumber())) //
                .max((left, right) -> maxOrderNumber.compare(left.getId(), right.getId())) //
                .map(StageOrderNumber::getOrderNumber) //
                .orElse("");
        item.setPrimaryOrderNumber(primaryOrderNumberAsText);

        // Marks the stage as not yet indexed and not yet PSX notified. NOT_INDEXED is one of the
        // two states dirty and dirtyPage query for. markIndexed and markPsxNotified later set the
        // states forward again.
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
        return item;
    }

    // Resets the same two states as beforeUpdate. It leaves quotation and order numbers untouched.
    @Override
    protected @Nonnull Quotation beforeDelete(@NonNull final Quotation item) {
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
        return item;
    }

    // No post-processing after update; the saved item is returned as is.
    @Override
    protected @Nonnull Quotation afterUpdate(@NonNull final Quotation item) {
        return item;
    }

    // No post-processing after delete; the item is returned as is.
    @Override
    protected @Nonnull Quotation afterDelete(@NonNull final Quotation item) {
        return item;
    }

    // Wraps the optional lookup and throws ResourceNotFoundException with the entity name, the
    // reference-id field name and the requested value when nothing matches.
    public @Nonnull Quotation byReferenceIdFailing(@NonNull final String referenceId) {
        final Optional<Quotation> byId = byReferenceIdNotFailing(referenceId);
        if (byId.isEmpty()) {
            throw ResourceNotFoundException.of( //
                    Quotation.class.getSimpleName(), //
                    FieldNamesFactory.simpleFieldName(EField.REFERENCE_ID), //
                    referenceId //
            );
        }
        return byId.get();
    }

    public @Nonnull Optional<Quotation> byReferenceIdNotFailing(@NonNull final String referenceId) {
        return repository.findByReferenceId(referenceId);
    }

    // Version-agnostic lookup: returns the stage with the lowest addendum number for this
    // quotation number. It throws ResourceNotFoundException naming the quotation number field when
    // there is none.
    public @Nonnull Quotation firstByQuotationNumberFailing(@NonNull final String quotationNumber) {
        final Optional<Quotation> quotationByQuotationNumber = //
                firstQuotationByQuotationNumberNotFailing(quotationNumber);
        if (quotationByQuotationNumber.isEmpty()) {
            throw ResourceNotFoundException.of( //
                    Quotation.class.getSimpleName(), //
                    FieldNamesFactory.simpleFieldName(EField.QSTAGE__QUOTATION_NUMBER), //
                    quotationNumber //
            );
        }
        return quotationByQuotationNumber.get();
    }

    // Same as the single-argument variant, but restricted to one version. A null version means
    // "unversioned stages only", not "any version".
    public @Nonnull Quotation firstByQuotationNumberFailing( //
                                                             @NonNull final String quotationNumber, //
                                                             @Nullable final Integer stageVersion //
    ) {
        final Optional<Quotation> quotationByQuotationNumber = //
                firstQuotationByQuotationNumberNotFailing( //
                        quotationNumber, //
                        stageVersion //
                );
        if (quotationByQuotationNumber.isEmpty()) {
            throw ResourceNotFoundException.of( //
                    Quotation.class.getSimpleName(), //
                    FieldNamesFactory.simpleFieldName(EField.QSTAGE__QUOTATION_NUMBER), //
                    quotationNumber //
            );
        }
        return quotationByQuotationNumber.get();
    }

    // Throws when no stage shares the stage's quotation number and version. The error reports that
    // quotation number. The result is copied into an ImmutableList, so callers cannot change it.
    public @Nonnull List<Quotation> allQuotationsByQuotationNumberFailing(@NonNull final Quotation stage) {
        final List<Quotation> quotationList = //
                allQuotationsByQuotationNumberNotFailing(stage);
        if (quotationList.isEmpty()) {
            final String quotationNumber = stage.getQuotationNumber();
            throw ResourceNotFoundException.of( //
                    Quotation.class.getSimpleName(), //
                    FieldNamesFactory.simpleFieldName(EField.QSTAGE__QUOTATION_NUMBER), //
                    quotationNumber //
            );
        }
        return ImmutableList.copyOf(quotationList);
    }

    // Finds all stages with the same quotation number and the same version as the given stage. A
    // null version is sent to the IS NULL query, so only unversioned stages match, rather than
    // comparing against null.
    public @Nonnull List<Quotation> allQuotationsByQuotationNumberNotFailing(@NonNull final Quotation stage) {
        final String quotationNumber = stage.getQuotationNumber();
        @Nullable final Integer stageVersion = stage.getVersion();

        if (null == stageVersion) {
            return repository.findAllByQuotationNumberAndVersionIsNull(quotationNumber);
        }

        return repository.findAllByQuotationNumberAndVersion(quotationNumber, stageVersion);
    }

    // Invoice autocomplete. Every space-separated token must match at least one of quotation
    // number, finance cost unit, qNumber or alias. Results are limited to main commissions in
    // measurement-active commission types and states. Only the first 25 by ascending id are
    // returned.
    public @Nonnull Page<Quotation> newInvoiceAutoCompleteByText(@NonNull final String text) {

        // Splitting on single spaces and trimming means repeated spaces produce empty tokens. The
        // ImmutableSet drops duplicate tokens and keeps first-seen order. Example: "Q-1  Alpha
        // Q-1" yields "Q-1", "" and "Alpha".
        final Iterable<String> tokens = ImmutableSet.copyOf(Splitter.on(' ').trimResults().split(text));

        final ImmutableList.Builder<Specification<Quotation>> specsBuilder = //
                ImmutableList.builder();

        // Inside a token the field matches are ORed; across tokens the disjunctions are later
        // ANDed. Example: "Q-1 Alpha" needs some field like Q-1 and some field like Alpha on the
        // same stage.
        for (final String token : tokens) {
            final ImmutableList.Builder<Specification<Quotation>> localSpecsBuilder = //
                    ImmutableList.builder();

            QuotationRepository //
                    .QuotationSpecifications //
                    .quotationNumberLike(token) //
                    .ifPresent(localSpecsBuilder::add);
            QuotationRepository //
                    .QuotationSpecifications //
                    .financeCostUnitLike(token) //
                    .ifPresent(localSpecsBuilder::add);
            QuotationRepository //
                    .QuotationSpecifications //
                    .qNumberLike(token) //
                    .ifPresent(localSpecsBuilder::add);
            QuotationRepository //
                    .QuotationSpecifications //
                    .aliasLike(token) //
                    .ifPresent(localSpecsBuilder::add);

            // If no field helper returns a spec for this token, disjunction may yield nothing, and
            // then the token adds no constraint.
            final ImmutableList<Specification<Quotation>> localSpecs = localSpecsBuilder.build();
            QuotationRepository //
                    .QuotationSpecifications //
                    .disjunction(localSpecs) //
                    .ifPresent(specsBuilder::add);
        }

        // These two filters are added after the token filters and apply to every result, whatever
        // the text.
        QuotationRepository //
                .QuotationSpecifications //
                .mainCommission() //
                .ifPresent(specsBuilder::add);

        QuotationRepository //
                .QuotationSpecifications //
                .stageTypesAndStates(StageTypeAndState.from(MEASUREMENT_ACTIVE__COMMISSION_TYPE_AND_STATES)) //
                .ifPresent(specsBuilder::add);

        final ImmutableList<Specification<Quotation>> globalSpecs = specsBuilder.build();

        // A fixed first page of 25 rows sorted by id. This method cannot reach later pages, so
        // callers see at most 25 suggestions.
        final Sort sort = Sort.by(Sort.Order.asc("id"));
        final PageRequest pageRequest = PageRequest.of(0, 25, sort);

        final Specification<Quotation> conjunction = //
                QuotationRepository //
                        .QuotationSpecifications //
                        .conjunction(globalSpecs);

        return repository.findAll(conjunction, pageRequest);
    }

    // General stage autocomplete. Each token must match the alias or qNumber. The caller-given
    // types and states, versions and entities narrow the result, and only the first 25 by
    // ascending id are returned. A filter whose helper returns an empty Optional is left out
    // entirely.
    public @Nonnull Page<Quotation> autoComplete(@NonNull final String text, @NonNull final Iterable<QEntity> filterByQEntities, @NonNull final Iterable<Integer> filterVersions, @NonNull final Iterable<StageTypeAndState> stageTypeAndStates) {

        final Iterable<String> tokens = ImmutableSet.copyOf(Splitter.on(' ').trimResults().split(text));

        final ImmutableList.Builder<Specification<Quotation>> specsBuilder = //
                ImmutableList.builder();

        for (final String token : tokens) {
            final ImmutableList.Builder<Specification<Quotation>> localSpecsBuilder = //
                    ImmutableList.builder();

            // Only alias and qNumber are searched here, unlike newInvoiceAutoCompleteByText, which
            // also tries quotation number and finance cost unit.
            QuotationRepository //
                    .QuotationSpecifications //
                    .aliasLike(token) //
                    .ifPresent(localSpecsBuilder::add);
            QuotationRepository //
                    .QuotationSpecifications //
                    .qNumberLike(token) //
                    .ifPresent(localSpecsBuilder::add);

            final ImmutableList<Specification<Quotation>> localSpecs = localSpecsBuilder.build();
            QuotationRepository //
                    .QuotationSpecifications //
                    .disjunction(localSpecs) //
                    .ifPresent(specsBuilder::add);
        }

        QuotationRepository //
                .QuotationSpecifications //
                .stageTypesAndStates(stageTypeAndStates) //
                .ifPresent(specsBuilder::add);

        QuotationRepository //
                .QuotationSpecifications //
                .versionIn(filterVersions) //
                .ifPresent(specsBuilder::add);

        QuotationRepository //
                .QuotationSpecifications //
                .entitiesIn(filterByQEntities) //
                .ifPresent(specsBuilder::add);

        final ImmutableList<Specification<Quotation>> globalSpecs = specsBuilder.build();

        final Sort sort = Sort.by(Sort.Order.asc("id"));
        final PageRequest pageRequest = PageRequest.of(0, 25, sort);

        final Specification<Quotation> conjunction = //
                QuotationRepository //
                        .QuotationSpecifications //
                        .conjunction(globalSpecs);

        return repository.findAll(conjunction, pageRequest);
    }

    // Text-only search: all structured filters are passed as empty sets. The PageRequest has no
    // sort, so row order is left to the database.
    public @Nonnull Page<Quotation> page( //
                                          final int page, //
                                          final int size, //
                                          @NonNull final String filterText //
    ) {
        return stages( //
                ImmutableSet.of(), // global filter entities
                ImmutableSet.of(), // global filter versions
                ImmutableSet.of(), // global filter stages or parent stages in
                ImmutableSet.of(), // global filter customers in
                ImmutableSet.of(), // global filter stage types and states
                filterText, //
                PageRequest.of(page, size) //
        );
    }

    // Unpaged overload: returns every matching stage in a single Page. Callers such as
    // allPositionStages rely on this.
    public @Nonnull Page<Quotation> stages( //
                                            @NonNull final Iterable<QEntity> qEntities, //
                                            @NonNull final Iterable<Integer> versions, //
                                            @NonNull final Iterable<Quotation> stageOrParentStageIn, //
                                            @NonNull final Iterable<Customer> customers, //
                                            @NonNull final Iterable<StageTypeAndState> stageTypesAndStates, //
                                            @NonNull final String filterText //
    ) {
        return stages( //
                qEntities, //
                versions, //
                stageOrParentStageIn, //
                customers, //
                stageTypesAndStates, //
                filterText, //
                Pageable.unpaged() //
        );
    }

    // Central search. Each filter helper returns an Optional spec and only present ones are added.
    // The final conjunction ANDs them, so every supplied criterion must hold for a stage to be
    // returned.
    public @Nonnull Page<Quotation> stages( //
                                            @NonNull final Iterable<QEntity> qEntities, //
                                            @NonNull final Iterable<Integer> versions, //
                                            @NonNull final Iterable<Quotation> stageOrParentStageIn, //
                                            @NonNull final Iterable<Customer> customers, //
                                            @NonNull final Iterable<StageTypeAndState> stageTypesAndStates, //
                                            @NonNull final String filterText, //
                                            @NonNull final Pageable pageable //
    ) {
        final ImmutableList.Builder<Specification<Quotation>> specsBuilder = //
                ImmutableList.builder();

        QuotationSpecifications.entitiesIn(qEntities).ifPresent(specsBuilder::add);
        QuotationSpecifications.versionIn(versions).ifPresent(specsBuilder::add);
        QuotationSpecifications.stageOrParentStageIn(stageOrParentStageIn).ifPresent(specsBuilder::add);
        QuotationSpecifications.stageTypesAndStates(stageTypesAndStates).ifPresent(specsBuilder::add);
        QuotationSpecifications.customersIn(customers).ifPresent(specsBuilder::add);
        QuotationRepository
                .QuotationSpecifications
                .filterText(filterText)
                .ifPresent(specsBuilder::add);

        final ImmutableList<Specification<Quotation>> globalSpecs = specsBuilder.build();

        final Specification<Quotation> conjunction = //
                QuotationRepository //
                        .QuotationSpecifications //
                        .conjunction(globalSpecs);

        return repository.findAll(conjunction, pageable);
    }

    // Collects the positions of all stages sharing the given stage's quotation number and version.
    // It throws ResourceNotFoundException if there are none. With ignoreCommissionFlag false, only
    // stages whose measurement-without-commission-number flag is set contribute positions.
    public @NonNull List<QuotationPosition> allQuotationPositionsByQuotationNumberFailing( //
                                                                                           @NonNull final Quotation stage, //
                                                                                           final boolean ignoreCommissionFlag //
    ) {
        final List<Quotation> stages = allQuotationsByQuotationNumberFailing(stage);

        return stages
                .stream()
                .filter(item -> ignoreCommissionFlag || item.getFlagMeasurementWithoutCommissionNumberAllowed())
                .map(Quotation::getQuotationPositions)
                .flatMap(Collection::stream) //
                .collect(ImmutableList.toImmutableList());
    }

    // Maps each discount's addendum number to its discount value from QuotationHelper. A missing
    // addendum number becomes key 0. Example: discounts with addendum numbers null and 2 give keys
    // 0 and 2.
    public @Nonnull Map<Long, BigDecimal> stageDiscountsAsMap(@NonNull final Quotation stage) {

        final Iterable<AddendumDiscount> iAddendumDiscounts = allStageDiscounts(stage);

        return mapKeyAndValue( //
                iAddendumDiscounts, //
                item -> MoreObjects.firstNonNull(item.getAddendumNumber(), 0L), //
                QuotationHelper::discount //
        );
    }

    // Convenience overload that only unwraps the entity id before delegating.
    public @Nonnull Iterable<StageIdTypeState> fetchStageIdTypeState( //
                                                                      @NonNull final QEntity entity,
                                                                      @NonNull final Iterable<EQStageType> stageTypes) {
        return fetchStageIdTypeState(entity.getId(), stageTypes);
    }

    // Single-stage form of the discount lookup below, wrapping the stage in a one-element list.
    public @Nonnull Iterable<AddendumDiscount> allStageDiscounts(@NonNull final Quotation stage) {
        return allStageDiscounts( //
                ImmutableList.of( //
                        stage //
                ) //
        );
    }

    // Collects the addendum discounts of every given stage, keeping input order. Only COMMISSION,
    // COMMISSION__COST_UNIT and COMMISSION__COST_UNIT__CE stages are queried; all other types
    // contribute nothing and cause no repository call.
    public @Nonnull Iterable<AddendumDiscount> allStageDiscounts(@NonNull final Iterable<Quotation> stages) {

        final ImmutableList.Builder<AddendumDiscount> allAddendumDiscountsBuilder = //
                ImmutableList.builder();

        for (final Quotation stage : stages) {

            final Long stageId = stage.getId();
            final EQStageType stageType = stage.getStageType();
            final Integer stageVersion = stage.getVersion();

            final List<AddendumDiscount> localAddendumDiscountsBuilder = Lists.newArrayList();

            if (COMMISSION == stageType //
                    || COMMISSION__COST_UNIT == stageType //
                    || COMMISSION__COST_UNIT__CE == stageType//
            ) {

                final List<AddendumDiscount> allDiscountsByStageId = allDiscountsByStageId(stageId);
                for (final AddendumDiscount addendumDiscount : allDiscountsByStageId) {
                    final Integer addendumDiscountVersion = addendumDiscount.getVersion();
                    // Objects.equals keeps discounts whose version equals the stage version, and a
                    // null stage version matches only null-version discounts. Example: stage
                    // version 3 with discounts at versions 3, 3 and null keeps two.
                    if (Objects.equals(stageVersion, addendumDiscountVersion)) {
                        localAddendumDiscountsBuilder.add( //
                                addendumDiscount //
                        );
                    }
                }

            }

            allAddendumDiscountsBuilder.addAll(localAddendumDiscountsBuilder);
        }

        return allAddendumDiscountsBuilder.build();
    }

    // One query per stage. It loads addendum discounts of both addendum types in accountable stage
    // states, leaving version matching to the caller.
    private @Nonnull List<AddendumDiscount> allDiscountsByStageId(@NonNull final Long stageId) {
        return repository.allStageDiscountsOfTypeByStageId( //
                stageId, //
                ImmutableList.of( //
                        EQStageType.COMMISSION__ADDENDUM, // for commission and cost units
                        EQStageType.COST_UNIT__ADDENDUM // for cost unit only
                ), //
                EQStageState.ACCOUNTABLE_STAGE_STATES
        );
    }

    // Delegates straight to the repository with the entity id and the requested stage types.
    @SuppressWarnings("SameParameterValue")
    private @Nonnull List<StageIdTypeState> fetchStageIdTypeState( //
                                                                   @NonNull final Long entityId, //
                                                                   @NonNull final Iterable<EQStageType> stageTypes //
    ) {
        return repository.fetchStageIdTypeState( //
                entityId, //
                stageTypes //
        );
    }

    // When several stages share a quotation number, the one with the lowest addendum number is
    // returned.
    public @Nonnull Optional<Quotation> firstQuotationByQuotationNumberNotFailing(@NonNull final String quotationNumber) {
        return repository.findFirstQuotationByQuotationNumberOrderByAddendumNumberAsc(quotationNumber);
    }

    // A null version is routed to the IS NULL query, so unversioned stages are matched explicitly
    // instead of comparing a column to null.
    public @Nonnull Optional<Quotation> firstQuotationByQuotationNumberNotFailing( //
                                                                                   @NonNull final String quotationNumber, //
                                                                                   @Nullable final Integer stageVersion //
    ) {

        if (null == stageVersion) {
            return repository.findFirstQuotationByQuotationNumberAndVersionIsNullOrderByAddendumNumberAsc( //
                    quotationNumber //
            );
        }

        return repository.findFirstQuotationByQuotationNumberAndVersionOrderByAddendumNumberAsc( //
                quotationNumber, //
                stageVersion //
        );
    }

    // Exact lookup on quotation number plus addendum number, without any version condition.
    public @Nonnull Optional<Quotation> byQuotationNumberNotFailing( //
                                                                     @NonNull final String quotationNumber, //
                                                                     @NonNull final Long addendumNumber //
    ) {
        return repository.findQuotationByQuotationNumberEqualsAndAddendumNumberEquals( //
                quotationNumber, //
                addendumNumber //
        );
    }

    // Same lookup as byQuotationNumberNotFailing, reduced to whether a stage was found.
    @Deprecated
    public boolean quotationNumberExists( //
                                          @NonNull final String quotationNumber, //
                                          @NonNull final Long addendumNumber //
    ) {
        return repository.findQuotationByQuotationNumberEqualsAndAddendumNumberEquals( //
                quotationNumber, //
                addendumNumber //
        ).isPresent();
    }

    // Asks for a single row sorted by id descending, so when several stages share the stage number
    // the one with the highest id is returned. An empty result gives Optional.empty().
    public @Nonnull Optional<Quotation> byStageNumberNotFailing( //
                                                                 @NonNull final String stageNumber //
    ) {
        final int pageSize = 1;
        final Pageable pageable = PageRequest.of( //
                0, //
                pageSize, //
                Sort.by(Sort.Direction.DESC, "id") //
        );
        final List<Quotation> byStageNumber = //
                repository.findByStageNumber( //
                        stageNumber, //
                        pageable //
                );
        if (Iterables.isEmpty(byStageNumber)) {
            return Optional.empty();
        }
        return Optional.of(byStageNumber.get(0));
    }

    // Builds a Criteria projection with one row per quotation position of the matching stages.
    // Each row carries stage, entity, project, sub-project and position data plus prices and
    // wages. It is filtered by stage ids, position ids and position types.
    public @Nonnull List<StageAmountPriceWage> amountPriceWage( //
                                                               @NonNull final Iterable<Long> stageIds, //
                                                               @NonNull final Iterable<Long> positionIds, //
                                                               @NonNull final Iterable<EPositionType> positionTypes //
    ) {

        final CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();

        final CriteriaQuery<StageAmountPriceWage> fetchQuery = //
                criteriaBuilder.createQuery(StageAmountPriceWage.class);

        final Root<Quotation> fetchRoot = fetchQuery.from(Quotation.class);

        // Left joins keep a position row even when its stage has no entity, project or
        // sub-project; those columns are then null.
        final Join<Quotation, QEntity> childrenProd_Q_QE = fetchRoot.join("qEntity", JoinType.LEFT); //
        final Join<Quotation, Project> childrenProd_Q_P = fetchRoot.join("project", JoinType.LEFT); //
        final Join<Quotation, SubProject> childrenProd_Q_SP = fetchRoot.join("subProject", JoinType.LEFT); //

        // The inner join drops stages without positions, so such stages produce no rows at all.
        final Join<Quotation, QuotationPosition> childrenProd_Q_QP = //
                fetchRoot.join("quotationPositions", JoinType.INNER); //
        // Left join so positions without a reference position still appear, with a null
        // referencePositionId.
        final Join<QuotationPosition, QuotationPosition> childrenProd_QP_QP = //
                childrenProd_Q_QP.join("referencePosition", JoinType.LEFT);

        final ImmutableList.Builder<Specification<Quotation>> predicatesBuilder = //
                ImmutableList.builder();

        stageIdIn(stageIds).ifPresent(predicatesBuilder::add);
        // Both position filters are built on childrenProd_Q_QP, the join whose columns are
        // selected below. They narrow the position rows, not just the stages.
        positionIdIn(childrenProd_Q_QP, positionIds).ifPresent(predicatesBuilder::add);
        positionTypeIn(childrenProd_Q_QP, positionTypes).ifPresent(predicatesBuilder::add);

        final ImmutableList<Specification<Quotation>> predicates = predicatesBuilder.build();
        final Predicate predicate = QuotationSpecifications //
                .conjunction(predicates) //
                .toPredicate(fetchRoot, fetchQuery, criteriaBuilder);

        // With createQuery(StageAmountPriceWage.class), multiselect passes these values in this
        // order to a StageAmountPriceWage constructor. Adding, removing or reordering a column
        // must match that constructor. orderedAmount is exposed as "product" and priceAggregated
        // as "price".
        final CriteriaQuery<StageAmountPriceWage> amountPriceWageQuery = fetchQuery.multiselect( //
                fetchRoot.get("id").alias("stageId"), //
                fetchRoot.get("qNumber").alias("stageNumber"), //
                fetchRoot.get("alias").alias("stageAlias"), //
                fetchRoot.get("version").alias("stageVersion"), //
                fetchRoot.get("addendumNumber").alias("addendumNumber"), //

                childrenProd_Q_QE.get("id").alias("entityId"), //
                childrenProd_Q_QE.get("qNumber").alias("entityNumber"), //
                childrenProd_Q_QE.get("alias").alias("entityAlias"),

                childrenProd_Q_P.get("id").alias("projectId"), //
                childrenProd_Q_P.get("name").alias("projectName"), //
                childrenProd_Q_P.get("referenceId").alias("projectReferenceId"), //

                childrenProd_Q_SP.get("id").alias("subProjectId"), //
                childrenProd_Q_SP.get("name").alias("subProjectName"), //

                childrenProd_Q_QP.get("id").alias("positionId"), //
                childrenProd_QP_QP.get("id").alias("referencePositionId"), //
                childrenProd_Q_QP.get("positionType").alias("positionType"), //
                childrenProd_Q_QP.get("positionNumber").alias("positionNumber"), //
                childrenProd_Q_QP.get("subPositionNumber").alias("subPositionNumber"), //
                childrenProd_Q_QP.get("surrogatePositionNumber").alias("surrogatePositionNumber"), //

                childrenProd_Q_QP.get("shortText").alias("shortText"), //
                childrenProd_Q_QP.get("longText").alias("longText"), //
                childrenProd_Q_QP.get("unit").alias("unit"), //
                childrenProd_Q_QP.get("alternativePositionType").alias("alternativePositionType"), //
                childrenProd_Q_QP.get("sequenceNumberQuotationStandard").alias("sequenceNumberQuotationStandard"), //
                childrenProd_Q_QP.get("orderedAmount").alias("product"), //

                childrenProd_Q_QP.get("pricePerUnit").alias("pricePerUnit"), //
                childrenProd_Q_QP.get("priceAggregated").alias("price"), //

                childrenProd_Q_QP.get("squadWageAggregated").alias("squadWageAggregated"), //
                childrenProd_Q_QP.get("companyWageAggregated").alias("companyWageAggregated"), //

                childrenProd_Q_QP.get("materialSellingPriceAggregated").alias("materialSellingPriceAggregated"), //
                childrenProd_Q_QP.get("externalServiceSellingPriceAggregated").alias("externalServiceSellingPriceAggregated") //
        ).where(predicate);

        final TypedQuery<StageAmountPriceWage> query = em.createQuery(amountPriceWageQuery);

        final List<StageAmountPriceWage> resultList = query.getResultList();

        return resultList;
    }

    // Returns stages whose quotation number is in the given list and whose entity state is VALID.
    // Pages are sorted by ascending id. The filters are ANDed onto
    // QuotationSpecifications.identity() as the starting spec.
    public @Nonnull Page<Quotation> page( //
                                          final int page, //
                                          final int size, //
                                          @NonNull final Iterable<String> quotationNumbers //
    ) {

        final ImmutableList.Builder<Specification<Quotation>> specsBuilder = //
                ImmutableList.builder();

        QuotationSpecifications.entityStatesIn(ENTITY_STATES__NOT_DELETED).ifPresent(specsBuilder::add);
        QuotationSpecifications.quotationNumberIn(quotationNumbers).ifPresent(specsBuilder::add);

        final ImmutableList<Specification<Quotation>> specs = specsBuilder.build();

        final Sort sort = Sort.by(Sort.Order.asc("id"));
        final PageRequest pageRequest = PageRequest.of(page, size, sort);

        final Specification<Quotation> conjunction = //
                QuotationSpecifications //
                        .conjunction( //
                                QuotationSpecifications.identity(), //
                                specs //
                        );

        return repository.findAll(conjunction, pageRequest);

    }

    // Modifying repository query that returns an int. It does not go through update, so
    // beforeUpdate's number handling and state resets do not run.
    public int patchAlias(@NonNull final Long stageId, @NonNull final String aliasNew, @NonNull final Boolean aliasChanged) {
        return repository.patchAlias(stageId, aliasNew, aliasChanged);
    }

    // Writes the ER2 export timestamp, path and state directly through the repository. The update
    // hooks are bypassed here as well.
    public int patchER2( //
                         @NonNull final Long id, //
                         @NonNull final LocalDateTime er2ExportedOn, //
                         @NonNull final String er2ExportedToPath, //
                         @NonNull final EER2ExportState exportState //
    ) {
        return repository.patchER2(id, er2ExportedOn, er2ExportedToPath, exportState);
    }

    // A null project is passed on to the repository unchanged.
    public int patchProject( @NonNull final Long stageId, @Nullable final Project project ) {
        return repository.patchProject(stageId, project);
    }

    // Empty when the repository finds no version for the entity.
    public @Nonnull Optional<Integer> maxVersion( @NonNull final Long entityId ) {
        return repository.maxVersion(entityId);
    }

    // Direct repository write linking the invoice to the stage as its last invoice.
    public void applyLastInvoice(
            @NonNull final Quotation stage, //
            @NonNull final Invoice invoice //
    ) {
        repository.applyLastInvoice(stage, invoice);
    }

    // Direct repository write linking the invoice to the stage as its final invoice.
    public void applyFinalInvoice(
            @NonNull final Quotation stage, //
            @NonNull final Invoice invoice //
    ) {
        repository.applyFinalInvoice(stage, invoice);
    }

    // Stages referenced by the positions of the given measurement, as the repository resolves
    // them.
    public @Nonnull Iterable<Quotation> stagesUsedInPositions(@NonNull final Measurement measurement) {
        return repository.stagesUsedInPositions(measurement);
    }

    // Defaults: no additional stages, view mode COMMISSION__COST_UNIT_CE only, and the commission
    // flag considered. For a CE cost unit this includes the stage itself but not the entity's
    // primary commission.
    public @Nonnull Map<Quotation, Iterable<QuotationPosition>> allPositionStages( //
                                                                                   @NonNull final Quotation stage //
    ) {
        return allPositionStages(stage, ImmutableSet.of(), ImmutableSet.of(ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE), true /* consider commission flag */);
    }

    // Single-view-mode overload with no additional stages.
    public @Nonnull Map<Quotation, Iterable<QuotationPosition>> allPositionStages( //
                                                                                   @NonNull final Quotation stage, //
                                                                                   @NonNull final ECostUnitCEViewMode costUnitCEViewMode, //
                                                                                   final boolean considerCommissionFlag //
    ) {
        return allPositionStages(stage, ImmutableSet.of(), ImmutableSet.of(costUnitCEViewMode), considerCommissionFlag);
    }

    /**
     * Produces a map -
     * keys are the related stages,
     * values - their positions.
     */
    public @Nonnull Map<Quotation, Iterable<QuotationPosition>> allPositionStages( //
                                                                                   @NonNull final Quotation stage, //
                                                                                   @NonNull final Iterable<Quotation> additionalStages, //
                                                                                   @NonNull final Iterable<ECostUnitCEViewMode> costUnitCEViewModes, //
                                                                                   final boolean considerCommissionFlag //
    ) {

        // Entity and version scope every search in the branches below, so only stages of the same
        // entity and version are gathered.
        final QEntity entity = stage.getQEntity();
        final Integer version = stage.getVersion();
        final EQStageType stageType = stage.getStageType();

        // A null version is passed as an empty filter set rather than a set containing null.
        final Iterable<Integer> versions = //
                null != version ? //
                        ImmutableSet.of(version) : //
                        ImmutableSet.of();

        // The set builder removes duplicates, so the stage itself appearing again in a query
        // result is kept once. Insertion order is preserved for the final map.
        final ImmutableSet.Builder<Quotation> allStages = ImmutableSet.builder();

        // Cost unit: the stage plus all stages of the same entity and version in the accountable
        // types and states from StageHelper.
        if (stageType == EQStageType.COMMISSION__COST_UNIT) {

            // for cost unit find all addendum stages
            final Iterable<StageTypeAndState> stageTypeAndStates = //
                    StageHelper.accountableStates(stage, considerCommissionFlag);

            final Iterable<Quotation> costUnitAddendumList = //
                    stages( //
                            ImmutableSet.of(entity), // global filter entities
                            versions, // global filter versions
                            ImmutableSet.of(), // global filter parent stages in
                            ImmutableSet.of(), // global filter customers in
                            stageTypeAndStates, // global filter stage types and states
                            "", //
                            Pageable.unpaged() //
                    );

            allStages.add(stage);
            allStages.addAll(costUnitAddendumList);

        } else if (stageType == EQStageType.COMMISSION__COST_UNIT__CE) {

            // for cost unit find all addendum stages
            final Iterable<StageTypeAndState> stageTypeAndStates = //
                    StageHelper.accountableStates(stage, considerCommissionFlag);

            // Same search as the cost unit branch. The view modes then decide whether the entity's
            // primary commission and the CE stage itself are added. Example: modes COMMISSION and
            // COMMISSION__COST_UNIT_CE add both.
            final Iterable<Quotation> costUnitAddendumList = //
                    stages( //
                            ImmutableSet.of(entity), // global filter entities
                            versions, // global filter versions
                            ImmutableSet.of(), // global filter parent stages in
                            ImmutableSet.of(), // global filter customers in
                            stageTypeAndStates, // global filter stage types and states
                            "", //
                            Pageable.unpaged() //
                    );

            final Quotation commission = entity.getPrimaryStage();
            if (Iterables.contains(costUnitCEViewModes, ECostUnitCEViewMode.COMMISSION)) {
                allStages.add(commission);
            }
            if (Iterables.contains(costUnitCEViewModes, ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE)) {
                allStages.add(stage);
            }
            allStages.addAll(costUnitAddendumList);

        } else if (stageType == EQStageType.QUOTATION) {

            // take stages of quotation
            final Iterable<StageTypeAndState> stageTypeAndStates = //
                    StageHelper.accountableStates(stage, considerCommissionFlag);

            // Quotation: the search is additionally limited to stages whose stage or parent stage
            // is this quotation.
            final Iterable<Quotation> costUnitAddendumList = //
                    stages( //
                            ImmutableSet.of(entity), // global filter entities
                            versions, // global filter versions
                            ImmutableSet.of(stage), // global filter parent stages in
                            ImmutableSet.of(), // global filter customers in
                            stageTypeAndStates, // global filter stage types and states
                            "", //
                            Pageable.unpaged() //
                    );

            allStages.add(stage);
            allStages.addAll(costUnitAddendumList);

        } else {

            // for commission find all cost units and addendum stages
            final Iterable<StageTypeAndState> stageTypeAndStates = //
                    StageHelper.accountableStates(stage, considerCommissionFlag);

            // Any other type: the stage is not added explicitly, so it is in the result only if
            // the query returns it.
            final Iterable<Quotation> stages = //
                    stages( //
                            ImmutableSet.of(entity), // global filter entities
                            versions, // global filter versions
                            ImmutableSet.of(), // global filter parent stages in
                            ImmutableSet.of(), // global filter customers in
                            stageTypeAndStates, // global filter stage types and states
                            "", //
                            Pageable.unpaged() //
                    );

            allStages.addAll(stages);
        }

        // Additional stages are merged last; duplicates of stages already found are dropped by the
        // set.
        allStages.addAll(additionalStages);

        // Each stage maps to its position collection, with null replaced by an empty set. Keys
        // come from a deduplicated set, so the map cannot hit a duplicate key.
        return allStages
                .build()
                .stream()
                .collect(ImmutableMap.toImmutableMap(
                        item -> item,
                        item -> MoreObjects.firstNonNull(item.getQuotationPositions(),
                                ImmutableSet.of())
                ));
    }

    // Finds stages of the entity, in stage propagation recipient types, that refer to any of the
    // given reference positions. Nulls and duplicates are removed first, and one repository query
    // runs per partition.
    public @Nonnull List<Quotation> allWithReferencePositionForStagePropagation( //
                                                                                 @NonNull final QEntity entity, //
                                                                                 @NonNull final Iterable<QuotationPosition> referencePositions //
    ) {

        // Partition size for the IN clause. Iterables.partition rejects a size of zero or less
        // with IllegalArgumentException.
        final int databaseClauseLimit = jpaConfig.getDatabaseClauseLimit();

        // unique, non-null reference positions
        final Set<QuotationPosition> uniqueReferencePositions = //
                Streams //
                        .stream(referencePositions) //
                        .filter(Objects::nonNull) //
                        .collect(Collectors.toSet());

        // split the whole position list to avoid the statement length limit
        final Iterable<List<QuotationPosition>> referencePositionPartitions = //
                Iterables.partition( //
                        uniqueReferencePositions, //
                        databaseClauseLimit //
                );

        // find all stages which refer the same position
        final ImmutableList.Builder<Quotation> positionBuilder = //
                ImmutableList.builder();

        // Results of all partitions are concatenated into a list, not a set. A stage matching
        // positions in several partitions can appear more than once. The method reference turns
        // the stream into a single-use Iterable for addAll.
        positionBuilder.addAll( //
                Streams //
                        .stream(referencePositionPartitions) //
                        .parallel() //
                        .filter(Objects::nonNull) //
                        .flatMap(partition -> repository //
                                .allWithReferencePosition( //
                                        entity, //
                                        partition, //
                                        EQStageType.STAGE_PROPAGATION_RECIPIENTS //
                                )
                                .stream() //
                        )::iterator //
        );

        return positionBuilder.build();
    }

    // Looks up a COMMISSION__COST_UNIT__CE stage for the reference stage; empty when the
    // repository finds none.
    public @Nonnull Optional<Quotation> costUnitsForCostEstimate( //
                                                                  @NonNull final Quotation referenceStage //
    ) {
        return repository.costUnitForCostEstimate( //
                EQStageType.COMMISSION__COST_UNIT__CE, //
                referenceStage //
        );
    }

    // Returns stages in ER2 state NOT_EXPORTED, sorted by ascending id. No page limit is applied
    // here.
    public @Nonnull Iterable<Quotation> notExportedToDMS(final int diamantPushBatchSize) {
        final Sort sortById = Sort.by(Sort.Direction.ASC, "id");
        return repository.findAllByEr2ExportState( //
                EER2ExportState.NOT_EXPORTED, //
                sortById
        );
    }

    // Criteria projection with one StageBudget row per matching stage. It is filtered by stages,
    // entities, budget types and budget states, and each filter is applied only when its helper
    // returns a spec.
    public @Nonnull Iterable<StageBudget> budgets( //
                                                   @NonNull final Iterable<Quotation> stages, //
                                                   @NonNull final Iterable<QEntity> entities, //
                                                   @NonNull final Iterable<EQStageType> budgetTypes, //
                                                   @NonNull final Iterable<EQStageState> budgetStates //
    ) {

        final CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        final CriteriaQuery<StageBudget> fetchQuery = criteriaBuilder.createQuery(StageBudget.class);
        final Root<Quotation> fetchRoot = fetchQuery.from(Quotation.class);

        final ImmutableList.Builder<Specification<Quotation>> predicatesBuilder = ImmutableList.builder();
        stagesIn(stages).ifPresent(predicatesBuilder::add);
        entitiesIn(entities).ifPresent(predicatesBuilder::add);
        stageTypeIn(budgetTypes).ifPresent(predicatesBuilder::add);
        stageStateIn(budgetStates).ifPresent(predicatesBuilder::add);

        final ImmutableList<Specification<Quotation>> predicates = predicatesBuilder.build();
        final Predicate predicate = QuotationSpecifications //
                .conjunction(predicates) //
                .toPredicate(fetchRoot, fetchQuery, criteriaBuilder);

        // As in amountPriceWage, these values are passed in order to a StageBudget constructor, so
        // the column list must stay aligned with it.
        final CriteriaQuery<StageBudget> amountPriceWageQuery = fetchQuery.multiselect( //
                fetchRoot.get("id").alias("stageId"), //
                fetchRoot.get("version").alias("version"), //
                fetchRoot.get("stageType").alias("stageType"), //
                fetchRoot.get("stageState").alias("stageState"), //
                fetchRoot.get("flagBudgetRelevant").alias("flagBudgetRelevant"), //
                fetchRoot.get("flagCrossVersionOrderValue").alias("flagCrossVersionOrderValue"), //
                fetchRoot.get("orderValue").alias("orderValue"), //
                fetchRoot.get("orderValueEstimate").alias("orderValueEstimate"), //
                fetchRoot.get("budgetAllowedOverdraftPercent").alias("budgetAllowedOverdraftPercent"), //
                fetchRoot.get("budgetAllowedOverdraftValue").alias("budgetAllowedOverdraftValue") //
        ).where(predicate);

        final TypedQuery<StageBudget> query = em.createQuery(amountPriceWageQuery);

        return query.getResultList();
    }

    // Existence check: fetches at most one stage in UNKNOWN or NOT_INDEXED state and reports
    // whether any was found.
    public boolean dirty() {
        final List<Quotation> stages = repository //
                .findAllUnIndexed( //
                        ImmutableSet.of( //
                                ESearchIndexState.UNKNOWN, //
                                ESearchIndexState.NOT_INDEXED //
                        ), //
                        PageRequest.of(0, 1) //
                );
        return !stages.isEmpty();
    }

    // Fetches up to max unindexed stages, oldest updatedOn first with id as tiebreaker, so
    // processing order is stable. PageRequest.of throws IllegalArgumentException when max is below
    // one.
    public @Nonnull Iterable<Quotation> dirtyPage(final int max) {
        return repository
                .findAllUnIndexed(
                        ImmutableSet.of(
                                ESearchIndexState.UNKNOWN, //
                                ESearchIndexState.NOT_INDEXED //
                        ), //
                        PageRequest.of(
                                0, //
                                max, //
                                Sort.by(Sort.Direction.ASC, "updatedOn", "id") //
                        ) //
                );
    }

    // Skips null items and items without an id, and collapses duplicate ids. It then sets those
    // stages to INDEXED and returns the repository's int result.
    public int markIndexed( //
                            @NonNull final Iterable<Quotation> itemsProcessed //
    ) {
        final ImmutableSet<Long> stageIds = Streams
                .stream(itemsProcessed) //
                .filter(Objects::nonNull) //
                .map(Quotation::getId) //
                .filter(Objects::nonNull) //
                .collect(ImmutableSet.toImmutableSet());

        return repository.updateSearchIndexState( //
                ESearchIndexState.INDEXED, //
                stageIds //
        );
    }

    // Switches stages of auto-closeable types whose grace period date is before referenceDate to
    // CLOSED. It passes the current time along, and the repository's int result is returned.
    public int closeStagesWithGracePeriodDateLessThan( //
                                                       @NonNull final LocalDate referenceDate //
    ) {
        return repository.switchStageStateToGracePeriodDateLessThan( //
                EQStageState.CLOSED, //
                EQStageType.AUTO_CLOSEABLE_STAGE_TYPES, //
                DateTimeHelper.now(), //
                referenceDate //
        );
    }

    // Yields at most one stage per call. A caller processes it and then calls markPsxNotified with
    // its id.
    public @Nonnull Iterable<Quotation> nextNotNotified() {
        return repository.nextNotNotified( //
                PageRequest.of(0, 1) //
        );
    }

    // Sets only the given stage to NOTIFIED; the next call to nextNotNotified can then move on.
    public int markPsxNotified(final long stageId) {
        return repository.updatePsxNotifyState( //
                EPsxNotifyState.NOTIFIED, //
                ImmutableSet.of(stageId) //
        );
    }
}
