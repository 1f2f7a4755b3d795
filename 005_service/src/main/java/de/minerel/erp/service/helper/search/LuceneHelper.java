package de.minerel.erp.service.helper.search;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.search.IndexField;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.LongRange;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;

/**
 * builds Lucene fields from domain values; most factories return an empty Optional for null input,
 * so callers can add only the fields that are present.
 */
public class LuceneHelper
{

  /**
   * facet value used when the given string is blank, because blank facet labels are not indexed
   * as-is.
   */
  public static final String DEFAULT_EMPTY_FACET_STRING = "<empty>";
  /**
   * month text such as "03.2024" for a day in March of that year.
   */
  private static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormatter.ofPattern("MM.yyyy");
  private static final FieldType NOT_TOKENIZED_FIELD_STORED_OFFSET_TYPE;
  private static final FieldType TOKENIZED_FIELD_STORED_OFFSET_TYPE;

  /**
   * both field types store the value and keep term vectors with positions and offsets, as
   * highlighting needs; one is tokenized, the other indexes the whole value as a single term.
   */
  static
  {
    TOKENIZED_FIELD_STORED_OFFSET_TYPE = new FieldType(TextField.TYPE_STORED);
    TOKENIZED_FIELD_STORED_OFFSET_TYPE.setStoreTermVectors(true);
    TOKENIZED_FIELD_STORED_OFFSET_TYPE.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
    NOT_TOKENIZED_FIELD_STORED_OFFSET_TYPE = new FieldType(StringField.TYPE_STORED);
    NOT_TOKENIZED_FIELD_STORED_OFFSET_TYPE.setStoreTermVectors(true);
    NOT_TOKENIZED_FIELD_STORED_OFFSET_TYPE.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
  }

  /**
   * creates an indexed numeric point field, empty if value is null
   *
   * @param field the field
   * @param value the value
   * @return an optional field
   */
  public static @Nonnull Optional<Field> numeric(@NonNull final IndexField field, @Nullable final Long value)
  {
    if(null == value)
    {
      return Optional.empty();
    }
    String fieldName = field.fieldName();
    return Optional.of(new LongPoint(fieldName, value));
  }

  /**
   * indexes a one-dimensional long range, so range-relation queries can match it against a query
   * interval.
   */
  public static @Nonnull Field range(@NonNull final IndexField field, final long lowerBound, final long upperBound)
  {
    String fieldName = field.fieldName();
    return new LongRange(fieldName,
                         new long[]{lowerBound},
                         new long[]{upperBound});
  }

  public static @Nonnull Optional<Field> numeric(@NonNull final IndexField field, @Nullable final BigDecimal value)
  {
    if(null == value)
    {
      return Optional.empty();
    }
    // converts to double, so values beyond double precision lose digits.
    return Optional.of(numeric(field, value.doubleValue()));
  }

  public static @Nonnull Optional<Field> dateIdx(@NonNull final IndexField field, @Nullable final LocalDate value)
  {
    if(null == value)
    {
      return Optional.empty();
    }
    // days since 1970-01-01, e.g. 1970-01-11 is indexed as 10.
    return numeric(field,value.toEpochDay());
  }

  public static @Nonnull Optional<Field> dateTimeIdx(@NonNull final IndexField field, @Nullable final LocalDateTime value)
  {
    if(null == value)
    {
      return Optional.empty();
    }
    // seconds since the epoch with the local date-time read as UTC; no time zone conversion takes
    // place.
    return numeric(field,value.toEpochSecond(ZoneOffset.UTC));
  }

  public static @Nonnull Optional<Field> dateStr(@NonNull final IndexField field, @Nullable final LocalDate value)
  {
    if(null == value)
    {
      return Optional.empty();
    }

    return notTokenized(field, DateTimeHelper.toIsoDate(value));
  }

  public static @Nonnull Optional<Field> monthStr(@NonNull final IndexField field, @Nullable final LocalDate value)
  {
    if(null == value)
    {
      return Optional.empty();
    }

    return notTokenized(field, MONTH_FORMATTER.format(value));
  }

  public static @Nonnull Optional<Field> dateTimeStr(@NonNull final IndexField field, @Nullable final LocalDateTime value)
  {
    if(null == value)
    {
      return Optional.empty();
    }

    return notTokenized(field, DateTimeHelper.toIsoDateTime(value));
  }


  /**
   * doc-values field for sorting only; it is not searchable as a point or term.
   */
  public static @Nonnull Optional<Field> sort(@NonNull final IndexField field, @Nullable final LocalDateTime value)
  {
    if(null == value)
    {
      return Optional.empty();
    }
    Field dateField = new NumericDocValuesField(field.fieldName(), value.toEpochSecond(ZoneOffset.UTC));
    return Optional.of(dateField);
  }

  /**
   * value must be non-null, unlike the other factories; the result is never empty.
   */
  public static @Nonnull Optional<Field> sort(@NonNull final IndexField field, @NonNull final Long value)
  {
    Field dateField = new NumericDocValuesField(field.fieldName(), value);
    return Optional.of(dateField);
  }

