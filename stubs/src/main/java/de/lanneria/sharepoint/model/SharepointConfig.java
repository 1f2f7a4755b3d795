/*
 * Stands in for the settings of the SharePoint (Microsoft Graph) client library de.lanneria.sharepoint, which can't be
 * had here. This replacement keeps the drive as a local folder: graphUri names that folder ("file:<path>" or a plain
 * path; blank means data/sharepoint). The other values are kept as given.
 */
package de.lanneria.sharepoint.model;

import lombok.ToString;
import lombok.Value;

@Value(staticConstructor = "of")
public class SharepointConfig {

    String authUri;
    int authPort;
    String graphUri;
    int graphPort;
    String clientId;
    @ToString.Exclude
    String clientSecret;
    String tenantId;
}
