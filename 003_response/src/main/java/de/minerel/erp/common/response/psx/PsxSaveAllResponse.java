/*
 * Pairs a release order with a construction site in one response, and both are marked @NotNull.
 * equals and hashCode compare the two references through their own equals and hashCode and treat
 * null the same way on both sides. toString embeds the toString output of both parts.
 */
package de.minerel.erp.common.response.psx;

import jakarta.validation.constraints.NotNull;

public class PsxSaveAllResponse {

    @NotNull
    private PsxReleaseOrderCommon releaseOrder;
    @NotNull
    private PsxConstructionSiteCommon constructionSite;

    public PsxSaveAllResponse() {
    }

    public PsxReleaseOrderCommon getReleaseOrder() {
        return this.releaseOrder;
    }

    public PsxConstructionSiteCommon getConstructionSite() {
        return this.constructionSite;
    }

    public void setReleaseOrder(final PsxReleaseOrderCommon releaseOrder) {
        this.releaseOrder = releaseOrder;
    }

    public void setConstructionSite(final PsxConstructionSiteCommon constructionSite) {
        this.constructionSite = constructionSite;
    }

    /**
     * Each field is compared null-safely: two nulls match, a single null fails, and otherwise the
     * field's own equals decides. releaseOrder is checked first, so a mismatch there returns
     * before constructionSite is read.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PsxSaveAllResponse)) {
            return false;
        } else {
            PsxSaveAllResponse other = (PsxSaveAllResponse)o;
            // Asking the other object's canEqual keeps equality symmetric when a subclass
            // overrides canEqual to accept only its own type.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$releaseOrder = this.getReleaseOrder();
                Object other$releaseOrder = other.getReleaseOrder();
                if (this$releaseOrder == null) {
                    if (other$releaseOrder != null) {
                        return false;
                    }
                } else if (!this$releaseOrder.equals(other$releaseOrder)) {
                    return false;
                }

                Object this$constructionSite = this.getConstructionSite();
                Object other$constructionSite = other.getConstructionSite();
                if (this$constructionSite == null) {
                    if (other$constructionSite != null) {
                        return false;
                    }
                } else if (!this$constructionSite.equals(other$constructionSite)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PsxSaveAllResponse;
    }

    /**
     * Each field contributes 43 when null and its hashCode otherwise, folded in with the
     * multiplier 59. With both fields null the result is (1*59+43)*59+43 = 6061. Equal objects get
     * equal hashes because equals and hashCode read the same two fields.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $releaseOrder = this.getReleaseOrder();
        result = result * 59 + ($releaseOrder == null ? 43 : $releaseOrder.hashCode());
        Object $constructionSite = this.getConstructionSite();
        result = result * 59 + ($constructionSite == null ? 43 : $constructionSite.hashCode());
        return result;
    }

    public String toString() {
        return "PsxSaveAllResponse(releaseOrder=" + this.getReleaseOrder() + ", constructionSite=" + this.getConstructionSite() + ")";
    }
}
