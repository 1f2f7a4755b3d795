/*
 * Stands in for the page answer type of the shared library de.lanneria.common, which can't be had here.
 */
package de.lanneria.common.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of items: page number, page size, page count, total number of items and the items.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Page of items")
public class PageCommon<T> {

    @Schema(description = "Page number, starting at 0")
    private int page;

    @Schema(description = "Page size")
    private int size;

    @Schema(description = "Number of pages")
    private int totalPages;

    @Schema(description = "Number of all items")
    private long totalElements;

    @Schema(description = "Items of this page")
    private List<T> items;
}
