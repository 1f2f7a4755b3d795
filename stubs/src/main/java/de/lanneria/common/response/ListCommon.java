/*
 * Stands in for the list answer type of the shared library de.lanneria.common, which can't be had here.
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
 * List of items with its size.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "List of items")
public class ListCommon<T> {

    @Schema(description = "Number of items")
    private int size;

    @Schema(description = "Items")
    private List<T> items;
}
