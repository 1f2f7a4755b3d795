/*
 * Stands in for the drive item answer of the SharePoint (Microsoft Graph) client library de.lanneria.sharepoint, which
 * can't be had here. Here an item is a folder of the local drive: id is its path below the drive root folder, webUrl
 * its file: URL.
 */
package de.lanneria.sharepoint.response;

import lombok.Value;

@Value(staticConstructor = "of")
public class SharepointDriveItemResponse {

    String id;
    String webUrl;
}
