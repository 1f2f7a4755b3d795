/*
 * Turns quotation entities into Lucene documents for the search index. An entity is first
 * flattened into an EntityIndexEntry. That entry is serialized as the stored source and also split
 * into separate id, type, date, user, state, number, alias and name fields. Number fields are
 * indexed both with and without a configured prefix or slashes, so either form can be matched. A
 * final catch-all field joins the distinct values of selected fields, and each document id
 * combines the entry type with the entity id.
 */
package de.minerel.erp.service.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.search.LuceneHelper;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.search.EEntityIndexField;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EntityIndexEntry;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.service.mapper.search.EntityIndexEntrySerializer;
import de.minerel.erp.service.service.service.ConfigService;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class EntitySearchMapper {

    private static final Logger log = LogManager.getLogger(EntitySearchMapper.class);

    /**
     * Joins the catch-all values with single spaces and drops nulls.
     */
    private static final Joiner ALL_JOINER = Joiner.on(' ').skipNulls();

    /**
     * Joins id parts with underscores and writes "x" for a null part.
     */
    private static final Joiner ID_JOINER = Joiner.on('_').useForNull("x");

    private final EntityIndexEntrySerializer entityIndexEntrySerializer;

    private final ConfigService configService;

    @Nonnull
    public IndexDocument mapToDocument(@NonNull final QEntity item, @NonNull final EIndexEntryType indexEntryType) {

        // Single-entity convenience: flatten the entity to an index entry, then build the document
        // from that entry.
        return mapToDocument(mapToIndexEntry(item, indexEntryType));
    }

    @Nonnull
    public Iterable<IndexDocument> mapToDocument(@NonNull final Iterable<QEntity> items,
                                                 @NonNull final EIndexEntryType indexEntryType) {

        // Maps every entity eagerly into an immutable list, so all documents are built before the
        // caller iterates.
        return Streams.stream(items)
                .map(item -> mapToIndexEntry(item, indexEntryType))
                .map(this::mapToDocument)
                .collect(ImmutableList.toImmutableList());
    }

    @Nonnull
    public EntityIndexEntry mapToIndexEntry(@NonNull final QEntity item,
                                            @NonNull final EIndexEntryType indexEntryType) {

        final EntityIndexEntry indexEntry = new EntityIndexEntry();

        indexEntry.setId(item.getId());
        indexEntry.setIndexEntryType(indexEntryType);

        indexEntry.setCreatedOn(item.getCreatedOn());
        indexEntry.setCreatedBy(item.getCreatedBy());
        indexEntry.setUpdatedOn(item.getUpdatedOn());
        indexEntry.setUpdatedBy(item.getUpdatedBy());

        indexEntry.setEntityState(item.getEntityState());
        indexEntry.setQEntityState(item.getQEntityState());
        indexEntry.setEntityNumber(item.getQNumber());
        indexEntry.setEntityAlias(item.getAlias());

        final Quotation primaryStage = item.getPrimaryStage();

        // Primary-stage fields are filled only when the entity has a primary stage; otherwise they
        // keep the entry's defaults.
        if (null != primaryStage) {
            indexEntry.setPrimaryStageId(primaryStage.getId());
            indexEntry.setPrimaryStageNumber(primaryStage.getQNumber());
            indexEntry.setPrimaryStageType(primaryStage.getStageType());
            indexEntry.setPrimaryStageState(primaryStage.getStageState());
        }

        // This method leaves primary stage alias, customer name and primary stage quotation number
        // unset on the entry, although mapToDocument reads them.
        return indexEntry;
    }

    @Nonnull
    public IndexDocument mapToDocument(@Nonnull final EntityIndexEntry indexEntry) {

        final Document document = new Document();

        final String documentId = documentId(indexEntry);
        final String type = indexEntry.getIndexEntryType().name();

        String source;

        // If serialization fails, the document is still built with an empty stored source, and the
        // exception is dropped without logging.
        try {
            source = entityIndexEntrySerializer.serialize(indexEntry);
        } catch (JsonProcessingException e) {
            source = "";
        }

        // The helper returns an optional field, so each value is added only when a field is
        // produced.
        LuceneHelper.notTokenized(EEntityIndexField._ID, documentId).ifPresent(document::add);
        LuceneHelper.notTokenized(EEntityIndexField._TYPE, type).ifPresent(document::add);
        // Unlike the other fields, the stored source is added unconditionally.
        document.add(LuceneHelper.store(EEntityIndexField._SOURCE, source));

        LuceneHelper.notTokenized(EEntityIndexField.ENTRY_TYPE, type)
                .ifPresent(document::add);

        LuceneHelper.dateTimeStr(EEntityIndexField.ENTITY__CREATED_ON, indexEntry.getCreatedOn())
                .ifPresent(document::add);

        LuceneHelper.dateTimeStr(EEntityIndexField.ENTITY__UPDATED_ON, indexEntry.getUpdatedOn())
                .ifPresent(document::add);

        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__CREATED_BY, indexEntry.getCreatedBy())
                .ifPresent(document::add);

        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__UPDATED_BY, indexEntry.getUpdatedBy())
                .ifPresent(document::add);

        // A missing state is indexed as UNKNOWN, so entries without a state can still be matched
        // by a state value.
        final EQEntityState entityState = MoreObjects.firstNonNull(indexEntry.getQEntityState(), EQEntityState.UNKNOWN);
        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__QENTITY_STATE, entityState.name())
                .ifPresent(document::add);

        // The entity number is indexed twice under the same field: first with the configured
        // prefix removed, then as stored. With prefix "Q", "Q1001" yields "1001" and "Q1001", so
        // either query form matches; removeStart leaves a number without the prefix unchanged.
        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__ENTITY_NUMBER,
                        StringUtils.removeStart(
                                indexEntry.getEntityNumber(),
                                configService.getStageOrEntityNumberPrefix()))
                .ifPresent(document::add);

        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__ENTITY_NUMBER, indexEntry.getEntityNumber())
                .ifPresent(document::add);

        // The primary stage number gets the same two-form indexing.
        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__PRIMARY_STAGE_NUMBER,
                        StringUtils.removeStart(
                                indexEntry.getPrimaryStageNumber(),
                                configService.getStageOrEntityNumberPrefix()))
                .ifPresent(document::add);

        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__PRIMARY_STAGE_NUMBER, indexEntry.getPrimaryStageNumber())
                .ifPresent(document::add);

        LuceneHelper.tokenized(EEntityIndexField.ENTITY__ENTITY_ALIAS, indexEntry.getEntityAlias())
                .ifPresent(document::add);

        LuceneHelper.tokenized(EEntityIndexField.ENTITY__PRIMARY_STAGE_ALIAS, indexEntry.getPrimaryStageAlias())
                .ifPresent(document::add);

        LuceneHelper.tokenized(EEntityIndexField.ENTITY__CUSTOMER__NAME, indexEntry.getCustomerName())
                .ifPresent(document::add);

        // The quotation number is likewise indexed with every slash removed and in its original
        // form, so "12/345" yields both "12345" and "12/345".
        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__PRIMARY_STAGE_QUOTATION_NUMBER,
                        StringUtils.remove(indexEntry.getPrimaryStageQuotationNumber(), "/"))
                .ifPresent(document::add);

        LuceneHelper.notTokenized(EEntityIndexField.ENTITY__PRIMARY_STAGE_QUOTATION_NUMBER,
                        indexEntry.getPrimaryStageQuotationNumber())
                .ifPresent(document::add);

        // Must run after every other field has been added, because the catch-all value is built by
        // reading those fields back from the document.
        final String allFromDocument = allFromDocument(document);

        LuceneHelper.tokenized(EEntityIndexField._ALL, allFromDocument).ifPresent(document::add);

        return IndexDocument.of(documentId, type, document);
    }

    @Nonnull
    @VisibleForTesting
    public static String documentId(@NonNull final EntityIndexEntry indexEntry) {

        return documentId(indexEntry.getIndexEntryType(), indexEntry.getId());
    }

    @Nonnull
    @VisibleForTesting
    public static String documentId(@NonNull final EIndexEntryType indexEntryType,
                                    @NonNull final Long id) {
        // Produces "<type>_<id>" from the enum's string form and the id; type T with id 42 gives
        // "T_42".
        return ID_JOINER.join(indexEntryType, id);
    }

    @Nonnull
    private static String allFromDocument(@NonNull final Document document) {

        // A linked set keeps values in first-seen order and drops duplicates, so a value shared by
        // two catch-all fields appears only once.
        final Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

        EEntityIndexField.CATCH_ALL_FIELDS.forEach(indexField -> {

            final String fieldName = indexField.fieldName();

            // Document.get returns the first value added under a name, so for the double-indexed
            // number fields only the prefix-stripped or slash-free form can reach the catch-all.
            // trimToEmpty turns a missing field into "", which the blank check then skips.
            final String value = StringUtils.trimToEmpty(document.get(fieldName));

            if (StringUtils.isNotBlank(value)) {
                allFieldValuesCollector.add(value);
            }
        });

        return ALL_JOINER.join(allFieldValuesCollector);
    }
}
