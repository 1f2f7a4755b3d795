/*
 * Serves payroll month requests. It finds or creates one payroll month per user and accounting
 * month, fills it with one generated attendance per calendar day, and applies edits, state
 * changes, prints and exports to it. Writes follow one path: request items become buckets,
 * validators check them, mappers merge them, wage calculators price the merged month, handlers
 * persist it, and attendance change events are published last. Responses carry a function that
 * tells which users already have a released month, and the mappers need it. Each banking holiday
 * change message re-syncs attendance day types from the previous month onward.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.employee.attendance.AttendanceListUpdateRequest;
import de.minerel.erp.common.request.employee.attendance.AttendanceModificationItem;
import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateItem;
import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateRequest;
import de.minerel.erp.common.request.employee.payroll.PayrollItemModificationItem;
import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.common.request.employee.payroll.PayrollMonthUpdateRequest;
import de.minerel.erp.common.response.employee.attendance.AttendanceCommon;
import de.minerel.erp.common.response.employee.attendance.AttendancesListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthAutocompleteItemListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthPageCommon;
import de.minerel.erp.common.response.employee.payroll.WagesAssignedToPayrollCommon;
import de.minerel.erp.common.response.employee.wagedistribution.StageWageListCommon;
import de.minerel.erp.common.response.generic.PayrollItemTypePageCommon;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.DateRange;
import de.minerel.erp.service.helper.DurationHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.PayrollMonthHelper;
import de.minerel.erp.service.model.exception.request.EntityAccessRestrictionException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.exception.request.ValueRangeException;
import de.minerel.erp.service.model.exception.response.PDFGenerationException;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.EYearMonthDateRange;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.bankingholiday.BankingHolidayChangeMessage;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.dashboard.IReportCountStringLong;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceResetBucket;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthBusinessUnitStatistic;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthLaborUnionContractStatistic;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthResetBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollStateChangeBucket;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.eventbus.AttendanceChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.fieldname.SimpleFieldName;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.payroll.EPayrollPrintTemplate;
import de.minerel.erp.service.model.internal.payroll.IAggregatedPayrollUser;
import de.minerel.erp.service.model.internal.payroll.PayrollItemTypeFilter;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthFilter;
import de.minerel.erp.service.model.internal.payroll.ProjectBasedWageIncentiveWageItem;
import de.minerel.erp.service.model.internal.payroll.ProjectBasedWageReportBucket;
import de.minerel.erp.service.model.internal.payroll.WagesExport;
import de.minerel.erp.service.model.internal.payroll.WagesExportPaidWageItem;
import de.minerel.erp.service.model.internal.payroll.WagesExportStageWageItem;
import de.minerel.erp.service.model.internal.print.attendances.CostCenterAttendancePrintBucket;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementStandardPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportInfo;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintAggregationRow;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintStandardRow;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintInfo;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintStandardRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendance;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendanceInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportAuxiliaryPrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportIncentivePrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportSquadLeaderPrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipItemPrintRow;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthSnapShot;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthSnapShotItem;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EFederalState;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.attendance.AttendanceGenerator;
import de.minerel.erp.service.service.calculator.wagetype.AttendanceDurationAggregators;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;
import de.minerel.erp.service.service.calculator.wagetype.WageTypeCalculators;
import de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper;
import de.minerel.erp.service.service.handler.AttendanceHandler;
import de.minerel.erp.service.service.handler.BankingHolidayHandler;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.LaborUnionContractHandler;
import de.minerel.erp.service.service.handler.PayrollItemTypeHandler;
import de.minerel.erp.service.service.handler.PayrollMonthHandler;
import de.minerel.erp.service.service.handler.PayrollMonthItemHandler;
import de.minerel.erp.service.service.handler.PayrollMonthSnapShotHandler;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.handler.WageAccountHandler;
import de.minerel.erp.service.service.mapper.AttendanceMapper;
import de.minerel.erp.service.service.mapper.AttendancePrintMapper;
import de.minerel.erp.service.service.mapper.PayrollItemTypeMapper;
import de.minerel.erp.service.service.mapper.PayrollMonthItemMapper;
import de.minerel.erp.service.service.mapper.PayrollMonthMapper;
import de.minerel.erp.service.service.mapper.PayrollPrintMapper;
import de.minerel.erp.service.service.route.PayrollMonthRoute;
import de.minerel.erp.service.service.route.PdfRoute;
import de.minerel.erp.service.service.route.SBSRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.PayrollMonthHelperService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.xls.PayrollMonthSnapShotXlsExportService;
import de.minerel.erp.service.service.service.xls.ProjectWageReportXlsExportService;
import de.minerel.erp.service.service.validator.Validator;
import de.minerel.erp.service.service.validator.Validators;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Streams.stream;
import static de.minerel.erp.service.model.internal.EYearMonthDateRange.EQ;
import static de.minerel.erp.service.model.internal.EYearMonthDateRange.LE;
import static de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType.DETAIL_GROUPED;
import static de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType.DETAIL_UNGROUPED;
import static de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType.STANDARD;
import static de.minerel.erp.service.model.internal.fieldname.EField.PRINT_TEMPLATE;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_ATTENDANCE_BY_CC_PDF;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_ATTENDANCE_PDF;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_BAD_WEATHER_BY_CC_PDF;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_REPORT_PDF;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_SLIPS_AS_PDF;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_SLIPS_AS_ZIP;
import static de.minerel.erp.service.model.internal.payroll.EExportFileName.PAYROLL_SLIP_PDF;
import static de.minerel.erp.service.model.internal.print.EPrintFontSize.DEFAULT;
import static de.minerel.erp.service.model.internal.print.EPrintFontSize.SMALLER;
import static de.minerel.erp.service.model.internal.print.EPrintFontSize.SMALLEST;
import static de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin.PAYROLL_MONTH;
import static de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState.RELEASED;
import static de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState.TEMPORARY;
import static de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState.UNRELEASED;
import static java.lang.Boolean.FALSE;
import static java.lang.String.format;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

/**
 * Lombok builds one constructor over every instance field, including the non-final event
 * publisher, and Spring injects all collaborators through it. Implementing ApplicationListener
 * registers the service for banking holiday change messages, and onApplicationEvent answers each
 * one with a full refresh. No instance field is written after construction. Concurrent requests
 * therefore share only the injected collaborators and the static constants.
 */
@SuppressWarnings("UnstableApiUsage")
@Log4j2
@Service
@AllArgsConstructor
public class PayrollMonthRouteImpl implements PayrollMonthRoute, ApplicationListener<BankingHolidayChangeMessage> {

    /**
     * Joins ids with commas and drops nulls. It is used only to list ids that a lookup did not
     * find, inside ResourceNotFoundException messages. For missing ids 4 and 9 the text reads 4,9,
     * in the iteration order of the set difference, which is not sorted.
     */
    public static final Joiner ID_JOINER = Joiner.on(",").skipNulls();
    /**
     * Lowest year that yearMonth accepts. The upper bound there is the current calendar year plus
     * one, so the accepted span widens each new year while this lower end stays fixed.
     */
    public final static int MIN_ALLOWED_YEAR = 2000;
    /**
     * Number of months before the current month from which on banking holiday changes get applied to attendances
     */
    public final static int BANKING_HOLIDAY_REFRESH_MINUS_MONTHS = 1;
    /**
     * Formats a year and month as a four-digit year, a hyphen and a two-digit month, so month 3
     * prints as 03. It supplies the time part of single payroll PDF file names and the title and
     * subject of the merged PDF.
     */
    private final static DateTimeFormatter YEAR_MONTH_YYYY_MM_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM");
    /**
     * Editing attendances in regards to bad weather report is disabled
     * a) if the last origin isn't Bad Weather
     * b) if the payroll month is released
     * c) if the accounting month is already over
     */
    public final static Function<Attendance, Boolean> BAD_WEATHER_EDITING_DISABLED_FN = attendance -> {
        // Reads the attendance's payroll month without a null check. Every attendance passed to
        // this function must therefore be linked to a payroll month that has an accounting month
        // set. Any one of the three conditions is enough to disable editing.
        final PayrollMonth payrollMonth = attendance.getPayrollMonth();
        final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
        final EAttendanceOrigin lastOrigin = attendance.getLastOrigin();
        final YearMonth thisMonth = YearMonth.now();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        // A null last origin does not count as post-editing. Only an origin that is set and
        // differs from BAD_WEATHER does.
        final boolean postEdit = null != lastOrigin && EAttendanceOrigin.BAD_WEATHER != lastOrigin;  // a)
        final boolean released = null != payrollMonthState && EPayrollMonthState.RELEASED == payrollMonthState;  // b)
        // Uses the system clock, so the same attendance becomes locked on the first day after its
        // accounting month ends. For an accounting month equal to the current month tooLate is
        // false; for the month before, it is true.
        final boolean tooLate = thisMonth.isAfter(accountingMonth);  // c)
        return tooLate || postEdit || released;
    };
    /**
     * Selects payroll month items for the project based wage export. An item with no type, or
     * whose type has a null or false export flag, is left out. projectBasedWageExportAsXLS passes
     * this predicate to the handler when it fetches auxiliary wages.
     */
    public static final Predicate<PayrollMonthItem> FN_PAYROLL_MONTH_AUXILIARY_WAGE_INCLUDE_IN_REPORT = item -> {
        final PayrollItemType payrollItemType = item.getPayrollItemType();

        return null != payrollItemType && Boolean.TRUE == payrollItemType.getFlagProjectBasedWageExportInclude();
    };
    private final CompanyConfig companyConfig;
    private final EntityFactory entityFactory;
    private final AttendanceHandler attendanceHandler;
    /**
     * Attendance mapper. Besides mapping attendances to responses, it merges attendance update
     * buckets and builds the bad weather autocomplete list.
     */
    private final AttendanceMapper mapper;
    private final BankingHolidayHandler bankingHolidayHandler;
    private final LaborUnionContractHandler laborUnionContractHandler;
    private final PayrollItemTypeHandler payrollItemTypeHandler;
    private final PayrollMonthHandler payrollMonthHandler;
    private final PayrollMonthItemHandler payrollMonthItemHandler;
    private final PayrollMonthSnapShotHandler payrollMonthSnapShotHandler;
    private final PayrollMonthSnapShotXlsExportService payrollMonthSnapShotXlsExportService;
    private final ProjectWageReportXlsExportService projectWageReportXlsExportService;
    private final StageHandler stageHandler;
    private final WageAccountHandler wageAccountHandler;
    private final MessageService messageService;
    private final ProjectHandler projectHandler;
    private final UserHandler userHandler;
    private final UserService userService;
    private final AttendancePrintMapper attendancePrintMapper;
    private final PayrollItemTypeMapper payrollItemTypeMapper;
    private final PayrollMonthMapper payrollMonthMapper;
    private final PayrollMonthItemMapper payrollMonthItemMapper;
    /**
     * Turns wage calculation results and payroll month items into the rows of the slip and report
     * PDFs.
     */
    private final PayrollPrintMapper printMapper;
    private final AttendanceDurationAggregators attendanceDurationAggregators;
    private final WageTypeCalculators wageTypeCalculators;
    private final PayrollMonthHelperService payrollMonthHelperService;
    private final AttendanceGenerator attendanceGenerator;
    private final DateTimeHelperService dateTimeHelperService;
    private final PDFHelperService pdfHelperService;
    private final PdfRoute pdfRoute;
    private final SBSRoute sbsRoute;
    private final Validators validators;
    private final ConfigurationCompanyHandler configurationCompanyHandler;
    /**
     * Not final, yet set once by the generated constructor. emitAttendanceUpdates publishes all
     * attendance change events through it.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Fallback result of the two print methods. It is returned only when their switch statement
     * has no case for the looked-up template, so control runs past the switch.
     */
    public static final Pair<String, byte[]> EMPTY = Pair.of("", new byte[0]);
    private static final CharMatcher ALLOWED_FILE_NAME = CharMatcher.inRange('a', 'z')
            .or(CharMatcher.inRange('A', 'Z'))
            .or(CharMatcher.inRange('0', '9'));
    private static final CharMatcher ALLOWED_FILE_NAME__NEGATION = ALLOWED_FILE_NAME.negate();
    /**
     * Months 1 to 12, both inclusive. yearMonth checks the month against it only after the year
     * has passed.
     */
    private static final Range<Integer> MONTH_RANGE = Range.closed(1, 12);

    /**
     * Derives the accounting month from the attendance date rather than from its payroll month. It
     * builds the released-state function from this single attendance and no payroll month items.
     * The bad weather flag passed to the mapper is false for every attendance, and an unknown id
     * fails in byIdFailing.
     */
    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public AttendanceCommon attendanceById(final long id) {
        final Attendance attendance = this.attendanceHandler.byIdFailing(id);
        final YearMonth accountingMonth = YearMonth.from(attendance.getDate());
        final Function<User, Boolean> userReleasedFn = PayrollMonthHelper.usersInReleasedStateFn(accountingMonth, ImmutableList.of(attendance), ImmutableList.of(), this.payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);
        return this.mapper.map(attendance, userReleasedFn, x -> false);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public StageWageListCommon listQuotationWages(final long id, @NonNull final String operation, final boolean hideZero) {
        // Reads an existing payroll month and fails if the id is unknown. Callers who are neither
        // its user nor hold the all-users privilege are rejected before any stage wage is
        // computed.
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);
        // check permission
        this.checkPermissionToAccess(payrollMonth);

        final Iterable<StageWage> quotationWages = this.getQuotationWages(payrollMonth, operation, hideZero);
        return this.payrollMonthMapper.mapStageWages(quotationWages);
    }

    @Override
    @Transactional
    @Nonnull
    public StageWageListCommon listQuotationWages(@NonNull final EAttendanceOrigin origin, final long userId, final int year, final int month, @NonNull final String operation, final boolean hideZero) {
        // Runs in a writing transaction because getOrCreatePayrollMonth may save a new month or
        // reset a temporary one. The permission check needs the month's user, so it can only run
        // after that step.
        final PayrollMonth payrollMonth = this.getOrCreatePayrollMonth(origin, userId, year, month);
        // check permission
        this.checkPermissionToAccess(payrollMonth);

        final Iterable<StageWage> quotationWages = this.getQuotationWages(payrollMonth, operation, hideZero);
        return this.payrollMonthMapper.mapStageWages(quotationWages);
    }

