/*
 * Stands in for the report answer type of the shared library de.lanneria.common, which can't be had here.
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
 * Chart-style report: the labels of the x axis, one or more datasets over them, and messages.
 */
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(staticName = "of")
@Schema(description = "Report")
public class ReportResponse<L, V> {

    @Schema(description = "Name of the report")
    private String name;

    @Schema(description = "Labels of the report")
    private List<L> labels;

    @Schema(description = "Datasets of the report")
    private List<ReportDatasetCommon<V>> datasets;

    @Schema(description = "Messages of the report")
    private List<String> messages;
}
