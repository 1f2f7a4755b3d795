/*
 * Serves user autocomplete suggestions for a user id over two GET endpoints under /api, one per
 * API version. Each handler only binds query parameters and hands them to the injected
 * AutoCompleteRoute, which does the filtering by mode, text and date; the controller holds no
 * other state. Date parameters default to an empty string, which Spring's date conversion turns
 * into null, so the route gets null dates whenever the caller leaves them out.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;

import de.minerel.erp.common.response.user.UserAutoCompleteResponse;
import de.minerel.erp.service.service.route.AutoCompleteRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@OpenAPIDefinition(tags = {
        @Tag(name = "UserAutoCompleteResource", description = "All Operations around Users/Employees AutoComplete")
        }
)
@io.swagger.v3.oas.annotations.tags.Tag(name = "UserAutoCompleteResource", description = "User/Employee AutoComplete Resource")
@ApiResponses(
        value = {
                @ApiResponse(responseCode = "400", description = "Something went wrong"),
                @ApiResponse(responseCode = "403", description = "Access denied"),
                @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token")
        }
)
@Log4j2
@RestController
@RequestMapping(value = "/api")
@RequiredArgsConstructor
public class UserAutoCompleteResource {




    // The mode arrives as a raw string, lowercase "all" by default, and is not checked here; the
    // route alone decides what each mode value means.
    @Operation(summary = "User AutoComplete V1")
    @GetMapping(value = "/v1/erp/users/{id}/_autocomplete/")
    public UserAutoCompleteResponse autocompleteV1(
            @PathVariable("id")
            final long userId,

            @Parameter(description = "Filter by 'any' Text", example = "")
            @RequestParam(value = "filter_text", defaultValue = "")
            final String filterText,
            @Parameter(description = "Mode: ALL = all (active) users (at reference_date), PAYROLL_MONTH = only Users which an create a payroll at reference_date", example = "PAYROLL_MONTH, ALL")
            @RequestParam(value = "autocomplete_mode", defaultValue = "all")
            final String autoCompleteMode,
            @Parameter(description = "Reference Date to be used for validation(s)", example = "YYYY-MM-YY / ISO DATE String / today")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @RequestParam(value = "reference_date", defaultValue = "")
            final LocalDate referenceDate
    ) {

        // The route takes the mode before the filter text, which is not the order of the handler's
        // parameters, so keep this argument order when editing the call.
        return autoCompleteRoute.standardAutoCompleteV1(userId, autoCompleteMode, filterText, referenceDate);
    }




    // Adds a date range and a month-truncation flag to the v1 parameters; the default mode is
    // "ALL_ACTIVE_AT_DATE". The reference date and each range bound are optional on their own, so
    // any mix of them may reach the route as null.
    @Operation(summary = "User AutoComplete V2")
    @GetMapping(value = "/v2/erp/users/{id}/_autocomplete/")
    public UserAutoCompleteResponse autocompleteV2(
            @PathVariable("id")
            final long userId,

            @Parameter(description = "Filter by 'any' Text", example = "")
            @RequestParam(value = "filter_text", defaultValue = "")
            final String filterText,
            @Parameter(description = "Mode: ALL_ACTIVE_AT_DATE = all Users active at a Date (reference_date), ALL_ACTIVE_IN_DATE_RANGE = all users active in a given Period (reference_date_range_*)", example = "ALL_ACTIVE_AT_DATE, ALL_ACTIVE_IN_DATE_RANGE")
            @RequestParam(value = "autocomplete_mode", defaultValue = "ALL_ACTIVE_AT_DATE")
            final String autoCompleteMode,
            @Parameter(description = "Reference Date (from/to similar) to be used for validation(s)", example = "YYYY-MM-YY / ISO DATE String / today")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @RequestParam(value = "reference_date", defaultValue = "")
            final LocalDate referenceDate,
            @Parameter(description = "Reference Date Range to Date to be used for validation(s)", example = "YYYY-MM-YY / ISO DATE String / min")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @RequestParam(value = "reference_date_range_from", defaultValue = "")
            final LocalDate referenceDateRangeFrom,
            @Parameter(description = "Reference Date Range to Date to be used for validation(s)", example = "YYYY-MM-YY / ISO DATE String / max")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @RequestParam(value = "reference_date_range_to", defaultValue = "")
            final LocalDate referenceDateRangeTo,
            @Parameter(description = "Truncate Date Check to Month", example = "false")
            @RequestParam(value = "option_truncate_date_to_month", defaultValue = "false")
            final Boolean unsafeOptionTruncateDateToMonth
    ) {
        // firstNonNull returns the first argument that is not null, so a null flag becomes false
        // before it is stored in a primitive boolean. Unboxing a null Boolean would throw instead.
        final boolean safeOptionTruncateDateToMonth = MoreObjects.firstNonNull(unsafeOptionTruncateDateToMonth, Boolean.FALSE);

        return autoCompleteRoute.standardAutoCompleteV2(
                userId,
                autoCompleteMode,
                filterText,
                referenceDate,
                referenceDateRangeFrom,
                referenceDateRangeTo,
                safeOptionTruncateDateToMonth
        );
    }



    // The only collaborator; being final, it is one of the fields the Lombok constructor requires.
    private final AutoCompleteRoute autoCompleteRoute;

}