    @Nonnull
    private Iterable<StageWage> getQuotationWages(@NonNull final PayrollMonth payrollMonth, @NonNull final String operation, final boolean hideZero) {
        // An operation text that names no known range falls back to LE. An unknown operation
        // therefore yields the same stage wages as LE, and hideZero is passed through unchanged.
        final EYearMonthDateRange yearMonthDateRange = EYearMonthDateRange.lookup(operation, EYearMonthDateRange.LE);
        return this.payrollMonthHelperService.determineStageWages(payrollMonth, yearMonthDateRange, hideZero);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public PayrollItemTypePageCommon availablePayrollItemTypes(final int page, final int size, final boolean all, final long payrollMonthId) {
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(payrollMonthId);
        final User user = payrollMonth.getUser();
        final LocalDate accountingMonth = payrollMonth.getAccountingMonth();

        // Collects zero or one labor union contract. The list stays empty when the user has no
        // employee contract current in the accounting month, or when that contract has no union
        // contract. The filter receives the list either way.
        final Optional<EmployeeContract> employeeContractCandidate = EmployeeHelper.currentEmployeeContractNotFailing(user, accountingMonth);
        final Builder<LaborUnionContract> laborUnionContractsBuilder = ImmutableList.builder();
        if (employeeContractCandidate.isPresent()) {
            final EmployeeContract employeeContract = employeeContractCandidate.get();
            final LaborUnionContract laborUnionContract = employeeContract.getLaborUnionContract();
            if (null != laborUnionContract) {
                laborUnionContractsBuilder.add(laborUnionContract);
            }
        }
        final Iterable<LaborUnionContract> laborUnionContracts = laborUnionContractsBuilder.build();


        // Page, size and the all flag go into the filter together with the contracts found above.
        // The handler's page of item types is mapped straight to the response, with no permission
        // check on the payroll month.
        final PayrollItemTypeFilter payrollItemTypeFilter = PayrollItemTypeFilter.of(page, size, all, laborUnionContracts);
        return this.payrollItemTypeMapper.map(this.payrollItemTypeHandler.all(payrollItemTypeFilter));
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    @Deprecated
    public PayrollMonthItemListCommon incentiveWagesAssignedToPayroll(final long id) {
        // Deprecated variant that returns only incentive wages. Null results from the month or the
        // handler are replaced by empty collections before the released-state function is built
        // from them, so the mapper never receives null lists.
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);
        this.checkPermissionToAccess(payrollMonth);

        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        final Iterable<Attendance> attendances = firstNonNull(payrollMonth.getAttendances(), ImmutableSet.of());
        final Iterable<PayrollMonthItem> payrollMonthItems = firstNonNull(this.payrollMonthItemHandler.incentiveWagesAssignedToPayroll(user, accountingMonth), ImmutableList.of());
        final Function<User, Boolean> fn = PayrollMonthHelper.usersInReleasedStateFn(accountingMonth, attendances, payrollMonthItems, this.payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);
        return this.payrollMonthItemMapper.mapPayrollMonthItems(payrollMonthItems, fn);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public WagesAssignedToPayrollCommon wagesAssignedToPayroll(final long id) {
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);
        this.checkPermissionToAccess(payrollMonth);

        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        // The incentive sum combines three lists for this user and month: directly assigned
        // incentive wages, routed incentive wages and wage account items. Squad leader attendances
        // are loaded too and passed to the mapper next to the two directly assigned lists.
        final Iterable<PayrollMonthItem> incentiveWagesAssignedToPayroll = this.payrollMonthItemHandler.incentiveWagesAssignedToPayroll(user, accountingMonth);
        final Iterable<PayrollMonthItem> wageAccountAssignedToPayroll = this.payrollMonthItemHandler.wageAccountAssignedToPayroll(user, accountingMonth);
        final Iterable<PayrollMonthItem> routedIncentiveWagesAssignedToPayroll = this.payrollMonthItemHandler.routedIncentiveWagesAssignedToPayroll(user, accountingMonth);
        final Iterable<Attendance> squadLeaderAttendancesAssignedToPayroll = this.attendanceHandler.findSquadLeaderAttendances(payrollMonth);
        final BigDecimal incentiveWageSum = WageCalculatorHelper.incentiveWageSum(incentiveWagesAssignedToPayroll, routedIncentiveWagesAssignedToPayroll, wageAccountAssignedToPayroll);

        final Iterable<PayrollItemType> allPayrollItemTypes = this.payrollItemTypeHandler.relevantUnique(payrollMonth.getLaborUnionContract());
        // Runs every wage type calculator over the month, using the unique item types of the labor
        // union contract stored on the month. The stream then keeps only results whose wage
        // calculation is STANDARD_WAGE.
        final Iterable<WageTypeCalculationResult> calculate = this.wageTypeCalculators.calculate(payrollMonth, allPayrollItemTypes);
        final ImmutableList<WageTypeCalculationResult> collect = Streams.stream(calculate)
                .filter(item -> EWageType.STANDARD_WAGE == item.getWageCalculation())
                .collect(ImmutableList.toImmutableList());
        // Only the first STANDARD_WAGE result counts. With no such result, or with a null value in
        // it, the calculated sum becomes zero. The mapper's released function returns true for
        // every user.
        final BigDecimal calculatedWageSum = collect.isEmpty() ? BigDecimal.ZERO : collect.get(0).getValue();
        final BigDecimal wageCalculatedSum = firstNonNull(calculatedWageSum, BigDecimal.ZERO);

        // return as DTO
        return this.payrollMonthItemMapper.mapWagesAssignedToPayroll(incentiveWageSum, wageCalculatedSum, incentiveWagesAssignedToPayroll, wageAccountAssignedToPayroll, squadLeaderAttendancesAssignedToPayroll, x -> true);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public AttendancesListCommon attendancesByTypeAndYearAndMonth(@NonNull final String type, final int year, final int month) {
        // An unknown type name fails here, before yearMonth range-checks the year and month.
        final EAttendanceDayType attendanceDayType = EAttendanceDayType.lookupFailing(type);
        final YearMonth accountingMonth = yearMonth(year, month);
        // Both ends are inclusive, from the first to the last day of the month. Month 2 of a leap
        // year therefore includes the 29th.
        final Range<LocalDate> dateRange = dateRange(accountingMonth);
        final Iterable<Attendance> attendances = this.attendanceHandler.findByTypeAndDateIsBetween(attendanceDayType, dateRange);

        // Built from the attendances alone, with no payroll month items. The bad weather function
        // passed next reads each attendance's payroll month, so every attendance of this type in
        // the range must have one.
        final Function<User, Boolean> released = this.usersInReleasedStateFn(accountingMonth, attendances);
        return this.mapper.map(attendances, released, BAD_WEATHER_EDITING_DISABLED_FN);
    }

    @Override
    @Transactional
    @Nonnull
    public AttendancesListCommon attendancesByUserIdAndYearAndMonth(@NonNull final EAttendanceOrigin origin, final long userId, final int year, final int month) {
        // May create the month, or reset a temporary one, before its attendances are read. The
        // released-state function is then built from this month's own attendances and items, with
        // null lists read as empty.
        final PayrollMonth payrollMonth = this.getOrCreatePayrollMonth(origin, userId, year, month);
        final List<Attendance> attendances = firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
        final Function<User, Boolean> releasedStateFn = this.usersInReleasedStateFn(payrollMonth);

        return this.mapper.map(attendances, releasedStateFn, x -> false);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public AttendancesListCommon attendancesById(final long id) {
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);
        final List<Attendance> attendances = firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
        // Both mapper functions return false for every element. No user is reported as released,
        // and no attendance as locked for bad weather editing.
        return this.mapper.map(attendances, x -> false, x -> false);
    }

    @Transactional
    @Nonnull
    @Override
    public AttendancesListCommon update(@Nonnull final AttendanceListUpdateRequest attendanceListUpdateRequest) {
        final List<AttendanceUpdateItem> attendanceUpdateItems = attendanceListUpdateRequest.getItems();
        // Every item is bucketed with origin PAYROLL_MONTH, whatever origin the attendance had
        // before. Unknown attendance ids or squad leader ids fail inside buckets, before anything
        // is merged.
        final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets = this.buckets(EAttendanceOrigin.PAYROLL_MONTH, attendanceUpdateItems);
        final MergedBucket<Attendance> attendanceMergedBucket = this.mapper.merge(attendanceUpdateBuckets);

        final Iterable<Attendance> attendancesUpdated = attendanceMergedBucket.getUpdated();
        // Only the attendances the merge reports as updated are saved. Events go out after the
        // save, so listeners see persisted data. The response lists the saved attendances with
        // both flags false.
        final Iterable<Attendance> attendanceUpdated = this.attendanceHandler.update(attendancesUpdated);
        this.emitAttendanceUpdates(attendanceMergedBucket);

        return this.mapper.map(attendanceUpdated, item -> false, x -> false);
    }

    @Transactional
    @Nonnull
    @Override
    public PayrollMonthCommon update(final long id, @NonNull final PayrollMonthUpdateRequest request) {

        // Building the bucket loads the month and resolves every referenced attendance, item, item
        // type, user, stage and project. A missing reference fails with a not-found error before
        // any validator runs.
        final PayrollMonthUpdateBucket payrollMonthUpdateBucket = this.bucket(id, request);

        this.checkPermissionToAccess(payrollMonthUpdateBucket.getPayrollMonth());

        // validate bucket with many validators
        this.validators.payrollMonthUpdate(payrollMonthUpdateBucket)
                .beforeMerge()
                .validate();

        // map data to payroll month (new state)
        final Pair<PayrollMonth, MergedBucket<Attendance>> mergeResult = this.payrollMonthMapper.merge(payrollMonthUpdateBucket);
        // The left side of the merge is the month in its new state. The right side holds the
        // attendance changes, which are published only after the month and the wage account are
        // saved.
        final PayrollMonth payrollMonthMerged = mergeResult.getLeft();

        // calculate wage before saving
        final Iterable<PayrollItemType> allPayrollItemTypes = this.payrollItemTypeHandler.relevantUnique(payrollMonthUpdateBucket.getLaborUnionContract());
        // The wage is computed on the merged state, so currentWage reflects the new attendances
        // and items. The item types come from the contract held in the bucket, which is the one
        // current for the user in the accounting month, not the one stored on the month.
        final BigDecimal summarizedWage = this.wageTypeCalculators.summarizedWage(payrollMonthMerged, allPayrollItemTypes);

        // save payroll month
        payrollMonthMerged.setCurrentWage(summarizedWage);
        final PayrollMonth payrollMonthUpdated = this.payrollMonthHandler.update(payrollMonthMerged, false);

        // at last save new wage account balance
        this.wageAccountHandler.update(payrollMonthUpdateBucket.getWageAccount(), true);

        // emit updates
        final MergedBucket<Attendance> attendanceMergedBucket = mergeResult.getRight();
        // Runs after both saves. If a save throws, no attendance change event is published for
        // this request.
        emitAttendanceUpdates(attendanceMergedBucket);

        // determine released state and return
        final Function<User, Boolean> fn = this.usersInReleasedStateFn(payrollMonthUpdated);
        // Built from the saved month, so the released state reflects the items and attendances as
        // stored.
        return this.payrollMonthMapper.map(payrollMonthUpdated, fn);
    }

    /**
     * Publishes one AttendanceChangeMessage per attendance in the merge's updated list, with this
     * service as source. Attendances outside that list produce no event.
     */
    private void emitAttendanceUpdates(@NonNull final MergedBucket<Attendance> attendanceMergedBucket) {
        final Iterable<Attendance> attendancesUpdated = attendanceMergedBucket.getUpdated();
        attendancesUpdated.forEach(item -> this.applicationEventPublisher.publishEvent(AttendanceChangeMessage.of(this, item)));
    }

    @Override
    @Transactional
    @Nonnull
    public AttendanceCommon update(@NonNull final EAttendanceOrigin origin, final long id, @NonNull final AttendanceUpdateRequest request) {
        // Wraps the single request in a one-element list so the list bucketing, validation and
        // merge code can be reused. The attendance is identified by the id inside the request.
        final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets = this.buckets(origin, ImmutableList.of(request));

        // run validators here
        this.validators.attendanceUpdate(attendanceUpdateBuckets)
                .beforeMerge()
                .validate();

        // merge buckets
        final MergedBucket<Attendance> attendanceMergedBucket = this.mapper.merge(attendanceUpdateBuckets);

        // get attendance
        final Iterable<Attendance> allAttendances = attendanceMergedBucket.all();
        // The merge must yield exactly one attendance. Zero, several, or a single null element all
        // end in the IllegalArgumentException below.
        if (1 == Iterables.size(allAttendances)) {
            final Attendance attendance = Iterables.get(allAttendances, 0);
            if (null != attendance) {
                // Read before the save and later used to build the released-state function for the
                // response. Events for the merged bucket go out after the save.
                final PayrollMonth payrollMonth = attendance.getPayrollMonth();
                final Attendance attendanceUpdated = this.attendanceHandler.update(attendance);
                this.emitAttendanceUpdates(attendanceMergedBucket);

                return this.mapper.map(attendanceUpdated, this.usersInReleasedStateFn(payrollMonth), BAD_WEATHER_EDITING_DISABLED_FN);
            }
        }
        throw new IllegalArgumentException("Attendance Update failed as there is no Attendance, which is impossible");
    }

    @Nonnull
    private Function<User, Boolean> usersInReleasedStateFn(@NonNull final PayrollMonth payrollMonth) {
        // Null attendance or item lists on the month are treated as empty, so the function can be
        // built for a freshly created month.
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final List<Attendance> attendances = firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
        final List<PayrollMonthItem> payrollMonthItems = firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());

        return this.usersInReleasedStateFn(accountingMonth, attendances, payrollMonthItems);
    }

    @Nonnull
    private Function<User, Boolean> usersInReleasedStateFn(@NonNull final YearMonth accountingMonth, @NonNull final Iterable<Attendance> attendances) {
        // Same as the three-argument form with no payroll month items. Only the attendances' users
        // are then taken into account.
        return this.usersInReleasedStateFn(accountingMonth, attendances, ImmutableList.of());
    }

    @Nonnull
    private Function<User, Boolean> usersInReleasedStateFn(@NonNull final YearMonth accountingMonth, @NonNull final Iterable<Attendance> attendances, @NonNull final Iterable<PayrollMonthItem> payrollMonthItems) {
        // All overloads end here. The helper receives the handler lookup of released months by
        // users and accounting month, so the answer depends on the data passed in together with
        // that lookup.
        return PayrollMonthHelper.usersInReleasedStateFn(accountingMonth, attendances, payrollMonthItems, this.payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> printPayrollMonth(final long id, @NonNull final String templateCandidate) {
        // validate print template input
        final EPayrollPrintTemplate printTemplateCandidate = EPayrollPrintTemplate.lookupFailing(templateCandidate);
        // The template is looked up before the try block. An unknown template name therefore fails
        // with the lookup's own exception, as do an unknown id and a failed permission check, and
        // none of them becomes a PDFGenerationException.
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);

        // check permission
        this.checkPermissionToAccess(payrollMonth);

        // Every exception inside is logged and rethrown as a PDFGenerationException. That includes
        // the IllegalArgumentException raised when the user has no wage group rate for the month.
        // The message carries the cause text, the id and the template.
        try {
            final LocalDate accountingMonth = payrollMonth.getAccountingMonth();
            final User user = payrollMonth.getUser();
            final Integer personalNumber = user.getPersonalNumber();
            // File names use xxx when the user has no personal number. The printed info uses an
            // empty string in that case.
            final String personalNumberString = (null != personalNumber) ? Integer.toString(personalNumber) : "xxx";
            final String timePart = YEAR_MONTH_YYYY_MM_FORMAT.format(accountingMonth);
            // Loaded before the switch, so a missing default company configuration fails every
            // template, UNKNOWN included.
            final ConfigurationCompany configurationCompany = this.configurationCompanyHandler.getDefaultFailing();

            switch (printTemplateCandidate) {
                case PAYSLIP -> {
                    // preparePrintSlip checks permission a second time. It throws when no wage
                    // group rate is current for the user in the month.
                    final Pair<PayrollMonthPrintConfiguration, PayrollMonthSlipInfo> printInformation = this.preparePrintSlip(payrollMonth);
                    final PayrollMonthPrintConfiguration payrollMonthPrintConfiguration = printInformation.getLeft();
                    final PayrollMonthSlipInfo payrollMonthSlipInfo = printInformation.getRight();
                    final byte[] buffer = this.pdfRoute.generatePDF(payrollMonthSlipInfo, payrollMonthPrintConfiguration, DEFAULT, configurationCompany);
                    // Marked as printed only after the PDF bytes exist, so a failed generation
                    // leaves the flag unchanged. Only the slip template sets this mark; reports
                    // and attendance sheets do not.
                    this.payrollMonthHandler.updateSlipPrinted(payrollMonth);
                    final String name = this.messageService.get(PAYROLL_SLIP_PDF, timePart, personalNumberString);
                    return Pair.of(name, buffer);
                }
                case REPORT -> {
                    final String name = this.messageService.get(PAYROLL_REPORT_PDF, timePart, personalNumberString);
                    final Pair<PayrollMonthPrintConfiguration, PayrollMonthReportInfo> printInformation = this.printReport(payrollMonth);
                    final PayrollMonthPrintConfiguration payrollMonthPrintConfiguration = printInformation.getLeft();
                    final PayrollMonthReportInfo payrollMonthReportInfo = printInformation.getRight();
                    // Reports and attendance sheets use the SMALLER font size, while slips use
                    // DEFAULT.
                    final byte[] buffer = this.pdfRoute.generatePDF(payrollMonthReportInfo, payrollMonthPrintConfiguration, SMALLER, configurationCompany);
                    return Pair.of(name, buffer);
                }
                // Both template names produce the same attendance sheet and the same file name.
                case ATTENDANCE, ATTENDANCES -> {
                    final String name = this.messageService.get(PAYROLL_ATTENDANCE_PDF, timePart, personalNumberString);
                    final Pair<PayrollMonthPrintConfiguration, PayrollMonthAttendanceInfo> printInformation = this.printAttendance(payrollMonth);
                    final PayrollMonthPrintConfiguration payrollMonthPrintConfiguration = printInformation.getLeft();
                    final PayrollMonthAttendanceInfo payrollMonthAttendanceInfo = printInformation.getRight();
                    final byte[] buffer = this.pdfRoute.generatePDF(payrollMonthAttendanceInfo, payrollMonthPrintConfiguration, SMALLER, configurationCompany);
                    return Pair.of(name, buffer);
                }
                // Thrown inside the try block, so callers receive it wrapped as a
                // PDFGenerationException.
                case UNKNOWN -> throw new IllegalArgumentException(String.format("Print Template Candidate: %s not known", templateCandidate));
            }
        } catch (final Exception e) {
            final String msg = String.format("Error generating PDF: %s for Payroll: %s and Template: %s", e.getMessage(), id, templateCandidate);
            log.error(msg, e);
            throw new PDFGenerationException(msg);
        }

        // Reached only when the looked-up template has no case above, such as BAD_WEATHER_REPORT,
        // which only printByCostCenter handles. The caller then gets an empty name and no bytes.
        return EMPTY;
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> printPayrollMonthsAsZIP(@NonNull final Iterable<Long> ids, @NonNull final String printTemplateCandidate) throws IOException {
        // execute batch printing
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole archive is built in memory, so its size grows with the number of ids and
        // templates printed.
        final ZipOutputStream zipOut = new ZipOutputStream(bos);

        for (final Long id : ids) {
            // Each id goes through the full single print, with its own permission check and, for
            // slips, the printed mark. A failure on any id stops the loop, and no archive is
            // returned. Marks already set for earlier ids are part of the same transaction.
            final Pair<String, byte[]> printResult = this.printPayrollMonth(id, printTemplateCandidate);
            final String fileName = printResult.getLeft();
            final byte[] bytes = printResult.getRight();

            // Entries are named by the generated file names. Two months that produce the same name
            // make ZipOutputStream reject the second entry as a duplicate; this happens, for
            // example, with two users without personal numbers in the same month. putNextEntry
            // closes the previous entry, so no explicit closeEntry is needed.
            final ZipEntry zipEntry = new ZipEntry(fileName);
            zipOut.putNextEntry(zipEntry);
            zipOut.write(bytes);
        }

        // Closing finishes the archive and writes its central directory. This has to happen before
        // the byte array is read, or the archive would be incomplete.
        zipOut.close();

        final byte[] zipBuffer = bos.toByteArray();
        // The archive name takes a timestamp from the helper service, not a month of the printed
        // payroll months.
        final String fileNameZIP = this.messageService.get(PAYROLL_SLIPS_AS_ZIP, this.dateTimeHelperService.timeStampForFile());
        return Pair.of(fileNameZIP, zipBuffer);
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> printPayrollMonthsAsPDF(@NonNull final Iterable<Long> ids, @NonNull final String printTemplateCandidate) throws IOException {
        // execute batch printing
        final String fileTimeStamp = YEAR_MONTH_YYYY_MM_FORMAT.format(YearMonth.now());
        final PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();

        // The title and subject use the current month from the system clock, not the accounting
        // months of the printed payroll months.
        final String title = String.format("Lohnkarten Monat: %s", fileTimeStamp);
        final String subject = String.format("Lohnkarten Monat: %s", fileTimeStamp);
        // try-with-resources closes the target document after it has been saved to the byte stream
        // and the result has been built.
        try (PDDocument document = this.pdfHelperService.document(title, subject)) {
            // The handler returns the ids sorted by name, so pages follow that order and not the
            // request order.
            final Iterable<Long> sortedIds = this.payrollMonthHandler.idsSortedByName(ids);

            for (final Long id : sortedIds) {
                final Pair<String, byte[]> printResult = this.printPayrollMonth(id, printTemplateCandidate);
                // Loader.loadPDF parses the bytes of each single print. An empty print result has
                // zero bytes and fails to load with an IOException. Each loaded document is
                // appended whole, in sorted order.
                final PDDocument pdDocument = Loader.loadPDF(printResult.getRight());
                pdfMergerUtility.appendDocument(document, pdDocument);
            }

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            final String fileName = this.messageService.get(PAYROLL_SLIPS_AS_PDF, this.dateTimeHelperService.timeStampForFile());
            return Pair.of(fileName, outputStream.toByteArray());
        }
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> printByCostCenter(@NonNull final String costCenter, @NonNull final String templateCandidate, final int year, final int month) {
        // define cost center filter
        final CostCenterFilter costCenterFilter = CostCenterFilter.from(trimToEmpty(costCenter));

        // validate print template input
        final Optional<EPayrollPrintTemplate> printTemplateCandidate = EPayrollPrintTemplate.lookup(templateCandidate);

        // if validation succeeds
        if (printTemplateCandidate.isPresent()) {
            // Only two templates produce output here. The other known constants, such as PAYSLIP,
            // REPORT and ATTENDANCES, match no case, and the method ends with EMPTY. UNKNOWN
            // throws and is wrapped below.
            final ConfigurationCompany configurationCompany = this.configurationCompanyHandler.getDefaultFailing();
            final EPayrollPrintTemplate ePayrollPrintTemplate = printTemplateCandidate.get();
            try {
                switch (ePayrollPrintTemplate) {
                    case ATTENDANCE -> {
                        // decode request
                        final YearMonth yearMonth = YearMonth.of(year, month);
                        // Year and month skip yearMonth's range check. YearMonth.of throws a
                        // DateTimeException for a month outside 1 to 12, and the catch block turns
                        // it into a PDFGenerationException.
                        final Pair<AttendanceReportPrintConfiguration, AttendanceReportInfo> printInformation = this.printAttendancesReport(yearMonth, costCenterFilter);

                        final AttendanceReportInfo info = printInformation.getRight();
                        final AttendanceReportPrintConfiguration configuration = printInformation.getLeft();

                        // calculate pdf with route
                        final byte[] buffer = this.pdfRoute.generatePDF(info, configuration, SMALLEST, configurationCompany);
                        // The file name uses the cost center text as passed in, before trimming,
                        // while the report itself uses the trimmed filter.
                        final String fileName = this.messageService.getDE(PAYROLL_ATTENDANCE_BY_CC_PDF, this.dateTimeHelperService.timeStampForFile(), costCenter);
                        return Pair.of(fileName, buffer);
                    }
                    case BAD_WEATHER_REPORT -> {
                        // decode request
                        final YearMonth yearMonth = YearMonth.of(year, month);
                        final Pair<BadWeatherReportPrintConfiguration, BadWeatherReportPrintInfo> printInformation = this.printBadWeatherReport(yearMonth, costCenterFilter);

                        final BadWeatherReportPrintInfo info = printInformation.getRight();
                        final BadWeatherReportPrintConfiguration configuration = printInformation.getLeft();

                        // calculate pdf with route
                        final byte[] buffer = this.pdfRoute.generatePDF(info, configuration, SMALLEST, configurationCompany);
                        final String fileName = this.messageService.getDE(PAYROLL_BAD_WEATHER_BY_CC_PDF, this.dateTimeHelperService.timeStampForFile(), costCenter);
                        return Pair.of(fileName, buffer);
                    }
                    case UNKNOWN -> throw new IllegalArgumentException(String.format("Print Template Candidate: %s not known", templateCandidate));
                }
            } catch (final Exception e) {
                // The message shows the filter object, so its text is that object's string form
                // and not the raw cost center.
                final String msg = String.format("Error generating PDF: %s for Business Unit Id: %s and Template: %s", e.getMessage(), costCenterFilter, templateCandidate);
                log.error(msg, e);
                throw new PDFGenerationException(msg);
            }
        } else {
            // Reached when the text names no template at all. throwEnumException builds the
            // validation exception with the print template field, the rejected text and the
            // allowed keys, and it is thrown here.
            throw Validator.throwEnumException(simpleFieldName(PRINT_TEMPLATE), templateCandidate, EPayrollPrintTemplate.class, EPayrollPrintTemplate::allowedKeys);
        }

        return EMPTY;
    }

    @Nonnull
    private Pair<AttendanceReportPrintConfiguration, AttendanceReportInfo> printAttendancesReport(@NonNull final YearMonth accountingMonth, @NonNull final CostCenterFilter stringSearchFilter) {
        // prepare
        final LocalDate referenceDate = accountingMonth.atDay(1);
        // Manager and cost center members are resolved as of the first day of the accounting
        // month.
        final Optional<User> managerCandidate = this.userHandler.currentManagerNotFailing(stringSearchFilter, referenceDate);
        final Iterable<User> users = this.userHandler.usersInCostCenter(stringSearchFilter, referenceDate);
        // Only months in state RELEASED become print buckets below. The aggregation rows apply the
        // same rule on their own.
        final Iterable<PayrollMonth> payrollMonthsInCostCenter = this.payrollMonthHandler.findByUserAndYearMonthNotFailing(users, accountingMonth);

        // build buckets from  payroll months
        final Iterable<CostCenterAttendancePrintBucket> costCenterAttendancePrintBuckets = Streams.stream(payrollMonthsInCostCenter)
                .filter(item -> Objects.equals(EPayrollMonthState.RELEASED, item.getPayrollMonthState()))
                .map(this::costCenterAttendancePrintBucket)
                .collect(ImmutableList.toImmutableList());

        // aggregation
        final Iterable<AttendanceReportPrintAggregationRow> additionalAggregationRows = this.attendanceReportAggregationRows(payrollMonthsInCostCenter);

        // map all rows / user attendances
        final Iterable<BankingHoliday> bankingHolidays = ImmutableList.of();
        // Rows are mapped with an empty banking holiday list, so no holidays reach this report.
        final Iterable<AttendanceReportPrintStandardRow> attendancePrintStandardRows = this.attendancePrintMapper.attendanceReportRows(accountingMonth, costCenterAttendancePrintBuckets, bankingHolidays);

        // compose configuration
        final User currentUser = this.userService.authenticatedUser();
        final long currentUserId = currentUser.getId();
        final String currentUserFullName = currentUser.getFullName();
        // Without a manager the report shows id 0 and an empty name.
        final long managerId = managerCandidate.map(User::getId).orElse(0L);
        final String managerFullName = managerCandidate.map(User::getFullName).orElse("");
        // The configuration carries the default header colour, no extra entries and today's date.
        // The currency comes from Locale.GERMANY, which is the euro.
        final AttendanceReportPrintConfiguration printConfiguration = AttendanceReportPrintConfiguration.of(MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR, ImmutableList.of(), DateTimeHelper.today());

        // print info
        final AttendanceReportInfo printInfo = AttendanceReportInfo.of(currentUserId, currentUserFullName, managerId, managerFullName, stringSearchFilter.getCostCenter(), Currency.getInstance(Locale.GERMANY), accountingMonth, attendancePrintStandardRows, additionalAggregationRows);
        return Pair.of(printConfiguration, printInfo);
    }

    @Nonnull
    private Iterable<AttendanceReportPrintAggregationRow> attendanceReportAggregationRows(@NonNull final Iterable<PayrollMonth> payrollMonths) {
        // get all payroll item types with aggregation = true.
        final Page<PayrollItemType> allPayrollItemTypes = this.payrollItemTypeHandler.page(Pageable.unpaged());
        // Loads every item type unpaged and keeps those whose attendance report aggregation flag
        // is true. A null flag counts as false.
        final Iterable<PayrollItemType> payrollItemTypesWithAggregation = allPayrollItemTypes.getContent().stream()
                .filter(item -> firstNonNull(item.getFlagAttendanceReportAggregation(), false))
                .toList();

        // ArrayListMultimap keeps one entry per put, so each item adds its own value and the sums
        // are taken at the end. Keys are grouped by PayrollItemType equality. The zero pre-fill
        // that follows gives every flagged type a row, with sum zero when no released month has
        // items of it.
        final Multimap<PayrollItemType, BigDecimal> values = ArrayListMultimap.create();
        // pre-fill with all
        payrollItemTypesWithAggregation.forEach(item -> values.put(item, BigDecimal.ZERO));

        // aggregate multimap here
        for (final PayrollMonth payrollMonth : payrollMonths) {
            // States other than RELEASED are skipped, which matches the bucket filter of the
            // attendance report.
            final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();

            // aggregate only on released months
            if (EPayrollMonthState.RELEASED == payrollMonthState) {
                // Only auxiliary wage items whose type carries the aggregation flag are summed,
                // and null values count as zero. A released month must have a non-null item list
                // here.
                final List<PayrollMonthItem> payrollMonthItems = payrollMonth.getPayrollMonthItems();
                payrollMonthItems.stream()
                        .filter(item -> EPayrollItemClazz.AUXILIARY_WAGE == item.getPayrollItemClazz())
                        .filter(item -> null != item.getPayrollItemType())
                        .filter(item -> firstNonNull(item.getPayrollItemType().getFlagAttendanceReportAggregation(), false))
                        .forEach(payrollMonthItem -> {
                            final PayrollItemType payrollItemType = payrollMonthItem.getPayrollItemType();
                            final BigDecimal value = firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO);
                            values.put(payrollItemType, value);
                        });
            }
        }

        final Builder<AttendanceReportPrintAggregationRow> builder = ImmutableList.builder();
        // asMap on a hash-based multimap has no defined order, so the rows are not sorted by type.
        // A flagged type with values 2.5 and 4 from two released months, plus the zero pre-fill,
        // yields one row with sum 6.5.
        values.asMap()
                .forEach((final PayrollItemType payrollItemType, final Collection<BigDecimal> value) -> {
                    final String name = payrollItemType.getName();
                    final EPayrollItemUnit unit = payrollItemType.getUnit();
                    final BigDecimal sum = value.stream()
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    builder.add(AttendanceReportPrintAggregationRow.of(name, unit, sum));
                });

        return builder.build();
    }

    @Nonnull
    private CostCenterAttendancePrintBucket costCenterAttendancePrintBucket(@NonNull final PayrollMonth payrollMonth) {
        final LocalDate accountingMonth = payrollMonth.getAccountingMonth();
        // Durations and counts per aggregated day type come from the aggregators over the month's
        // attendances. The counts are passed through unchanged, and only the durations are
        // reworked below.
        final Map<EAggregatedAttendanceDayType, Duration> durations = this.attendanceDurationAggregators.duration(payrollMonth);
        final Map<EAggregatedAttendanceDayType, BigDecimal> counts = this.attendanceDurationAggregators.count(payrollMonth);

        // get payroll month items for type hours defined for monthly reports
        final List<PayrollMonthItem> payrollMonthItems = firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());
        // Keeps auxiliary wage items measured in hours that are not excluded from the monthly
        // report and have a non-zero value. A null unit counts as UNKNOWN and a null exclude flag
        // as false. A null value counts as zero, so the item is dropped and no null reaches the
        // sum below.
        final ImmutableList<PayrollMonthItem> payrollMonthItemsWithHours = payrollMonthItems.stream()
                .filter(item -> item.getPayrollItemClazz() == EPayrollItemClazz.AUXILIARY_WAGE)
                .filter(item -> {
                    final PayrollItemType payrollItemType = item.getPayrollItemType();
                    if (null != payrollItemType) {
                        final EPayrollItemUnit unit = firstNonNull(payrollItemType.getUnit(), EPayrollItemUnit.UNKNOWN);
                        final boolean condition1 = Objects.equals(unit, EPayrollItemUnit.HOUR);

                        final Boolean flagMonthlyReportExclude = firstNonNull(payrollItemType.getFlagMonthlyReportExclude(), FALSE);
                        final boolean condition2 = Objects.equals(flagMonthlyReportExclude, FALSE);
                        return condition1 && condition2;
                    } else {
                        return false;
                    }
                })
                .filter(item -> {
                    final BigDecimal value = firstNonNull(item.getValue(), BigDecimal.ZERO);
                    return value.compareTo(BigDecimal.ZERO) != 0;
                })
                .collect(ImmutableList.toImmutableList());

        // remap durations
        final ImmutableMap.Builder<EAggregatedAttendanceDayType, Duration> remappedBuilder = ImmutableMap.builder();

        // The aggregated help wage entry is left out before its replacement is put.
        // ImmutableMap.Builder.build rejects duplicate keys with an IllegalArgumentException.
        durations.entrySet().stream()
                .filter(item -> item.getKey() != EAggregatedAttendanceDayType.AGG_HELP_WAGE_HOURS)  // remove Aggregated Help Wage Hours
                .forEach(remappedBuilder::put);  // copy all others

        // set help wage hours as sum of the auxiliary wage hour items
        remappedBuilder.put(EAggregatedAttendanceDayType.AGG_HELP_WAGE_HOURS, DurationHelper.hours(payrollMonthItemsWithHours.stream().map(PayrollMonthItem::getValue).reduce(BigDecimal.ZERO, BigDecimal::add)));

        // The help wage entry now always exists. With items of 3 and 1.5 hours it holds the
        // duration DurationHelper makes from 4.5 hours. With no matching items it holds the
        // duration made from zero, even if the aggregators had no entry for it.
        final Map<EAggregatedAttendanceDayType, Duration> remappedDurations = remappedBuilder.build();
        return CostCenterAttendancePrintBucket.of(accountingMonth, payrollMonth, remappedDurations, counts);
    }

    @Nonnull
    private Pair<BadWeatherReportPrintConfiguration, BadWeatherReportPrintInfo> printBadWeatherReport(@NonNull final YearMonth accountingMonth, @NonNull final CostCenterFilter stringSearchFilter) {
        // prepare
        final LocalDate referenceDate = accountingMonth.atDay(1);
        // Selects the same months as the attendance report: users of the cost center as of the
        // first day of the month, and only RELEASED months become buckets. This report has no
        // manager and no aggregation rows.
        final Iterable<User> users = this.userHandler.usersInCostCenter(stringSearchFilter, referenceDate);
        final Iterable<PayrollMonth> payrollMonthsInCostCenter = this.payrollMonthHandler.findByUserAndYearMonthNotFailing(users, accountingMonth);

        // build buckets from  payroll months
        final Iterable<CostCenterAttendancePrintBucket> costCenterAttendancePrintBuckets = Streams.stream(payrollMonthsInCostCenter)
                .filter(item -> Objects.equals(EPayrollMonthState.RELEASED, item.getPayrollMonthState()))
                .map(this::costCenterAttendancePrintBucket)
                .collect(ImmutableList.toImmutableList());

        // map all rows / user attendances
        final Iterable<BankingHoliday> bankingHolidays = ImmutableList.of();
        // Rows again receive an empty banking holiday list.
        final Iterable<BadWeatherReportPrintStandardRow> attendancePrintStandardRows = this.attendancePrintMapper.badWeatherReportRows(accountingMonth, costCenterAttendancePrintBuckets, bankingHolidays);

        // compose configuration
        final User currentUser = this.userService.authenticatedUser();
        final long currentUserId = currentUser.getId();
        final String currentUserFullName = currentUser.getFullName();
        final BadWeatherReportPrintConfiguration printConfiguration = BadWeatherReportPrintConfiguration.of(MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR, ImmutableList.of(), DateTimeHelper.today());

        // print info
        final BadWeatherReportPrintInfo printInfo = BadWeatherReportPrintInfo.of(currentUserId, currentUserFullName, accountingMonth, attendancePrintStandardRows);
        return Pair.of(printConfiguration, printInfo);
    }

    /**
     * Prepares print configuration and slip information of a payroll month
     */
    @Override
    @VisibleForTesting
    @Nonnull
    public Pair<PayrollMonthPrintConfiguration, PayrollMonthSlipInfo> preparePrintSlip(@NonNull final PayrollMonth payrollMonth) {
        // check permission
        this.checkPermissionToAccess(payrollMonth);

        // preparePrintSlip checks permission itself, so a call through printPayrollMonth checks it
        // twice.
        final YearMonth yearMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final User user = payrollMonth.getUser();
        final Integer personalNumber = user.getPersonalNumber();
        final Currency currency = Currency.getInstance(Locale.GERMANY);
        // A missing personal number prints as an empty string on the slip.
        final String personalNumberAsString = (null != personalNumber) ? Integer.toString(personalNumber) : "";
        // The wage group rate current in the accounting month decides which contract's item types
        // are used. With none, the IllegalArgumentException below is raised.
        final Optional<LaborUnionWageGroupRate> wageGroupRateCandidate = EmployeeHelper.currentWageGroupRateNotFailing(user, yearMonth);

        // error if no work group rate is found
        if (wageGroupRateCandidate.isEmpty()) {
            throw new IllegalArgumentException("No WageGroup / Contract for Employee configured or found");
        } else {
            final LaborUnionWageGroupRate laborUnionWageGroupRate = wageGroupRateCandidate.get();
            final LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupRate.getLaborUnionWageGroup();
            final LaborUnionContract laborUnionContractOfWageGroup = laborUnionWageGroup.getLaborUnionContract();
            // Item types come from the contract of the wage group, not from the contract stored on
            // the payroll month. The printed contract id and name come from the same wage group
            // contract.
            final Iterable<PayrollItemType> payrollItemTypes = this.payrollItemTypeHandler.relevantUnique(laborUnionContractOfWageGroup);
            final Long employeeContractId = laborUnionContractOfWageGroup.getId();
            final String employeeContractName = laborUnionContractOfWageGroup.getName();
            final Iterable<WageTypeCalculationResult> wageTypeCalculationResults = this.wageTypeCalculators.calculate(payrollMonth, payrollItemTypes);
            // Durations per aggregated day type are printed alongside the wage rows.
            final Map<EAggregatedAttendanceDayType, Duration> aggregations = this.attendanceDurationAggregators.duration(payrollMonth);

            // assign types to print based on enum
            final Map<EWageTypeCalculationResultType, Iterable<EWageTypeCalculationResultType>> printableTypesByPrintType = ImmutableMap.of(
                    STANDARD, ImmutableSet.of(STANDARD),
                    DETAIL_GROUPED, ImmutableSet.of(STANDARD, DETAIL_GROUPED),
                    DETAIL_UNGROUPED, ImmutableSet.of(STANDARD, DETAIL_UNGROUPED)
            );
            // An item type's print setting selects the result types to print. STANDARD prints only
            // standard results, DETAIL_GROUPED adds grouped details, and DETAIL_UNGROUPED adds
            // ungrouped details. A null or unmapped setting finds no entry and prints nothing for
            // that type. A DETAIL_GROUPED result under a DETAIL_UNGROUPED setting is dropped.
            // Every result must carry an item type.
            final ImmutableList<WageTypeCalculationResult> wageTypeCalculationResultsPrint = Streams.stream(wageTypeCalculationResults)
                    .filter(item -> {
                        final EWageTypeCalculationResultType wageTypeCalculationResultType = item.getWageTypeCalculationResultType();
                        final EWageTypeCalculationResultType configuredPrintType = item.getPayrollItemType().getPrintWageTypeCalculationResultType();
                        final Iterable<EWageTypeCalculationResultType> typeToBePrintedForPrintType = firstNonNull(printableTypesByPrintType.get(configuredPrintType), ImmutableSet.of());
                        return Iterables.contains(typeToBePrintedForPrintType, wageTypeCalculationResultType);
                    })
                    .collect(ImmutableList.toImmutableList());

            final Iterable<PayrollMonthSlipItemPrintRow> payrollMonthSlipItemPrintRows = this.printMapper.mapPayrollMonthSlipItemPrintRow(wageTypeCalculationResultsPrint);
            final User releaseUser = payrollMonth.getReleasedBy();
            // The release user id and name stay null when no releaser is set on the month.
            final Long releaseUserId = null == releaseUser ? null : releaseUser.getId();
            final String releaseUserFullName = null == releaseUser ? null : releaseUser.getFullName();
            final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
            // Only the RELEASED state counts as released. TEMPORARY and UNRELEASED months print as
            // not released.
            final boolean released = EPayrollMonthState.RELEASED == payrollMonthState;
            final LocalDateTime releasedOn = payrollMonth.getReleasedOn();
            final String remarks = trimToEmpty(payrollMonth.getRemarks());
            final PayrollMonthSlipInfo payrollMonthSlipInfo = PayrollMonthSlipInfo.of(user.getId(), user.getFullName(), personalNumberAsString, employeeContractId, employeeContractName, currency, yearMonth, released, releaseUserId, releaseUserFullName, releasedOn, remarks, payrollMonthSlipItemPrintRows, aggregations);

            final PayrollMonthPrintConfiguration printConfiguration = PayrollMonthPrintConfiguration.of(MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR, ImmutableList.of(), DateTimeHelper.today());
            return Pair.of(printConfiguration, payrollMonthSlipInfo);
        }
    }

    @Nonnull
    @Override
    public Pair<String, byte[]> exportWagesAsXLS(@NonNull final YearMonth yearMonth) throws IOException {
        // check privilege
        this.userService.checkPrivilege(EPrivilege.REPORTING__STAGE_WAGE_AND_PAID_WAGE_MONTHLY_REPORT);

        // fetch snap shot items from payroll months
        final Iterable<PayrollMonthSnapShot> snapShots = this.payrollMonthSnapShotHandler.findByAccountingMonth(yearMonth);
        // The privilege check runs first. Payroll months are taken from the snapshots, so only
        // months with a snapshot for this accounting month appear in either sheet.
        final Iterable<PayrollMonth> payrollMonths = Streams.stream(snapShots)
                .map(PayrollMonthSnapShot::getPayrollMonth)
                .collect(ImmutableList.toImmutableList());

        // stage wage items
        final Iterable<WagesExportStageWageItem> stageWageItems = wagesExportStageWageItems(yearMonth, snapShots);
        // Stage rows use the snapshot figures written at release, while paid rows use the current
        // items of the same months.
        final Iterable<WagesExportPaidWageItem> paidWageItems = this.wagesExportPaidWageItems(yearMonth, payrollMonths);

        // compose report
        final WagesExport wagesExport = WagesExport.of(stageWageItems, paidWageItems);

        // produce XLS File and auto file naming
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // try-with-resources closes the workbook after writing. Sheet 0 is made active before
        // writing so the file opens on it.
        try (final SXSSFWorkbook sxssfWorkbook = this.payrollMonthSnapShotXlsExportService.detailXLS(wagesExport)) {
            // set a sheet active and write
            sxssfWorkbook.setActiveSheet(0);
            sxssfWorkbook.write(bos);
            final byte[] bytes = bos.toByteArray();
            final String dateForFile = this.dateTimeHelperService.dateForFile();
            final String naming = "Lohn Export " + yearMonth;
            // The naming text ends with YearMonth's text form, which is year, hyphen, month. The
            // file name comes from the QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX message key,
            // filled with the file date and this naming.
            final String fileName = this.messageService.get(EExportFileName.QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX, dateForFile, naming);

            return Pair.of(fileName, bytes);
        }
    }

    @Override
    public Pair<String, byte[]> projectBasedWageExportAsXLS(@NonNull final YearMonth accountingMonth, @NonNull final String costCenterCand) throws IOException {
        // The cost center text is not trimmed here, unlike in the print and page methods.
        final CostCenterFilter costCenterFilter = CostCenterFilter.from(costCenterCand);

        // fetch user in current CC
        final Iterable<User> usersInCC = this.userHandler.usersInCostCenter(costCenterFilter, accountingMonth.atDay(1));

        // fetch ref for project map
        final Page<Project> allProjects = this.projectHandler.page(Pageable.unpaged(), "");
        // Maps project name to reference id for all projects. toImmutableMap throws if two
        // projects share a name, and ImmutableMap rejects a null reference id. Either case fails
        // the whole export.
        final Map<String, String> projectMapping = allProjects.stream()
                .collect(ImmutableMap.toImmutableMap(Project::getName, Project::getReferenceId));

        // cycle all users
        final Builder<ProjectBasedWageReportBucket> projectBasedWageReportBucketsBuilder = ImmutableList.builder();
        for (final User user : usersInCC) {

            // fetch stage wage items
            final Builder<StageWageItem> stageWageItemsBuilder = ImmutableList.builder();
            // Balance and limit are assigned in exactly one branch below: from the snapshot, or
            // from the live wage account, zero when the user has none. The map call rejects null,
            // so a snapshot without balance or limit fails the export.
            BigDecimal balance;
            BigDecimal limit;
            final Optional<PayrollMonthSnapShot> payrollMonthSnapShotCand = this.payrollMonthSnapShotHandler.findByAccountingMonth(accountingMonth, user);
            // A snapshot, written at release, takes precedence over live figures, so released
            // months report the amounts frozen at that time.
            if (payrollMonthSnapShotCand.isPresent()) {
                // must use SnapShot if available
                final PayrollMonthSnapShot payrollMonthSnapShot = payrollMonthSnapShotCand.get();
                balance = payrollMonthSnapShot.getWageAccountBalance();
                limit = payrollMonthSnapShot.getWageAccountLimit();
                final Iterable<PayrollMonthSnapShotItem> snapShotItems = firstNonNull(payrollMonthSnapShot.getSnapShotItems(), ImmutableList.of());
                for (final PayrollMonthSnapShotItem snapShotItem : snapShotItems) {
                    final Quotation stage = snapShotItem.getStage();
                    final Project project = stage.getProject();
                    final String stageNumber = stage.getQNumber();
                    final String projectName = (null != project) ? project.getName() : "n/a";
                    // Snapshot items are marked as snapshot data. A null available amount counts
                    // as zero, and an item without a project is listed under n/a. Each snapshot
                    // item must have a stage.
                    final BigDecimal amountAvailable = firstNonNull(snapShotItem.getAmountAvailable(), BigDecimal.ZERO);
                    stageWageItemsBuilder.add(StageWageItem.of(true, stageNumber, projectName, amountAvailable));
                }
            } else {
                final WageAccount wageAccount = user.getWageAccount();
                balance = (null != wageAccount) ? wageAccount.getBalance() : BigDecimal.ZERO;
                limit = (null != wageAccount) ? wageAccount.getLimit() : BigDecimal.ZERO;
                // fetch from payroll month
                final Optional<PayrollMonth> payrollMonthC = this.payrollMonthHandler.findByUserAndYearMonthNotFailing(user, accountingMonth);
                // A user with neither snapshot nor payroll month still gets a row, just without
                // stage items.
                if (payrollMonthC.isPresent()) {
                    final PayrollMonth payrollMonth = payrollMonthC.get();
                    // Live figures use stage wages with range LE and hideZero false, so stages
                    // with zero amounts are kept.
                    final Iterable<StageWage> stageWages = this.payrollMonthHelperService.determineStageWages(payrollMonth, LE, false);

                    for (final StageWage stageWage : stageWages) {
                        final String stageNumber = stageWage.getStageNumber();
                        final String projectName = stageWage.getProjectName();
                        final BigDecimal amountAvailable = stageWage.getWageAvailableOverallSum();
                        // StageWageItem rejects a null stage number, project name or amount, so a
                        // stage wage lacking any of them fails the export.
                        stageWageItemsBuilder.add(StageWageItem.of(false, stageNumber, projectName, amountAvailable));
                    }
                }
            }
            final ImmutableList<StageWageItem> stageWageItems = stageWageItemsBuilder.build();

            // fetch paid wages
            final Iterable<PayrollMonthItem> incentiveWagesAssignedToPayroll = this.payrollMonthItemHandler.incentiveWagesAssignedToPayroll(user, accountingMonth);
            final Iterable<PayrollMonthItem> wageAccountAssignedToPayroll = this.payrollMonthItemHandler.wageAccountAssignedToPayroll(user, accountingMonth);
            // Auxiliary wages are filtered with FN_PAYROLL_MONTH_AUXILIARY_WAGE_INCLUDE_IN_REPORT,
            // so only types flagged for this export appear. Incentive and wage account items are
            // taken unfiltered.
            final Iterable<PayrollMonthItem> auxiliarWagesAssignedToPayrollForExport = this.payrollMonthItemHandler.auxiliaryWagesAssignedToPayroll(user, accountingMonth, FN_PAYROLL_MONTH_AUXILIARY_WAGE_INCLUDE_IN_REPORT);
            // copyOf turns the concatenated view into one list holding the three groups in order.
            final Iterable<PayrollMonthItem> allPayrollMonthItemsAssignedToPayroll = ImmutableList.copyOf(Iterables.concat(incentiveWagesAssignedToPayroll, wageAccountAssignedToPayroll, auxiliarWagesAssignedToPayrollForExport));

            // map bucket
            final ProjectBasedWageReportBucket projectBasedWageReportBucket = this.map(user, balance, limit, stageWageItems, allPayrollMonthItemsAssignedToPayroll);
            projectBasedWageReportBucketsBuilder.add(projectBasedWageReportBucket);
        }
        final ImmutableList<ProjectBasedWageReportBucket> projectBasedWageReportBuckets = projectBasedWageReportBucketsBuilder.build();

        // produce XLS File and auto file naming
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (final SXSSFWorkbook sxssfWorkbook = this.projectWageReportXlsExportService.detailXLS(accountingMonth, costCenterCand, projectMapping, projectBasedWageReportBuckets)) {
            // set a sheet active and write
            sxssfWorkbook.setActiveSheet(0);
            sxssfWorkbook.write(bos);
            final byte[] bytes = bos.toByteArray();
            final String dateForFile = this.dateTimeHelperService.dateForFile();
            // The file name combines the file date, the month in the helper's German
            // month-dot-year form, and the cost center in the filter's file name form.
            final String yearMonthStr = DateTimeHelperService.germanMonthDotYear(accountingMonth.atDay(1));
            final String costCenterStr = costCenterFilter.asFileName();
            final String fileName = this.messageService.get(EExportFileName.PROJECT_BASED_WAGE_EXPORT_AS_XLSX, dateForFile, yearMonthStr, costCenterStr);

            return Pair.of(fileName, bytes);
        }
    }

    /**
     * Autocomplete route for searching for available payroll months offering bad weather reports
     */
    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public PayrollMonthAutocompleteItemListCommon badWeatherCandidateAutocomplete(final long userId, final int year, final int month, @NonNull final String filterText) {
        // execute search
        final Iterable<PayrollMonth> payrollMonths = this.payrollMonthHandler.payrollMonthsWithBadWeatherAttendances(userId, YearMonth.of(year, month));

        // map properly
        return this.mapper.mapToPayrollMonthAutocomplete(payrollMonths, filterText);
    }

    @NonNull
    public ProjectBasedWageReportBucket map(@NonNull final User user,
                                            @NonNull final BigDecimal balance,
                                            @NonNull final BigDecimal limit,
                                            @NonNull final Iterable<StageWageItem> snapShotItems,
                                            @NonNull final Iterable<PayrollMonthItem> payrollMonthItems) {
        // A missing personal number becomes 0.
        final Integer personalNumber = firstNonNull(user.getPersonalNumber(), 0);
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        final Map<String, BigDecimal> wageInStages = Maps.newHashMap();
        final Map<String, BigDecimal> wageInProjects = Maps.newHashMap();
        boolean snapShotData = false;
        // Sums the available amounts twice, once per stage number and once per project name, into
        // unordered hash maps. Items S1/P 100, S1/P 50 and S2/P 30 give stages S1 150 and S2 30,
        // and project P 180. The bucket counts as snapshot data if any item does.
        for (final StageWageItem snapShotItem : snapShotItems) {
            snapShotData |= snapShotItem.isSnapShotData();
            final String projectName = snapShotItem.getProjectName();
            final String stageNumber = snapShotItem.getStageNumber();
            final BigDecimal amountAvailable = snapShotItem.getValue();
            final BigDecimal stageExisting = wageInStages.getOrDefault(stageNumber, BigDecimal.ZERO);
            wageInStages.put(stageNumber, stageExisting.add(amountAvailable));

            final BigDecimal projectExisting = wageInProjects.getOrDefault(projectName, BigDecimal.ZERO);
            wageInProjects.put(projectName, projectExisting.add(amountAvailable));
        }

        // The payroll month items become incentive wage rows through the item mapper.
        final Iterable<ProjectBasedWageIncentiveWageItem> projectBasedWageIncentiveWageItems = this.payrollMonthItemMapper.mapToProjectBasedWageIncentiveWageItem(payrollMonthItems);

        return ProjectBasedWageReportBucket.of(snapShotData, personalNumber, firstName, lastName, balance, limit, wageInStages, wageInProjects, projectBasedWageIncentiveWageItems);
    }

    @Nonnull
    private Iterable<WagesExportPaidWageItem> wagesExportPaidWageItems(@NonNull final YearMonth yearMonth,
                                                                       @NonNull final Iterable<PayrollMonth> payrollMonths) {
        final Builder<WagesExportPaidWageItem> paidWageItemBuilder = ImmutableList.builder();
        for (final PayrollMonth payrollMonth : payrollMonths) {
            final List<PayrollMonthItem> payrollMonthItems = firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());
            // Only incentive items tied to a quotation become paid wage rows, so other classes and
            // incentives without a quotation are left out. A null item list counts as empty.
            final ImmutableList<PayrollMonthItem> incentivePayments = payrollMonthItems.stream()
                    .filter(EPayrollItemClazz.INCENTIVE_PREDICATE)
                    .filter(item -> null != item.getQuotation())
                    .collect(ImmutableList.toImmutableList());

            for (final PayrollMonthItem payrollMonthItem : incentivePayments) {

                // stage details
                final Quotation stage = payrollMonthItem.getQuotation();
                final Long stageId = stage.getId();
                final String quotationNumber = stage.getQuotationNumber();
                final String stageNumber = stage.getQNumber();
                final String stageAlias = stage.getAlias();
                final Project project = stage.getProject();
                // A stage without a project yields project id -1 and n/a for reference and name. A
                // null invoice type becomes UNKNOWN, and a null subcontractor flag becomes false.
                final Long projectId = (null != project) ? project.getId() : -1L;
                final String projectReferenceId = (null != project) ? project.getReferenceId() : "n/a";
                final String projectName = (null != project) ? project.getName() : "n/a";
                final EInvoiceType stageDefaultInvoiceType = firstNonNull(stage.getFinanceDefaultInvoiceType(), EInvoiceType.UNKNOWN);
                final Boolean stageFlagSubContractor = firstNonNull(stage.getFinanceFlagSubcontractor(), false);

                // user details
                final User sender = payrollMonthItem.getSender();
                // Sender and recipient must both be set. Their cost centers are looked up for the
                // export month.
                final Integer senderPersonalNumber = sender.getPersonalNumber();
                final String senderFullName = sender.getFullName();
                final String senderCostCenter = EmployeeHelper.currentCostCenterFailing(sender, yearMonth);

                final User recipient = payrollMonthItem.getRecipient();
                final Integer recipientPersonalNumber = recipient.getPersonalNumber();
                final String recipientFullName = recipient.getFullName();
                final String recipientCostCenter = EmployeeHelper.currentCostCenterFailing(recipient, yearMonth);

                // paid wage value
                final BigDecimal value = payrollMonthItem.getValue();

                paidWageItemBuilder.add(WagesExportPaidWageItem.of(stageId, quotationNumber, stageNumber, stageAlias, projectId, projectReferenceId, projectName,
                        stageDefaultInvoiceType, stageFlagSubContractor, senderPersonalNumber, senderFullName, senderCostCenter, recipientPersonalNumber,
                        recipientFullName, recipientCostCenter, value));
            }
        }
        return paidWageItemBuilder.build();
    }

    private static ImmutableList<WagesExportStageWageItem> wagesExportStageWageItems(final YearMonth yearMonth,
                                                                                    final Iterable<PayrollMonthSnapShot> snapShots) {
        final Builder<WagesExportStageWageItem> stageWageItemsBuilder = ImmutableList.builder();
        for (final PayrollMonthSnapShot snapShot : snapShots) {
            final PayrollMonth payrollMonth = snapShot.getPayrollMonth();
            final User user = payrollMonth.getUser();
            // The snapshot item list must be non-null here.
            final List<PayrollMonthSnapShotItem> snapShotItems = snapShot.getSnapShotItems();

            for (final PayrollMonthSnapShotItem snapShotItem : snapShotItems) {
                // stage details
                final Quotation stage = snapShotItem.getStage();
                final Long stageId = stage.getId();
                final String quotationNumber = stage.getQuotationNumber();
                final String stageNumber = stage.getQNumber();
                final String stageAlias = stage.getAlias();
                final Project project = stage.getProject();
                final Long projectId = (null != project) ? project.getId() : -1L;
                final String projectReferenceId = (null != project) ? project.getReferenceId() : "n/a";
                final String projectName = (null != project) ? project.getName() : "n/a";
                final EInvoiceType stageDefaultInvoiceType = firstNonNull(stage.getFinanceDefaultInvoiceType(), EInvoiceType.UNKNOWN);
                final Boolean stageFlagSubContractor = firstNonNull(stage.getFinanceFlagSubcontractor(), false);

                // user & laborUnionContract details
                final Integer userPersonalNumber = user.getPersonalNumber();
                final String userFullName = user.getFullName();
                // The contract name is the one current for the user in the export month, not one
                // stored in the snapshot.
                final String userCurrentLaborUnionContractName = EmployeeHelper.currentLaborUnionContractFailing(user, yearMonth).getName();

                // wage details
                final BigDecimal wageGeneratedOverall = snapShotItem.getAmountOverall();
                final BigDecimal wagePaidOverall = snapShotItem.getAmountPaid();
                // Derived from snapshot figures written in createOrUpdateSnapShot: the amount
                // available without this month minus the amount paid. 800 available before this
                // month and 500 paid give 300.
                final BigDecimal wagePaidThisMonth = snapShotItem.getAmountAvailableWithoutThisMonth().subtract(snapShotItem.getAmountPaid());

                stageWageItemsBuilder.add(WagesExportStageWageItem.of(stageId, quotationNumber, stageNumber, stageAlias, projectId, projectReferenceId, projectName,
                        stageDefaultInvoiceType, stageFlagSubContractor, userPersonalNumber, userFullName, userCurrentLaborUnionContractName, wageGeneratedOverall, wagePaidOverall, wagePaidThisMonth));
            }
        }
        return stageWageItemsBuilder.build();
    }

    @Nonnull
    private Pair<PayrollMonthPrintConfiguration, PayrollMonthReportInfo> printReport(@NonNull final PayrollMonth payrollMonth) {
        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final Integer personalNumber = user.getPersonalNumber();
        final Currency currency = Currency.getInstance(Locale.GERMANY);

        final String personalNumberAsString = (null != personalNumber) ? Integer.toString(personalNumber) : "";

        // The first day of the month is used to find the manager, while the wage group rate is
        // looked up by month.
        final LocalDate referenceDate = accountingMonth.atDay(1);
        final Optional<LaborUnionWageGroupRate> wageGroupRateCandidate = EmployeeHelper.currentWageGroupRateNotFailing(user, accountingMonth);

        // error if no work group rate is found
        if (wageGroupRateCandidate.isEmpty()) {
            throw new IllegalArgumentException("No WageGroup / Contract for Employee configured or found");
        } else {
            // determine parent employee or supervisor
            final Optional<User> managerCandidate = this.userHandler.currentManagerNotFailing(user, referenceDate);

            // determine infos from laborUnion / wage group / employee contract
            final LaborUnionWageGroupRate laborUnionWageGroupRate = wageGroupRateCandidate.get();
            final LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupRate.getLaborUnionWageGroup();
            final LaborUnionContract laborUnionContractOfWageGroup = laborUnionWageGroup.getLaborUnionContract();

            // contract
            final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(accountingMonth, user);
            final Long employeeContractId = laborUnionContractOfWageGroup.getId();
            final String employeeContractName = laborUnionContractOfWageGroup.getName();
            final Long employeeUserId = user.getId();
            final String employeeFullName = user.getFullName();
            // Without a manager the report shows id 0 and an empty name.
            final Long parentEmployeeUserId = managerCandidate.map(User::getId).orElse(0L);
            final String parentEmployeeFullName = managerCandidate.map(User::getFullName).orElse("");

            // state changes
            final User releaseUser = payrollMonth.getReleasedBy();
            final Long releaseUserId = (null == releaseUser) ? null : releaseUser.getId();
            final String releaseUserFullName = (null == releaseUser) ? null : releaseUser.getFullName();
            final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
            final boolean released = EPayrollMonthState.RELEASED == payrollMonthState;
            final LocalDateTime releasedOn = payrollMonth.getReleasedOn();

            // payrollMonthItems
            final List<PayrollMonthItem> payrollMonthItems = firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());
            // Auxiliary wages are selected by class and incentives by INCENTIVE_PREDICATE. A null
            // item list counts as empty.
            final Iterable<PayrollMonthItem> auxiliaryWages = IterableHelper.stream(payrollMonthItems)
                    .filter(item -> EPayrollItemClazz.AUXILIARY_WAGE == item.getPayrollItemClazz())
                    .collect(ImmutableList.toImmutableList());
            final Iterable<PayrollMonthItem> incentiveWages = IterableHelper.stream(payrollMonthItems)
                    .filter(EPayrollItemClazz.INCENTIVE_PREDICATE)
                    .collect(ImmutableList.toImmutableList());

            final Iterable<PayrollMonthReportAuxiliaryPrintRow> payrollMonthReportAuxiliaryPrintRows = this.printMapper.mapPayrollMonthReportAuxiliaryPrintRow(effectiveWagePerHour, auxiliaryWages);
            final Iterable<PayrollMonthReportIncentivePrintRow> payrollMonthReportIncentivePrintRows = this.printMapper.mapPayrollMonthReportIncentivePrintRow(incentiveWages);

            // attendance (only for squad leader)
            final Iterable<Attendance> squadLeaderAttendances = this.attendanceHandler.findSquadLeaderAttendances(payrollMonth);
            // Squad leader attendances of this month are printed as their own group of rows.
            final Iterable<PayrollMonthReportSquadLeaderPrintRow> payrollMonthReportSquadLeaderPrintRows = this.printMapper.mapPayrollMonthReportSquadLeaderPrintRow(squadLeaderAttendances);

            final PayrollMonthReportInfo payrollMonthReportInfo = PayrollMonthReportInfo.of(parentEmployeeUserId, parentEmployeeFullName, parentEmployeeFullName, employeeUserId, employeeFullName,
                    personalNumberAsString, employeeContractId, employeeContractName, currency, accountingMonth, released, releaseUserId, releaseUserFullName,
                    releasedOn, payrollMonthReportIncentivePrintRows, payrollMonthReportAuxiliaryPrintRows, payrollMonthReportSquadLeaderPrintRows);

            final PayrollMonthPrintConfiguration printConfiguration = PayrollMonthPrintConfiguration.of(MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR, ImmutableList.of(), DateTimeHelper.today());
            return Pair.of(printConfiguration, payrollMonthReportInfo);
        }
    }

    @Nonnull
    private Pair<PayrollMonthPrintConfiguration, PayrollMonthAttendanceInfo> printAttendance(@NonNull final PayrollMonth payrollMonth) {
        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final Integer personalNumber = user.getPersonalNumber();
        final Currency currency = Currency.getInstance(Locale.GERMANY);

        final String personalNumberAsString = (null != personalNumber) ? Integer.toString(personalNumber) : "";

        final Optional<LaborUnionWageGroupRate> wageGroupRateCandidate = EmployeeHelper.currentWageGroupRateNotFailing(user, accountingMonth);

        // error if no work group rate is found
        if (wageGroupRateCandidate.isEmpty()) {
            throw new IllegalArgumentException("No WageGroup / Contract for Employee configured or found");
        } else {
            // determine info from laborUnion / wage group / employee contract
            final LaborUnionContract laborUnionContract = payrollMonth.getLaborUnionContract();
            final LaborUnionWageGroupRate laborUnionWageGroupRate = wageGroupRateCandidate.get();
            final LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupRate.getLaborUnionWageGroup();
            final LaborUnionContract laborUnionContractOfWageGroup = laborUnionWageGroup.getLaborUnionContract();

            // contract
            final Long employeeContractId = laborUnionContractOfWageGroup.getId();
            final String employeeContractName = laborUnionContractOfWageGroup.getName();
            final Long employeeUserId = user.getId();
            final String employeeFullName = user.getFullName();

            // state changes
            final User releaseUser = payrollMonth.getReleasedBy();
            final Long releaseUserId = (null == releaseUser) ? null : releaseUser.getId();
            final String releaseUserFullName = (null == releaseUser) ? null : releaseUser.getFullName();
            final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
            final boolean released = EPayrollMonthState.RELEASED == payrollMonthState;
            final LocalDateTime releasedOn = payrollMonth.getReleasedOn();
            final String remarks = trimToEmpty(payrollMonth.getRemarks());

            // map attendances
            final EFederalState federalState = firstNonNull(laborUnionContract.getFederalState(), EFederalState.ALL);
            // Holidays use the federal state of the contract stored on the payroll month, or ALL
            // when it has none. The printed contract id and name come from the wage group's
            // contract. The stored contract must be non-null.
            final Iterable<BankingHoliday> bankingHolidays = this.bankingHolidayHandler.findByFederalStateAndYearMonthNotFailing(federalState, accountingMonth);
            final Iterable<PayrollMonthAttendance> payrollMonthAttendances = this.attendancePrintMapper.payrollMonthAttendanceRows(payrollMonth, bankingHolidays);

            final PayrollMonthAttendanceInfo payrollMonthAttendanceInfo = PayrollMonthAttendanceInfo.of(employeeUserId, employeeFullName,
                    personalNumberAsString, employeeContractId, employeeContractName, currency, accountingMonth, released, releaseUserId,
                    releaseUserFullName, releasedOn, remarks, payrollMonthAttendances);

            final PayrollMonthPrintConfiguration printConfiguration = PayrollMonthPrintConfiguration.of(MeasurementStandardPrintConfiguration.DEFAULT_HEADER_BG_COLOR, ImmutableList.of(), DateTimeHelper.today());
            return Pair.of(printConfiguration, payrollMonthAttendanceInfo);
        }
    }

    @Nonnull
    @Override
    public Pair<String, byte[]> exportToSBS(@NonNull final Iterable<Long> payrollMonthIdsRequested) {
        // check payrollMonth Ids available and throw 404 if some are missing
        final Iterable<PayrollMonth> payrollMonths = this.payrollMonthHandler.allByIds(payrollMonthIdsRequested);
        // Requested ids are de-duplicated before comparison, so repeating an id does not count as
        // missing. Any id without a month fails the whole export, listing all missing ids, before
        // anything is generated.
        final Map<Long, PayrollMonth> payrollMonthsExistingById = Streams.stream(payrollMonths).collect(toMap(PayrollMonth::getId, item -> item));
        final Set<Long> payrollMonthIdsExisting = payrollMonthsExistingById.keySet();
        final Set<Long> payrollMonthIdsMissing = Sets.difference(ImmutableSet.copyOf(payrollMonthIdsRequested), payrollMonthIdsExisting);

        if (!payrollMonthIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(payrollMonthIdsMissing);
            throw ResourceNotFoundException.of(PayrollMonth.class.getSimpleName(), simpleFieldName(EField.ID), idsMissingMsg);
        }

        // generate SBS report
        final byte[] buffer = this.sbsRoute.generate(payrollMonths);

        // set sbs exported flags
        this.payrollMonthHandler.updateExportedFlags(payrollMonths);
        // Export flags are set only after generation succeeded. The file name is fixed by company
        // configuration.
        return Pair.of(this.companyConfig.getSbsFileName(), buffer);
    }

    @Nonnull
    @Override
    public PayrollMonthPageCommon page(@Nullable final LocalDate referenceDate, @Nullable final String costCenterCandidate, final int page, final int size, final boolean includeStatistics, final boolean includeInactive, final boolean includeTemporary) {
        final CostCenterFilter stringSearchFilter = CostCenterFilter.from(trimToEmpty(costCenterCandidate));
        // With a reference date the list is limited by EQ of that date, otherwise by ALL relative
        // to today.
        final Range<LocalDate> yearMonthDateRange = (null != referenceDate) ? EQ.from(referenceDate) : EYearMonthDateRange.ALL.from(DateTimeHelper.today());
        final PayrollMonthFilter payrollMonthFilter = PayrollMonthFilter.of(page, size, includeInactive, includeTemporary, stringSearchFilter, yearMonthDateRange);

        // execute query
        final Page<PayrollMonth> payrollMonths = this.payrollMonthHandler.all(payrollMonthFilter);

        // assign statistical collection
        final Builder<PayrollMonthBusinessUnitStatistic> businessUnitStatisticBuilder = ImmutableList.builder();
        final Builder<PayrollMonthLaborUnionContractStatistic> laborUnionStatisticBuilder = ImmutableList.builder();

        // Statistics need a reference date. Without one, or when they are not requested, both
        // lists stay empty.
        if (includeStatistics && null != referenceDate) {
            // get cost Center count statistics
            final YearMonth accountingMonth = YearMonth.from(referenceDate);
            final Iterable<IReportCountStringLong> usersPerCostCenterExpected = this.userHandler.usersPerCostCenter(referenceDate);
            final Iterable<IAggregatedPayrollUser> releasedPayrollIdAndUserIdForMonth = this.payrollMonthHandler.releasedPayrollIdAndUserIdForMonth(referenceDate);
            final Multimap<String, Long> payrollMonthPerCostCenterAvailable = ArrayListMultimap.create();
            final Multimap<Long, Long> payrollMonthPerContractAvailable = ArrayListMultimap.create();

            // Each released month is counted once under its cost center and once under its
            // contract.
            for (final IAggregatedPayrollUser iAggregatedPayrollUser : releasedPayrollIdAndUserIdForMonth) {
                final Long payrollMonthId = iAggregatedPayrollUser.getPayrollMonthId();
                final Long contractId = iAggregatedPayrollUser.getContractId();
                final String costCenter = iAggregatedPayrollUser.getCostCenter();
                final Long userId = iAggregatedPayrollUser.getUserId();
                payrollMonthPerCostCenterAvailable.put(costCenter, payrollMonthId);
                payrollMonthPerContractAvailable.put(contractId, payrollMonthId);
            }
            // statistical contract data
            final Iterable<LaborUnionContract> laborUnionContracts = this.laborUnionContractHandler.page(Pageable.unpaged());
            final Map<Long, LaborUnionContract> laborUnionContractsById = Maps.uniqueIndex(laborUnionContracts, LaborUnionContract::getId);
            final Iterable<User> users = this.userHandler.page(Pageable.unpaged());
            final Multimap<Long, Long> contractUsers = ArrayListMultimap.create();

            // Expected contract counts come from every user with a labor union contract current in
            // the accounting month. Users without one are not counted.
            for (final User user : users) {
                final Optional<LaborUnionContract> laborUnionContractCand;
                laborUnionContractCand = EmployeeHelper.currentLaborUnionContract(user, accountingMonth);

                laborUnionContractCand.ifPresent(laborUnionContract -> {
                    final Long userId = user.getId();
                    final Long laborUnionContractId = laborUnionContract.getId();
                    contractUsers.put(laborUnionContractId, userId);
                });
            }

            // contract aggregations
            final Map<Long, Integer> contractCountExpected = MapsHelper.transformAsCountFromLong(contractUsers);
            final Map<Long, Integer> payrollMonthCountPerContract = MapsHelper.transformAsCountFromLong(payrollMonthPerContractAvailable);

            // payroll amount per business unit
            final Map<String, Integer> payrollMonthCountPerCostCenter = MapsHelper.transformAsCountFromString(payrollMonthPerCostCenterAvailable);

            contractCountExpected.forEach((final Long contractId, final Integer contractAmountExpected) -> {
                // Every counted contract id must be among the loaded contracts, since its name is
                // read from there.
                final LaborUnionContract laborUnionContract = laborUnionContractsById.get(contractId);
                final int contractAmountAvailable = payrollMonthCountPerContract.getOrDefault(contractId, 0);
                // Divides available by expected to four decimals with half-up rounding, multiplies
                // by 100 and rescales to two decimals, so 7 of 9 gives 0.7778 and then 77.78. A
                // zero expected count throws ArithmeticException.
                final BigDecimal contractPercent = BigDecimal.valueOf(contractAmountAvailable)
                        .divide(BigDecimal.valueOf(contractAmountExpected), 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(100L))
                        .setScale(2, RoundingMode.HALF_UP);
                laborUnionStatisticBuilder.add(PayrollMonthLaborUnionContractStatistic.of(contractId, laborUnionContract.getName(), contractAmountExpected, contractAmountAvailable, contractPercent));
            });

            // compose statistics
            for (final IReportCountStringLong iReportCountStringLong : usersPerCostCenterExpected) {
                final String costCenter = iReportCountStringLong.getLabel();
                final Integer employeeAmountInCCExpected = iReportCountStringLong.getAmount().intValue();
                final int payrollMonthAmountAvailableInBU = payrollMonthCountPerCostCenter.getOrDefault(costCenter, 0);
                // Uses the same formula per cost center: 3 of 4 gives 75.00. Only cost centers in
                // the expected list are iterated, so one with released months but no expected
                // users gets no row.
                final BigDecimal percent = BigDecimal.valueOf(payrollMonthAmountAvailableInBU)
                        .divide(BigDecimal.valueOf(employeeAmountInCCExpected), 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(100L))
                        .setScale(2, RoundingMode.HALF_UP);

                // The cost center text serves as both the key and the label of the statistic.
                businessUnitStatisticBuilder.add(PayrollMonthBusinessUnitStatistic.of(costCenter, costCenter, employeeAmountInCCExpected, payrollMonthAmountAvailableInBU, percent));
            }
        }
        final Iterable<PayrollMonthLaborUnionContractStatistic> laborUnionStatistics = laborUnionStatisticBuilder.build();
        final Iterable<PayrollMonthBusinessUnitStatistic> businessUnitStatistics = businessUnitStatisticBuilder.build();
        return this.payrollMonthMapper.map(payrollMonths, businessUnitStatistics, laborUnionStatistics);
    }

    @Nonnull
    @Override
    public PayrollMonthCommon release(final long id) {
        // fetch payroll month for id
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);
        // Stage wages are computed before the state change, and the same figures feed the
        // validators and the snapshot, so the snapshot matches what was validated.
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        // fetch referenced users from attendances and load their payroll months
        final Iterable<User> squadLeadersReferenced = payrollMonth.getAttendances().stream().map(Attendance::getSquadLeader).filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
        // Payroll months of the squad leaders named in this month's attendances are loaded for the
        // validators. The attendance list must be non-null here.
        final Iterable<PayrollMonth> byUserAndYearMonthNotFailing = this.payrollMonthHandler.findByUserAndYearMonthNotFailing(squadLeadersReferenced, accountingMonth);

        // fetch stage wages
        final Iterable<StageWage> stageWages = this.payrollMonthHelperService.determineStageWages(payrollMonth, LE, false);

        // create bucket
        final PayrollStateChangeBucket payrollStateChangeBucket = PayrollStateChangeBucket.of(payrollMonth, RELEASED, byUserAndYearMonthNotFailing, stageWages);

        // run all release validators
        this.validators.payrollMonthStateChange(payrollStateChangeBucket)
                .validStateChange()
                .validate();

        // update data
        final PayrollMonth payrollMonthReleased = this.payrollMonthHandler.updateStateToReleased(payrollMonth);

        // create or update snap shot of the stage wages
        this.createOrUpdateSnapShot(payrollMonthReleased, stageWages);

        // determine released state and return
        final Function<User, Boolean> fn = this.usersInReleasedStateFn(payrollMonth);
        // The released-state function is built from the month as loaded at the start, not from the
        // released copy.
        return this.payrollMonthMapper.map(payrollMonthReleased, fn);
    }

