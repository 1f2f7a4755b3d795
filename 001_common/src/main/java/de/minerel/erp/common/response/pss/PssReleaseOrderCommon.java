/*
 * Response body for one PSS release order: its quotation, project, customer order number, place
 * and state, plus two strings and a flag for an autocomplete list. Every field is read-only in the
 * OpenAPI schema, and the Bean Validation annotations decide which values may be null or empty and
 * how long they may be. Lombok supplies the no-argument constructor and accessors, and a toString
 * that lists only the fields declared here, not those of EntityBaseCommon.
 */
package de.minerel.erp.common.response.pss;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
public class PssReleaseOrderCommon extends EntityBaseCommon {

    /**
     * This is the only field without a null or empty check, so a release order may lack a
     * reference id; when one is present it is at most 50 characters.
     */
    @Size(min = 0, max = 50)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Northwind PSS Release Order Reference Id")
    private String referenceId;

    @Size(max = 13)
    @NotEmpty
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "Unique Numeric Key for the Quotation")
    private String quotationNumber;

    @Size(max = 250)
    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "Project Number")
    private String projectNumber;

    @Size(max = 250)
    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "The Release Order Number from the Customer")
    private String releaseOrderNumber;

    @Size(max = 250)
    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "The Place / Location")
    private String place;

    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "Numeric Key for the Pss Release Order Id")
    private Long pssReleaseOrderId;

    @Size(max = 250)
    @NotEmpty
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "State of the PSS Release Order")
    private String state;

    @Size(max = 250)
    @NotEmpty
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "Autocomplete Value to be shown in AC")
    private String namePreview;

    @Size(max = 250)
    @NotEmpty
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "Autocomplete Value to be selected")
    private String nameSelect;

    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true,
            description = "Flag whether the Value can be used")
    private Boolean flagDisabled;
}