  /**
   * indexes the decimal text, so matching is exact on the string, not numeric.
   */
  public static @Nonnull Optional<Field> longStr(@NonNull final IndexField field, @Nullable final Long value)
  {
    if(null == value )
    {
      return Optional.empty();
    }

    return notTokenized(field, Long.toString(value));
  }

  /**
   * unboxes value, so null throws NullPointerException.
   */
  public static @Nonnull Field numeric(@NonNull final IndexField field, final Double value)
  {
    String fieldName = field.fieldName();
    return new DoublePoint(fieldName, value);
  }

  public static @Nonnull Field numeric(@NonNull final IndexField field, final long from, final long to)
  {
    String fieldName = field.fieldName();
    return new LongRange(fieldName, new long[]{from}, new long[]{to});
  }

  /**
   * creates a tokenized field with stored value
   *
   * @param field the field
   * @param value value
   * @return the field to be set to {@link org.apache.lucene.document.Document}
   */
  public static @Nonnull Optional<Field> tokenized(@NonNull final IndexField field, @Nullable final String value)
  {
    // value is trimmed before indexing; null, empty or whitespace-only input returns an empty
    // Optional.
    if(StringUtils.isNotBlank(value))
    {
      String fieldName = field.fieldName();
      return Optional.of(new Field(fieldName, StringUtils.trimToEmpty(value), TOKENIZED_FIELD_STORED_OFFSET_TYPE));
    }
    return Optional.empty();
  }

  /**
   * creates a non tokenized field with stored value, if value is not blank
   *
   * @param field the field
   * @param value value
   * @return the field to be set to {@link org.apache.lucene.document.Document}
   */
  public static @Nonnull Optional<Field> notTokenized(@NonNull final IndexField field, @Nullable final String value)
  {
    if(StringUtils.isNotBlank(value))
    {
      String fieldName = field.fieldName();
      return Optional.of(new Field(fieldName,
                                   StringUtils.trimToEmpty(value),
                                   NOT_TOKENIZED_FIELD_STORED_OFFSET_TYPE));
    }
    return Optional.empty();
  }

  /**
   * store a not indexed value
   *
   * @param field the field
   * @param value value
   * @return Field
   */
  public static @Nonnull Field store(@NonNull final IndexField field, @NonNull final String value)
  {
    String fieldName = field.fieldName();
    return new StoredField(fieldName, value);
  }

  /**
   * date facets use the ISO text form, so labels match the dateStr field text.
   */
  public static @Nonnull Optional<FacetField> facet(@NonNull final IndexField field, @Nullable final LocalDate value)
  {
    if(null == value)
    {
      return Optional.empty();
    }

    return facet(field, DateTimeHelper.toIsoDate(value));
  }

  public static @Nonnull Optional<FacetField> facet(@NonNull final IndexField field, @Nullable final LocalDateTime value)
  {
    if(null == value)
    {
      return Optional.empty();
    }

    return facet(field, DateTimeHelper.toIsoDateTime(value));
  }

  public static @Nonnull Optional<FacetField> facet(@NonNull final IndexField field, @Nullable final Long value)
  {
    if(null == value)
    {
      return Optional.empty();
    }

    return facet(field, Long.toString(value));
  }

  /**
   * indexes a faceted string value. This returns an empty optional, if the value is null;
   * blank values are indexed as {@link #DEFAULT_EMPTY_FACET_STRING}.
   *
   * @param field    the field
   * @param value    the faceted value
   * @return an optional field
   */
  public static @Nonnull Optional<FacetField> facet(@NonNull final IndexField field, @Nullable final String value)
  {
    if (null == value)
    {
      return Optional.empty();
    }

    String fieldName = field.fieldName();

    return Optional.of(facet(fieldName, StringUtils.trimToEmpty(value)));
  }

  public static @Nonnull FacetField facet(@NonNull final String fieldName, @NonNull final String value)
  {
    // a blank value becomes DEFAULT_EMPTY_FACET_STRING so blank facets are still counted.
    final String safeValue = StringUtils.defaultIfBlank(value, DEFAULT_EMPTY_FACET_STRING);
    return new FacetField(fieldName, safeValue);
  }

  /**
   * creates an indexed sorted field, for the given string value
   *
   * @param field the field
   * @param value the value
   * @return a lucene field
   * @see SortedDocValuesField
   */
  public static @Nonnull Field sorted(@NonNull final IndexField field, @NonNull final String value)
  {
    String fieldName = field.fieldName();
    return new SortedDocValuesField(fieldName, new BytesRef(value));
  }

  /**
   * creates a indexed sorted field, for the given numeric value
   *
   * @param field the field
   * @param value the value
   * @return a lucene field
   * @see NumericDocValuesField
   */
  public static @Nonnull Field sorted(@NonNull final IndexField field, final long value)
  {
    String fieldName = field.fieldName();
    return new NumericDocValuesField(fieldName, value);
  }

  /**
   * creates the normalized value for a string
   *
   * @param analyzer  the analyzer to be used
   * @param field     the field this value belongs to
   * @param candidate the normalization candidate
   * @return the normalized candidate
   */
  public static @Nonnull String normalize(@NonNull final Analyzer analyzer,
                                          @NonNull final IndexField field,
                                          @NonNull final String candidate)
  {
    return analyzer.normalize(field.fieldName(), candidate).utf8ToString();
  }
}
