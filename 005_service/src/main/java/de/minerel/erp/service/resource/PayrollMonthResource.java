/*
 * Exposes payroll month operations over HTTP under /api/v1/erp/payroll_months. Each method turns
 * path, query and body parameters into a call on one of two injected routes and returns that
 * call's result unchanged. Data endpoints return the route's response object, which Spring
 * serialises as JSON. File endpoints instead get a Pair of file name and bytes from the route and
 * stream it into the servlet response, either through the private writeToStream helper or through
 * a three-argument overload that also takes a content type. The controller keeps no state beyond
 * the two route references set in the constructor, so it enforces no order between endpoints.
 */
package de.minerel.erp.service.resource;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.employee.attendance.AttendanceListUpdateRequest;
import de.minerel.erp.common.request.employee.payroll.PayrollMonthBatchPrintRequest;
import de.minerel.erp.common.request.employee.payroll.PayrollMonthSBSBatchExportRequest;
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
import de.minerel.erp.common.response.user.UserAutoCompleteResponse;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;
import de.minerel.erp.service.service.route.AutoCompleteRoute;
import de.minerel.erp.service.service.route.PayrollMonthRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * These Swagger annotations only document the API, and the four responses listed apply to every
 * operation in the class. The base path from RequestMapping is put in front of each method
 * mapping, so a full URL is the base plus the method's own value, for example
 * /api/v1/erp/payroll_months/{id}/_release/.
 */
@Tag(
    name = "PayrollMonthResource",
    description = "Payroll Month Resource"
)
@OpenAPIDefinition(tags = @Tag(name = "PayrollMonthResource", description = "All Operations around " +
                                                                            "Payroll Months"))
@ApiResponses(value = {
    @ApiResponse(
        responseCode = "200",
        description = "Successfully retrieved Entity / List",
        content = @Content(
            mediaType = "application/json"
        )
    ),
    @ApiResponse(
        responseCode = "401",
        description = "You are not authorized to view the resource",
        content = @Content(
            mediaType = "application/json"
        )
    ),
    @ApiResponse(
        responseCode = "403",
        description = "Accessing the resource you were trying to reach is forbidden",
        content = @Content(
            mediaType = "application/json"
        )
    ),
    @ApiResponse(
        responseCode = "404",
        description = "The resource you were trying to reach is not found",
        content = @Content(
            mediaType = "application/json"
        )
    )
})
@RestController
@RequestMapping("/api/v1/erp/payroll_months")
public class PayrollMonthResource extends AbstractResource {

    /**
     * Logger
     */
    private static final Logger log = LogManager.getLogger(PayrollMonthResource.class);

    // Used only by the user autocomplete endpoint; every other endpoint delegates to
    // payrollMonthRoute.
    private final AutoCompleteRoute autoCompleteRoute;
    private final PayrollMonthRoute payrollMonthRoute;

    // Spring injects both routes through this single constructor, and because the fields are final
    // they are assigned once and never replaced.
    public PayrollMonthResource(final AutoCompleteRoute autoCompleteRoute,
                                final PayrollMonthRoute payrollMonthRoute) {
        super();
        this.autoCompleteRoute = autoCompleteRoute;
        this.payrollMonthRoute = payrollMonthRoute;
    }

