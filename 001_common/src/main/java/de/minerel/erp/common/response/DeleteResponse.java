/*
 * Reports a finished delete; DeleteResponse.of(id, result) builds it from both fields, while the
 * no-args constructor leaves id at 0 because it is a primitive long.
 */
package de.minerel.erp.common.response;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
@Schema(description = "Result of a delete operation")
public class DeleteResponse {

    @Schema(description = "Id of the deleted entity")
    private long id;

    @Schema(description = "Result of the operation")
    private String result;
}
