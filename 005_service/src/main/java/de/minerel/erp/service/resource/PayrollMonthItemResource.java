/*
 * Exposes payroll month items over HTTP under one base path, as JSON lists, as XLSX workbooks and
 * as a ZIP archive. Each handler only binds request data to typed arguments, fills in defaults for
 * absent query parameters, and forwards everything unchanged to the injected
 * PayrollMonthItemRoute, which holds all filtering and file building. The two JSON handlers return
 * the route's result directly. The three export handlers get a pair of a String and a byte array
 * from the route and pass it to the inherited writeToStream, together with a media type equal to
 * the one their mapping declares in produces. The route field is the only state.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemGroupListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;
import de.minerel.erp.service.service.route.PayrollMonthItemRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDate;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring serves this class as a REST controller. Every handler uses GET, and the class keeps no
 * per-request state beyond the route reference set once in the constructor.
 */
@RestController
@RequestMapping("/api/v1/erp/payroll_month_items")
@OpenAPIDefinition(tags = {
        @Tag(name = "PayrollMonthItemResource", description = "All Operations around Payroll Month Items")
})
@io.swagger.v3.oas.annotations.tags.Tag(
        name = "PayrollMonthItemResource",
        description = "Payroll Month Item Resource based on Cost Centers")
@io.swagger.v3.oas.annotations.responses.ApiResponses({
        // These responses are declared at class level, so the OpenAPI description lists them for
        // every operation here; they document codes and do not make any handler produce them.
        @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List",
                content = {@Content(mediaType = "application/json")}),
        @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "403",
                description = "Accessing the resource you were trying to reach is forbidden",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found",
                content = @Content(mediaType = "application/json"))})
public class PayrollMonthItemResource extends AbstractResource {

    private final static Logger LOG = LogManager.getLogger(PayrollMonthItemResource.class);
    // Assigned only by the constructor; each handler forwards its arguments to the matching route
    // method in the same order the route signature expects.
    private final PayrollMonthItemRoute route;

    // The filter and clazz values stay plain strings at this level; the values in the examples are
    // the ones documented, and whatever interpretation or checking they get happens in the route.
    // Page and size default to 0 and 100, so a bare request asks for the first hundred items.
    @Operation(summary = "Payroll Month Item List for the given Filters")
    @GetMapping(value = {"/"}, produces = {"application/json"})
    public PayrollMonthItemListCommon list(
            @Parameter(description = "Accounting Month in (including day - 1st of month)",
                    example = "ISO Date Format yyyy-MM-dd")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @RequestParam(value = "accounting_month", defaultValue = "") final LocalDate accountingMonth,

            @Parameter(description = "Cost Center: exact without * - start with using as suffix *")
            @RequestParam(value = "cost_center",
                    defaultValue = "") final String costCenterFilter,

            @Parameter(description = "Filter Option",
                    example = "SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT,SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT")
            @RequestParam(value = "filter_option",
                    defaultValue = "SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT") final String payrollItemFilterOption,

            @Parameter(description = "Clazz Filter Option",
                    example = "ALL,AUXILIARY_WAGE,INCENTIVE_PAYMENT")
            @RequestParam(value = "clazz_filter_option",
                    defaultValue = "ALL") final String payrollItemClazzFilterOption,

            @RequestParam(value = "page",
                    defaultValue = "0") final int page,

            @RequestParam(value = "size",
                    defaultValue = "100") final int size
    ) {

        // All four filters travel as query parameters here, unlike the aggregated view, so
        // accounting_month and cost_center can be left out and arrive with their empty defaults.
        return this.route.list(accountingMonth, costCenterFilter, payrollItemFilterOption, payrollItemClazzFilterOption, page, size);
    }