    // Paged listing. page and size default to 0 and 100 and are passed on without bounds checks,
    // so any range rules are the route's. The three include_* flags default to false, so a request
    // that omits them sends false for each.
    @Operation(summary = "Payroll Month List for the given Filters")
    @GetMapping(value = "/", produces = "application/json")
    public PayrollMonthPageCommon list(@Parameter(description = "Accounting Month in (including day - 1st of month)", example =
        "ISO Date Format yyyy-MM-dd")
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    @RequestParam(value = "accounting_month", defaultValue = "") final LocalDate accountingMonth,
        @Parameter(description = "Cost Center")
    @RequestParam(value = "cost_center", defaultValue = "") final String costCenter,
        @RequestParam(value = "page", defaultValue = "0") final int page,
        @RequestParam(value = "size", defaultValue = "100") final int size,
        @RequestParam(value = "include_statistics", defaultValue = "false") final boolean includeStatistics,
        @RequestParam(value = "include_inactive", defaultValue = "false") final boolean includeInactive,
        @RequestParam(value = "include_temporary", defaultValue = "false") final boolean includeTemporary) {

        // Trimming turns a missing or blank cost_center into an empty string and strips padding,
        // so " A1 " reaches the route as "A1" and the route never sees null for this argument.
        return this.payrollMonthRoute.page(accountingMonth,
            StringUtils.trimToEmpty(costCenter),
            page,
            size,
            includeStatistics,
            includeInactive,
            includeTemporary);
    }

    // The origin is fixed to PAYROLL_MONTH, so callers cannot choose it. year and month go through
    // as plain ints with no range check at this layer, unlike the XLS exports below, which build a
    // YearMonth first.
    @Operation(summary = "Payroll Month Information for a defined Personal Number, Year and Month")
    @GetMapping(value = "/user_id={userId}/{year}/{month}/", produces = "application/json")
    public PayrollMonthCommon byUserIdAndYearAndMonth(@PathVariable(value = "userId") final long userId,
                                                      @PathVariable(value = "year") final int year,
                                                      @PathVariable(value = "month") final int month) {
        return this.payrollMonthRoute.byUserIdAndYearAndMonth(
            EAttendanceOrigin.PAYROLL_MONTH,
            userId,
            year,
            month
        );
    }

    // @Valid makes Spring run bean validation on the body before this method is entered, so a body
    // that fails validation never reaches the route. The id comes only from the path.
    @Operation(summary = "Persist Payroll Month by Id")
    @PostMapping(value = "/{id}/", consumes = "application/json", produces = "application/json")
    public PayrollMonthCommon update(@PathVariable(value = "id") final long id,
                                     @RequestBody @Valid final PayrollMonthUpdateRequest payrollMonthUpdateRequest) {
        return this.payrollMonthRoute.update(id, payrollMonthUpdateRequest);
    }

