/*
 * Builds Lucene index documents for sub-projects in two steps. First a sub-project is flattened
 * into an index entry, then the entry becomes a document with system fields, one field per
 * searchable attribute and a catch-all text field. The JSON-serialized entry is stored as the
 * source. The document id is built from the entry type and the sub-project id, and both static id
 * helpers must keep producing the same format.
 */
package de.minerel.erp.service.service.mapper;

import static de.minerel.erp.service.helper.search.LuceneHelper.dateTimeStr;
import static de.minerel.erp.service.helper.search.LuceneHelper.notTokenized;
import static de.minerel.erp.service.helper.search.LuceneHelper.numeric;
import static de.minerel.erp.service.helper.search.LuceneHelper.store;
import static de.minerel.erp.service.helper.search.LuceneHelper.tokenized;
import static de.minerel.erp.service.model.search.ESubProjectIndexField.*;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.ESubProjectIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.SubProjectIndexEntry;
import de.minerel.erp.service.service.mapper.search.SubProjectIndexEntrySerializer;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
public class SubProjectSearchMapper
{
	/**
	 * Joins catch-all values with single spaces and drops nulls.
	 */
	private static final Joiner ALL_JOINER = Joiner.on(' ')
	                                                .skipNulls();

	/**
	 * Document ids are the type and the id joined by an underscore, and a null part is written as
	 * "x". Type A with id 42 gives "A_42", and type A with no id gives "A_x".
	 */
	private static final Joiner ID_JOINER = Joiner.on('_')
	                                              .useForNull("x");
	private final SubProjectIndexEntrySerializer subProjectIndexEntrySerializer;

	@Nonnull
	public IndexDocument mapToDocument(
			@NonNull
					final SubProject item,
			@NonNull
					final EIndexEntryType indexEntryType)
	{
		return mapToDocument(mapToIndexEntry(item, indexEntryType));
	}

	@Nonnull
	public Iterable<IndexDocument> mapToDocument(
			@NonNull
					final Iterable<SubProject> items,
			@NonNull
					final EIndexEntryType indexEntryType)
	{
		// Converts each sub-project eagerly into an immutable list that keeps the input order.
		return Streams.stream(items)
		              .map(item -> mapToIndexEntry(item, indexEntryType))
		              .map(this::mapToDocument)
		              .collect(ImmutableList.toImmutableList());
	}

	@Nonnull
	public SubProjectIndexEntry mapToIndexEntry(@NonNull final SubProject item, @NonNull final EIndexEntryType indexEntryType)
	{
		final SubProjectIndexEntry indexEntry = new SubProjectIndexEntry();
		indexEntry.setId(item.getId());
		indexEntry.setIndexEntryType(indexEntryType);

		indexEntry.setCreatedOn(item.getCreatedOn());
		indexEntry.setCreatedBy(item.getCreatedBy());
		indexEntry.setUpdatedOn(item.getUpdatedOn());
		indexEntry.setUpdatedBy(item.getUpdatedBy());

		indexEntry.setEntityState(item.getEntityState());

		indexEntry.setName(item.getName());

		// Entity and primary-stage fields are filled only when those links exist. Otherwise they
		// stay unset on the entry.
		final QEntity entity = item.getQEntity();

		if (null != entity)
		{
			indexEntry.setEntityId(entity.getId());
			indexEntry.setEntityNumber(entity.getQNumber());

			final Quotation primaryStage = entity.getPrimaryStage();
			if (null != primaryStage)
			{
				indexEntry.setPrimaryStageId(primaryStage.getId());
				indexEntry.setPrimaryStageNumber(primaryStage.getQNumber());
			}
		}
		return indexEntry;
	}

