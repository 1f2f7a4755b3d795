/*
 * Turns quotation stages into Lucene index documents in two steps. mapToIndexEntry flattens a
 * Quotation and its optional entity, project, sub-project, customer and order numbers into a
 * StageIndexEntry. mapToDocument(StageIndexEntry) then stores that entry serialized as source and
 * adds searchable and sortable fields, plus one catch-all field built from the fields already
 * added. The Quotation overloads chain both steps, and document ids join the entry type with the
 * stage id. The configured number prefix comes from ConfigService, and the injected analyzer
 * normalizes values in handleName.
 */
package de.minerel.erp.service.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.search.LuceneHelper;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.StageIndexEntry;
import de.minerel.erp.service.service.mapper.search.StageIndexEntrySerializer;
import de.minerel.erp.service.service.service.ConfigService;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@SuppressWarnings({"java:S1192", "java:S1450"})
@Log4j2
@Service
@RequiredArgsConstructor
public class StageSearchMapper {

    // Builds the catch-all text by putting single spaces between values and skipping nulls.
    private static final Joiner ALL_JOINER = Joiner.on(' ').skipNulls();
    // Builds document ids with underscores and writes "x" for a null part, so an entry type whose
    // string form is T with id 42 gives "T_42".
    private static final Joiner ID_JOINER = Joiner.on('_').useForNull("x");
    // Splits on any hyphen or comma and trims each part, so "a-b, c" gives "a", "b" and "c".
    private static final Splitter NAME_SPLITTER = Splitter.on(CharMatcher.anyOf("-,")).trimResults();

    private final StageIndexEntrySerializer stageIndexEntrySerializer;
    private final Analyzer indexAnalyzer;
    private final ConfigService configService;

    /**
     * map a {@link StageIndexEntry} inherited type to {@link IndexDocument}
     *
     * @param stage          the {@link Quotation} to map
     * @param indexEntryType the type of the index entry
     * @return a raw (encapsulate) {@link IndexDocument} representing the {@link Quotation} an type name
     */
    @Nonnull
    public IndexDocument mapToDocument(@NonNull final Quotation stage, @NonNull final EIndexEntryType indexEntryType) {
        // Runs both steps: Quotation to StageIndexEntry, then StageIndexEntry to document.
        return mapToDocument(mapToIndexEntry(stage, indexEntryType));
    }

    @Nonnull
    public Iterable<IndexDocument> mapToDocument(@NonNull final Iterable<Quotation> stages, @NonNull final EIndexEntryType indexEntryType) {
        // Maps each quotation on its own and collects the results eagerly into an immutable list,
        // so all documents are built before this returns.
        return Streams.stream(stages)
                .map(item -> mapToIndexEntry(item, indexEntryType))
                .map(this::mapToDocument)
                .collect(ImmutableList.toImmutableList());
    }

