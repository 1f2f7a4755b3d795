/*
 * REST controller under /api/v1/erp/attendances/ for bad-weather attendance records: monthly
 * listing, lookup for one user and day, user autocomplete, reset, update and a printable PDF
 * report. Each handler only converts path and query values and delegates to PayrollMonthRoute or
 * AutoCompleteRoute. The single-record operations pass EAttendanceOrigin.BAD_WEATHER to the route,
 * while the listing and print endpoints pass a type string that the caller may override. The PDF
 * endpoint writes the route's file name and bytes straight to the servlet response through
 * AbstractResource.writeToStream instead of returning a body.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateRequest;
import de.minerel.erp.common.response.employee.attendance.AttendanceCommon;
import de.minerel.erp.common.response.employee.attendance.AttendancesListCommon;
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

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("ALL")
@Tag(description = "Bad Weather Resource", name = "BadWeatherResource")
@OpenAPIDefinition(
    tags = @Tag(
        name = "BadWeatherResource",
        description = "All Operations around Bad Weather Attendances")
)
@ApiResponses(value = {
    @ApiResponse(
        responseCode = "200", description = "Successfully retrieved Entity / List",
        content = @Content(mediaType = "application/json")),
    @ApiResponse(
        responseCode = "401", description = "You are not authorized to view the resource",
        content = @Content(mediaType = "application/json")),
    @ApiResponse(
        responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden",
        content = @Content(mediaType = "application/json")),
    @ApiResponse(
        responseCode = "404", description = "The resource you were trying to reach is not found",
        content = @Content(mediaType = "application/json"))
})
@RestController
@RequestMapping(
    value = "/api/v1/erp/attendances/"
)
public class BadWeatherResource extends AbstractResource {

  private static final Logger log = LogManager.getLogger(BadWeatherResource.class);

  private final AutoCompleteRoute autoCompleteRoute;

  private final PayrollMonthRoute payrollMonthRoute;

  // The type parameter defaults to BAD_WEATHER, so other attendance types can be listed through
  // the same path; year and month are forwarded unchecked.
  @Operation(summary = "List all (current) Attendances by YearMonth")
  @GetMapping(value = "/{year}/{month}/", produces = MediaType.APPLICATION_JSON_VALUE)
  public AttendancesListCommon attendancesByMonth(
      final @PathVariable("year") int year,
      final @PathVariable("month") int month,
      final @RequestParam(value = "type", defaultValue = "BAD_WEATHER") String type) {
    return this.payrollMonthRoute.attendancesByTypeAndYearAndMonth(type, year, month);
  }

  @Operation(summary = "Retrieve current Attendance for User and Date")
  @GetMapping(value = "/{userId}/attendances/{date}/",
      produces = MediaType.APPLICATION_JSON_VALUE)
  public AttendanceCommon attendanceByDay(
      final @PathVariable("userId") long userId,
      final @PathVariable("date") @Parameter(
          name = "date",
          description = "Date in ISO date format that formats or parses a date without an offset",
          example = "2011-12-03") String date
  ) {
    // ISO_LOCAL_DATE accepts only the yyyy-MM-dd form; any other input throws
    // DateTimeParseException out of the handler.
    final LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);

    return this.payrollMonthRoute.attendanceByDay(
        EAttendanceOrigin.BAD_WEATHER,
        userId,
        localDate
    );
  }

  // The filter text defaults to the empty string and is forwarded unchanged together with the
  // parsed date.
  @Operation(summary = "Retrieve current 'allowed' Users (with disabled flag) for Bad Weather for provided Date")
  @GetMapping(value = "/{date}/_autocomplete/", produces = MediaType.APPLICATION_JSON_VALUE)
  public UserAutoCompleteResponse badWeatherUsers(
      final @PathVariable("date") @Parameter(
          name = "date",
          description = "Date in ISO date format that formats or parses a date without an offset",
          example = "2011-12-03") String date,

      final @Parameter(
          description = "Filter by 'any' Text",
          example = "") @RequestParam(value = "filter_text", defaultValue = "") String filterText
  ) {
    // Same strict ISO parsing as in attendanceByDay.
    final LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);

    return this.autoCompleteRoute.badWeatherAutoComplete(
        localDate,
        filterText
    );
  }

  // Shares its name with the GET handler but is selected by HTTP DELETE on the attendance id; it
  // calls the route's reset, not a delete.
  @Operation(summary = "RESET Attendance by Id")
  @DeleteMapping(value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE)
  public AttendanceCommon attendanceByDay(
      final @PathVariable("id") long attendanceId
  ) {

    return this.payrollMonthRoute.resetAttendance(EAttendanceOrigin.BAD_WEATHER, attendanceId);
  }

  // POST on the same path as the reset; @Valid runs bean validation on the body before the method
  // is entered.
  @Operation(summary = "Updates Attendance by Id")
  @PostMapping(value = "/{id}/",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE
  )
  public AttendanceCommon attendanceByDay(
      final @PathVariable("id") long attendanceId,
      @RequestBody @Valid final AttendanceUpdateRequest attendanceUpdateRequest
  ) {

    return this.payrollMonthRoute.update(EAttendanceOrigin.BAD_WEATHER, attendanceId, attendanceUpdateRequest);
  }

  // Prints the report for all cost centers (an empty cost center filter matches all).
  @Operation(summary = "List all (current) Attendances by YearMonth")
  @GetMapping(value = "/{year}/{month}/_print/", produces = MediaType.APPLICATION_PDF_VALUE)
  public void attendancesByMonth(
      final @PathVariable("year") int year,
      final @PathVariable("month") int month,
      final @RequestParam(value = "type", defaultValue = "BAD_WEATHER_REPORT") String type,

      final @NonNull HttpServletResponse response) throws IOException {
    // The route returns a pair of file name and PDF bytes; the type defaults to
    // BAD_WEATHER_REPORT, and an IOException from writing propagates to the caller.
    writeToStream(response, this.payrollMonthRoute.printByCostCenter("", type, year, month), MediaType.APPLICATION_PDF_VALUE);
  }

  // Constructor injection; as the only constructor, Spring uses it to supply both routes.
  public BadWeatherResource(
      final AutoCompleteRoute autoCompleteRoute,
      final PayrollMonthRoute payrollMonthRoute
  ) {
    this.autoCompleteRoute = autoCompleteRoute;
    this.payrollMonthRoute = payrollMonthRoute;
  }
}
