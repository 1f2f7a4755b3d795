/*
 * List response of QStage tree items. Its private Lombok no-args constructor leaves (size, items)
 * as the public way to build it.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "All QStages of a QEntity as tree items")
public class QStagesTreeListCommon extends ListCommon<QStageTreeItemCommon> {

    /**
     * Forwards size and items without checks.
     */
    public QStagesTreeListCommon(final int size, final List<QStageTreeItemCommon> items) {
        super(size, items);
    }
}
