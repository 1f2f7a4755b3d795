/*
 * Turns attendance entities into response objects, applies incoming attendance updates to existing
 * entities, and builds filtered autocomplete lists of payroll months. The single-attendance map
 * fills a response from the attendance, its payroll month's user, its squad leader and its default
 * values, and takes the release and bad-weather flags from functions the caller passes in. The
 * list overload maps each attendance that way and sorts the results by day of month. merge runs
 * mergeAttendanceUpdateItem on each bucket, keeps only the attendances that changed, and passes
 * them together to the standard calculator before wrapping them in a MergedBucket.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateItem;
import de.minerel.erp.common.response.employee.attendance.AttendanceCommon;
import de.minerel.erp.common.response.employee.attendance.AttendancesListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthAutocompleteItemCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthAutocompleteItemListCommon;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.attendance.AttendanceCalculators;
import de.minerel.erp.service.service.handler.StandardPersistenceHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AttendanceMapper {

    /**
     * merge uses the standard calculator from this set to recalculate the changed attendances as
     * one batch.
     */
    private final AttendanceCalculators attendanceCalculators;

    /**
     * Each attendance that mergeAttendanceUpdateItem actually changes is passed to updated() here.
     */
    private final StandardPersistenceHelper standardPersistenceHelper;

    //region case Attendance to AttendanceCommon
    @Nonnull
    public AttendanceCommon map(@NonNull final Attendance attendance,
                                @NonNull final Function<User, Boolean> fnUserReleased,
                                @NonNull final Function<Attendance, Boolean> fnBadWeatherDisabled
    ) {

        final AttendanceCommon common = new AttendanceCommon();
        // BaseMapper.map runs before the explicit setters below, so those setters win for any
        // field that both write.
        BaseMapper.map(attendance, common);

        common.setId(attendance.getId());
        common.setReferenceId(attendance.getReferenceId());

        // The user fields stay unset when the payroll month or its user is null. trimToEmpty turns
        // a null full name into an empty string.
        final PayrollMonth payrollMonth = attendance.getPayrollMonth();
        if (null != payrollMonth) {
            final User user = payrollMonth.getUser();

            if (null != user) {
                common.setUserId(user.getId());
                common.setUserPersonalNumber(user.getPersonalNumber());
                common.setUserName(StringUtils.trimToEmpty(user.getFullName()));
            }
        }

        final User squadLeader = attendance.getSquadLeader();

        if (null != squadLeader) {
            common.setSquadLeaderId(squadLeader.getId());
            common.setSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
            common.setSquadLeaderName(StringUtils.trimToEmpty(squadLeader.getFullName()));
            // fnUserReleased is called only when a squad leader exists. Without one, the release
            // flag keeps the response's initial value.
            common.setFlagSquadLeaderHasReleased(fnUserReleased.apply(squadLeader));
        }

        // Null enum values fall back to UNKNOWN here and to NONE for both employee day types. This
        // way the response always gets an enum name and never null.
        final EDayType dayType = ObjectUtils.firstNonNull(attendance.getDayType(), EDayType.UNKNOWN);
        common.setDayType(dayType.name());

        final EAttendanceDayType attendanceDayType = ObjectUtils.firstNonNull(
                attendance.getEmployeeDayType(),
                EAttendanceDayType.NONE
        );
        common.setAttendanceDayType(attendanceDayType.name());

        common.setDate(attendance.getDate());
        common.setWeek(attendance.getWeek());
        common.setYear(attendance.getYear());
        common.setMonth(attendance.getMonth());
        common.setDayOfMonth(attendance.getDayOfMonth());

        final EDay day = attendance.getDay();
        // The day has no fallback, unlike the other enums, so a null day throws a
        // NullPointerException on name().
        common.setDay(day.name());

        common.setWorkStart(attendance.getWorkStart());
        common.setWorkEnd(attendance.getWorkEnd());
        common.setWorkDuration(attendance.getWorkDuration());
        common.setBreakDuration(attendance.getBreakDuration());
        common.setBadWeatherDuration(attendance.getBadWeatherDuration());
        common.setContractualWorkTimeDuration(attendance.getContractualWorkTimeDuration());
        common.setConstructionSite(attendance.getConstructionSite());
        common.setRemarks(attendance.getRemarks());
        common.setCostBearer(attendance.getCostBearer());

        final EAttendanceDayType defaultAttendanceDayType = ObjectUtils.firstNonNull(
                attendance.getDefaultEmployeeDayType(),
                EAttendanceDayType.NONE
        );
        common.setDefaultAttendanceDayType(defaultAttendanceDayType.name());
        common.setDefaultWorkStart(attendance.getDefaultWorkStart());
        common.setDefaultWorkEnd(attendance.getDefaultWorkEnd());
        common.setDefaultWorkDuration(attendance.getDefaultWorkDuration());
        common.setDefaultBreakDuration(attendance.getDefaultBreakDuration());

        final User defaultSquadLeader = attendance.getDefaultSquadLeader();
        if (null != defaultSquadLeader) {
            common.setDefaultSquadLeaderId(defaultSquadLeader.getId());
            common.setDefaultSquadLeaderPersonalNumber(defaultSquadLeader.getPersonalNumber());
            common.setDefaultSquadLeaderName(StringUtils.trimToEmpty(defaultSquadLeader.getFullName()));
        }

        // The Boolean result is auto-unboxed into a primitive, so a function that returns null
        // throws a NullPointerException here.
        final boolean flagBadWeatherDisabled = fnBadWeatherDisabled.apply(attendance);
        common.setFlagBadWeatherDisabled(flagBadWeatherDisabled);


        return common;
    }

    public @Nonnull AttendancesListCommon map(
            @NonNull final Iterable<Attendance> attendances,
            @NonNull final Function<User, Boolean> fnUserReleased,
            @NonNull final Function<Attendance, Boolean> fnBadWeatherDisabled) {

        // The map step neither drops nor adds elements, so this count equals the number of mapped
        // items.
        final int size = Iterables.size(attendances);

        // Sorting uses only the day of month. For example, inputs dated the 15th, 2nd and 9th come
        // out as 2, 9, 15. Entries from different months that share a day end up next to each
        // other.
        final List<AttendanceCommon> itemsCommon = IterableHelper.stream(attendances)
                                                                 .map(item -> map(item, fnUserReleased, fnBadWeatherDisabled))
                                                                 .sorted(Comparator.comparingInt(AttendanceCommon::getDayOfMonth))
                                                                 .collect(ImmutableList.toImmutableList());

        return new AttendancesListCommon(size, itemsCommon);
    }
    //endregion

    //region case AttendanceUpdateBucket to Attendance
    public @Nonnull MergedBucket<Attendance> merge(@NonNull final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets) {
        // Only attendances that mergeAttendanceUpdateItem reports as changed are collected here.
        // Unchanged ones are left out entirely.
        final ImmutableList.Builder<Attendance> updatedBuilder = ImmutableList.builder();

        for (final AttendanceUpdateBucket attendanceUpdateBucket : attendanceUpdateBuckets) {
            final Optional<Attendance> update = this.mergeAttendanceUpdateItem(attendanceUpdateBucket);

            update.ifPresent(updatedBuilder::add);
        }

        final List<Attendance> attendanceMerged = updatedBuilder.build();

        // The calculator runs once, after all merges, so it works on the final values of every
        // changed attendance. If nothing changed, it receives an empty list.
        this.attendanceCalculators
                .standard()
                .calculateAndApply(attendanceMerged);

        // Only the middle slot of the bucket is filled, with the changed attendances. The other
        // two slots are always empty lists.
        return MergedBucket.of(ImmutableList.of(), attendanceMerged, ImmutableList.of());
    }

    /**
     * <p>
     * Applies the given {@link AttendanceUpdateItem} to the desired {@link Attendance}
     * </p>
     */
    public @Nonnull Optional<Attendance> mergeAttendanceUpdateItem(@NonNull final AttendanceUpdateBucket attendanceUpdateBucket) {

        final Attendance attendance = attendanceUpdateBucket.getAttendance();
        final AttendanceUpdateItem updateItem = attendanceUpdateBucket.getAttendanceUpdateItem();
        final User squadLeader = attendanceUpdateBucket.getSquadLeader();
        final EAttendanceOrigin origin = attendanceUpdateBucket.getOrigin();
        final EAttendanceDayType employeeDayType = attendanceUpdateBucket.getAttendanceDayType();

        // The results are combined with |= rather than ||. Boolean |= always evaluates its right
        // side, so every field is merged even after an earlier field has already reported a
        // change.
        boolean changed = false;

        // UNKNOWN in the bucket means the stored employee day type is left untouched. Any other
        // value is compared with the stored one and written if it differs.
        if (EAttendanceDayType.UNKNOWN != employeeDayType) {
            changed |= BaseMapper.mergeIfDifferent(attendance::getEmployeeDayType, () -> employeeDayType, attendance::setEmployeeDayType);
        }

        // Unlike the day type, the squad leader has no value that skips the merge; the bucket's
        // squad leader is always compared with the stored one.
        changed |= BaseMapper.mergeIfDifferent(attendance::getSquadLeader, () -> squadLeader, attendance::setSquadLeader);
        changed |= BaseMapper.mergeIfDifferent(attendance::getWorkStart, updateItem::getWorkStart, attendance::setWorkStart);
        changed |= BaseMapper.mergeIfDifferent(attendance::getWorkEnd, updateItem::getWorkEnd, attendance::setWorkEnd);
        changed |= BaseMapper.mergeIfDifferent(attendance::getBreakDuration, updateItem::getBreakDuration, attendance::setBreakDuration);
        changed |= BaseMapper.mergeIfDifferent(attendance::getConstructionSite, updateItem::getConstructionSite, attendance::setConstructionSite);
        changed |= BaseMapper.mergeIfDifferent(attendance::getRemarks, updateItem::getRemarks, attendance::setRemarks);
        changed |= BaseMapper.mergeIfDifferent(attendance::getCostBearer, updateItem::getCostBearer, attendance::setCostBearer);

        // The origin is set and the persistence helper is notified only when at least one field
        // changed. An unchanged attendance returns empty and keeps its previous last origin.
        if (changed) {
            attendance.setLastOrigin(origin);
            this.standardPersistenceHelper.updated(attendance);
            return Optional.of(attendance);
        }

        return Optional.empty();
    }
    //endregion

    //region case PayrollMonth to PayrollMonthAutocomplete
    public @Nonnull PayrollMonthAutocompleteItemListCommon mapToPayrollMonthAutocomplete(
            @NonNull final Iterable<PayrollMonth> payrollMonths,
            @NonNull final String filterText
    ) {

        // The filter text is split on spaces, each part is trimmed, and empty parts are dropped.
        // Duplicates are then removed while keeping first-seen order. For example, "foo  bar foo"
        // yields the tokens foo and bar.
        final String[] tokens = ImmutableSet
                .copyOf(Splitter.on(" ").trimResults().omitEmptyStrings().splitToList(filterText))
                .toArray(String[]::new);

        // Blank filter text keeps every item. Otherwise an item is kept if its text contains any
        // one token, ignoring case. So the tokens ab and xy both match the text "Xylo" through xy.
        // The kept items are sorted by text.
        final List<PayrollMonthAutocompleteItemCommon> commons = IterableHelper.stream(payrollMonths)
                                                                              .map(this::mapToPayrollMonthAutocomplete)
                                                                              .filter(item -> StringUtils.isBlank(
                                                                                      filterText) || StringUtils.containsAnyIgnoreCase(
                                                                                      item.getText(),
                                                                                      tokens
                                                                              ))
                                                                              .sorted(Comparator.comparing(
                                                                                      PayrollMonthAutocompleteItemCommon::getText))
                                                                              .collect(ImmutableList.toImmutableList());

        // The count is taken after filtering, so it reflects only the items that matched.
        return new PayrollMonthAutocompleteItemListCommon(commons.size(), commons);
    }

    public @Nonnull PayrollMonthAutocompleteItemCommon mapToPayrollMonthAutocomplete(
            @NonNull final PayrollMonth payrollMonth
    ) {
        final User user = payrollMonth.getUser();
        // The text comes only from the payroll month's user. Two payroll months of the same user
        // therefore produce identical text and differ only by id.
        final String userAsString = UserHelper.asString(user);

        final PayrollMonthAutocompleteItemCommon common = new PayrollMonthAutocompleteItemCommon();
        common.setId(payrollMonth.getId());
        common.setText(userAsString);

        return common;
    }
    //endregion

}
