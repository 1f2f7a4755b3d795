/*
 * Exposes two administrative GET endpoints under /api/v1/erp/administration, and each one hands
 * straight off to an injected collaborator. One calls AdministrationRoute.refreshBudgets and
 * returns its integer result. The other passes a stage id from the path to
 * StageWebSocketHandler.remove and returns its boolean result. The class keeps no state of its own
 * beyond the two collaborators set once in the constructor.
 */
package de.minerel.erp.service.resource.administration;

import de.minerel.erp.service.service.route.AdministrationRoute;
import de.minerel.erp.service.service.service.socket.StageWebSocketHandler;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Swagger annotations only feed the generated API documentation. The listed status codes are
 * documented for every operation here and do not change how requests are handled.
 */
@Api(
        value = "Payroll Month Administration Resource",
        tags = "PayrollMonthAdministrationResource")
@SwaggerDefinition(
        tags = {
                @Tag(
                        name = "PayrollMonthAdministrationResource",
                        description = "All Operations around Administration"
                )
        })
@ApiResponses(value = {
        @ApiResponse(
                code = HttpServletResponse.SC_OK,
                message = "Successfully retrieved Entity / List"),
        @ApiResponse(
                code = HttpServletResponse.SC_UNAUTHORIZED,
                message = "You are not authorized to view the resource"),
        @ApiResponse(
                code = HttpServletResponse.SC_FORBIDDEN,
                message = "Accessing the resource you were trying to reach is forbidden"),
        @ApiResponse(
                code = HttpServletResponse.SC_NOT_FOUND,
                message = "The resource you were trying to reach is not found")
})
@RestController
@RequestMapping("/api/v1/erp/administration")
public class StageAdministrationResource {

    private static final Logger log = LogManager.getLogger(StageAdministrationResource.class);
    private final AdministrationRoute administrationRoute;
    private final StageWebSocketHandler stageWebSocketHandler;

    // Spring injects both collaborators through this constructor. The fields are final, so they
    // are set exactly once and shared by all requests.
    @Autowired
    public StageAdministrationResource(final AdministrationRoute administrationRoute,
                                       final StageWebSocketHandler stageWebSocketHandler) {
        this.administrationRoute = administrationRoute;
        this.stageWebSocketHandler = stageWebSocketHandler;
    }

    @ApiOperation(value = "Ensure Budgets for Stages",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @GetMapping(value = "/stages/_refresh_budgets/", produces = MediaType.APPLICATION_JSON_VALUE)
    public int refreshBudgets() {

        return administrationRoute.refreshBudgets();
    }

    // Spring maps requests by the annotation path, not the method name, so sharing the name with
    // the no-argument method is a plain Java overload. The stageId segment must parse as a long,
    // or Spring rejects the request before this method runs.
    @ApiOperation(value = "Remove Stage WS Sessions for StageId",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @GetMapping(value = "/websocket/stages/{stageId}/_clear/", produces = MediaType.APPLICATION_JSON_VALUE)
    public boolean refreshBudgets(@PathVariable("stageId") final long stageId) {

        return stageWebSocketHandler.remove(stageId);
    }
}
