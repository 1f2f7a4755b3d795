/*
 * Turns users into Lucene index documents. mapToIndexEntry copies a user's audit data, entity
 * state, name, personal number and email into a UserIndexEntry. mapToDocument serialises that
 * entry as a stored source and adds id, type and per-attribute fields, then a catch-all field
 * built from values already in the document, and finally sort fields. The serializer and the
 * analyzer are injected through the generated constructor; the analyzer is used only for name
 * normalisation.
 */
package de.minerel.erp.service.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.search.LuceneHelper;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EUserIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.UserIndexEntry;
import de.minerel.erp.service.service.mapper.search.UserIndexEntrySerializer;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("UnstableApiUsage")
@RequiredArgsConstructor
public class UserSearchMapper {

  private static final Logger log = LogManager.getLogger(UserSearchMapper.class);

  /**
   * Joins catch-all values with single spaces.
   */
  private static final Joiner ALL_JOINER = Joiner.on(' ').skipNulls();

  /**
   * Builds document ids as the entry type's string form, an underscore, and the id; for example,
   * id 42 gives "<type>_42".
   */
  private static final Joiner ID_JOINER = Joiner.on('_').useForNull("x");

  /**
   * Splits on either '-' or ',' and trims each piece; for example, "anna-lena, m" yields "anna",
   * "lena" and "m".
   */
  private static final Splitter NAME_SPLITTER = Splitter.on(CharMatcher.anyOf("-,")).trimResults();

  private final UserIndexEntrySerializer userIndexEntrySerializer;

  private final Analyzer indexAnalyzer;

  @Nonnull
  public IndexDocument mapToDocument(@NonNull final User user, @NonNull final EIndexEntryType indexEntryType) {

    return mapToDocument(mapToIndexEntry(user, indexEntryType));
  }

  @Nonnull
  public Iterable<IndexDocument> mapToDocument(@NonNull final Iterable<User> users, @NonNull final EIndexEntryType indexEntryType) {

    // Each user is mapped with the same entry type, and the resulting immutable list keeps the
    // input order.
    return Streams.stream(users)
        .map(item -> mapToIndexEntry(item, indexEntryType))
        .map(this::mapToDocument)
        .collect(ImmutableList.toImmutableList());
  }

  @Nonnull
  public UserIndexEntry mapToIndexEntry(@NonNull final User user, @NonNull final EIndexEntryType indexEntryType) {

    final UserIndexEntry indexEntry = new UserIndexEntry();

    indexEntry.setId(user.getId());

    indexEntry.setIndexEntryType(indexEntryType);

    indexEntry.setCreatedOn(user.getCreatedOn());
    indexEntry.setCreatedBy(user.getCreatedBy());

    indexEntry.setUpdatedOn(user.getUpdatedOn());
    indexEntry.setUpdatedBy(user.getUpdatedBy());

    // mapToDocument later calls name() on this state, so a user without an entity state makes
    // document building throw a NullPointerException.
    indexEntry.setEntityState(user.getEntityState());

    indexEntry.setFullName(user.getFullName());

    final Integer personalNumber = user.getPersonalNumber();
    indexEntry.setPersonalNumber(personalNumber);

    // The text copy is set only when a number exists, so a missing number never becomes the string
    // "null".
    if (null != personalNumber) {
      final String personalNumberTxt = Integer.toString(personalNumber);
      indexEntry.setPersonalNumberTxt(personalNumberTxt);
    }

    indexEntry.setEmail(user.getEmail());

    return indexEntry;
  }

