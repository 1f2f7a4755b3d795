/*
 * List response of a QStage's order numbers. Lombok's private no-args constructor leaves (size,
 * items) as the public constructor.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Order Numbers of a QStage")
public class StageOrderNumberListCommon extends ListCommon<StageOrderNumberCommon> {

    /**
     * Forwards size and items unchanged.
     */
    public StageOrderNumberListCommon(final int size, final List<StageOrderNumberCommon> items) {
        super(size, items);
    }
}
