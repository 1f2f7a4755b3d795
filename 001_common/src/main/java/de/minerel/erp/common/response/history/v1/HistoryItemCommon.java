/*
 * A response object for one history entry: it identifies the entity by id and class, and records
 * the operation, the aspect and field that changed, old and new values, and a clear-text
 * reference. Lombok @Data generates accessors, and callSuper=true pulls the inherited
 * EntityBaseCommon state into equals, hashCode and toString. Every field is documented to Swagger
 * as READ_ONLY, so clients see it as filled by the server. The @Size limits apply only when bean
 * validation is run on the object.
 */
package de.minerel.erp.common.response.history.v1;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

/**
 * The Response VO
 */
@Data
@EqualsAndHashCode( callSuper = true )
@ToString( callSuper = true )
@ApiModel(
      parent = EntityBaseCommon.class,
      description = "All Details about a History Item" )
public class HistoryItemCommon
      extends EntityBaseCommon {

  /**
   * Together with entityClass, this locates the entity the entry belongs to; the id alone is not
   * unique across classes.
   */
  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The Entity Id of the referring Class" )
  private Long entityId;

  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The Entity Class" )
  @Size( max = 50 )
  private String entityClass;

  /**
   * The allowed values only document the API; as a plain String, nothing in this class rejects
   * other text.
   */
  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The Base Entity Operation",
        allowableValues = "NOTE, CREATE, UPDATE, DELETE" )
  @Size( max = 50 )
  private String operation;

  /**
   * Each value joins an entity kind and an action with a double underscore, e.g.
   * MEASUREMENT_POSITION__COPY; it is documented as filled when operation is NOTE.
   */
  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The Entity Operation (filled on operation=NOTE)",
        allowableValues = "NONE," +
              "MEASUREMENT__CREATE," +
              "MEASUREMENT__COPY," +
              "MEASUREMENT__MOVE," +
              "MEASUREMENT_POSITION__CREATE," +
              "MEASUREMENT_POSITION__COPY," +
              "MEASUREMENT_POSITION__MOVE" )
  @Size( max = 50 )
  private String entityAction;

  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The originating Aspect" )
  @Size( max = 50 )
  private String aspect;

  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The changed Field" )
  @Size( max = 50 )
  private String field;

  /**
   * Details, old and new values and the reference allow 250 characters, five times the 50 allowed
   * for the name-like fields.
   */
  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "Additional Information about the changed Field" )
  @Size( max = 250 )
  private String details;

  /**
   * Values are held as text whatever the field's real type, so numbers or dates arrive as strings.
   */
  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The Value before the Change" )
  @Size( max = 250 )
  private String valueOld;

  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "The Value before after the Change" )
  @Size( max = 250 )
  private String valueNew;

  @ApiModelProperty(
        accessMode = READ_ONLY,
        notes = "Reference as Clear Text of the Change" )
  @Size( max = 250 )
  private String referenceClearText;

}
