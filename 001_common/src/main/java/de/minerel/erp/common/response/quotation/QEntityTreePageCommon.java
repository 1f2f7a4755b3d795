/*
 * Page of QEntity tree rows, with PageCommon typed to QEntityTreeItemCommon.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Lombok makes the no-argument constructor private, so outside code builds pages only through the
 * five-argument constructor.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = PageCommon.class,
                               description = "All details about the QEntity Tree")
public class QEntityTreePageCommon extends PageCommon<QEntityTreeItemCommon> {

    public QEntityTreePageCommon(
            final int page,
            final int size,
            final int totalPages,
            final long totalElements,
            final List<QEntityTreeItemCommon> items) {
        // All five values go unchanged to PageCommon, and nothing here ties totalPages to
        // totalElements and size.
        super(page, size, totalPages, totalElements, items);
    }
}