  @Nonnull
  public IndexDocument mapToDocument(@Nonnull final UserIndexEntry userIndexEntry) {

    final Document document = new Document();

    final String documentId = documentId(userIndexEntry);

    // The enum constant's name is used for both the _type and the entryType fields.
    final String type = userIndexEntry.getIndexEntryType().name();

    String source;
    // A serialisation failure does not stop indexing: the document still gets all its other
    // fields, with an empty stored source.
    try {
      source = userIndexEntrySerializer.serialize(userIndexEntry);
    } catch (final JsonProcessingException e) {
      source = "";
    }

    // _id
    LuceneHelper.notTokenized(EUserIndexField._ID, documentId).ifPresent(document::add);

    // _type
    LuceneHelper.notTokenized(EUserIndexField._TYPE, type).ifPresent(document::add);

    // _source
    document.add(LuceneHelper.store(EUserIndexField._SOURCE, source));

    // entryType
    LuceneHelper.notTokenized(EUserIndexField.ENTRY_TYPE, type).ifPresent(document::add);

    // *On
    LuceneHelper.dateTimeStr(EUserIndexField.USER__CREATED_ON, userIndexEntry.getCreatedOn()).ifPresent(document::add);
    LuceneHelper.dateTimeStr(EUserIndexField.USER__UPDATED_ON, userIndexEntry.getUpdatedOn()).ifPresent(document::add);

    // *By
    LuceneHelper.notTokenized(EUserIndexField.USER__CREATED_BY, userIndexEntry.getCreatedBy()).ifPresent(document::add);
    LuceneHelper.notTokenized(EUserIndexField.USER__UPDATED_BY, userIndexEntry.getUpdatedBy()).ifPresent(document::add);

    // entityState
    LuceneHelper.notTokenized(EUserIndexField.USER__ENTITY_STATE, userIndexEntry.getEntityState().name()).ifPresent(document::add);

    // Both personal number fields are added only when the number is present.
    final Integer personalNumber = userIndexEntry.getPersonalNumber();
    if (null != personalNumber) {
      // personalNumber
      final Long personalNumberAsLong = (long) personalNumber;
      // The number is widened to long for the numeric field; the text form added next allows exact
      // matching on the digits.
      LuceneHelper.numeric(EUserIndexField.USER__PERSONAL_NUMBER, personalNumberAsLong).ifPresent(document::add);

      // personalNumber as not tokenized text
      final String personalNumberAsTxt = Integer.toString(personalNumber);

      LuceneHelper.notTokenized(EUserIndexField.USER__PERSONAL_NUMBER_TXT, personalNumberAsTxt).ifPresent(document::add);
    }

    // name
    LuceneHelper.tokenized(EUserIndexField.USER__FULL_NAME, userIndexEntry.getFullName()).ifPresent(document::add);

    // email
    LuceneHelper.notTokenized(EUserIndexField.USER__EMAIL, userIndexEntry.getEmail()).ifPresent(document::add);

    // _all
    final String allFromDocument = allFromDocument(document);
    // Must stay after all the field additions above, because the _all value is read back from the
    // document. The sort fields added below are not yet present when it is built.
    LuceneHelper.tokenized(EUserIndexField._ALL, allFromDocument).ifPresent(document::add);

    // sortCreatedOn
    LuceneHelper.sort(EUserIndexField.SORT_USER__CREATED_ON, userIndexEntry.getCreatedOn()).ifPresent(document::add);
    // sortUpdatedOn
    LuceneHelper.sort(EUserIndexField.SORT_USER__UPDATED_ON, userIndexEntry.getUpdatedOn()).ifPresent(document::add);

    return IndexDocument.of(documentId, type, document);
  }

  @Nonnull
  @VisibleForTesting
  public static String documentId(@NonNull final UserIndexEntry indexEntry) {

    return documentId(indexEntry.getIndexEntryType(), indexEntry.getId());
  }

  @Nonnull
  public static String documentId(@NonNull final EIndexEntryType indexEntryType, @NonNull final Long id) {

    // Both arguments are @NonNull-checked by Lombok before joining, so a null type or id throws
    // instead of reaching the joiner.
    return ID_JOINER.join(indexEntryType, id);
  }

  /**
   * Normalize the name, split it and return the result.
   *
   * @param field the {@link EUserIndexField} to handle
   * @param value the value to handle
   * @return an Iterable: The full name normalized followed by its non-blank parts
   */
  @Nonnull
  @VisibleForTesting
  Iterable<String> handleName(@NonNull final EUserIndexField field, @NonNull final String value) {

    // always first the normalized complete name
    final String normalizedValue = LuceneHelper.normalize(indexAnalyzer, field, value);

    // An ImmutableSet builder keeps first-insertion order and drops repeats. For example, a
    // normalised value "anna-lena" yields ["anna-lena", "anna", "lena"], while "meier" yields only
    // ["meier"].
    final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    builder.add(normalizedValue);

    // then the splitted fields
    Streams.stream(NAME_SPLITTER.split(normalizedValue))
        .filter(StringUtils::isNotBlank)
        .forEach(builder::add);

    return builder.build();
  }

  /**
   * Collect the distinct non-blank values of all catch-all fields of the document, joined by a space.
   */
  @Nonnull
  private static String allFromDocument(@NonNull final Document document) {

    // A linked set keeps the catch-all field order and removes duplicate values. For example, the
    // values "alpha beta", "42" and "alpha beta" produce "alpha beta 42".
    final Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

    EUserIndexField.CATCH_ALL_FIELDS
        .forEach(indexField -> {

          final String fieldName = indexField.fieldName();
          // Document.get returns the first value stored under the name, or null; trimToEmpty turns
          // a missing field into "", which the blank check then skips.
          final String value = StringUtils.trimToEmpty(document.get(fieldName));

          if (StringUtils.isNotBlank(value)) {

            allFieldValuesCollector.add(value);
          }
        });

    return ALL_JOINER.join(allFieldValuesCollector);
  }

}