    @Nonnull
    public StageIndexEntry mapToIndexEntry(@NonNull final Quotation stage, @NonNull final EIndexEntryType indexEntryType) {
        // map own objects
        final StageIndexEntry indexEntry = new StageIndexEntry();

        // IDENTITY and DEFAULTS
        indexEntry.setId(stage.getId());
        indexEntry.setIndexEntryType(indexEntryType);

        // AUDIT
        indexEntry.setCreatedOn(stage.getCreatedOn());
        indexEntry.setCreatedBy(stage.getCreatedBy());
        indexEntry.setUpdatedOn(stage.getUpdatedOn());
        indexEntry.setUpdatedBy(stage.getUpdatedBy());
        // Packs primary status and stage type into one sortable number; see priority.
        indexEntry.setPriority(priority(stage));

        indexEntry.setEntityState(stage.getEntityState());

        // A null state becomes UNKNOWN, and a null type does the same below, so mapToDocument can
        // call name() on both without a null check.
        final EQStageState stageState = MoreObjects.firstNonNull(stage.getStageState(), EQStageState.UNKNOWN);
        indexEntry.setStageState(stageState);

        final EQStageType stageType = MoreObjects.firstNonNull(stage.getStageType(), EQStageType.UNKNOWN);
        indexEntry.setStageType(stageType);

        // entity & stage BASICS
        indexEntry.setStageNumber(stage.getQNumber());
        indexEntry.setStageAlias(stage.getAlias());

        // Entity id, number and alias are set only when the stage has an entity; otherwise they
        // stay unset. Project, sub-project and customer follow the same pattern.
        final QEntity qEntity = stage.getQEntity();
        if (null != qEntity) {
            indexEntry.setEntityId(qEntity.getId());
            indexEntry.setEntityNumber(qEntity.getQNumber());
            indexEntry.setEntityAlias(qEntity.getAlias());
        }

        // quotation related
        indexEntry.setQuotationNumber(stage.getQuotationNumber());
        indexEntry.setVersion(stage.getVersion());

        // order related
        indexEntry.setOrderDescriptionInternal(stage.getOrderDescriptionInternal());
        indexEntry.setOrderDescriptionCustomer(stage.getOrderDescriptionCustomer());
        indexEntry.setProcurementNumber(stage.getProcurementNumber());
        indexEntry.setPrimaryOrderNumber(stage.getPrimaryOrderNumber());

        // A null set counts as empty. Null numbers are dropped and repeats removed, so A, null, A
        // gives the list [A] and the text "A".
        final Set<StageOrderNumber> orderNumbers = MoreObjects.firstNonNull(stage.getOrderNumbers(), ImmutableSet.of());
        final List<String> orderNumbersString = orderNumbers
                .stream()
                .map(StageOrderNumber::getOrderNumber)
                .filter(Objects::nonNull)
                .distinct()
                .collect(ImmutableList.toImmutableList());
        indexEntry.setOrderNumbers(orderNumbersString);
        // The list is also stored as comma-joined text, so [A, B] becomes "A,B".
        indexEntry.setOrderNumbersText(StringUtils.join(orderNumbersString, ','));

        final Project project = stage.getProject();
        if (null != project) {
            indexEntry.setProjectId(project.getId());
            indexEntry.setProjectName(project.getName());
            indexEntry.setProjectReferenceId(project.getReferenceId());
        }

        final SubProject subProject = stage.getSubProject();
        if (null != subProject) {
            indexEntry.setSubProjectId(subProject.getId());
            indexEntry.setSubProjectName(subProject.getName());
        }

        final Customer customer = stage.getCustomer();
        if (null != customer) {
            indexEntry.setCustomerId(customer.getId());
            indexEntry.setCustomerName(customer.getName());
        }

        return indexEntry;
    }

    // Bit 0 marks the entity's primary stage, and bits 1 to 8 mark one listed stage type each, so
    // at most one of those bits is set. A primary COMMISSION stage gives bits 0 and 1, which is 3.
    // A non-primary INQUIRY gives 256. A null or unlisted type that is not primary gives 0.
    @Nonnull
    private Long priority(@NonNull final Quotation stage) {
        final EQStageType stageType = stage.getStageType();
        final QEntity entity = stage.getQEntity();
        @Nullable final Quotation primaryStage = null != entity ? entity.getPrimaryStage() : null;

        // Compares identity, so a stage is primary only if it is the same instance the entity
        // returns as its primary stage.
        final boolean isPrimary = (primaryStage == stage);

        final BitSet bitSet = new BitSet();
        bitSet.set(0, isPrimary);
        bitSet.set(1, EQStageType.COMMISSION == stageType);
        bitSet.set(2, EQStageType.COMMISSION__COST_UNIT == stageType);
        bitSet.set(3, EQStageType.COMMISSION__COST_UNIT__CE == stageType);
        bitSet.set(4, EQStageType.COMMISSION__ADDENDUM == stageType);
        bitSet.set(5, EQStageType.COST_UNIT__ADDENDUM == stageType);
        bitSet.set(6, EQStageType.QUOTATION == stageType);
        bitSet.set(7, EQStageType.CALCULATION == stageType);
        bitSet.set(8, EQStageType.INQUIRY == stageType);

        return convert(bitSet);
    }

