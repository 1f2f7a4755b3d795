/*
 * Response body of a search, carrying a direct-access hit described through its OpenAPI schema and
 * two pages of results, one per item kind. Lombok provides the getters, a builder and both
 * constructors.
 */
package de.minerel.erp.service.model.external.psx.search;

import de.minerel.erp.service.model.external.psx.ExtPsxPageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PsxSearchResponse {

    @Schema(description = "Direct Access: true = found, false = not found", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean directAccess;

    @Schema(description = "Direct Access: The Entity Id, only set if directAccess:true", accessMode = Schema.AccessMode.READ_ONLY)
    private Long directAccessEntityId;

    @Schema(description = "Direct Access: The Entity Class, only set if directAccess:true", accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 50)
    private String directAccessEntityClass;

    private @NonNull ExtPsxPageCommon<PsxConstructionSiteSearchItem> constructionSites;

    private @NonNull ExtPsxPageCommon<PsxReleaseOrderSearchItem> releaseOrders;

}
