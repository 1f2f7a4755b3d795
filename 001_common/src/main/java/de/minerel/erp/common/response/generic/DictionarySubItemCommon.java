/*
 * Pairs a sub item's id and name. Because the static name makes the generated constructor private,
 * instances come from of(id, name).
 */
package de.minerel.erp.common.response.generic;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(staticName = "of")
@Schema(description = "A Sub Item of a Dictionary Entity Class")
public class DictionarySubItemCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id of the Sub Item")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Name of the Sub Item")
    private String name;
}
