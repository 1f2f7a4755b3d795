/*
 * Stands in for the sites answer of the SharePoint (Microsoft Graph) client library de.lanneria.sharepoint, which
 * can't be had here. Here a site is a folder directly below the local drive root folder.
 */
package de.lanneria.sharepoint.response;

import java.util.List;

import lombok.Value;

@Value(staticConstructor = "of")
public class SharepointSitesResponse {

    List<Site> value;

    @Value(staticConstructor = "of")
    public static class Site {

        String id;
        String name;
        String webUrl;
    }
}
