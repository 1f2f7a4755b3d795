/*
 * Response aggregate filled through Lombok's builder or all-args constructor: a direct-access flag
 * with entity id and class, then one page of results per search item type.
 */
package de.minerel.erp.common.response.search;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchV2Response {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Direct Access: true = found, false = not found")
    private boolean                       directAccess;
    /**
     * Boxed, so it can be null; the builder does not tie it to directAccess.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Direct Access: The Entity Id, only set if directAccess:true")
    private Long                          directAccessEntityId;
    /**
     * The 50-character limit applies only when Bean Validation runs on this object.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Direct Access: The Entity Class, only set if directAccess:true")
    @Size(max = 50)
    private String                        directAccessEntityClass;
    /**
     * Builder and all-args constructor throw NullPointerException if a page is null; the no-args
     * constructor leaves all seven null.
     */
    @NonNull
    private PageCommon<EmployeeSearchItem>    employees;
    @NonNull
    private PageCommon<MeasurementSearchItem> measurements;
    @NonNull
    private PageCommon<EntitySearchItem>      entities;
    @NonNull
    private PageCommon<StageSearchItem>       stages;
    @NonNull
    private PageCommon<SubProjectSearchItem>  subProjects;
    @NonNull
    private PageCommon<InvoiceSearchItem>     invoices;
    @NonNull
    private PageCommon<CustomerSearchItem>    customers;

}