	@Nonnull
	public IndexDocument mapToDocument(@Nonnull final SubProjectIndexEntry indexEntry)
	{
		final Document document = new Document();

		final String documentId = documentId(indexEntry);
		// The type name is used for the _TYPE system field and for the ENTRY_TYPE search field,
		// and it is returned with the document. The entry type must therefore be non-null.
		final String type = indexEntry.getIndexEntryType()
		                              .name();

		String source;
		try
		{
			source = this.subProjectIndexEntrySerializer.serialize(indexEntry);
		}
		catch (JsonProcessingException e)
		{
			// A serialization failure is swallowed and an empty source is stored, so indexing goes
			// on without a stored copy of the entry.
			source = "";
		}

		notTokenized(_ID, documentId).ifPresent(document::add);
		notTokenized(_TYPE, type).ifPresent(document::add);
		document.add(store(_SOURCE, source));

		notTokenized(ENTRY_TYPE, type).ifPresent(document::add);

		dateTimeStr(SUB_PROJECT__CREATED_ON, indexEntry.getCreatedOn()).ifPresent(document::add);
		dateTimeStr(SUB_PROJECT__UPDATED_ON, indexEntry.getUpdatedOn()).ifPresent(document::add);

		notTokenized(SUB_PROJECT__CREATED_BY, indexEntry.getCreatedBy()).ifPresent(document::add);
		notTokenized(SUB_PROJECT__UPDATED_BY, indexEntry.getUpdatedBy()).ifPresent(document::add);

		// The entity state is dereferenced here, so every entry that reaches this point needs a
		// non-null state.
		notTokenized(SUB_PROJECT__ENTITY_STATE, indexEntry.getEntityState()
		                                                  .name()).ifPresent(document::add);

		tokenized(SUB_PROJECT__NAME, indexEntry.getName()).ifPresent(document::add);

		tokenized(SUB_PROJECT__ENTITY_NUMBER, indexEntry.getEntityNumber()).ifPresent(document::add);

		tokenized(SUB_PROJECT__STAGE_NUMBER, indexEntry.getPrimaryStageNumber()).ifPresent(document::add);

		numeric(SUB_PROJECT__ENTITY_ID, indexEntry.getEntityId()).ifPresent(document::add);
		numeric(SUB_PROJECT__STAGE_ID, indexEntry.getPrimaryStageId()).ifPresent(document::add);

		{
			// This must run after all other fields are added, because the catch-all text is read
			// back from the fields already in the document.
			final String allFromDocument = allFromDocument(document);
			tokenized(_ALL, allFromDocument).ifPresent(document::add);
		}

		return IndexDocument.of(documentId, type, document);
	}

	@Nonnull
	@VisibleForTesting
	public static String documentId(@NonNull final SubProjectIndexEntry indexEntry)
	{
		// Gives the same string as the two-argument overload for an equal type and id, so an id
		// can be rebuilt without an entry.
		return ID_JOINER.join(indexEntry.getIndexEntryType(), indexEntry.getId());
	}

	@Nonnull
	@VisibleForTesting
	public static String documentId(@NonNull final EIndexEntryType indexEntryType, @NonNull final Long id)
	{
		return ID_JOINER.join(indexEntryType, id);
	}


	@Nonnull
	private static String allFromDocument(@NonNull final Document document)
	{
		// A linked set drops repeated values and keeps the order of CATCH_ALL_FIELDS. For example,
		// "Hall B", "Q-17" and "Q-17" join to "Hall B Q-17".
		final Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

		ESubProjectIndexField.CATCH_ALL_FIELDS.forEach(EIndexField -> {
			final String fieldName = EIndexField.fieldName();
			// Lucene's Document.get returns the first value stored under the name, or null.
			// Trimming to empty lets the blank check skip both absent fields and whitespace-only
			// fields.
			final String value = StringUtils.trimToEmpty(document.get(fieldName));
			if (StringUtils.isNotBlank(value))
			{
				allFieldValuesCollector.add(value);
			}
		});

		return ALL_JOINER.join(allFieldValuesCollector);
	}

	public SubProjectSearchMapper(final SubProjectIndexEntrySerializer subProjectIndexEntrySerializer)
	{
		this.subProjectIndexEntrySerializer = subProjectIndexEntrySerializer;
	}

}
