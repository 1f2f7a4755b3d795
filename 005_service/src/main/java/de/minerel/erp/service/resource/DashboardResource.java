/*
 * Exposes dashboard data over HTTP under /api/v1/erp/dashboards: the list of known dashboard keys,
 * table data for a key with or without a filter, an XLS export of that data, a quotation
 * fulfilment figure and generic reports. Dashboard and group keys arrive as raw strings and are
 * resolved by DashboardRoute; reports go to ReportingRoute. The GET and POST table endpoints share
 * one route method, because GET supplies the empty filter constant, and the export writes bytes
 * straight to the servlet response instead of returning an object.
 */
package de.minerel.erp.service.resource;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.common.request.dashboard.DashboardFilterRequest;
import de.minerel.erp.common.response.dashboard.DashboardTableResponse;
import de.minerel.erp.common.response.dashboard.EDashboardKey;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.service.model.annotation.ProofOfConcept;
import de.minerel.erp.service.service.route.DashboardRoute;
import de.minerel.erp.service.service.route.ReportingRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level annotations put all operations under one documentation tag and declare 200, 401,
 * 403 and 404 JSON responses for each of them.
 */
@Tag(description = "Dashboard (Management) Resource",
        name = "DashboardResource")
@OpenAPIDefinition(tags = @Tag(name = "DashboardResource", description = "All Operations around the (personalized) Dashboard"))
@ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List", content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource", content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found", content = @Content(mediaType = "application/json"))
})
@RestController
@RequestMapping(value = "/api/v1/erp/dashboards")
public class DashboardResource {

    private static final Logger log = LogManager.getLogger(DashboardResource.class);

    // Handles dashboard tables, XLS exports and fulfilment degrees.
    private final DashboardRoute dashboardRoute;
    // Used only by the report endpoint.
    private final ReportingRoute reportingRoute;

    @Operation(summary = "Hello World Endpoint", responses = {
            @ApiResponse(content = @Content(schema = @Schema(implementation = List.class)))
    })
    @GetMapping(value = "/", produces = "application/json")
    public List<EDashboardKey> list() {
        // Returns every EDashboardKey constant in declaration order. The copy is an immutable
        // list, so the JSON result cannot be changed through the returned value.
        return ImmutableList.copyOf(EDashboardKey.values());
    }

    @Operation(summary = "Dashboard for Key")
    @GetMapping(value = "/{dashboardKeyCandidate}/", produces = "application/json")
    public DashboardTableResponse dashboardByKey(@PathVariable(name = "dashboardKeyCandidate") final String dashboardKeyCandidate) {
        // Passing DashboardFilterRequest.EMPTY lets the unfiltered GET reuse the same route method
        // as the filtered POST below.
        return dashboardRoute.byDashboardKeyCandidate(dashboardKeyCandidate, DashboardFilterRequest.EMPTY);
    }

    // The export is a POST because the filter travels in the validated request body. The method
    // returns void because the file bytes are written into the HttpServletResponse instead of
    // being serialised as JSON.
    @Operation(summary = "Dashboard for Key")
    @PostMapping(value = "/{dashboardKeyCandidate}/_xls/{groupKey}/", produces = "application/octet-stream")
    public void dashboardByKeyFilteredXLS(@PathVariable(name = "dashboardKeyCandidate") final String dashboardKeyCandidate,
                                          @PathVariable("groupKey") final String groupKeyCandidate,
                                          @Valid @RequestBody final DashboardFilterRequest dashboardFilterRequest,
                                          final HttpServletResponse response) throws IOException {
        // The route returns a pair of a string and the file content as bytes, built from the
        // dashboard key, the group key and the filter.
        final Pair<String, byte[]> content = dashboardRoute.xlsByDashboardKeyCandidate(dashboardKeyCandidate, groupKeyCandidate, dashboardFilterRequest);
        // Hands the response, the pair and the octet-stream media type to the shared
        // AbstractResource helper; an IOException from writing propagates to the caller.
        AbstractResource.writeToStream(response, content, MediaType.APPLICATION_OCTET_STREAM_VALUE);
    }

    @Operation(summary = "Dashboard for Key")
    @PostMapping(value = "/{dashboardKeyCandidate}/", consumes = "application/json", produces = "application/json")
    public DashboardTableResponse dashboardByKeyFiltered(@PathVariable(name = "dashboardKeyCandidate") final String dashboardKeyCandidate,
                                                         @Valid @RequestBody final DashboardFilterRequest dashboardFilterRequest) {
        // @Valid makes Spring run bean validation on the filter first, so the route is only
        // reached with a body that passed its constraints.
        return dashboardRoute.byDashboardKeyCandidate(dashboardKeyCandidate, dashboardFilterRequest);
    }

    // Overloads the name dashboardByKey with a Long parameter. The path variable id is passed to
    // the route as a stage id.
    @Operation(summary = "Quotation Fulfilment Degree")
    @GetMapping(value = "/quotations/{id}/_degree_of_fulfilment/", produces = "application/json")
    @ProofOfConcept("Quotation Fulfilment for Dashboards")
    public StageFulfilmentDegreeSimpleCommon dashboardByKey(@PathVariable(name = "id") final Long stageId) {
        return dashboardRoute.quotationFulfilmentDegree(stageId);
    }

    @Operation(summary = "Report based on Report Type on actual Data")
    @GetMapping(value = "/reporting/{report}/", produces = "application/json")
    public ReportResponse<?, ?> report(@PathVariable("report") final String report,
                                       @RequestParam(value = "limit", defaultValue = "100") final int limit) {
        // Only the report name from the path is forwarded to ReportingRoute, which builds the
        // response.
        return reportingRoute.reportResponse(report);
    }

    // Both routes are injected through this single constructor and kept in final fields.
    public DashboardResource(final DashboardRoute dashboardRoute,
                             final ReportingRoute reportingRoute) {
        this.dashboardRoute = dashboardRoute;
        this.reportingRoute = reportingRoute;
    }

}
