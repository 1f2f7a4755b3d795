/*
 * Presents one page of banking holidays in the PageCommon shape, with a public no-arg constructor
 * besides the five-argument one.
 */
package de.minerel.erp.common.response.generic;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "A Page of Banking Holidays")
public class BankingHolidayPageCommon extends PageCommon<BankingHolidayCommon> {

    public BankingHolidayPageCommon() {
        super();
    }

    /**
     * All five paging values go to PageCommon unchanged.
     */
    public BankingHolidayPageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<BankingHolidayCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
