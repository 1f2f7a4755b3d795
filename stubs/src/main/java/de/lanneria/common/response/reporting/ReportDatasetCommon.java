/*
 * Stands in for the report dataset answer type of the shared library de.lanneria.common, which can't be had here.
 */
package de.lanneria.common.response.reporting;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One named series of a report; value i belongs to label i of the report.
 */
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(staticName = "of")
@Schema(description = "Dataset of a report")
public class ReportDatasetCommon<V> {

    @Schema(description = "Label of the dataset")
    private String label;

    @Schema(description = "Values, one per report label")
    private List<V> data;
}