    // Adds 2^i for each set bit below length(). Bits 0 and 2 give 5, and an empty BitSet gives 0.
    public static long convert(@NonNull final BitSet bits) {
        long value = 0L;
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1L << i) : 0L;
        }
        return value;
    }

    /**
     * map passed {@link StageIndexEntry} to an {@link IndexDocument}
     *
     * @param stageIndexEntry {@link StageIndexEntry} to map
     * @return the {@link IndexDocument}
     */
    @Nonnull
    @SuppressWarnings({"ConstantConditions", "java:S3776"})
    public IndexDocument mapToDocument(@SuppressWarnings("java:S3776") @Nonnull final StageIndexEntry stageIndexEntry) {
        // Expects non-null entity state, stage type, stage state and order-number list;
        // mapToIndexEntry fills the last three on every path.
        final Document document = new Document();
        final String documentId = documentId(stageIndexEntry);
        final String type = stageIndexEntry.getIndexEntryType().name();

        // A serialization failure stores an empty source instead of throwing, so the document is
        // still indexed.
        String source;
        try {
            source = stageIndexEntrySerializer.serialize(stageIndexEntry);
        } catch (final JsonProcessingException e) {
            source = "";
        }

        // META
        LuceneHelper.notTokenized(EStageIndexField._ID, documentId).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField._TYPE, type).ifPresent(document::add);
        document.add(LuceneHelper.store(EStageIndexField._SOURCE, source));

        // TYPE
        LuceneHelper.notTokenized(EStageIndexField.ENTRY_TYPE, type).ifPresent(document::add);

        // AUDIT
        LuceneHelper.dateTimeStr(EStageIndexField.STAGE__CREATED_ON, stageIndexEntry.getCreatedOn()).ifPresent(document::add);
        LuceneHelper.dateTimeStr(EStageIndexField.STAGE__UPDATED_ON, stageIndexEntry.getUpdatedOn()).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__CREATED_BY, stageIndexEntry.getCreatedBy()).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__UPDATED_BY, stageIndexEntry.getUpdatedBy()).ifPresent(document::add);

        // STATE
        LuceneHelper.notTokenized(EStageIndexField.STAGE__ENTITY_STATE, stageIndexEntry.getEntityState().name()).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__STAGE_TYPE, stageIndexEntry.getStageType().name()).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__STAGE_STATE, stageIndexEntry.getStageState().name()).ifPresent(document::add);

        // ENTITY & STAGE define
        // note: numbers without the configured prefix allow search without the prefix
        LuceneHelper.notTokenized(EStageIndexField.STAGE__STAGE_NUMBER, StringUtils.removeStart(stageIndexEntry.getStageNumber(), configService.getStageOrEntityNumberPrefix())).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__STAGE_NUMBER, stageIndexEntry.getStageNumber()).ifPresent(document::add);

        LuceneHelper.notTokenized(EStageIndexField.STAGE__ENTITY_NUMBER, StringUtils.removeStart(stageIndexEntry.getEntityNumber(), configService.getStageOrEntityNumberPrefix())).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__ENTITY_NUMBER, stageIndexEntry.getEntityNumber()).ifPresent(document::add);

        LuceneHelper.tokenized(EStageIndexField.STAGE__STAGE_ALIAS, stageIndexEntry.getStageAlias()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__ENTITY_ALIAS, stageIndexEntry.getEntityAlias()).ifPresent(document::add);

        // quotation define
        // note: qn without "/" allow search without "/" symbol
        LuceneHelper.notTokenized(EStageIndexField.STAGE__QUOTATION_NUMBER, StringUtils.remove(stageIndexEntry.getQuotationNumber(), "/")).ifPresent(document::add);
        LuceneHelper.notTokenized(EStageIndexField.STAGE__QUOTATION_NUMBER, stageIndexEntry.getQuotationNumber()).ifPresent(document::add);

        // order define
        LuceneHelper.tokenized(EStageIndexField.STAGE__PRIMARY_ORDER_NUMBER, stageIndexEntry.getPrimaryOrderNumber()).ifPresent(document::add);
        // Each order number is added as a separate value of the same field.
        final List<String> orderNumbers = stageIndexEntry.getOrderNumbers();
        orderNumbers.forEach(orderNumber -> LuceneHelper.tokenized(EStageIndexField.STAGE__ORDER_NUMBER, orderNumber).ifPresent(document::add));
        LuceneHelper.tokenized(EStageIndexField.STAGE__ORDER_DESCRIPTION_CUSTOMER, stageIndexEntry.getOrderDescriptionCustomer()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__ORDER_DESCRIPTION_INTERNAL, stageIndexEntry.getOrderDescriptionInternal()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__PROCUREMENT_NUMBER, stageIndexEntry.getProcurementNumber()).ifPresent(document::add);

        // project related
        LuceneHelper.numeric(EStageIndexField.STAGE__PROJECT__ID, stageIndexEntry.getProjectId()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__PROJECT__NAME, stageIndexEntry.getProjectName()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__PROJECT__REFERENCE_ID, stageIndexEntry.getProjectReferenceId()).ifPresent(document::add);

        // sub project related
        LuceneHelper.numeric(EStageIndexField.STAGE__SUBPROJECT__ID, stageIndexEntry.getSubProjectId()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__SUBPROJECT__NAME, stageIndexEntry.getSubProjectName()).ifPresent(document::add);

        // customer related
        LuceneHelper.numeric(EStageIndexField.STAGE__CUSTOMER__ID, stageIndexEntry.getCustomerId()).ifPresent(document::add);
        LuceneHelper.tokenized(EStageIndexField.STAGE__CUSTOMER__NAME, stageIndexEntry.getCustomerName()).ifPresent(document::add);

        // catch all
        final String allFromDocument = allFromDocument(document);
        LuceneHelper.tokenized(EStageIndexField._ALL, allFromDocument).ifPresent(document::add);

        // sort
        LuceneHelper.sort(EStageIndexField.SORT_STAGE__CREATED_ON, stageIndexEntry.getCreatedOn()).ifPresent(document::add);
        LuceneHelper.sort(EStageIndexField.SORT_STAGE__UPDATED_ON, stageIndexEntry.getUpdatedOn()).ifPresent(document::add);
        LuceneHelper.sort(EStageIndexField.SORT_STAGE__PRIORITY, stageIndexEntry.getPriority()).ifPresent(document::add);

        // return index document
        return IndexDocument.of(documentId, type, document);
    }

    /**
     * compose and provides an index document id as concat'd: IndexEntryType_IndexEntryItem (id)
     *
     * @param indexEntry the handed over (mapped) index entry
     * @return the index document id
     */
    @Nonnull
    @VisibleForTesting
    public static String documentId(@NonNull final StageIndexEntry indexEntry) {
        return documentId(indexEntry.getIndexEntryType(), indexEntry.getId());
    }

    // Used by the entry-based overload, and callable with only a type and an id to find a document
    // without building an entry.
    @Nonnull
    public static String documentId(@NonNull final EIndexEntryType indexEntryType, @NonNull final Long id) {
        return ID_JOINER.join(indexEntryType, id);
    }

    @Nonnull
    @VisibleForTesting
    Iterable<String> handleName(@NonNull final EStageIndexField field, @NonNull final String value) {
        final String normalizedValue = LuceneHelper.normalize(indexAnalyzer, field, value);
        return ImmutableSet.<String>builder()
                .add(normalizedValue)
                .addAll(Streams.stream(NAME_SPLITTER.split(normalizedValue))
                        .filter(StringUtils::isNotBlank)
                        .collect(ImmutableSet.toImmutableSet()))
                .build();
    }

    @Nonnull
    private static String allFromDocument(@NonNull final Document document) {
        final Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

        EStageIndexField.CATCH_ALL_FIELDS.forEach(field -> {
            final String fieldName = field.fieldName();
            final String value = StringUtils.trimToEmpty(document.get(fieldName));
            if (StringUtils.isNotBlank(value)) {
                allFieldValuesCollector.add(value);
            }
        });
        return ALL_JOINER.join(allFieldValuesCollector);
    }
}