    @Nonnull
    private PayrollMonthSnapShot createOrUpdateSnapShot(@NonNull final PayrollMonth payrollMonth,
                                                        @NonNull final Iterable<StageWage> stageWages) {
        // fetch existing one if exists
        final PayrollMonthSnapShot existingPayrollMonthSN = this.payrollMonthSnapShotHandler.findByPayrollMonth(payrollMonth)
                .orElse(this.entityFactory.payrollMonthSnapShot(payrollMonth));

        // assign balances of user (zero if there is no wage account)
        final User payrollMonthUser = payrollMonth.getUser();
        final WageAccount wageAccount = payrollMonthUser.getWageAccount();
        // Balance and limit are copied as they stand at release. Without a wage account both are
        // zero.
        final BigDecimal wageAccountBalance = (null != wageAccount) ? wageAccount.getBalance() : BigDecimal.ZERO;
        final BigDecimal wageAccountLimit = (null != wageAccount) ? wageAccount.getLimit() : BigDecimal.ZERO;
        existingPayrollMonthSN.setWageAccountBalance(wageAccountBalance);
        existingPayrollMonthSN.setWageAccountLimit(wageAccountLimit);

        // get list or initialize
        final List<PayrollMonthSnapShotItem> snapShotItems = firstNonNull(existingPayrollMonthSN.getSnapShotItems(), Lists.newArrayList());
        // The existing item list is reused and set back, so the entity keeps the same collection
        // instance. A null list is replaced by a new mutable one.
        existingPayrollMonthSN.setSnapShotItems(snapShotItems);

        // now delete all items manually to have up-to-date result
        snapShotItems.forEach(item -> item.setPayrollMonthSnapShot(null));
        // Old items lose their back-reference and are removed before new ones are added, so the
        // snapshot holds only the current figures.
        snapShotItems.clear();

        // reconnect all stages again
        final ImmutableSet<Long> requiredStageIds = Streams.stream(stageWages).map(StageWage::getStageId).collect(ImmutableSet.toImmutableSet());
        // Stage ids are de-duplicated. uniqueIndex throws if the handler returns one id twice, and
        // a stage id the handler does not return maps to a null stage.
        final Iterable<Quotation> allStages = this.stageHandler.allByIds(requiredStageIds);
        final ImmutableMap<Long, Quotation> stagesById = Maps.uniqueIndex(allStages, Quotation::getId);

        stageWages.forEach(stageWage -> {
            // find db attached stage
            final Long stageId = stageWage.getStageId();
            final Quotation quotation = stagesById.get(stageId);

            // compose snapshot item
            final PayrollMonthSnapShotItem snapShotItem = this.entityFactory.payrollMonthSnapShotItem();
            // Each stage wage becomes one item with four amounts: available without future
            // payments, available overall without this month, measured wages and paid wages.
            // wagesExportStageWageItems later subtracts the paid amount from the second.
            snapShotItem.setStage(quotation);
            snapShotItem.setAmountAvailable(stageWage.getAmountAvailableWithoutFuturePayments());
            snapShotItem.setAmountAvailableWithoutThisMonth(stageWage.getWageAvailableOverallWithoutThisMonthSum());
            snapShotItem.setAmountOverall(stageWage.getMeasurementWagesSum());
            snapShotItem.setAmountPaid(stageWage.getPaidWagesSum());

            // assign
            snapShotItems.add(snapShotItem);
        });
        // Back-references are set once all items exist, pointing at the snapshot that is actually
        // saved.
        snapShotItems.forEach(item -> item.setPayrollMonthSnapShot(existingPayrollMonthSN));

        // fire up save
        return this.payrollMonthSnapShotHandler.update(existingPayrollMonthSN);
    }

