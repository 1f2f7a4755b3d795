/*
 * Holds the relative URL paths of the PSX API, each built by concatenation onto one shared prefix,
 * so every path starts with /api/v1/psx/ and ends in a slash. Placeholders in braces are filled in
 * order by the path arguments passed to the REST Assured get or post calls.
 */
package de.minerel.erp.service.service.psx;

public interface PsxPaths {
    String API_BASE   = "/api/v1/psx/";
    String AUTH_BASE  = API_BASE + "auth/";
    String AUTH__SIGNIN = AUTH_BASE + "_signin/";

    String CONSTRUCTION_SITE__BASE = API_BASE + "constructionsites/";
    String CONSTRUCTION_SITE__LIST = CONSTRUCTION_SITE__BASE;
    /**
     * Expands to /api/v1/psx/constructionsites/{referenceId}/.
     */
    String CONSTRUCTION_SITE__BY_REFERENCE_ID  = CONSTRUCTION_SITE__BASE + "{referenceId}/";

    String RELEASE_ORDER__BASE                              = API_BASE + "releaseorders/";
    String RELEASE_ORDER__LIST                              = RELEASE_ORDER__BASE;
    String RELEASE_ORDER__BY_REFERENCE_ID                   = RELEASE_ORDER__BASE + "{referenceId}/";
    /**
     * The stage id sits inside a path segment after an equals sign, as in
     * /api/v1/psx/releaseorders/stage_reference_id=5/_order_numbers/, and not in the query string.
     */
    String RELEASE_ORDER__ORDER_NUMBERS__BY_STAGE_REFERENCE_ID = RELEASE_ORDER__BASE + "stage_reference_id={stageReferenceId}/_order_numbers/";
    String RELEASE_ORDER__BUDGETS__BY_STAGE_REFERENCE_ID = RELEASE_ORDER__BASE + "stage_reference_id={stageReferenceId}/_budgets/";

    String GROUPS__BASE                                  = API_BASE + "groups/";
    String GROUPS__BY_STAGE_REFERENCE_ID = GROUPS__BASE+"stage_reference_id={stageReferenceId}/";

    String WORKSPACES__BASE = API_BASE + "workspaces/";
    String WORKSPACES__LIST = WORKSPACES__BASE;

    String SYNC__BASE = API_BASE + "sync/";
    String SYNC__NOTIFY = SYNC__BASE + "_notify/";

    String SEARCH__BASE = API_BASE + "search/";
    String SEARCH__AUTOCOMPLETE = SEARCH__BASE + "_autocomplete/";

    /**
     * Sits directly under the API prefix, not under sync/: /api/v1/psx/_saveall/.
     */
    String SYNC_ALL__BASE = API_BASE +"_saveall/";
    String SYNC_ALL__SAVE = SYNC_ALL__BASE;

}
