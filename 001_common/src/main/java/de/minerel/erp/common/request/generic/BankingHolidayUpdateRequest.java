package de.minerel.erp.common.request.generic;

/**
 * Request body for creating or changing a banking holiday.
 */
public class BankingHolidayUpdateRequest extends BankingHolidayModificationItem {

}
