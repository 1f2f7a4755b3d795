package de.minerel.erp.service.model.exception.response;

import de.minerel.erp.service.model.internal.fieldname.FieldName;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class ResourceNotFoundException extends RuntimeException
  {
  /**
   * Fields stay null unless given to of(); fieldName must not be null or getMessage throws.
   */
  private final String clazz;
  private final FieldName fieldName;
  private final String value;

  /** {@inheritDoc} */
  @Override
  public String getMessage()
    {
    // Message is built on each call rather than passed to super, so getMessage reflects the stored
    // fields, e.g. "Resource: Order with field: id and value: 7 cannot be found".
    return String.format("Resource: %s with field: %s and value: %s cannot be found", this.clazz, this.fieldName.path(), this.value);
    }

  /**
   * Private: instances come only from of().
   */
  private ResourceNotFoundException(final String clazz, final FieldName fieldName, final String value)
    {
    this.clazz = clazz;
    this.fieldName = fieldName;
    this.value = value;
    }

  /**
   * <p>of.</p>
   *
   * @param clazz a {@link String} object.
   * @param fieldName a {@link FieldName} object.
   * @param value a {@link String} object.
   * @return a {@link ResourceNotFoundException} object.
   */
  public static ResourceNotFoundException of(final String clazz, final FieldName fieldName, final String value)
    {
    return new ResourceNotFoundException(clazz, fieldName, value);
    }
  }
