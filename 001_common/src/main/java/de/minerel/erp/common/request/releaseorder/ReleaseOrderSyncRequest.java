/*
 * Defines the payload for syncing a release order, adding reference ids, a name and an order
 * number to the SyncRequest fields; callSuper = true makes equality also compare the inherited
 * fields.
 */
package de.minerel.erp.common.request.releaseorder;

import de.minerel.erp.common.request.SyncRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.annotation.Nullable;

@Schema(description = """
        Release Order Details""")
@Data
@EqualsAndHashCode(callSuper = true)
public class ReleaseOrderSyncRequest extends SyncRequest {

    @NotNull
    @Size(min = 0, max = 50)
    @Schema(description = """
            Quante Measurement Entity Reference Id""")
    private String measurementReferenceId;

    @NotNull
    @Size(min = 0, max = 50)
    @Schema(description = """
            Quante Quotation Entity Reference Id""")
    private String quotationReferenceId;

    /**
     * Optional: null passes validation, but a supplied value is still capped at 50 characters.
     */
    @Nullable
    @Size(min = 0, max = 50)
    @Schema(description = """
            Quante PSS Release Order Reference Id""")
    private String pssReleaseOrderReferenceId;

    @NotEmpty
    @Size(min = 0, max = 250)
    @Schema(required = true,
            description = """
                    Short Name of the Release Order""")
    private String name;

    @Size(max = 50)
    @Schema(required = true,
            description = """
                    Order Number (redundant) of the PSS Release Order""")
    private String orderNumber;

}
