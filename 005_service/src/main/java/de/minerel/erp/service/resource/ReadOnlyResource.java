/*
 * Offers measurement lookups under /api/v1/erp-readonly, outside the /api/v1/erp prefix used by
 * the other resources. A measurement can be fetched by internal id or by measurement number, and
 * each lookup answers to both GET and POST with the same route call. Two ping endpoints return
 * fixed strings. Lookups by number URL-decode the path value before passing it to the injected
 * MeasurementRoute.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.Charsets;

import de.minerel.erp.common.response.measurement.MeasurementCommon;
import de.minerel.erp.service.service.route.MeasurementRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tag description tells API readers about the HTTP Basic read-only access meant for this path;
 * the annotation itself enforces nothing.
 */
@Tag(description = "ReadOnly Resource", name = "ReadOnlyResource")
@OpenAPIDefinition(
        tags = @Tag(name = "ReadOnlyResource", description = "Readonly Operations for reading Data between this Service and PSS/ELAN. This Endpoint is protected with a HTTP Basic / Read-Only User Mechanism " +
                                                             "to prevent standard OAuth2 Token-Authentication")
)
@ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found",
                content = @Content(mediaType = "application/json"))
})
@RestController
@RequestMapping("/api/v1/erp-readonly")
public class ReadOnlyResource
{
    private static final Logger log = LogManager.getLogger(ReadOnlyResource.class);

    private final MeasurementRoute measurementRoute;

    // Returns fixed text without touching measurement data, so a client can check that the path
    // answers.
    @GetMapping(value = "/")
    public String pingGet()
    {
        return "ReadOnly Resource (GET Ping)";
    }

    @PostMapping(value = "/")
    public String pingPost()
    {
        return "ReadOnly  Resource (POST Ping)";
    }

    // getById and postById make the same call. A change to one should be mirrored in the other so
    // that GET and POST keep returning the same result.
    @Operation(summary = "Measurement by internal Id")
    @GetMapping(
            value = "/measurements/{id}/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public MeasurementCommon getById(
            @Parameter(description = "Measurement Id of the Measurement to retrieve", required = true) @PathVariable("id") final long id
    )
    {
        return measurementRoute.byId(id);
    }


    @Operation(summary = "Measurement by Measurement Number")
    @GetMapping(
            value = "/measurements/measurementNumber={measurementNumber}/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public MeasurementCommon getByMeasurementNumber(
            @Parameter(description = "Measurement Number of the Measurement to retrieve", required = true) @PathVariable("measurementNumber") final String measurementNumber
    ) throws UnsupportedEncodingException
    {
        // URLDecoder turns each %XX sequence into its character and each '+' into a space. For
        // example, "AB+12" becomes "AB 12" and "M%2F7" becomes "M/7". A malformed escape such as
        // "%G1" throws IllegalArgumentException. The declared UnsupportedEncodingException cannot
        // occur for "UTF-8", but the signature has to declare it.
        final String decodedMeasurementNumber = URLDecoder.decode(measurementNumber, Charsets.UTF_8.name());
        return measurementRoute.byMeasurementNumber(decodedMeasurementNumber);
    }


    // This is the POST twin of getById and differs only in the HTTP method it accepts.
    @Operation(summary = "Measurement by internal Id")
    @PostMapping(
            value = "/measurements/{id}/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public MeasurementCommon postById(
            @Parameter(description = "Measurement Id of the Measurement to retrieve", required = true) @PathVariable("id") final long id
    )
    {
        return measurementRoute.byId(id);
    }


    @Operation(summary = "Measurement by Measurement Number")
    @PostMapping(
            value = "/measurements/measurementNumber={measurementNumber}/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public MeasurementCommon postByMeasurementNumber(
            @Parameter(description = "Measurement Number of the Measurement to retrieve", required = true) @PathVariable("measurementNumber") final String measurementNumber
    ) throws UnsupportedEncodingException
    {
        // This repeats the decoding of the GET variant; both must decode the same way, or the same
        // number would resolve differently depending on the HTTP method.
        final String decodedMeasurementNumber = URLDecoder.decode(measurementNumber, Charsets.UTF_8.name());
        return measurementRoute.byMeasurementNumber(decodedMeasurementNumber);
    }

    // As the only constructor, it lets Spring inject the MeasurementRoute without @Autowired.
    public ReadOnlyResource(final MeasurementRoute measurementRoute)
    {
        this.measurementRoute = measurementRoute;
    }

}
