/*
 * Response model for one stage propagation entry: the batch it belongs to, the stage on each side
 * by number and alias, its processing state and the positions involved. Lombok generates the
 * accessors, toString and equals/hashCode, with equality also covering the inherited base fields.
 * Every field is read-only in the OpenAPI schema, so clients receive these values but do not send
 * them.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Setter
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class StagePropagationCommon extends EntityBaseCommon {

  @Schema(accessMode = READ_ONLY,
          description = "The Batch-Id identify Items from same Batch")
  private Long batch;

  @Schema(accessMode = READ_ONLY,
          description = "The QNumber of the Stage")
  private String stageNumber;

  @Schema(accessMode = READ_ONLY,
          description = "The Alias of the Stage")
  private String stageAlias;

  @Schema(accessMode = READ_ONLY,
          description = "The Processing State of the StagePropagation")
  private String processingState;

  /**
   * The target counterpart of stageNumber, paired with targetStageAlias.
   */
  @Schema(accessMode = READ_ONLY,
          description = "The QNumber of the Stage")
  private String targetStageNumber;

  @Schema(accessMode = READ_ONLY,
          description = "The Alias of the Stage")
  private String targetStageAlias;

  /**
   * No default is assigned, so the list stays null until set.
   */
  @Schema(accessMode = READ_ONLY,
          description = "The Propagating Position(s)")
  private List<String> positions;

}
