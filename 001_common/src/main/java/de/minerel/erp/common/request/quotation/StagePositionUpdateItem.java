/*
 * Concrete update payload for a stage position that adds the position's id and a list of nested
 * child positions of the same type.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Schema(allOf = {StagePositionModificationItem.class}, description = "All details about the QStage Position.")
public class StagePositionUpdateItem extends StagePositionModificationItem {

    Long id;

    // Recursive: each child may carry its own children, so a whole position tree fits in one
    // request; null and empty lists both pass.
    @Schema(description = "child relationship of JUMBO / Internal")
    List<StagePositionUpdateItem> children;

}
