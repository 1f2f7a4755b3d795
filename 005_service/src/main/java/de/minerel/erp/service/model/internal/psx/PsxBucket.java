/*
 * Mutable record of one entity's id, numbers, references and state names; Lombok generates
 * accessors, toString, all-field equality and a static of factory that takes every field in
 * declaration order.
 */
package de.minerel.erp.service.model.internal.psx;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(staticName = "of")
public class PsxBucket {

    /**
     * The id may be null but the String fields may not, so empty strings fill all twelve of them.
     */
    static public @Nonnull PsxBucket empty() {
        return of(null, "", "", "", "", "", "", "", "", "", "", "", "");
    }

    private @Nullable Long psxEntityId;
    private @NonNull  String psxEntityType;
    private @NonNull  String psxNumber;
    private @NonNull  String psxConstructionSitePsxNumber;
    private @NonNull  String psxReleaseOrderPsxNumber;
    private @NonNull  String psxConstructionSiteReferenceId;
    private @NonNull  String psxReleaseOrderReferenceId;
    private @NonNull  String psxProjectNumber;
    private @NonNull  String psxConstructionSiteProjectNumber;
    private @NonNull  String psxReleaseOrderOrderNumber;
    private @NonNull  String psxConstructionSiteLocation;
    private @NonNull  String psxConstructionSiteStateName;
    private @NonNull  String psxReleaseOrderStateName;

}
