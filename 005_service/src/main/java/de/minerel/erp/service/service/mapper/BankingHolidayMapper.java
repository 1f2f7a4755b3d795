/*
 * Converts stored banking holidays into client DTOs, one at a time or per Spring Data page, and
 * writes update requests back onto an entity. The entity keeps its date as separate year, month
 * and day numbers. map assembles these into a LocalDate, and merge splits a request's LocalDate
 * back into them.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;

import de.minerel.erp.common.request.generic.BankingHolidayUpdateRequest;
import de.minerel.erp.common.response.generic.BankingHolidayCommon;
import de.minerel.erp.common.response.generic.BankingHolidayPageCommon;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EFederalState;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class BankingHolidayMapper {

    @Nonnull
    public BankingHolidayCommon map(@NonNull final BankingHoliday item) {

        final BankingHolidayCommon common = new BankingHolidayCommon();
        // BaseMapper.map runs first, and the fields below are set after it.
        BaseMapper.map(item, common);

        common.setId(item.getId());
        common.setName(item.getName());
        // A holiday with no federal state is reported as ALL, using the enum constant's name.
        final EFederalState federalState = MoreObjects.firstNonNull(item.getFederalState(), EFederalState.ALL);
        common.setFederalState(federalState.name());
        // Throws DateTimeException if the stored numbers do not form a valid date, such as day 31
        // in a 30-day month.
        final LocalDate localDate = LocalDate.of(item.getYear(), item.getMonth(), item.getDayOfMonth());
        common.setDate(localDate);
        common.setFlagEachYear(item.getFlagEachYear());
        common.setFlagHalfDay(item.getFlagHalfDay());

        return common;
    }

    @Nonnull
    public BankingHolidayPageCommon map(@NonNull final Page<BankingHoliday> page) {
        // Each page element goes through the single-item map. The lambda passes totalPages ahead
        // of totalElements to the page DTO constructor.
        return BaseMapper.map(page, this::map,
                (pageNumber, pageSize, totalElements, totalPages, items) ->
                        new BankingHolidayPageCommon(pageNumber, pageSize, totalPages, totalElements, items));
    }

    /**
     * Changes and returns the given entity. The federal state comes from the parameter, not from
     * the request.
     */
    @Nonnull
    public BankingHoliday merge(@NonNull final BankingHoliday bankingHoliday,
                                @NonNull final BankingHolidayUpdateRequest updateRequest,
                                @NonNull final EFederalState federalState) {

        // A null name becomes an empty string, and surrounding whitespace is removed.
        bankingHoliday.setName(StringUtils.trimToEmpty(updateRequest.getName()));
        bankingHoliday.setFederalState(federalState);
        final LocalDate date = updateRequest.getDate();

        // A null request date throws NullPointerException here, after the name and federal state
        // have already been written to the entity.
        final int day = date.getDayOfMonth();
        final int month = date.getMonthValue();
        final int year = date.getYear();

        bankingHoliday.setDayOfMonth(day);
        bankingHoliday.setMonth(month);
        bankingHoliday.setYear(year);

        // Both flags are copied straight from the request with no defaults.
        bankingHoliday.setFlagEachYear(updateRequest.getFlagEachYear());
        bankingHoliday.setFlagHalfDay(updateRequest.getFlagHalfDay());

        return bankingHoliday;
    }
}