    // Month and cost center are path segments, so both must be present for the mapping to match at
    // all. For example, a call with only those two segments forwards filter option
    // SENDER_IN_BUSINESS_UNIT, clazz ALL, page 0 and size 100 to the route. That filter default
    // differs from the plain list's SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT.
    @Operation(summary = "Payroll Month Item List for the given Filters")
    @GetMapping(value = {"/{accounting_month}/{cost_center}/_aggregated/"}, produces = {"application/json"})
    public PayrollMonthItemGroupListCommon aggregatedList(
            @Parameter(description = "Accounting Month in (including day - 1st of month)",
                    example = "ISO Date Format yyyy-MM-dd")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @PathVariable("accounting_month") final LocalDate accountingMonth,

            @Parameter(description = "Cost Center: exact without * - start with using as suffix *")
            @PathVariable("cost_center") final String costCenter,

            @Parameter(description = "Filter Option",
                    example = "SENDER_IN_BUSINESS_UNIT, SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT,SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT,SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT")
            @RequestParam(value = "filter_option",
                    defaultValue = "SENDER_IN_BUSINESS_UNIT") final String payrollItemFilterOption,

            @Parameter(description = "Clazz Filter Option",
                    example = "ALL,AUXILIARY_WAGE,INCENTIVE_PAYMENT")
            @RequestParam(value = "clazz_filter_option",
                    defaultValue = "ALL") final String payrollItemClazzFilterOption,

            @RequestParam(value = "page",
                    defaultValue = "0") final int page,

            @RequestParam(value = "size",
                    defaultValue = "100") final int size
    ) {

        // The route returns a group list type rather than the item list type used by the plain
        // list, so the two JSON endpoints have different response shapes.
        return this.route.aggregatedList(accountingMonth, costCenter, payrollItemFilterOption, payrollItemClazzFilterOption, page, size);
    }

