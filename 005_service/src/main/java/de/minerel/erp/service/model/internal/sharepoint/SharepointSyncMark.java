package de.minerel.erp.service.model.internal.sharepoint;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The SharePoint location created for a customer, to be stored on the customer row.
 */
@Value
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class SharepointSyncMark {

    /**
     * id is a primitive long and can never be null; the location strings can.
     */
    long id;
    String sharepointUrl;
    String sharepointSiteId;
    String sharepointDriveId;
    String sharepointDriveItemId;
}