    @Nonnull
    @Override
    public PayrollMonthCommon unrelease(final long id) {
        // fetch payroll month for id
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);

        // create bucket
        final PayrollStateChangeBucket payrollStateChangeBucket = PayrollStateChangeBucket.of(payrollMonth, EPayrollMonthState.UNRELEASED, ImmutableList.of(), ImmutableList.of());

        // run all release validators
        this.validators.payrollMonthStateChange(payrollStateChangeBucket)
                .validStateChange()
                .validate();

        // update data
        final PayrollMonth payrollMonthUnreleased = this.payrollMonthHandler.updateStateToUnreleased(payrollMonth);
        // Unlike release, no squad leader months or stage wages are passed and no snapshot is
        // touched. A snapshot from an earlier release stays as it was.
        final Function<User, Boolean> fn = this.usersInReleasedStateFn(payrollMonthUnreleased);
        return this.payrollMonthMapper.map(payrollMonthUnreleased, fn);
    }

    @Nonnull
    @Override
    public PayrollMonthCommon reset(final long id) {
        // fetch payroll month for id
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);

        // check permission
        this.checkPermissionToAccess(payrollMonth);

        // validate with bucket and chain of validators
        this.validators.payrollMonthReset(PayrollMonthResetBucket.of(payrollMonth))
                .beforeReset()
                .validate();

        // reset the payroll month
        final PayrollMonth payrollMonthResetted = reset(payrollMonth, true);

        // determine released state and return
        final Function<User, Boolean> fn = this.usersInReleasedStateFn(payrollMonthResetted);
        // The forced reset discards all attendances and items whether or not they differ. The
        // released-state function is then built from the saved month.
        return this.payrollMonthMapper.map(payrollMonthResetted, fn);
    }

    @Nonnull
    private PayrollMonth reset(@NonNull final PayrollMonth payrollMonth,
                               final boolean force) {
        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        // Fails when the user has no labor union contract in the month, before anything is
        // changed.
        final LaborUnionContract laborUnionContract = EmployeeHelper.currentLaborUnionContractFailing(user, accountingMonth);

        final Iterable<LocalDate> nonWorkingDays = determineNonWorkingDays(accountingMonth, user);

        // create missing attendances
        final List<Attendance> attendancesExisting = firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
        // A fresh full month of attendances is generated first. It serves both as the comparison
        // baseline and as the replacement set.
        final List<Attendance> attendancesNew = ImmutableList.copyOf(this.createMissing(PAYROLL_MONTH, user, accountingMonth, laborUnionContract, nonWorkingDays));

        final boolean resetNeeded = this.checkDiff(attendancesExisting, attendancesNew);
        // A non-forced reset happens only when checkDiff finds an existing day that is missing
        // from the fresh set or has a different day type there.
        if (force || resetNeeded) {
            // reset status
            payrollMonth.setPayrollMonthState(EPayrollMonthState.TEMPORARY);

            // unlink and delete all attendances
            for (final Attendance attendance : attendancesExisting) {
                attendance.setPayrollMonth(null);
                this.attendanceHandler.delete(attendance);
            }

            // delete all incentives and split up sum of wage account in balance and payroll items
            final List<PayrollMonthItem> payrollMonthItems = firstNonNull(payrollMonth.getPayrollMonthItems(), Lists.newArrayList());
            // Wage account items are returned to the account before deletion: balance 200 with
            // items of 50 and 30 becomes 280. The user must have a wage account, and item values
            // must be non-null.
            final BigDecimal wageAccountTransfer = payrollMonthItems.stream()
                    .filter(item -> EPayrollItemClazz.WAGE_ACCOUNT == item.getPayrollItemClazz())
                    .map(PayrollMonthItem::getValue)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            final WageAccount wageAccount = user.getWageAccount();
            final BigDecimal balanceCurrent = firstNonNull(wageAccount.getBalance(), BigDecimal.ZERO);
            final BigDecimal balanceNew = balanceCurrent.add(wageAccountTransfer);
            wageAccount.setBalance(balanceNew);
            this.wageAccountHandler.update(wageAccount);

            // delete and unlink all payroll items
            for (final PayrollMonthItem payrollMonthItem : payrollMonthItems) {
                // Each item is unlinked before deletion so the month no longer points to it.
                payrollMonthItem.setPayrollMonth(null);
                this.payrollMonthItemHandler.delete(payrollMonthItem);
            }

            // clear and replace all items
            payrollMonth.getAttendances().clear();
            // The month's own lists are emptied after the deletes, and its attendance list must be
            // non-null at this point.
            payrollMonthItems.clear();

            // connect attendances again
            for (final Attendance attendance : attendancesNew) {
                attendance.setPayrollMonth(payrollMonth);
            }
            // The new attendances are linked to the month on both sides before the single save.
            payrollMonth.getAttendances().addAll(attendancesNew);

            // save and return
            return this.payrollMonthHandler.update(payrollMonth);
        } else {
            return payrollMonth;
        }
    }

    @Transactional
    @Nonnull
    public Iterable<Attendance> refreshBankingHolidays() {
        // define range
        final YearMonth accountingMonth = YearMonth.now().minusMonths(BANKING_HOLIDAY_REFRESH_MINUS_MONTHS);
        // With a refresh offset of one month, every payroll month from the previous month onward
        // is included, future months that already exist among them. No state is checked, so
        // released months change too.
        final Iterable<PayrollMonth> affectedPayrollMonths = this.payrollMonthHandler.findByAccountingMonthGreaterThanEqual(accountingMonth);

        // cycle payroll months and refresh banking holidays
        final Builder<Attendance> attendancesChangedBuilder = ImmutableList.builder();
        for (final PayrollMonth payrollMonth : affectedPayrollMonths) {
            // Changes are saved month by month. The returned list gathers all changed attendances
            // across the months.
            final Iterable<Attendance> attendances = this.refreshBankingHoliday(payrollMonth);
            attendancesChangedBuilder.addAll(attendances);
        }

        // return changed
        return attendancesChangedBuilder.build();
    }

    @Nonnull
    private Iterable<Attendance> refreshBankingHoliday(@NonNull final PayrollMonth payrollMonth) {
        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final LaborUnionContract laborUnionContract = EmployeeHelper.currentLaborUnionContractFailing(user, accountingMonth);

        final Iterable<LocalDate> nonWorkingDays = determineNonWorkingDays(accountingMonth, user);

        // create missing attendances
        final List<Attendance> attendancesExisting = firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
        // The regenerated month is used only for comparison and is never saved.
        final List<Attendance> attendancesShould = ImmutableList.copyOf(this.createMissing(PAYROLL_MONTH, user, accountingMonth, laborUnionContract, nonWorkingDays));

        // populate helper maps
        final ImmutableMap<LocalDate, Attendance> existingByDate = Maps.uniqueIndex(attendancesExisting, Attendance::getDate);
        // uniqueIndex throws if two attendances share a date on either side.
        final ImmutableMap<LocalDate, Attendance> shouldByDate = Maps.uniqueIndex(attendancesShould, Attendance::getDate);

        // apply all changes on day level and collect to make batch update
        final Builder<Attendance> attendancesChangedBuilder = ImmutableList.builder();
        // Only the day type is copied, and only for dates present in both sets. Dates found on
        // just one side are ignored.
        for (final Map.Entry<LocalDate, Attendance> entryExisting : existingByDate.entrySet()) {
            final LocalDate date = entryExisting.getKey();
            final Attendance attendanceExisting = entryExisting.getValue();
            final Attendance attendanceShould = shouldByDate.get(date);
            if (null != attendanceShould) {
                if (!Objects.equals(attendanceExisting.getDayType(), attendanceShould.getDayType())) {
                    attendanceExisting.setDayType(attendanceShould.getDayType());
                    attendancesChangedBuilder.add(attendanceExisting);
                }
            }
        }
        // Changed attendances are saved together in one call, and an empty list is passed when
        // nothing changed.
        final ImmutableList<Attendance> attendancesChanged = attendancesChangedBuilder.build();

        // apply changes on all changed attendances
        return this.attendanceHandler.update(attendancesChanged);
    }

    @Override
    @Nonnull
    public AttendanceCommon attendanceByDay(@NonNull final EAttendanceOrigin origin, final long userId, @NonNull final LocalDate date) {
        final YearMonth yearMonth = YearMonth.from(date);
        // May create the month for the date, or reset it if it is temporary, before reading.
        final PayrollMonth payrollMonth = this.getOrCreatePayrollMonth(origin, userId, yearMonth);

        // fetch and index attendances by date
        final List<Attendance> attendances = payrollMonth.getAttendances();
        final ImmutableMap<LocalDate, Attendance> attendanceByDay = Maps.uniqueIndex(attendances, Attendance::getDate);
        // When no attendance has that date, null goes to the mapper.
        final Attendance attendance = attendanceByDay.get(date);

        // return
        return this.mapper.map(attendance, this.usersInReleasedStateFn(payrollMonth), BAD_WEATHER_EDITING_DISABLED_FN);
    }

    /**
     * Reset attendance and update as well as return new one
     */
    @Override
    @Nonnull
    public AttendanceCommon resetAttendance(@NonNull final EAttendanceOrigin origin, final long attendanceId) {

        // fetch attendance
        final Attendance attendance = this.attendanceHandler.byIdFailing(attendanceId);

        // pre validate request
        final AttendanceResetBucket attendanceResetBucket = AttendanceResetBucket.of(origin, attendance);
        // Validation runs on the origin and the attendance before anything else is computed.
        this.validators.attendanceReset(attendanceResetBucket)
                .beforeReset()
                .validate();

        // determine non working days of the accounting month
        final PayrollMonth payrollMonth = attendance.getPayrollMonth();
        // The attendance must belong to a payroll month. Its user's employee contract defines the
        // non-working days.
        final User user = payrollMonth.getUser();
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final Iterable<LocalDate> notWorkingDays = determineNonWorkingDays(accountingMonth, user);

        // determine date of attendance and check if this isn't a normal working day
        final LocalDate referenceDate = attendance.getDate();
        // True when the date lies outside the validity of the employee contract. The generator
        // receives this as its non-working flag.
        final boolean nonWorkingDay = Iterables.contains(notWorkingDays, referenceDate);

        // reset
        final Attendance attendanceReset = this.attendanceGenerator.reset(attendance, nonWorkingDay);

        // update
        final Attendance attendanceUpdated = this.attendanceHandler.update(attendanceReset);

        // return
        return this.mapper.map(attendanceUpdated, this.usersInReleasedStateFn(payrollMonth), BAD_WEATHER_EDITING_DISABLED_FN);
    }

    @Nonnull
    private PayrollMonthUpdateBucket bucket(final long id, @NonNull final PayrollMonthUpdateRequest request) {
        // Fails first on an unknown payroll month id. The later lookups can fail as well, each
        // with its own not-found error.
        final PayrollMonth payrollMonth = this.payrollMonthHandler.byIdFailing(id);

        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final User user = payrollMonth.getUser();
        final WageAccount wageAccount = user.getWageAccount();
        final String costCenter;
        final LaborUnionContract laborUnionContract;

        final List<AttendanceUpdateItem> attendanceUpdateItems = firstNonNull(request.getAttendances(), ImmutableList.of());
        // Attendance items are bucketed with origin PAYROLL_MONTH. Null item lists in the request
        // count as empty.
        final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets = this.buckets(EAttendanceOrigin.PAYROLL_MONTH, attendanceUpdateItems);

        // compose incentive wage items buckets (fetch related project if existing as well as payroll month, payroll item type)
        final List<PayrollItemUpdateItem> incentiveUpdateItems = firstNonNull(request.getIncentivePayrollItems(), ImmutableList.of());
        // Each of the three item groups is bucketed with its class, which decides how recipient,
        // stage and project are resolved.
        final Iterable<PayrollMonthItemUpdateBucket> incentiveItemsUpdateBuckets = this.payrollItemBuckets(payrollMonth, incentiveUpdateItems, EPayrollItemClazz.INCENTIVE_PAYMENT);

        final List<PayrollItemUpdateItem> auxiliaryUpdateItems = firstNonNull(request.getAuxiliaryWagePayrollItems(), ImmutableList.of());
        final Iterable<PayrollMonthItemUpdateBucket> auxiliaryItemsUpdateBuckets = this.payrollItemBuckets(payrollMonth, auxiliaryUpdateItems, EPayrollItemClazz.AUXILIARY_WAGE);

        final List<PayrollItemUpdateItem> wageAccountUpdateItems = firstNonNull(request.getWageAccountPayrollItems(), ImmutableList.of());
        final Iterable<PayrollMonthItemUpdateBucket> wageAccountItemsUpdateBuckets = this.payrollItemBuckets(payrollMonth, wageAccountUpdateItems, EPayrollItemClazz.WAGE_ACCOUNT);

        // fetch cost center by day of user
        costCenter = EmployeeHelper.currentCostCenterFailing(user, accountingMonth);
        // Cost center and contract are read for the accounting month and must exist.
        laborUnionContract = EmployeeHelper.currentLaborUnionContractFailing(user, accountingMonth);

        // utilities fetching from database
        final Iterable<String> incentiveQuotationNumbers = PayrollMonthHelper.incentiveQuotationNumbers(request);
        // Quotation numbers referenced by the request are set beside those relevant for this
        // month's wages, so the validators can compare them.
        final Iterable<String> availableQuotationNumbers = this.payrollMonthHelperService.wageRelevantQuotationNumbers(payrollMonth, LE);

        // build final state after successful update
        EPayrollMonthState payrollMonthState = firstNonNull(payrollMonth.getPayrollMonthState(), EPayrollMonthState.UNKNOWN);
        // Saving moves a TEMPORARY month to UNRELEASED. Any other state is kept, and a null state
        // is read as UNKNOWN.
        final EPayrollMonthState payrollMonthStateNew = (TEMPORARY == payrollMonthState) ? UNRELEASED : payrollMonthState;

        // previous states
        final Iterable<PayrollMonthItem> incentiveWagesAssignedToPayroll = this.payrollMonthItemHandler.incentiveWagesAssignedToPayroll(user, accountingMonth);

        // build bucket for update for validation
        return PayrollMonthUpdateBucket.of(payrollMonth, wageAccount, request, attendanceUpdateBuckets, incentiveItemsUpdateBuckets, auxiliaryItemsUpdateBuckets, wageAccountItemsUpdateBuckets, costCenter, laborUnionContract, incentiveQuotationNumbers, availableQuotationNumbers, payrollMonthStateNew, incentiveWagesAssignedToPayroll);
    }

    @Nonnull
    @Override
    public PayrollMonthCommon byUserIdAndYearAndMonth(@NonNull final EAttendanceOrigin origin, final long userId, final int year, final int month) {
        // Creates or resets the month before checking permission, because the check needs the
        // month's user.
        final PayrollMonth payrollMonth = this.getOrCreatePayrollMonth(origin, userId, year, month);
        // check permission
        this.checkPermissionToAccess(payrollMonth);

        // determine released state and return
        final Function<User, Boolean> fn = this.usersInReleasedStateFn(payrollMonth);
        return this.payrollMonthMapper.map(payrollMonth, fn);
    }

    @Nonnull
    private PayrollMonth getOrCreatePayrollMonth(@NonNull final EAttendanceOrigin origin, final long userId, final int year, final int month) {
        // Range-checks year and month and throws a ValueRangeException when either is out of
        // range.
        final YearMonth yearMonth = yearMonth(year, month);
        return this.getOrCreatePayrollMonth(origin, userId, yearMonth);
    }

    @Nonnull
    private PayrollMonth getOrCreatePayrollMonth(@NonNull final EAttendanceOrigin origin, final long userId, @NonNull final YearMonth accountingMonth) {

        // Cost center, contract and non-working days are resolved first, so a user lacking any of
        // them fails even when the month already exists.
        final User user = this.userHandler.byIdFailing(userId);
        final String costCenter = EmployeeHelper.currentCostCenterFailing(user, accountingMonth);
        final LaborUnionContract laborUnionContract = EmployeeHelper.currentLaborUnionContractFailing(user, accountingMonth);
        final Iterable<LocalDate> notWorkingDays = determineNonWorkingDays(accountingMonth, user);
        final User manager = user.getManager();
        // New months opened from the bad weather side start UNRELEASED. Those opened from any
        // other origin start TEMPORARY.
        final EPayrollMonthState initialState = (EAttendanceOrigin.BAD_WEATHER == origin) ? EPayrollMonthState.UNRELEASED : EPayrollMonthState.TEMPORARY;

        // build or get existing one and fill existing with missing days
        final Optional<PayrollMonth> payrollMonthCandidate = this.payrollMonthHandler.findByUserAndYearMonthNotFailing(user, accountingMonth);

        // A missing month is created with attendances for every day of the month, generated with
        // the given origin.
        if (payrollMonthCandidate.isPresent()) {
            // use already existing one
            final PayrollMonth payrollMonth = payrollMonthCandidate.get();
            final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
            // Only TEMPORARY months are re-synced, through a non-forced reset. UNRELEASED and
            // RELEASED months are returned as stored.
            if (TEMPORARY == payrollMonthState) {
                // reset if needed to update missing days
                return this.reset(payrollMonth, false);
            } else {
                // perform nothing and return existing one
                return payrollMonth;
            }
        } else {

            // create missing attendances
            final Iterable<Attendance> attendances = this.createMissing(origin, user, accountingMonth, laborUnionContract, notWorkingDays);

            // create new payroll month
            final PayrollMonth payrollMonthCreated = this.entityFactory.payrollMonth(user, manager, accountingMonth, laborUnionContract, costCenter, initialState, attendances);

            // save and return
            return this.payrollMonthHandler.update(payrollMonthCreated);
        }
    }

    private static Iterable<LocalDate> determineNonWorkingDays(final YearMonth accountingMonth, final User user) {
        // The employee contract current in the month must have both a begin and an end date,
        // because notWorkingDays rejects null.
        final EmployeeContract employeeContract = EmployeeHelper.currentEmployeeContractFailing(user, accountingMonth);
        final LocalDate validBegin = employeeContract.getValidBegin();
        final LocalDate validEnd = employeeContract.getValidEnd();
        final Iterable<LocalDate> notWorkingDays = notWorkingDays(accountingMonth, validBegin, validEnd);
        return notWorkingDays;
    }

    @Nonnull
    @VisibleForTesting
    static Iterable<LocalDate> notWorkingDays(@NonNull final YearMonth yearMonth, @NonNull final LocalDate validBegin, @NonNull final LocalDate validEnd) {
        // Every day of the month outside the closed contract validity is non-working. Validity
        // from the 10th of a 30-day month into a later month makes days 1 to 9 non-working.
        // Range.closed throws if the begin lies after the end.
        final Iterable<LocalDate> neededDates = DateRange.from(yearMonth).asList();
        final Range<LocalDate> validRange = Range.closed(validBegin, validEnd);

        final Set<LocalDate> datesNotWorking = ImmutableSet.<LocalDate>builder()
                .addAll(filter(neededDates, date -> !validRange.contains(date)))
                .build();
        return datesNotWorking;
    }

    @Nonnull
    @Override
    public PayrollMonthPageCommon ensureAttendance(@NonNull final EAttendanceOrigin origin, final int year, final int month) {
        // Year and month are range-checked first.
        final YearMonth accountingMonth = yearMonth(year, month);

        final Range<LocalDate> closed = dateRange(accountingMonth);
        // Only the first page of 100 months in the range is processed. Inactive and temporary
        // months are excluded.
        final Page<PayrollMonth> all = this.payrollMonthHandler.all(PayrollMonthFilter.of(0, 100, false, false, CostCenterFilter.EMPTY, closed));

        final Builder<PayrollMonth> payrollMonthBuilder = ImmutableList.builder();
        for (final PayrollMonth payrollMonth : all) {
            final List<Attendance> attendancesExisting = firstNonNull(payrollMonth.getAttendances(), ImmutableList.of());
            // Only months with no attendances are touched, and only when the user has a labor
            // union contract on the first day of the month. All other months are left out of the
            // result.
            if (attendancesExisting.isEmpty()) {
                final User user = payrollMonth.getUser();

                final Optional<LaborUnionContract> laborUnionContractCand = EmployeeHelper.currentLaborUnionContract(user, accountingMonth.atDay(1));
                if (laborUnionContractCand.isPresent()) {
                    final Iterable<LocalDate> nonWorkingDays = determineNonWorkingDays(accountingMonth, user);
                    final LaborUnionContract laborUnionContract = laborUnionContractCand.get();

                    final Iterable<Attendance> attendances = this.createMissing(origin, user, accountingMonth, laborUnionContract, nonWorkingDays);
                    // The contract is stored on the month, and a new list replaces any previous
                    // one before the generated attendances are linked.
                    payrollMonth.setLaborUnionContract(laborUnionContract);
                    payrollMonth.setAttendances(Lists.newArrayList());
                    for (final Attendance attendance : attendances) {
                        attendance.setPayrollMonth(payrollMonth);
                        payrollMonth.getAttendances().add(attendance);
                    }
                    final PayrollMonth payrollMonthUpdated = this.payrollMonthHandler.update(payrollMonth);
                    payrollMonthBuilder.add(payrollMonthUpdated);
                }

            }
        }

        final ImmutableList<PayrollMonth> build = payrollMonthBuilder.build();
        // The result page holds only the updated months. Its page size is at least one because
        // PageRequest.of rejects sizes below one.
        return this.payrollMonthMapper.map(new PageImpl<>(build, PageRequest.of(0, Math.max(1, build.size())), build.size()));
    }

    @Override
    public void onApplicationEvent(@NonNull final BankingHolidayChangeMessage changeMessage) {
        // The message content is ignored. Every change triggers a refresh of all months from the
        // previous month onward.
        this.refreshBankingHolidays();
    }

    @Nonnull
    private static Range<LocalDate> dateRange(final YearMonth yearMonth) {
        return Range.closed(yearMonth.atDay(1), yearMonth.atEndOfMonth());
    }

    @Nonnull
    private Iterable<Attendance> createMissing(@NonNull final EAttendanceOrigin origin, @NonNull final User user, @NonNull final YearMonth yearMonth, @NonNull final LaborUnionContract laborUnionContract, @NonNull final Iterable<LocalDate> notWorkingDays) {
        // The factory creates one new attendance entity per day of the month. The generator then
        // fills them for origin, user, contract and non-working days, and its result is returned.
        final Iterable<LocalDate> neededDates = DateRange.from(yearMonth).asList();

        final Iterable<Attendance> attendancesCreated = Streams.stream(neededDates)
                .map(this.entityFactory::attendance)
                .collect(ImmutableList.toImmutableList());

        // create missing days and return all attendances
        return this.attendanceGenerator.apply(origin, user, yearMonth, laborUnionContract, attendancesCreated, notWorkingDays);
    }

    @Nonnull
    private static YearMonth yearMonth(final int year, final int month) {

        // The upper year bound follows the clock: in year Y, Y+1 is accepted and Y+2 is not. The
        // year is checked before the month, so when both are wrong only the year is reported.
        final Range<Integer> yearRange = Range.closed(MIN_ALLOWED_YEAR, DateTimeHelper.today().getYear() + 1);

        if (!yearRange.contains(year)) {
            final SimpleFieldName fieldName = simpleFieldName(EField.YEAR);
            throw getValueRangeException(yearRange, fieldName, year);
        }

        if (!MONTH_RANGE.contains(month)) {
            final SimpleFieldName fieldName = simpleFieldName(EField.MONTH);
            throw getValueRangeException(MONTH_RANGE, fieldName, month);
        }
        return YearMonth.of(year, month);
    }

    @Nonnull
    private static ValueRangeException getValueRangeException(@NonNull final Range<Integer> referenceRange, @NonNull final FieldName fieldName, final int value) {
        final String fieldPath = fieldName.path();
        // For month 13 the text reads: Field: <path> has value: 13 and is supposed to be in range:
        // [1..12]. The detail lists both endpoints as strings.
        final String messageText = format("Field: %s has value: %s and is supposed to be in range: %s", fieldPath, value, referenceRange);
        final Message message = Message.of(EMessageKey.RANGE, ImmutableList.of(fieldPath, value, referenceRange, messageText));
        final RequestValidationException.Detail detail = RequestValidationException.Detail.of(fieldName, value, messageText, message, ImmutableList.of(referenceRange.lowerEndpoint() + "", referenceRange.upperEndpoint() + ""));

        return new ValueRangeException(messageText, ImmutableList.of(detail));
    }

    @Nonnull
    private Iterable<AttendanceUpdateBucket> buckets(@NonNull final EAttendanceOrigin origin, @NonNull final List<AttendanceUpdateItem> attendanceUpdateItems) {
        // fetch existing attendances related to request
        final Map<Long, AttendanceUpdateItem> updateItemsById = attendanceUpdateItems.stream().collect(toMap(AttendanceModificationItem::getId, item -> item));
        final Set<Long> attendanceIdInRequest = updateItemsById.keySet();
        final Iterable<Attendance> attendances = this.attendanceHandler.allByIds(attendanceIdInRequest);
        final Map<Long, Attendance> attendancesExistingById = Streams.stream(attendances).collect(toMap(Attendance::getId, item -> item));
        final Set<Long> attendanceIdExisting = attendancesExistingById.keySet();
        // Any requested id without an attendance fails the whole request, and the error lists all
        // missing ids.
        final Set<Long> idsMissing = Sets.difference(attendanceIdInRequest, attendanceIdExisting);
        if (!idsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(idsMissing);

            throw ResourceNotFoundException.of(Attendance.class.getSimpleName(), simpleFieldName(EField.ID), idsMissingMsg);
        }

        // Squad leader ids are de-duplicated and fetched in one call.
        final Iterable<Long> squadLeaderIds = attendanceUpdateItems.stream().map(AttendanceModificationItem::getSquadLeaderId).filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
        final Iterable<User> users = this.userHandler.byIdsFailing(squadLeaderIds);
        // map users
        final Map<Long, User> userById = MapsHelper.mapFirst(users, User::getId);

        // compose bucket
        final Builder<AttendanceUpdateBucket> attendanceUpdateBucketsBuilder = ImmutableList.builder();
        for (final AttendanceUpdateItem attendanceUpdateItem : attendanceUpdateItems) {
            final Long attendanceId = attendanceUpdateItem.getId();
            final Long squadLeaderId = attendanceUpdateItem.getSquadLeaderId();
            final Attendance attendance = attendancesExistingById.get(attendanceId);
            // A null squad leader id puts a null user in the bucket.
            final User user = null != squadLeaderId ? userById.get(squadLeaderId) : null;

            // fetch new dayType update if existing
            final String employeeDayTypeCandidate = trimToEmpty(attendanceUpdateItem.getAttendanceDayType());
            // A blank or unknown day type becomes UNKNOWN here instead of failing.
            final EAttendanceDayType employeeDayType = EAttendanceDayType.lookup(employeeDayTypeCandidate, EAttendanceDayType.UNKNOWN);

            // compose bucket between old and new stateAttendance
            attendanceUpdateBucketsBuilder.add(AttendanceUpdateBucket.of(origin, attendanceUpdateItem, attendance, user, employeeDayType));
        }
        return attendanceUpdateBucketsBuilder.build();
    }

    @Nonnull
    private Iterable<PayrollMonthItemUpdateBucket> payrollItemBuckets(@NonNull final PayrollMonth payrollMonth, @NonNull final Iterable<PayrollItemUpdateItem> payrollItemUpdateItems, @NonNull final EPayrollItemClazz payrollItemClazz) {
        final User sender = payrollMonth.getUser();

        // Items without an id are new and get no existing item, while items with an id must exist.
        // A repeated id throws IllegalStateException from toMap.
        final Map<Long, PayrollItemUpdateItem> updateItemsById = stream(payrollItemUpdateItems)
                .filter(item -> null != item.getId())
                .collect(toMap(PayrollItemModificationItem::getId, item -> item));

        final Set<Long> payrollItemIdsInRequest = updateItemsById.keySet();

        // fetch basic data for all
        final Set<Long> payrollItemTypeIdsInRequest = stream(payrollItemUpdateItems)
                .map(PayrollItemModificationItem::getPayrollItemTypeId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // collect recipient user ids
        final Set<Long> assignedUserIdsInRequest = stream(payrollItemUpdateItems)
                .map(PayrollItemModificationItem::getRecipientUserId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // fetch data from database required here
        final Map<Long, PayrollMonthItem> payrollMonthItemsExistingById = this.fetchPayrollItems(payrollItemIdsInRequest);
        // Item types and recipients referenced anywhere in the list are fetched in one call each.
        // Any unknown id fails the whole request.
        final Map<Long, PayrollItemType> payrollItemTypesExistingById = this.fetchPayrollItemTypes(payrollItemTypeIdsInRequest);
        final Map<Long, User> usersExistingById = this.fetchUsers(assignedUserIdsInRequest);

        final Builder<PayrollMonthItemUpdateBucket> payrollMonthItemUpdateBucketBuilder = ImmutableList.builder();
        for (final PayrollItemUpdateItem payrollItemUpdateItem : payrollItemUpdateItems) {
            final Long id = payrollItemUpdateItem.getId();
            final Long payrollItemTypeId = payrollItemUpdateItem.getPayrollItemTypeId();
            final PayrollMonthItem payrollMonthItem = (null != id) ? payrollMonthItemsExistingById.get(id) : null;
            final PayrollItemType payrollItemType = (null != payrollItemTypeId) ? payrollItemTypesExistingById.get(payrollItemTypeId) : null;

            // recipient, stage and project depend on the payroll item class
            final User recipient;
            final Quotation stage;
            final Project project;
            // Incentive items go to the recipient named in the request and may name a stage. A
            // non-null quotation number is looked up even if it is blank.
            if (EPayrollItemClazz.INCENTIVE_PAYMENT == payrollItemClazz) {
                // assign user with payroll item first
                final Long assignedUserId = payrollItemUpdateItem.getRecipientUserId();
                recipient = (null != assignedUserId) ? usersExistingById.get(assignedUserId) : null;

                // assign optional quotation if available
                final String quotationNumber = payrollItemUpdateItem.getQuotationNumber();
                stage = (null != quotationNumber) ? this.stageHandler.firstByQuotationNumberFailing(quotationNumber) : null;
                project = null;
            } else if (EPayrollItemClazz.WAGE_ACCOUNT == payrollItemClazz) {
                // Wage account items go to the month's own user. Their stage is looked up only for
                // a non-blank quotation number.
                recipient = payrollMonth.getUser();
                // assign optional quotation if available
                final String quotationNumber = payrollItemUpdateItem.getQuotationNumber();
                stage = (StringUtils.isNotBlank(quotationNumber)) ? this.stageHandler.firstByQuotationNumberFailing(quotationNumber) : null;
                project = null;
            } else {
                // Items of any other class go to the month's user, with an optional project and
                // never a stage.
                recipient = payrollMonth.getUser();
                stage = null;
                final Long projectId = payrollItemUpdateItem.getProjectId();
                project = (null != projectId) ? this.projectHandler.byIdFailing(projectId) : null;

            }

            payrollMonthItemUpdateBucketBuilder.add(PayrollMonthItemUpdateBucket.of(payrollItemClazz, payrollItemUpdateItem, payrollMonthItem, payrollItemType, stage, recipient, sender, project));
        }
        return payrollMonthItemUpdateBucketBuilder.build();
    }

    @Nonnull
    private Map<Long, User> fetchUsers(@NonNull final Set<Long> assignedUserIdsInRequest) {

        final Iterable<User> users = this.userHandler.allByIds(assignedUserIdsInRequest);

        // send off validate
        final Map<Long, User> usersExistingById = Streams.stream(users).collect(toMap(User::getId, item -> item));
        final Set<Long> userIdsExisting = usersExistingById.keySet();
        // An empty id set has no missing ids. The returned map is an immutable copy.
        final Set<Long> userIdsMissing = Sets.difference(assignedUserIdsInRequest, userIdsExisting);

        if (!userIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(userIdsMissing);

            throw ResourceNotFoundException.of(User.class.getSimpleName(), simpleFieldName(EField.ID), idsMissingMsg);
        }

        return ImmutableMap.copyOf(usersExistingById);
    }

    @Nonnull
    private Map<Long, PayrollMonthItem> fetchPayrollItems(@NonNull final Set<Long> payrollItemIdsInRequest) {
        final Iterable<PayrollMonthItem> payrollMonthItems = this.payrollMonthItemHandler.allByIds(payrollItemIdsInRequest);

        // send off validate
        final Map<Long, PayrollMonthItem> payrollMonthItemsExistingById = Streams.stream(payrollMonthItems).collect(toMap(PayrollMonthItem::getId, item -> item));
        final Set<Long> payrollItemIdsExisting = payrollMonthItemsExistingById.keySet();
        final Set<Long> idsMissing = Sets.difference(payrollItemIdsInRequest, payrollItemIdsExisting);

        if (!idsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(idsMissing);

            throw ResourceNotFoundException.of(PayrollMonthItem.class.getSimpleName(), simpleFieldName(EField.ID), idsMissingMsg);
        }
        return ImmutableMap.copyOf(payrollMonthItemsExistingById);
    }

    @Nonnull
    private Map<Long, PayrollItemType> fetchPayrollItemTypes(@NonNull final Set<Long> payrollItemTypeIdsInRequest) {
        final Iterable<PayrollItemType> payrollItemTypes = this.payrollItemTypeHandler.allByIds(payrollItemTypeIdsInRequest);

        // send off validate
        final Map<Long, PayrollItemType> payrollItemTypesExistingById = Streams.stream(payrollItemTypes).collect(toMap(PayrollItemType::getId, item -> item));
        final Set<Long> payrollItemTypesIdsExisting = payrollItemTypesExistingById.keySet();
        final Set<Long> payrollItemTypeIdsMissing = Sets.difference(payrollItemTypeIdsInRequest, payrollItemTypesIdsExisting);

        if (!payrollItemTypeIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(payrollItemTypeIdsMissing);

            throw ResourceNotFoundException.of(PayrollItemType.class.getSimpleName(), simpleFieldName(EField.ID), idsMissingMsg);
        }
        return ImmutableMap.copyOf(payrollItemTypesExistingById);
    }


    /**
     * Checks that the authenticated user may access the payroll month
     *
     * @param payrollMonth the payroll month to access
     */
    private void checkPermissionToAccess(@NonNull final PayrollMonth payrollMonth) {
        // fetch current user (assumed there is a valid authentication context)
        final User authenticatedUser = this.userService.authenticatedUser();
        final User payrollMonthUser = payrollMonth.getUser();

        // user can access when he uses his own payroll month or has the privilege to access all users
        final boolean isSameUser = Objects.equals(authenticatedUser, payrollMonthUser);
        // Access goes to the month's own user, compared by entity equality, or to anyone with the
        // all-users privilege. Everyone else gets an EntityAccessRestrictionException carrying the
        // month id.
        final boolean hasPermission = this.userService.hasPrivilege(EPrivilege.ACCESS_USERS_ALL);
        final boolean isAllowed = isSameUser || hasPermission;

        if (!isAllowed) {
            // it is not allowed therefore we fail here with the appropriate exception
            final Long id = payrollMonth.getId();
            final String message = format("User is not allowed to open Payroll Month (Id: %s)", id);
            throw new EntityAccessRestrictionException(message, EEntityClass.PAYROLL_MONTH, id, id.toString());
        }
    }

    /**
     * Compares only the dates on the left: true at the first left date that is missing on the
     * right or has another day type there. Dates found only on the right are not checked, so an
     * empty left returns false. uniqueIndex throws if either side has two attendances on one date.
     */
    private boolean checkDiff(@NonNull final Iterable<Attendance> attendancesLeft, @NonNull final List<Attendance> attendancesRight) {
        // compare attendances with day type. If anything is not identical with the saved right we need a reset
        final ImmutableMap<LocalDate, Attendance> leftByDate = Maps.uniqueIndex(attendancesLeft, Attendance::getDate);
        final ImmutableMap<LocalDate, Attendance> rightByDate = Maps.uniqueIndex(attendancesRight, Attendance::getDate);

        // cycle left and compare with right
        for (final Map.Entry<LocalDate, Attendance> entryLeft : leftByDate.entrySet()) {
            final LocalDate date = entryLeft.getKey();
            final Attendance attendanceLeft = entryLeft.getValue();
            final Attendance attendanceRight = rightByDate.get(date);

            // if one is missing or dayType is different: return without further evaluation
            if (null == attendanceRight || !Objects.equals(attendanceLeft.getDayType(), attendanceRight.getDayType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Carries one stage amount for the project wage report and records whether it came from a
     * snapshot. Lombok generates getters and a static of factory. The NonNull fields make that
     * factory throw NullPointerException for a null stage number, project name or value.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    public static class StageWageItem {
        private boolean snapShotData;
        @NonNull
        private String stageNumber;
        @NonNull
        private String projectName;
        @NonNull
        private BigDecimal value;
    }
}