    // filter_text defaults to an empty string and, unlike the cost center in list, is passed on
    // untrimmed.
    @Operation(summary = "Payroll Month specific User AutoComplete")
    @GetMapping("/{id}/_autocomplete/")
    public UserAutoCompleteResponse autocomplete(@PathVariable("id") final long payrollMonthId,
                                                 @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {
        return this.autoCompleteRoute.payrollMonthAutoComplete(payrollMonthId, filterText);
    }

    // print_template arrives as a free string with PAYSLIP as default and is not checked against
    // the documented values here. The route returns the file name on the left of the pair and the
    // bytes on the right.
    @Operation(summary = "Print Payroll Month Id")
    @GetMapping(value = "/{id}/_print/", produces = "application/json")
    public void printId(@Parameter(description = "Payroll Month Id from of the Payroll Month to Print", required = true) @PathVariable("id") final long id,
                        @Parameter(description =
                            "Printing Template", example =
                            "[PAYSLIP, REPORT, ATTENDANCE]", required = true) @RequestParam(value =
                            "print_template", defaultValue = "PAYSLIP", required = true) final String printTemplate,
                        final HttpServletResponse response) throws IOException {
        final Pair<String, byte[]> pdfContent = this.payrollMonthRoute.printPayrollMonth(id, printTemplate);
        // Uses the three-argument overload with an explicit PDF content type, whereas the
        // two-argument private helper below always sends application/octet-stream.
        writeToStream(response, pdfContent, "application/pdf");
    }

    // The id list and the template come from the same validated body, so one template applies to
    // every month in the batch.
    @Operation(summary = "Print File(s) into ZIP by Payroll Month Ids")
    @PostMapping(value = "/_print/zip/", consumes = "application/json", produces = "application/zip")
    public void printPayrollMonthsIntoZIP(@Parameter(description = "Payroll Month Ids and Template to be printed")
    @Valid @RequestBody final PayrollMonthBatchPrintRequest batchPrintRequest,
        final HttpServletResponse response) throws IOException {

        final Pair<String, byte[]> content = this.payrollMonthRoute.printPayrollMonthsAsZIP(
            batchPrintRequest.getPayrollMonthIds(),
            batchPrintRequest.getTemplate()
        );
        // The content type is given explicitly as application/octet-stream through the
        // three-argument overload.
        writeToStream(response, content, "application/octet-stream");
    }

    // Shares its name with the GET variant below. The two are told apart by HTTP method and by
    // whether the ids come in a JSON body or as a query string.
    @Operation(summary = "Print File(s) into ONE PDF by Payroll Month Ids")
    @PostMapping(value = "/_print/pdf/", consumes = "application/json", produces = "application/pdf")
    public void printPayrollMonthsIntoPDF(@Parameter(description = "Payroll Month Ids and Template to be printed")
    @Valid @RequestBody final PayrollMonthBatchPrintRequest batchPrintRequest,
        final HttpServletResponse response) throws IOException {

        final Pair<String, byte[]> content = this.payrollMonthRoute.printPayrollMonthsAsPDF(
            batchPrintRequest.getPayrollMonthIds(),
            batchPrintRequest.getTemplate()
        );
        // The two-argument helper sets the content type header to application/octet-stream, while
        // the mapping declares application/pdf in produces.
        writeToStream(response, content);
    }

    // Query-string form of the batch PDF. ids is one comma-separated string such as "3,7,12",
    // passed raw to a route overload that takes a String, so splitting and parsing happen there.
    // When ids is omitted, the route receives an empty string.
    @Operation(summary = "Print File(s) into ONE PDF by Payroll Month Ids")
    @GetMapping(value = "/_print/pdf/", produces = "application/pdf")
    public void printPayrollMonthsIntoPDF(@Parameter(description =
        "Printing Template", example =
        "[PAYSLIP]", required = true) @RequestParam(value =
        "print_template", defaultValue = "PAYSLIP") final String printTemplate,
        @Parameter(description = "Comma separated List of IDs")
        @RequestParam(value = "ids", defaultValue = "") final String ids,
        final HttpServletResponse response) throws IOException {

        final Pair<String, byte[]> content = this.payrollMonthRoute.printPayrollMonthsAsPDF(ids,
            printTemplate
        );
        writeToStream(response, content);
    }

    // The cost center comes from the path and, unlike in list and the project export, is not
    // trimmed before use. The template defaults to ATTENDANCE.
    @Operation(summary = "Print Attendance Aggregation for Business Unit")
    @GetMapping(value = "/cost_center={costCenter}/{year}/{month}/_print/", produces = "application/json")
    public void printCostCenter(@Parameter(description = "Cost Center", required = true) @PathVariable("costCenter") final String costCenter,
                                @Parameter(description =
                                    "Printing Template", example =
                                    "[ATTENDANCE]", required = true) @RequestParam(value =
                                    "print_template", defaultValue = "ATTENDANCE", required = true) final String printTemplate,
                                @PathVariable(value = "year") final int year,
                                @PathVariable(value = "month") final int month,
                                final HttpServletResponse response) throws IOException {
        final Pair<String, byte[]> pdfContent = this.payrollMonthRoute.printByCostCenter(costCenter,
            printTemplate,
            year,
            month);
        writeToStream(response, pdfContent, "application/pdf");
    }

    // Release, unrelease and reset each take only the path id and return the month object that the
    // route hands back after the operation.
    @Operation(summary = "Release Payroll Month for Id")
    @PostMapping(value = "/{id}/_release/", consumes = "application/json", produces =
        "application/json")
    public PayrollMonthCommon release(
        @Parameter(description = "Payroll Month Id from of the Payroll Month to be Released", required = true) @PathVariable("id") final long id) throws IOException {
        return this.payrollMonthRoute.release(id);
    }

    @Operation(summary = "Unrelease Payroll Month for Id")
    @PostMapping(value = "/{id}/_unrelease/", consumes = "application/json", produces =
    "application/json")
    public PayrollMonthCommon unrelease(
        @Parameter(description = "Payroll Month Id from of the Payroll Month to be Unreleased",
            required = true) @PathVariable("id") final long id) throws IOException {
        return this.payrollMonthRoute.unrelease(id);
    }

    @Operation(summary = "Reset Payroll Month for Id")
    @PostMapping(value = "/{id}/_reset/", produces = "application/json")
    public PayrollMonthCommon reset(@Parameter(description = "Payroll Month Id from of the Payroll Month to be " +
                                                             "Released", required = true) @PathVariable("id") final long id) throws IOException {
        return this.payrollMonthRoute.reset(id);
    }

    // Wraps the single id in a one-element immutable list so this endpoint calls the same batch
    // export route as the POST variant. For example, GET .../42/_sbs_export/ makes the same route
    // call as a POST whose body lists only 42.
    @Operation(summary = "Export File for SBS by Payroll Month Id (DEPRECATED, use POST API)")
    @GetMapping(value = "/{id}/_sbs_export/", produces = "application/json")
    @Deprecated
    public void exportToSBS(@Parameter(description = "Payroll Month Id from of the Payroll Month to Print", required =
    true) @PathVariable("id") final long id,
        final HttpServletResponse response) throws IOException {
        final Pair<String, byte[]> content = this.payrollMonthRoute.exportToSBS(ImmutableList.of(id));
        writeToStream(response, content);
    }

    // Overloads the deprecated GET by parameter list. The ids come from the validated body, and
    // the file is written with the octet-stream type set by the two-argument helper.
    @Operation(summary = "Export File for SBS by Payroll Month Ids")
    @PostMapping(value = "/_sbs_export/", consumes = "application/json", produces = "application/json")
    public void exportToSBS(@Parameter(description = "Payroll Month Ids to be exported") @Valid @RequestBody final
        PayrollMonthSBSBatchExportRequest payrollMonthSBSBatchExportRequest,
        final HttpServletResponse response) throws IOException {
        final Pair<String, byte[]> content = this.payrollMonthRoute.exportToSBS(payrollMonthSBSBatchExportRequest.getPayrollMonthIds());
        writeToStream(response, content);
    }

    // Looks up a single attendance by the attendance's own id, not by a payroll month id, even
    // though it sits under the payroll month path.
    @Operation(summary = "Attendance by Id")
    @GetMapping(value = "/attendances/{id}/", produces = "application/json")
    public AttendanceCommon getById(@PathVariable(value = "id") final long id) {
        return this.payrollMonthRoute.attendanceById(id);
    }

    // Same addressing scheme and fixed PAYROLL_MONTH origin as byUserIdAndYearAndMonth, but
    // returns that month's attendances instead of the month itself.
    @Operation(summary = "Monthly Attendances for a defined Personal Number, Year and Month")
    @GetMapping(value = "/user_id={userId}/{year}/{month}/attendances/", produces = "application/json")
    public AttendancesListCommon attendancesByUserIdAndYearAndMonth(@PathVariable(value = "userId") final long userId,
                                                                    @PathVariable(value = "year") final int year,
                                                                    @PathVariable(value = "month") final int month) {
        return this.payrollMonthRoute.attendancesByUserIdAndYearAndMonth(
            EAttendanceOrigin.PAYROLL_MONTH,
            userId,
            year,
            month
        );
    }

    // Alternative to the user/year/month lookup when the payroll month id is already known; no
    // origin is passed on this path.
    @Operation(summary = "Monthly Attendances for a defined PayrollMonth.Id")
    @GetMapping(value = "/{id}/attendances/", produces = "application/json")
    public AttendancesListCommon attendancesById(@PathVariable(value = "id") final long id) {
        return this.payrollMonthRoute.attendancesById(id);
    }

    // Overloads autocomplete from above: Java tells them apart by signature and Spring by their
    // different URLs. filter_text defaults to empty and is passed untrimmed along with user, year
    // and month.
    @Operation(summary = "Candidates for PayrollMonth with Bad Weather Data")
    @GetMapping("/user_id={userId}/{year}/{month}/_bad_weather_candidates_autocomplete/")
    public PayrollMonthAutocompleteItemListCommon autocomplete(@PathVariable("userId") final long userId,
                                                               @PathVariable(value = "year") final int year,
                                                               @PathVariable(value = "month") final int month,
                                                               @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {
        return this.payrollMonthRoute.badWeatherCandidateAutocomplete(userId, year, month, filterText);
    }

    // Batch save of attendances: the whole list comes in one validated body, and the route returns
    // the resulting list.
    @Operation(summary = "Batch Update of Attendances")
    @PostMapping(value = "/attendances/", consumes = "application/json", produces =
        "application/json")
    public AttendancesListCommon save(
        @Parameter(description = "An Attendance List Update Request Object", required = true) @Valid @RequestBody
        final AttendanceListUpdateRequest attendanceListUpdateRequest) {
        return this.payrollMonthRoute.update(attendanceListUpdateRequest);
    }

    // operation is passed as a raw string with default le, and values other than le, eq and all
    // are not rejected here. hide_zero defaults to true and is passed through as given.
    @Operation(summary = "List All (current) Quotation Wages")
    @GetMapping(value = "/{id}/quotation_wages/", produces = "application/json")
    public StageWageListCommon listQuotationWages(@PathVariable("id") final long id,
                                                  @Parameter(name = "operation", description = "le = less or " +
                                                                                               "equal to payroll month, eq = exact payroll month, all = " +
                                                                                               "no filter", example = "[le, eq, all]") @RequestParam(name = "operation",
                                                      defaultValue = "le",
                                                      required = false) final String operation,
                                                  @RequestParam(name = "hide_zero",
                                                                defaultValue = "true",
                                                                required = false) final boolean hideZero) {
        return this.payrollMonthRoute.listQuotationWages(id,
            operation,
            hideZero);
    }

    // Same filters and defaults as the id-based variant, but the month is found by user, year and
    // month, with the origin fixed to PAYROLL_MONTH.
    @Operation(summary = "List All (current) Quotation Wages based upon User / Payroll Month")
    @GetMapping(value = "/user_id={userId}/{year}/{month}/quotation_wages/", produces = "application/json")
    public StageWageListCommon listQuotationWages(@PathVariable(value = "userId") final long userId,
                                                  @PathVariable(value = "year") final int year,
                                                  @PathVariable(value = "month") final int month,
                                                  @Parameter(name = "operation", description = "le = less or " +
                                                                                               "equal to payroll month, eq = exact payroll month, all = " +
                                                                                               "no filter", example = "[le, eq, all]") @RequestParam(name = "operation",
                                                      defaultValue = "le",
                                                      required = false) final String operation,
                                                  @RequestParam(name = "hide_zero",
                                                                defaultValue = "true",
                                                                required = false) final boolean hideZero) {
        return this.payrollMonthRoute.listQuotationWages(EAttendanceOrigin.PAYROLL_MONTH,
            userId,
            year,
            month,
            operation,
            hideZero);
    }

    // Reuses the name list with a different signature. The path id comes last both here and in the
    // route call, after page, size and all, which default to 0, 100 and false.
    @Operation(summary = "PayrollItemType List / Paging")
    @GetMapping(value = "/{id}/available_payroll_item_types/", produces = "application/json")
    public PayrollItemTypePageCommon list(@RequestParam(value = "page",
                                                defaultValue = "0") final int page,
                                          @RequestParam(value = "size",
                                                        defaultValue = "100") final int size,
                                          @RequestParam(value = "all",
                                                        defaultValue = "false") final boolean all,
                                          @PathVariable(value = "id") final long payrollMonthId) {

        return this.payrollMonthRoute.availablePayrollItemTypes(page,
            size,
            all,
            payrollMonthId);
    }

    // wagesAssignedToPayroll below takes the same path id and returns a different response type.
    @Deprecated
    @Operation(summary = "List all (current) Payroll Items assigned to payroll")
    @GetMapping(value = "/{id}/incentive_wages_assigned_to_payroll/", produces = "application/json")
    public PayrollMonthItemListCommon incentiveWagesAssignedToPayroll(@PathVariable("id") final long id) {
        return this.payrollMonthRoute.incentiveWagesAssignedToPayroll(id);
    }

    @Operation(summary = "List all (current) Payroll Items assigned to payroll")
    @GetMapping(value = "/{id}/wages_assigned_to_payroll/", produces = "application/json")
    public WagesAssignedToPayrollCommon wagesAssignedToPayroll(@PathVariable("id") final long id) {
        return this.payrollMonthRoute.wagesAssignedToPayroll(id);
    }

    // YearMonth.of checks the pair before the route is called: month 13 or 0 throws
    // DateTimeException, so an invalid month never reaches exportWagesAsXLS.
    @Operation(summary = "Export File for Wages by Month")
    @GetMapping(value = "/{year}/{month}/_xls/", produces = "application/json")
    public void exportWagesAsXLL(@Parameter(description = "Year of the Export", required = true) @PathVariable("year") final int year,
                                 @Parameter(description = "Month of the Export", required = true) @PathVariable("month") final int month,
                                 final HttpServletResponse response) throws IOException {
        final YearMonth yearMonth = YearMonth.of(
            year,
            month
        );

        Pair<String, byte[]> content = this.payrollMonthRoute.exportWagesAsXLS(yearMonth);

        // The file goes out through the two-argument helper as application/octet-stream, with the
        // route-chosen name in Content-Disposition.
        writeToStream(response, content);
    }

    // Builds the month the same way as the wage export, and also trims the cost center so a
    // decoded path segment with surrounding spaces reaches the route without them.
    @Operation(summary = "Export File for Project Based Wage Export by CC and Month")
    @GetMapping(value = "/{year}/{month}/{cost_center}/project_based_wage_export/_xls/",
                produces = "application/json")
    public void projectBasedWageExportAsXLS(@Parameter(description = "Year of the Export", required = true) @PathVariable("year") final int year,
                                            @Parameter(description = "Month of the Export", required = true) @PathVariable("month") final int month,
                                            @Parameter(description = "Filter by Cost Center", required = true) @PathVariable("cost_center") final String costCenterParam,
                                            final HttpServletResponse response) throws IOException {
        final YearMonth yearMonth = YearMonth.of(
            year,
            month
        );
        final String costCenter = StringUtils.trimToEmpty(costCenterParam);

        Pair<String, byte[]> content = this.payrollMonthRoute.projectBasedWageExportAsXLS(yearMonth, costCenter);

        writeToStream(response, content);
    }

    // Streams a route-produced file: the left side of the pair becomes the file name and the right
    // side the body. Lombok's @NonNull makes a null response or pair fail with
    // NullPointerException before anything is written, and a null byte array fails at
    // contents.length before any byte is sent.
    private static void writeToStream(@NonNull final HttpServletResponse response,
                                      @NonNull final Pair<String, byte[]> content) throws IOException {
        final ServletOutputStream outputStream = response.getOutputStream();

        final String name = content.getLeft();
        final byte[] contents = content.getRight();
        // Headers must be set before the first write, because once the servlet response is
        // committed, later header changes are ignored. The name is inserted unquoted, so
        // report.pdf yields inline; filename=report.pdf.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("inline; filename=%s", name));

        // Declaring the exact byte count lets the container send a fixed-length body rather than a
        // chunked one.
        response.setContentLength(contents.length);
        outputStream.write(contents);

        // Flushing and then closing pushes out any buffered bytes and completes the response.
        outputStream.flush();
        outputStream.close();
    }

}
