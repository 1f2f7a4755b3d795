/*
 * A read-only response object for one history entry of an entity, documented with OpenAPI 3
 * @Schema annotations. allOf composes its schema with the EntityBaseCommon schema, matching the
 * Java inheritance. Lombok generates accessors, and callSuper=true puts the base fields into
 * equality and toString. Size limits are enforced only by a bean validation run.
 */
package de.minerel.erp.common.response.history.v2;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The Response VO
 */
@Data
@EqualsAndHashCode( callSuper = true )
@ToString( callSuper = true )
@Schema(
      allOf = EntityBaseCommon.class,
      description = "All Details about a History Item" )
public class HistoryItemCommon
      extends EntityBaseCommon {

  /**
   * Together with entityClass, this identifies the entity the entry belongs to.
   */
  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The Entity Id of the referring Class" )
  private Long entityId;

  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The Entity Class" )
  @Size( max = 50 )
  private String entityClass;

  /**
   * Tells whether the entry records an attribute value change or a comment; the allowed values
   * only document this and are not checked here.
   */
  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The History Item Type",
        allowableValues = "[ATTRIBUTE_VALUE,COMMENT]" )
  @Size( max = 50 )
  private String historyItemType;

  /**
   * The operation values are documentation only; the String accepts any text of up to 50
   * characters.
   */
  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The Entity Operation",
        allowableValues = "CREATE, UPDATE, DELETE" )
  @Size( max = 50 )
  private String operation;

  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The originating Aspect" )
  @Size( max = 50 )
  private String aspect;

  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The changed Field" )
  @Size( max = 50 )
  private String field;

  @Size( max = 250 )
  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "Additional Information about the changed Field" )
  private String details;

  /**
   * Old and new values are stored as text of up to 250 characters, whatever type the changed field
   * has.
   */
  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The Value before the Change" )
  @Size( max = 250 )
  private String valueOld;

  @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The Value before after the Change" )
  @Size( max = 250 )
  private String valueNew;

}
