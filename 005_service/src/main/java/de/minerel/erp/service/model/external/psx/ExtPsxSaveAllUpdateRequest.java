/*
 * Bundles an optional release order update and an optional construction site update into one
 * request object, so both can be submitted together; either part may be null.
 */
package de.minerel.erp.service.model.external.psx;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.annotation.Nullable;

@Data
@EqualsAndHashCode
public class ExtPsxSaveAllUpdateRequest {

    @Nullable private ExtPsxReleaseOrderUpdateRequest releaseOrder;
    @Nullable private ExtPsxConstructionSiteUpdateRequest constructionSite;

    private ExtPsxSaveAllUpdateRequest(@Nullable final ExtPsxReleaseOrderUpdateRequest releaseOrder,
                                       @Nullable final ExtPsxConstructionSiteUpdateRequest constructionSite
    ) {
        this.releaseOrder = releaseOrder;
        this.constructionSite = constructionSite;
    }


    /**
     * The static factory is the only way to call the private two-argument constructor. The public
     * no-argument constructor and the Lombok setters also let an empty instance be filled field by
     * field.
     */
    public static ExtPsxSaveAllUpdateRequest of(@Nullable final ExtPsxReleaseOrderUpdateRequest releaseOrder,
                                                @Nullable final ExtPsxConstructionSiteUpdateRequest constructionSite
    ) {
        return new ExtPsxSaveAllUpdateRequest(releaseOrder, constructionSite);
    }


    public ExtPsxSaveAllUpdateRequest() {
    }
}
