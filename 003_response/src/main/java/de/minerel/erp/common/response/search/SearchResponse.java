/*
 * Result of a search request, with a direct-access hit and one page of results for each category.
 * Lombok generates the getters, a builder and both constructors. The builder's build() goes
 * through the all-args constructor.
 */
package de.minerel.erp.common.response.search;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Getter
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class SearchResponse {

    /**
     * Per the schema, when true the id and class below identify the single matching entity.
     */
    @Schema(
            description = "Direct Access: true = found, false = not found",
            accessMode = Schema.AccessMode.READ_ONLY)
    private boolean directAccess;

    /**
     * Boxed Long so it can stay null when there is no direct hit.
     */
    @Schema(
            description = "Direct Access: The Entity Id, only set if directAccess:true",
            accessMode = Schema.AccessMode.READ_ONLY)
    private Long directAccessEntityId;

    /**
     * The 50-character limit applies only when Jakarta validation runs on this object. Nothing
     * here enforces it on its own.
     */
    @Schema(
            description = "Direct Access: The Entity Class, only set if directAccess:true",
            accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 50)
    private String directAccessEntityClass;

    /**
     * Every category page is required and has no default, so a builder call must set all nine
     * pages.
     */
    @NonNull
    private PageCommon<ConstructionSiteSearchItem> constructionSites;

    @NonNull
    private PageCommon<ReleaseOrderSearchItem> releaseOrders;

    @NonNull
    private PageCommon<EmployeeSearchItem> employees;

    @NonNull
    private PageCommon<MeasurementSearchItem> measurements;

    @NonNull
    private PageCommon<EntitySearchItem> entities;

    @NonNull
    private PageCommon<StageSearchItem> stages;

    @NonNull
    private PageCommon<SubProjectSearchItem> subProjects;

    @NonNull
    private PageCommon<InvoiceSearchItem> invoices;

    @NonNull
    private PageCommon<CustomerSearchItem> customers;

}
