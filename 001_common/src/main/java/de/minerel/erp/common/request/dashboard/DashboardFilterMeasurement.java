/*
 * Holds optional criteria for filtering dashboard measurements, and Lombok @Data supplies the
 * accessors, equals, hashCode and toString. EMPTY is a shared preset instance whose only non-null
 * field is an empty set of user IDs.
 */
package de.minerel.erp.common.request.dashboard;

import com.google.common.collect.ImmutableSet;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.Data;

@Schema(description = "Measurement Filter")
@Data
public class DashboardFilterMeasurement {

    public static final DashboardFilterMeasurement EMPTY;

    static {
        // Assigned in the static block, so the instance is complete once class initialization
        // finishes and before any other class can read EMPTY.
        EMPTY = new DashboardFilterMeasurement();
        // Guava's ImmutableSet throws UnsupportedOperationException on add or remove, so this set
        // cannot be changed in place.
        EMPTY.setAssignedUserIds(ImmutableSet.of());
    }

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Assigned User Filter")
    @Nullable
    private Set<Long> assignedUserIds;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Accounting Month Filter")
    @Nullable
    private DashboardFilterDateRange accountingMonth;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Assigned Person Cost Center based on measurement.projectExecutionBegin, allows CostCenterFilter (e.g. '*')")
    @Nullable
    private String costCenter;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Quotation Number Filter")
    @Nullable
    private String quotationNumber;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "QEntityId Filter")
    @Nullable
    private Long entityId;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "StageId Filter")
    @Nullable
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "ProjectId Filter")
    @Nullable
    private Long projectId;

    /**
     * Boxed and nullable, so readers must check for null before unboxing to avoid a
     * NullPointerException.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "if true, no page limit will be applied")
    @Nullable
    private Boolean all;
}
