/*
 * Holds the result of a combined save: the updated release order and the updated construction
 * site, each nullable. It mirrors ExtPsxSaveAllUpdateRequest, but its parts use the read model
 * types instead of update requests.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.annotation.Nullable;

@Data
@EqualsAndHashCode
public class ExtPsxSaveAllUpdateResponse {

    /**
     * READ_ONLY marks both fields as server output in the generated schema, unlike the READ_WRITE
     * fields of the request types.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Updated Release Order")
    @Nullable private ExtPsxReleaseOrderCommon releaseOrder;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Update Construction Site")
    @Nullable private ExtPsxConstructionSiteCommon constructionSite;

    private ExtPsxSaveAllUpdateResponse(@Nullable final ExtPsxReleaseOrderCommon releaseOrder,
                                        @Nullable final ExtPsxConstructionSiteCommon constructionSite
    ) {
        this.releaseOrder = releaseOrder;
        this.constructionSite = constructionSite;
    }


    /**
     * The factory wraps the private constructor. Lombok equality compares both fields, so two
     * responses holding equal nested objects are equal.
     */
    public static ExtPsxSaveAllUpdateResponse of(@Nullable final ExtPsxReleaseOrderCommon releaseOrder,
                                                 @Nullable final ExtPsxConstructionSiteCommon constructionSite
    ) {
        return new ExtPsxSaveAllUpdateResponse(releaseOrder, constructionSite);
    }

    public ExtPsxSaveAllUpdateResponse() {
    }
}