    // Sender and recipient cost centers are both path segments, so a detail export always names
    // one of each; there is no filter_option parameter here, and the clazz default is
    // INCENTIVE_PAYMENT rather than the ALL used by the JSON lists.
    @Operation(summary = "XLS Export based on given Template and Parameters")
    @GetMapping(value = {"/{accounting_month}/" +
            "{sender_cost_center}/" +
            "{recipient_cost_center}/_xls/"}, produces = {
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
    public void xls(@Parameter(description = "Accounting Month in (including day - 1st of month)",
            example = "ISO Date Format yyyy-MM-dd")
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                    @PathVariable("accounting_month") final LocalDate accountingMonth,

                    @Parameter(description = "Sender Cost Center: "
                            + "exact without * - start with using as suffix *")
                    @PathVariable("sender_cost_center") final String senderCostCenter,

                    @Parameter(description = "Recipient Cost Center: "
                            + "exact without * - start with using as suffix *")
                    @PathVariable("recipient_cost_center") final String recipientCostCenter,

                    @Parameter(description = "XLS Template",
                            example = "SALES_REVENUE_CORRECTION")
                    @RequestParam(value = "template",
                            defaultValue = "SALES_REVENUE_CORRECTION") final String template,

                    @Parameter(description = "Clazz Filter Option",
                            example = "ALL,AUXILIARY_WAGE,INCENTIVE_PAYMENT")
                    @RequestParam(value = "clazz_filter_option",
                            defaultValue = "INCENTIVE_PAYMENT") final String payrollItemClazzFilterOption,

                    @NonNull final HttpServletResponse response
    ) throws IOException {

        // The route receives the clazz filter before the template, which is the reverse of the
        // order the parameters are declared in this method.
        final Pair<String, byte[]> xls = this.route.detailXLS(accountingMonth, senderCostCenter, recipientCostCenter,
                payrollItemClazzFilterOption,
                template);

        // The response is passed in with the route's pair and the spreadsheet media type; the
        // bytes are handed on as the route produced them, with no check here on their content.
        writeToStream(response, xls, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    // Unlike the detail export, this one takes a single cost center plus a filter option whose
    // default, SENDER_IN_BUSINESS_UNIT, matches the aggregated JSON view, and its template default
    // is the grouped variant SALES_REVENUE_CORRECTION_GROUPED.
    @Operation(summary = "XLS Export based on given Template and Parameters")
    @GetMapping(value = {"/{accounting_month}/{cost_center}/_aggregated/_xls/"}, produces = {
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
    public void aggregatedXLS(@Parameter(description = "Accounting Month in (including day - 1st of month)",
            example = "ISO Date Format yyyy-MM-dd")
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                    @PathVariable("accounting_month") final LocalDate accountingMonth,

                    @Parameter(description = "Sender Cost Center: "
                            + "exact without * - start with using as suffix *")
                    @PathVariable("cost_center") final String costCenter,

                    @Parameter(description = "XLS Template",
                            example = "SALES_REVENUE_CORRECTION_GROUPED")
                    @RequestParam(value = "template",
                            defaultValue = "SALES_REVENUE_CORRECTION_GROUPED") final String template,

                    @Parameter(description = "Filter Option",
                            example = "SENDER_IN_BUSINESS_UNIT, SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT,SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT,SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT")
                    @RequestParam(value = "filter_option",
                            defaultValue = "SENDER_IN_BUSINESS_UNIT") final String payrollItemFilterOption,

                    @Parameter(description = "Clazz Filter Option",
                            example = "ALL,AUXILIARY_WAGE,INCENTIVE_PAYMENT")
                    @RequestParam(value = "clazz_filter_option",
                            defaultValue = "INCENTIVE_PAYMENT") final String payrollItemClazzFilterOption,

                    @NonNull final HttpServletResponse response
    ) throws IOException {

        // Arguments go to the route in the order month, cost center, filter option, clazz filter,
        // template, which again puts the template last.
        final Pair<String, byte[]> xls = this.route.aggregatedXLS(accountingMonth, costCenter, payrollItemFilterOption, payrollItemClazzFilterOption, template);

        // The media type string must stay equal to the produces value of the mapping above, since
        // both describe the same body.
        writeToStream(response, xls, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    // Only the month is a path segment; sender and recipient cost centers are optional query
    // parameters that default to empty strings. The filter here is named
    // payroll_item_type_filter_option, not filter_option, and it defaults to
    // SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT, so clients reusing the aggregated endpoint's
    // parameter name would not set it.
    @Operation(summary = "ZIP/XLS Export based on given Template and Parameters")
    @GetMapping(value = {"/{accounting_month}/_zip/"}, produces = {"application/zip"})
    public void xlsAsZip(@Parameter(description = "Accounting Month in (including day - 1st of month)",
            example = "ISO Date Format yyyy-MM-dd")
                         @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                         @PathVariable("accounting_month") final LocalDate accountingMonth,

                         @Parameter(description = "Sender Cost Center: "
                                 + "exact without * - start with using as suffix *")
                         @RequestParam(value = "sender_cost_center", defaultValue = "") final String senderCostCenter,

                         @Parameter(description = "Recipient Cost Center: "
                                 + "exact without * - start with using as suffix *")
                         @RequestParam(value = "recipient_cost_center", defaultValue = "") final String recipientCostCenter,

                         @Parameter(description = "XLS Template",
                                 example = "SALES_REVENUE_CORRECTION")
                         @RequestParam(value = "template",
                                 defaultValue = "SALES_REVENUE_CORRECTION") final String template,

                         @Parameter(description = "Clazz Filter Option",
                                 example = "ALL,AUXILIARY_WAGE,INCENTIVE_PAYMENT")
                         @RequestParam(value = "clazz_filter_option",
                                 defaultValue = "INCENTIVE_PAYMENT") final String payrollItemClazzFilterOption,

                         @Parameter(description = "Payroll Item Type Filter Option",
                                 example = "SENDER_IN_BUSINESS_UNIT,RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT,SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT")
                         @RequestParam(value = "payroll_item_type_filter_option",
                                 defaultValue = "SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT") final String payrollItemTypeFilterOption,

                         @NonNull final HttpServletResponse response
    ) throws IOException {

        // Both filter options are forwarded before the template; the route decides how the archive
        // is assembled from them and returns it in the same String and bytes pair shape as the
        // XLSX exports.
        final Pair<String, byte[]> xls = this.route.xlsAsZip(accountingMonth, senderCostCenter, recipientCostCenter,
                payrollItemClazzFilterOption, payrollItemTypeFilterOption,
                template);

        // Uses application/zip to match this mapping's produces value instead of the spreadsheet
        // type used by the two XLSX handlers.
        writeToStream(response, xls, "application/zip");
    }

    // Spring injects the route through this sole constructor, so the field is set before any
    // request reaches a handler.
    public PayrollMonthItemResource(final PayrollMonthItemRoute route) {
        this.route = route;
    }
}
