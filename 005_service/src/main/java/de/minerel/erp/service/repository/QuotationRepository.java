/*
 * Spring Data repository for `Quotation` rows, which the code also calls stages. It provides
 * derived finders, JPQL queries that project rows into `AddendumDiscount` or `StageIdTypeState`,
 * and bulk updates that patch a few columns by id. Batch queries read and mark rows by export,
 * search-index and notification state, and `streamAll` streams every row. The nested
 * `QuotationSpecifications` builds optional Criteria filters for `findAll(Specification)`: each
 * helper returns `Optional.empty()` on empty input, and the pieces are joined with `conjunction`
 * or `disjunction`. `filterText` ANDs one OR-group per search token.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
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
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import jakarta.persistence.QueryHint;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface QuotationRepository extends JpaRepository<Quotation, Long>, JpaSpecificationExecutor<Quotation> {

    /**
     * Spring Data builds the query from the method name. Among all rows with this quotation
     * number, the one with the lowest addendum number wins, so with addenda 0, 1 and 2 the
     * addendum 0 row comes back; the result is empty when no row has the number.
     */
    @Nonnull
    Optional<Quotation> findFirstQuotationByQuotationNumberOrderByAddendumNumberAsc(@NonNull final String quotationNumber);

    /**
     * Same ordering as above, but only rows whose version is null are considered, so a number that
     * exists only in versioned rows yields empty.
     */
    @Nonnull
    Optional<Quotation> findFirstQuotationByQuotationNumberAndVersionIsNullOrderByAddendumNumberAsc(@NonNull final String quotationNumber);

    /**
     * Only rows with exactly this version take part; the lowest addendum number among them is
     * returned.
     */
    @Nonnull
    Optional<Quotation> findFirstQuotationByQuotationNumberAndVersionOrderByAddendumNumberAsc(@NonNull final String quotationNumber, @NonNull final Integer version);

    /**
     * Both values must match exactly; if more than one row matches, Spring Data throws an
     * `IncorrectResultSizeDataAccessException` instead of picking one.
     */
    @Nonnull
    Optional<Quotation> findQuotationByQuotationNumberEqualsAndAddendumNumberEquals(
            @NonNull final String quotationNumber,
            @NonNull final Long addendumNumber
    );

    /**
     * Compares the `qNumber` attribute, not `quotationNumber`, even though the JPQL parameter is
     * named `stageNumber`; the `Pageable` limits how many rows come back, for example
     * `PageRequest.of(0, 1)` for at most one.
     */
    @Nonnull
    @Query("select s from Quotation s where s.qNumber = :stageNumber")
    public List<Quotation> findByStageNumber(@Param("stageNumber") @NonNull final String quotationNumber, @NonNull final Pageable pageable);

    /**
     * Empty when no row has the reference id; more than one match makes Spring Data throw rather
     * than choose.
     */
    @Nonnull
    Optional<Quotation> findByReferenceId(@NonNull final String referenceId);

    /**
     * Returns every addendum of the number whose version is null, in no guaranteed order.
     */
    @Nonnull
    List<Quotation> findAllByQuotationNumberAndVersionIsNull(@NonNull final String quotationNumber);

    /**
     * Every row with the number and this exact version.
     */
    @Nonnull
    List<Quotation> findAllByQuotationNumberAndVersion(@NonNull final String quotationNumber, @NonNull final Integer version);

    /**
     * Lists the contact person of one quotation as "first last" when the last or first name,
     * lowercased, contains the filter. The filter itself is not lowercased, so callers must pass
     * lowercase text; "mül" matches a last name "Müller", but "Mül" does not.
     */
    @Nonnull
    @Query("select distinct concat(cp.firstName, ' ', cp.lastName) from Quotation q join q.contactPerson cp where q.id = :id AND (lower(cp.lastName) like %:filter% OR lower(cp.firstName) like %:filter%)")
    List<String> personAutoComplete(@Param("id") final long id, @Param("filter") @NonNull final String filter);

    /**
     * Yields the discount data of the given stage itself, whatever its type and state, plus every
     * stage of the same `QEntity` whose type and state are both in the given sets. `distinct`
     * keeps the given stage from appearing twice when it also meets the type and state filter.
     */
    @Nonnull
    @Query("select distinct new de.minerel.erp.service.model.internal.invoice.AddendumDiscount(q.id, q.quotationNumber, q.qNumber, q.addendumNumber, q.generalDiscount, q.otherDiscount, q.version) from  Quotation q where  q.id in (   select qi1.id    from Quotation qi1    where qi1.id = :stageId )  OR q.id in (  select si2.id   from Quotation qi2       left join qi2.qEntity qei2       left join qei2.stages si2  where        qi2.id = :stageId AND qi2.qEntity = si2.qEntity AND si2.stageType in :stageTypes AND si2.stageState in :stageStates )")
    List<AddendumDiscount> allStageDiscountsOfTypeByStageId(
            @Param("stageId") final Long stageId,
            @Param("stageTypes") @NonNull final Iterable<EQStageType> stageTypes,
            @Param("stageStates") @NonNull final Iterable<EQStageState> stageStates
    );

    /**
     * Reads id, type and state of all stages of one entity whose type is in the set; the state is
     * not filtered and is returned for the caller to inspect.
     */
    @Nonnull
    @Query("select new de.minerel.erp.service.model.internal.quotation.StageIdTypeState(q.id, q.stageType, q.stageState) from  Quotation q  join q.qEntity e where  e.id = :entityId  AND  q.stageType in :stageTypes ")
    List<StageIdTypeState> fetchStageIdTypeState(
            @Param("entityId") @NonNull final Long entityId,
            @Param("stageTypes") @NonNull final Iterable<EQStageType> stageTypes
    );

    /**
     * Unlike `allStageDiscountsOfTypeByStageId`, no base stage is always included; only stages of
     * the entity whose type and state are both in the sets appear.
     */
    @Nonnull
    @Query("select new de.minerel.erp.service.model.internal.invoice.AddendumDiscount(s.id, s.quotationNumber, s.qNumber, s.addendumNumber, s.generalDiscount, s.otherDiscount, s.version) from  QEntity qe  left join qe.stages s where  qe.id = :entityId  AND (s.stageType in :stageTypes AND s.stageState in :stageStates)")
    List<AddendumDiscount> allStageDiscountsOfTypeByEntityId(
            @Param("entityId") final Long entityId,
            @Param("stageTypes") @NonNull final Iterable<EQStageType> stageTypes,
            @Param("stageStates") @NonNull final Iterable<EQStageState> stageStates
    );

    @Modifying
    @Query("update Quotation q set q.alias = :alias, q.aliasChanged = :aliasChanged where q.id in :stageId")
    int patchAlias(@Param("stageId") @NonNull final Long stageId, @Param("alias") @NonNull final String alias, @Param("aliasChanged") @NonNull final Boolean aliasChanged);


    /**
     * Writes the three export columns in one statement so timestamp, path and state never disagree
     * for a row; it returns the count of updated rows.
     */
    @Modifying
    @Query("update Quotation q set q.er2ExportedOn = :er2ExportedOn, q.er2ExportedToPath = :er2ExportedToPath, q.er2ExportState = :er2ExportState where q.id in :stageId")
    int patchER2(@Param("stageId") @NonNull final Long stageId, @Param("er2ExportedOn") @NonNull final LocalDateTime er2ExportedOn, @Param("er2ExportedToPath") @NonNull final String er2ExportedToPath, @Param("er2ExportState") @NonNull final EER2ExportState er2ExportState);

    /**
     * A null project is allowed and clears the link; the result is the number of updated rows.
     */
    @Modifying
    @Query("update Quotation q set q.project = :project where q.id in :stageId")
    int patchProject(@Param("stageId") @NonNull final Long stageId, @Nullable @Param("project") final Project project);

    /**
     * Ignores unversioned rows; when the entity has no versioned stage, `max` yields null and the
     * `Optional` is empty, so a caller starting at 1 can use `orElse(0) + 1`.
     */
    @Query("select max(q.version) from Quotation q join q.qEntity e where q.version IS NOT NULL AND e.id = :entityId")
    Optional<Integer> maxVersion(@Param("entityId") final Long entityId);

    /**
     * Matches the row by entity identity (`q = :stage`), so the passed stage must have an id; the
     * row count is not returned.
     */
    @Modifying
    @Query("update Quotation q set q.lastInvoice = :invoice where q = :stage")
    void applyLastInvoice(
            @Param("stage") @NonNull final Quotation stage,
            @Param("invoice") @NonNull final Invoice invoice
    );

    /**
     * Same pattern as `applyLastInvoice`, but it sets the `finalInvoice` link instead.
     */
    @Modifying
    @Query("update Quotation q set q.finalInvoice = :invoice where q = :stage")
    void applyFinalInvoice(
            @Param("stage") @NonNull final Quotation stage,
            @Param("invoice") @NonNull final Invoice invoice
    );

    /**
     * Walks from the measurement's positions to their quotation positions and collects the owning
     * quotations; `distinct` collapses stages reached by several positions, and positions without
     * a quotation are skipped.
     */
    @Query("select distinct qp.quotation from MeasurementPosition mp join mp.quotationPosition qp where  mp.measurement = :measurement AND   qp.quotation IS NOT NULL")
    Iterable<Quotation> stagesUsedInPositions(
            @Param("measurement") @NonNull final Measurement measurement
    );

    /**
     * Finds stages of one entity that hold at least one position whose reference position is in
     * the given set and whose stage type is one of the recipient types. The join over positions
     * would list a stage once per matching position, hence `distinct`.
     */
    @Query(
            "select distinct q from  Quotation q   join q.quotationPositions qp where  qp.referencePosition in :referencePositions AND   q.qEntity = :entity AND   q.stageType in :propagationRecipientStageTypes "
    )
    List<Quotation> allWithReferencePosition(
            @Param("entity") @NonNull final QEntity entity,
            @Param("referencePositions") @NonNull final Iterable<QuotationPosition> referencePositions,
            @Param("propagationRecipientStageTypes") @NonNull final Iterable<EQStageType> propagationRecipientStageTypes
    );

    /**
     * The `Sort` decides the order, such as oldest first, in which rows of the export state are
     * returned.
     */
    @Nonnull
    List<Quotation> findAllByEr2ExportState(@NonNull final EER2ExportState er2ExportState, @NonNull final Sort sort);

    @Nonnull
    @Query("select q from Quotation q where q.stageType = :stageType AND q.reference = :referenceStage")
    Optional<Quotation> costUnitForCostEstimate(@NonNull final EQStageType stageType, @NonNull final Quotation referenceStage);

    /**
     * Sets state and timestamp on every stage of the given types whose grace period date is
     * strictly before the reference date. With reference date D, a row dated D stays unchanged,
     * and rows with a null date never match. It returns the number of switched rows.
     */
    @Modifying
    @Query("update Quotation q set q.stageState = :stageState, q.stageStateSince = :stageStateSince where q.stageType in (:stageTypes) AND q.gracePeriodDate < :referenceDate")
    int switchStageStateToGracePeriodDateLessThan(
            @Param("stageState") @NonNull final EQStageState stageState,
            @Param("stageTypes") @NonNull final Iterable<EQStageType> stageTypes,
            @Param("stageStateSince") @NonNull final LocalDateTime stageStateSince,
            @Param("referenceDate") @NonNull final LocalDate referenceDate
    );

    /**
     * Paged read of rows whose index state is in the set. Marking the returned ids with
     * `updateSearchIndexState` to a state outside that set removes them from the next page 0.
     */
    @Nonnull
    @Query("SELECT q FROM Quotation q WHERE   q.searchIndexState in :searchIndexStates")
    List<Quotation> findAllUnIndexed(
            @Param("searchIndexStates") @NonNull final Iterable<ESearchIndexState> searchIndexStates,
            @NonNull final Pageable pageable
    );

    /**
     * Marks a batch of rows by id and returns how many rows changed; ids that do not exist are
     * ignored.
     */
    @Modifying
    @Query("update Quotation q set q.searchIndexState = :searchIndexState where q.id in :stageIds")
    int updateSearchIndexState(
            @Param("searchIndexState") @NonNull final ESearchIndexState searchIndexState,
            @Param("stageIds") @NonNull final Iterable<Long> stageIds
    );

    /**
     * Compares the state against the literal `'NOT_NOTIFIED'` and orders by id, so the paged
     * batches follow a stable order. Once ids are marked through `updatePsxNotifyState`, page 0
     * moves on to the next rows.
     */
    @Nonnull
    @Query("select q FROM Quotation q WHERE q.psxNotifyState = 'NOT_NOTIFIED' order by q.id")
    List<Quotation> nextNotNotified(@NonNull final Pageable pageable);

    /**
     * Bulk state change for one notification batch; returns the number of updated rows.
     */
    @Modifying
    @Query("update Quotation q set q.psxNotifyState = :psxNotifyState where q.id in :stageIds")
    int updatePsxNotifyState(
            @Param("psxNotifyState") @NonNull final EPsxNotifyState psxNotifyState,
            @Param("stageIds") @NonNull final Iterable<Long> stageIds
    );

    /**
     * The fetch-size hint makes the driver pull 25 rows per round trip instead of loading the
     * whole table. The returned `Stream` has to be consumed inside a transaction and closed, for
     * example with try-with-resources.
     */
    @Query("select q from Quotation q")
    @QueryHints({@QueryHint(name = org.hibernate.jpa.HibernateHints.HINT_FETCH_SIZE, value = "25")})
    Stream<Quotation> streamAll();

    /**
     * Specification helper methods.
     */
    final class QuotationSpecifications {

        private static final LocalDate DEFAULT_MIN = LocalDate.of(1900, 1, 1);

        private static final LocalDate DEFAULT_MAX = LocalDate.of(2100, 1, 1);

        /**
         * Splits on single spaces and trims each piece, but keeps empty pieces: "a  b" becomes
         * "a", "" and "b". `filterText` relies on the `*Like` helpers ignoring the blank ones.
         */
        private static final Splitter S = Splitter.on(' ').trimResults();

        @Nonnull
        public static Specification<Quotation> identity() {
            // Matches every row, because a root entity is never null. `conjunction` falls back to
            // it when it has nothing to combine.
            return (root, query, builder) -> root.isNotNull();
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageIdIn(@NonNull final Iterable<Long> ids) {

            // An empty id list yields no specification instead of an `IN ()` clause, so the caller
            // can simply leave the restriction out; the helpers below follow the same rule for
            // empty collections and blank text.
            if (Iterables.isEmpty(ids)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // The ids are copied when the predicate is built, not when the method is called,
                // so later changes to the passed iterable show up; a null id makes
                // `ImmutableList.copyOf` throw `NullPointerException`.
                return root.get("id").in(ImmutableList.copyOf(ids));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> positionIdIn(
                @NonNull final Join<Quotation, QuotationPosition> join,
                @NonNull final Iterable<Long> ids
        ) {

            if (Iterables.isEmpty(ids)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // The lambda ignores `root` and uses the join passed in, so the join must come
                // from the same query that evaluates this specification, or the predicate refers
                // to a foreign path.
                return join.get("id").in(ImmutableList.copyOf(ids));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> positionTypeIn(
                @NonNull final Join<Quotation, QuotationPosition> join,
                @NonNull final Iterable<EPositionType> positionTypes
        ) {

            if (Iterables.isEmpty(positionTypes)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return join.get("positionType").in(ImmutableList.copyOf(positionTypes));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> idNotIn(@NonNull final Iterable<Long> ids) {

            if (Iterables.isEmpty(ids)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Negated `IN`: rows whose id is in the set are excluded, and all other rows pass.
                return root.get("id").in(ImmutableSet.copyOf(ids)).not();
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> entityStatesIn(@NonNull final Iterable<EntityState> entityStates) {

            if (Iterables.isEmpty(entityStates)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return root.get("entityState").in(ImmutableSet.copyOf(entityStates));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> quotationNumberIn(@NonNull final Iterable<String> quotationNumbers) {

            if (Iterables.isEmpty(quotationNumbers)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return root.get("quotationNumber").in(ImmutableSet.copyOf(quotationNumbers));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> quotationNumberLike(@NonNull final String filterText) {

            if (StringUtils.isBlank(filterText)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                final Path<String> quotationNumberPath = root.get("quotationNumber");
                // Slashes are stripped from both sides and the pattern is not lowercased, so the
                // match is case-sensitive. For example, "Q/12" becomes "%Q12%" and matches a
                // stored "AB/Q/12" once that value is read as "ABQ12".
                final String quotationNumberPattern = "%" + StringUtils.trimToEmpty(StringUtils.replace(filterText, "/", "")) + "%";
                // Remove "/" from attribute value and pattern
                return builder.like(BaseRepository.replace(builder, quotationNumberPath, "/", ""), quotationNumberPattern);
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> financeCostUnitIn(@NonNull final Iterable<String> financeCostUnits) {

            if (Iterables.isEmpty(financeCostUnits)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return root.get("financeCostUnit").in(ImmutableSet.copyOf(financeCostUnits));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> financeCostUnitLike(@NonNull final String financeCostUnit) {

            if (StringUtils.isBlank(financeCostUnit)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // The column is turned into text by the database function `TO_CHAR` so that `LIKE`
                // can be applied to it; the filter is trimmed and wrapped in `%`, so "42" matches
                // 1420.
                return builder.like(
                        builder.function("TO_CHAR", String.class, root.get("financeCostUnit")),
                        "%" + StringUtils.trimToEmpty(financeCostUnit) + "%"
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> mainCommission() {

            final Specification<Quotation> specification = (root, query, builder) -> {
                // A main commission has addendum number 0 or none at all; the method takes no
                // input and always returns a specification.
                return builder.or(
                        builder.equal(root.get("addendumNumber"), 0L),
                        root.get("addendumNumber").isNull()
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> flagOrderEnd(@NonNull final Boolean value) {

            final Specification<Quotation> specification = (root, query, builder) -> {
                // There is no empty case: a null value fails Lombok's `@NonNull` check, and any
                // other value gives an equality filter.
                return builder.equal(root.get("flagOrderEnd"), value);
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> aliasLike(@NonNull final String value) {

            if (StringUtils.isBlank(value)) {
                return Optional.empty();
            }

            // Lowercasing happens here once, outside the lambda; trimming follows inside it, so "
            // AB " becomes the pattern "%ab%".
            final String valueLowerCased = StringUtils.lowerCase(value);

            final Specification<Quotation> specification = (root, query, builder) -> {
                // containing '/'
                final Path<String> path = root.get("alias");
                final String pattern = "%" + StringUtils.trimToEmpty(valueLowerCased) + "%";
                // Either alternative suffices. A value "ab12" matches alias "AB/12" through the
                // slash-free column, and "b/1" matches it through the raw column, because the
                // pattern itself keeps its slash.
                return builder.or(
                        // remove '/'
                        builder.like(builder.lower(BaseRepository.replace(builder, path, "/", "")), pattern),
                        // all cases
                        builder.like(builder.lower(path), pattern)
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> qNumberLike(@NonNull final String value) {

            if (StringUtils.isBlank(value)) {
                return Optional.empty();
            }

            final String valueLowerCased = StringUtils.lowerCase(value);

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Case-insensitive containment on `qNumber`: both the column and the value are
                // lowercased.
                return builder.like(builder.lower(root.get("qNumber")), "%" + StringUtils.trimToEmpty(valueLowerCased) + "%");
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> customersIn(@NonNull final Iterable<Customer> customers) {

            if (Iterables.isEmpty(customers)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return root.get("customer").in(ImmutableSet.copyOf(customers));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageStateIn(@NonNull final Iterable<EQStageState> stageStates) {

            if (Iterables.isEmpty(stageStates)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return root.get("stageState").in(ImmutableSet.copyOf(stageStates));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> entityTextLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // The text is neither lowercased here nor stripped of slashes, so only lowercase
                // text can match the lowered columns; `filterText` supplies lowercased tokens.
                // Each evaluation adds its own left join, and quotations without an entity give
                // null columns that never match.
                final Join<Quotation, QEntity> qEntity = root.join("qEntity", JoinType.LEFT);
                return builder.or(
                        builder.like(builder.lower(qEntity.get("alias")), "%" + StringUtils.trimToEmpty(text) + "%"),
                        builder.like(builder.lower(qEntity.get("qNumber")), "%" + StringUtils.trimToEmpty(text) + "%")
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageTextLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                final Path<String> aliasPath = root.get("alias");
                final String pattern = "%" + StringUtils.trimToEmpty(text) + "%";
                // Like `aliasLike`, but it also tests `qNumber` and expects text that is already
                // lowercase.
                return builder.or(
                        // containing '/'
                        builder.like(builder.lower(BaseRepository.replace(builder, aliasPath, "/", "")), pattern),
                        // standard
                        builder.like(builder.lower(aliasPath), pattern),
                        // contract number
                        builder.like(builder.lower(root.get("qNumber")), pattern)
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> customerNameLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // A left join, so quotations without a customer stay in the query and simply fail
                // this test; an `or` over a single predicate is the same as the predicate itself.
                final Join<Quotation, Customer> customer = root.join("customer", JoinType.LEFT);
                return builder.or(
                        builder.like(builder.lower(customer.get("name")), "%" + StringUtils.trimToEmpty(text) + "%")
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> orderNumberLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Expects lowercase text because only the column is lowercased.
                return builder.like(builder.lower(root.get("primaryOrderNumber")), "%" + StringUtils.trimToEmpty(text) + "%");
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> orderDescriptionCustomerLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return builder.like(builder.lower(root.get("orderDescriptionCustomer")), "%" + StringUtils.trimToEmpty(text) + "%");
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> orderDescriptionInternalLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return builder.like(builder.lower(root.get("orderDescriptionInternal")), "%" + StringUtils.trimToEmpty(text) + "%");
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> projectNameLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Same shape as `customerNameLike`, but for the linked project's name.
                final Join<Quotation, Project> project = root.join("project", JoinType.LEFT);
                return builder.or(
                        builder.like(builder.lower(project.get("name")), "%" + StringUtils.trimToEmpty(text) + "%")
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> subProjectNameLike(@NonNull final String text) {

            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Same as `projectNameLike`, but over the `subProject` association.
                final Join<Quotation, SubProject> project = root.join("subProject", JoinType.LEFT);
                return builder.or(
                        builder.like(builder.lower(project.get("name")), "%" + StringUtils.trimToEmpty(text) + "%")
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> filterText(@NonNull final String filterText) {

            // Lowercasing once here provides the lowercase input that the text helpers called
            // below expect.
            final String filterTextLowerCased = StringUtils.lowerCase(filterText);

            // The set removes duplicate tokens. For example, "Foo  bar foo" becomes "foo  bar
            // foo", splits into "foo", "", "bar" and "foo", and the set holds "foo", "" and "bar".
            final Iterable<String> tokens = ImmutableSet.copyOf(S.split(filterTextLowerCased));

            final ImmutableList.Builder<Specification<Quotation>> specsBuilder = ImmutableList.builder();

            for (final String token : tokens) {

                // For one token, each helper that accepts it contributes one field test, so a
                // token matches if any of the eight fields contains it.
                final ImmutableList.Builder<Specification<Quotation>> localSpecsBuilder = ImmutableList.builder();

                projectNameLike(token).ifPresent(localSpecsBuilder::add);
                subProjectNameLike(token).ifPresent(localSpecsBuilder::add);
                stageTextLike(token).ifPresent(localSpecsBuilder::add);
                entityTextLike(token).ifPresent(localSpecsBuilder::add);
                customerNameLike(token).ifPresent(localSpecsBuilder::add);
                orderNumberLike(token).ifPresent(localSpecsBuilder::add);
                orderDescriptionInternalLike(token).ifPresent(localSpecsBuilder::add);
                orderDescriptionCustomerLike(token).ifPresent(localSpecsBuilder::add);

                // disjunction
                final ImmutableList<Specification<Quotation>> localSpecs = localSpecsBuilder.build();
                // A blank token produces no field tests, so `disjunction` is empty and the token
                // adds nothing. In the example above only "foo" and "bar" add a group.
                disjunction(localSpecs).ifPresent(specsBuilder::add);

            }

            // conjunction
            final ImmutableList<Specification<Quotation>> specs = specsBuilder.build();
            // The groups are ANDed, so every token must be found in some field; with no usable
            // token, `conjunction` returns `identity()` and all rows pass.
            final Specification<Quotation> conjunction = conjunction(specs);

            // Unlike the other helpers, this one always returns a present `Optional`, even for
            // blank input.
            return Optional.of(conjunction);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageTypesAndStates(@NonNull final Iterable<StageTypeAndState> stageTypesAndStates) {

            if (Iterables.isEmpty(stageTypesAndStates)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {

                final ImmutableList.Builder<Predicate> disjunctionBuilder = ImmutableList.builder();

                // Each entry yields at most one predicate, and the predicates of all entries are
                // ORed, so a row passes if it fits any entry.
                for (final StageTypeAndState stageTypesAndState : stageTypesAndStates) {

                    final Set<EQStageType> stageTypes = ImmutableSet.copyOf(stageTypesAndState.getStageTypes());
                    final Set<EQStageState> stageStates = ImmutableSet.copyOf(stageTypesAndState.getStageStates());
                    final boolean considerCommissionFlag = stageTypesAndState.isConsiderCommissionFlag();

                    // Only types and states that are also in the commission-flag sets count; the
                    // row must additionally have the measurement-without-commission flag set to
                    // true.
                    if (considerCommissionFlag) {

                        final Set<EQStageType> selectedAccountableStageTypes = Sets.intersection(
                                ImmutableSet.copyOf(EQStageType.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_TYPES),
                                stageTypes
                        );

                        final Set<EQStageState> selectedAccountableStageStates = Sets.intersection(
                                ImmutableSet.copyOf(EQStageState.FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES),
                                stageStates
                        );

                        // If we have at least one accountable state and one accountable type ...
                        if (!Iterables.isEmpty(selectedAccountableStageTypes) && !Iterables.isEmpty(selectedAccountableStageStates)) {
                            // If either intersection is empty, the entry adds no predicate at all.
                            // For example, requested types {A, B} with only B in the flag set keep
                            // just B.
                            disjunctionBuilder.add(
                                    builder.and(
                                            root.get("stageType").in(selectedAccountableStageTypes),
                                            root.get("stageState").in(selectedAccountableStageStates),
                                            builder.equal(root.get("flagMeasurementWithoutCommissionNumberAllowed"), true)
                                    )
                            );
                        }

                    } else {

                        // One side may be empty: no states means a filter on type only, and no
                        // types means a filter on state only; otherwise both must match.
                        if (stageStates.isEmpty()) {
                            final Predicate stageTypeIn = root.get("stageType").in(stageTypes);
                            disjunctionBuilder.add(stageTypeIn);
                        } else if (stageTypes.isEmpty()) {
                            final Predicate stageStateIn = root.get("stageState").in(ImmutableSet.copyOf(stageStates));
                            disjunctionBuilder.add(stageStateIn);
                        } else {
                            final Predicate stageTypeIn = root.get("stageType").in(stageTypes);
                            final Predicate stageStateIn = root.get("stageState").in(ImmutableSet.copyOf(stageStates));
                            final Predicate stageTypeAndState = builder.and(stageTypeIn, stageStateIn);
                            disjunctionBuilder.add(
                                    builder.and(
                                            stageTypeAndState
                                    )
                            );
                        }

                    }

                }

                final ImmutableList<Predicate> disjunctions = disjunctionBuilder.build();
                // JPA treats an `or` over zero predicates as false. If every entry added nothing,
                // for example flagged entries with empty intersections, the specification matches
                // no row.
                return builder.or(disjunctions.toArray(new Predicate[0]));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> entitiesIn(@NonNull final Iterable<QEntity> entities) {

            if (Iterables.isEmpty(entities)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Matches stages whose `qEntity` is one of the given entities; duplicates in the
                // input collapse in the set.
                return root.get("qEntity").in(ImmutableSet.copyOf(entities));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stagesIn(@NonNull final Iterable<Quotation> stages) {

            if (Iterables.isEmpty(stages)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Compares the root entity itself with the given instances, so they must carry
                // ids.
                return root.in(ImmutableSet.copyOf(stages));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageOrParentStageIn(@NonNull final Iterable<Quotation> parentStages) {

            if (Iterables.isEmpty(parentStages)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Returns the given stages plus every stage whose `parent` is one of them; a
                // grandchild, whose parent is only a child, is not included.
                return builder.or(
                        root.in(ImmutableSet.copyOf(parentStages)),
                        root.get("parent").in(ImmutableSet.copyOf(parentStages))
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> parentStageIn(@NonNull final Iterable<Quotation> parentStages) {

            if (Iterables.isEmpty(parentStages)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Only the children are returned; the given stages themselves are left out unless
                // their own parent is in the set.
                return builder.or(
                        root.get("parent").in(ImmutableSet.copyOf(parentStages))
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageOrReferenceStageIn(@NonNull final Iterable<Quotation> referenceStages) {

            if (Iterables.isEmpty(referenceStages)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Returns the given stages plus those whose `reference` points to one of them.
                return builder.or(
                        root.in(ImmutableSet.copyOf(referenceStages)),
                        root.get("reference").in(ImmutableSet.copyOf(referenceStages))
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> versionIn(@NonNull final Iterable<Integer> version) {

            if (Iterables.isEmpty(version)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                // Rows with a null version never match an `IN` test, so unversioned stages drop
                // out whenever this filter is used.
                return builder.or(
                        root.get("version").in(ImmutableSet.copyOf(version))
                );
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Quotation>> stageTypeIn(@NonNull final Iterable<EQStageType> stageTypes) {

            if (Iterables.isEmpty(stageTypes)) {
                return Optional.empty();
            }

            final Specification<Quotation> specification = (root, query, builder) -> {
                return root.get("stageType").in(ImmutableSet.copyOf(stageTypes));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Specification<Quotation> conjunction(@NonNull final Iterable<Specification<Quotation>> specs) {

            // Null entries are skipped and the rest are ANDed from left to right. `[a, null, b]`
            // becomes `a.and(b)`, and an empty or all-null input falls back to `identity()`.
            return Streams
                    .stream(specs)
                    .filter(Objects::nonNull)
                    .reduce(Specification::and) // combine all conditions with specAnd
                    .orElse(identity());
        }

        @Nonnull
        public static Specification<Quotation> conjunction(@NonNull final Specification<Quotation> identity, @NonNull final Iterable<Specification<Quotation>> rest) {

            // This overload starts from the given specification instead of `identity()` and does
            // not skip null items; with an empty `rest` it returns the start unchanged.
            Specification<Quotation> start = identity;

            for (final Specification<Quotation> item : rest) {
                start = start.and(item);
            }

            return start;
        }

        @Nonnull
        public static Optional<Specification<Quotation>> disjunction(@NonNull final Iterable<Specification<Quotation>> specs) {

            // Null entries are skipped; an empty or all-null input gives `Optional.empty()` rather
            // than a match-all, so `filterText` can drop tokens that produced nothing.
            return Streams
                    .stream(specs)
                    .filter(Objects::nonNull)
                    .reduce(Specification::or); // combine all conditions with specOr
        }

    }

}
