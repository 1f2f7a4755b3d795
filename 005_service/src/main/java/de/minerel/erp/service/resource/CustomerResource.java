/*
 * Serves customer data over HTTP under /api/v2/erp/customers: listing with paging, lookup by id,
 * create and update (plain or from an inquiry), state changes, and autocomplete for customers,
 * addresses and contact persons. Each handler only adapts request parameters, mapping a missing
 * archive flag to false and trimming some filter texts, then hands the call to the injected
 * CustomerRoute and returns its result unchanged. The controller keeps no state of its own beyond
 * that route, so handlers can be called in any order.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;

import de.minerel.erp.common.request.customer.v2.CustomerUpdateRequest;
import de.minerel.erp.common.response.customer.AddressAutoCompleteResponse;
import de.minerel.erp.common.response.customer.AddressCommon;
import de.minerel.erp.common.response.customer.ContactPersonAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.customer.CustomerPageCommon;
import de.minerel.erp.common.response.customer.CustomerQEntitiesPageCommon;
import de.minerel.erp.common.response.customer.CustomerSharepointResponse;
import de.minerel.erp.service.service.route.CustomerRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level tag and OpenAPI definition group every operation below under one name in the
 * generated API docs, and the shared ApiResponses declare 400, 401 and 403 JSON error responses
 * for them, so single operations do not repeat these.
 */
@Tag(description = "Customer V2 Management Resource", name = "CustomerResource V2")
@OpenAPIDefinition(tags = @Tag(name = "CustomerResource V2", description = "All Operations around Customers"))
@ApiResponses(value = {
        @ApiResponse(responseCode = "400", description = "Something went wrong", content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "403", description = "Access denied", content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token", content = @Content(mediaType = "application/json"))
})
@RestController
@RequestMapping(value = "/api/v2/erp/customers")
public class CustomerResource {

    private static final Logger log = LogManager.getLogger(CustomerResource.class);

    // Sole collaborator, set once by the constructor; every handler in this class delegates its
    // work to it.
    private final CustomerRoute route;

    // With no query parameters the route is asked for page 0 with size 10000 and an empty filter.
    // The archive flag is a wrapper Boolean, so it is normalised before use.
    @Operation(summary = "Customer List / Paging")
    @GetMapping(value = "/")
    public CustomerPageCommon list(@RequestParam(value = "page", defaultValue = "0") final int page,
                                   @RequestParam(value = "size", defaultValue = "10000") final int size,
                                   @Parameter(description = "filter Customers by Text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                   @Parameter(description = "include archived", example = "false", examples = {
                                           @ExampleObject(value = "true"),
                                           @ExampleObject(value = "false")})
                                   @RequestParam(value = "flag_include_archived", defaultValue = "false") final Boolean flagIncludeArchivedCand) {

        // Spring fills in "false" when the parameter is absent; firstNonNull also turns a null
        // into false, so the primitive never has to unbox a null. Example:
        // ?flag_include_archived=true gives true, and no parameter gives false.
        final boolean flagIncludeArchived = MoreObjects.firstNonNull(flagIncludeArchivedCand, false);

        // trimToEmpty makes a null filter "" and strips surrounding blanks, so " acme " is passed
        // on as "acme". The route therefore never receives null text here.
        return route.page(page, size, StringUtils.trimToEmpty(filterText), flagIncludeArchived);
    }

    // The id is bound as a primitive long, so a non-numeric path segment fails conversion before
    // route.byId is ever called.
    @Operation(summary = "Customer by Id", responses = {
            @ApiResponse(content = @Content(schema = @Schema(implementation = CustomerCommon.class)))
    })
    @GetMapping(value = "/{id}/", produces = "application/json")
    public CustomerCommon getById(@PathVariable("id") final long id) {
        return route.byId(id);
    }

    // Creation posts to the collection path without an id and uses the one-argument route.update
    // overload. The id-bearing overload below handles an existing customer, so the two endpoints
    // differ only in whether the id is passed.
    @Operation(summary = "Create a Customer")
    @PostMapping(value = "/", consumes = "application/json", produces = "application/json")
    public CustomerCommon update(@RequestBody final CustomerUpdateRequest updateRequest) {
        return route.update(updateRequest);
    }

    @Operation(summary = "Update Customer by Id")
    @PostMapping(value = "/{id}/", consumes = "application/json", produces = "application/json")
    public CustomerCommon updateForId(@PathVariable("id") final long id, @RequestBody final CustomerUpdateRequest updateRequest) {
        return route.update(id, updateRequest);
    }

    // Mirrors the create/update split above for customers built from an inquiry: no id here, and
    // the path id in fromInquiryById.
    @Operation(summary = "Create a Customer from Inquiry")
    @PostMapping(value = "/_from_inquiry/", consumes = "application/json", produces = "application/json")
    public CustomerCommon fromInquiry(@RequestBody final CustomerUpdateRequest updateRequest) {
        return route.fromInquiry(updateRequest);
    }

    @Operation(summary = "Update Customer by Id from Inquiry")
    @PostMapping(value = "/{id}/_from_inquiry/", consumes = "application/json", produces = "application/json")
    public CustomerCommon fromInquiryById(@PathVariable("id") final long id, @RequestBody final CustomerUpdateRequest updateRequest) {
        return route.fromInquiry(id, updateRequest);
    }

    // Returns the route's QEntities page for one customer. This endpoint takes no page or size
    // parameters.
    @Operation(summary = "Get QEntities for Customer by Id")
    @GetMapping(value = "/{id}/qentities/", produces = "application/json")
    public CustomerQEntitiesPageCommon qEntitiesByCustomerId(@PathVariable("id") final long id) {
        return route.qEntitiesById(id);
    }

    // Unlike list, the filter text is passed to the route as received, without trimming. Only the
    // archive flag gets the null-to-false treatment.
    @Operation(summary = "Customer AutoComplete")
    @GetMapping(value = "/_autocomplete/", produces = "application/json")
    public CustomerAutoCompleteResponse autocomplete(@Parameter(description = "include archived", example = "false", examples = {
                                                             @ExampleObject(value = "true"),
                                                             @ExampleObject(value = "false")})
                                                     @RequestParam(value = "flag_include_archived", defaultValue = "false") final Boolean flagIncludeArchivedCand,
                                                     @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {
        final boolean flagIncludeArchived = MoreObjects.firstNonNull(flagIncludeArchivedCand, false);
        return route.autoComplete(flagIncludeArchived, filterText);
    }

    // The id is a wrapper Long here rather than a primitive, and it goes to the route as bound.
    @Operation(summary = "Address By ID")
    @GetMapping(value = "/addresses/{id}/", produces = "application/json")
    public AddressCommon addressById(@PathVariable("id") final Long id) {
        return route.addressById(id);
    }

    // Both text filters are trimmed to empty before delegation, so " INVOICE " arrives as
    // "INVOICE" and an absent type arrives as "". The type stays a plain string at this level; the
    // example values are only shown in the API docs. The customer id is passed on as bound.
    @Operation(summary = "Address AutoComplete")
    @GetMapping(value = "/addresses/_autocomplete/", produces = "application/json")
    public AddressAutoCompleteResponse addressAutocomplete(@Parameter(description = "Filter by Customer Id", example = "") @RequestParam(value = "filter_customer_id", defaultValue = "") final Long filterCustomerId,
                                                           @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                                           @Parameter(description = "Filter by Address Type", example = "", examples = {
                                                                   @ExampleObject(value = "PRIMARY"),
                                                                   @ExampleObject(value = "SECONDARY"),
                                                                   @ExampleObject(value = "AGENT"),
                                                                   @ExampleObject(value = "INVOICE"),
                                                                   @ExampleObject(value = "QUOTATION")})
                                                           @RequestParam(value = "filter_address_type", defaultValue = "") final String filterAddressType) {
        return route.addressAutoComplete(filterCustomerId, StringUtils.trimToEmpty(filterText), StringUtils.trimToEmpty(filterAddressType));
    }

    @Operation(summary = "Contact Person AutoComplete")
    @GetMapping(value = "/contact_persons/_autocomplete/", produces = "application/json")
    public ContactPersonAutoCompleteResponse contactPersonAutocomplete(@Parameter(description = "Filter by Customer Id", example = "") @RequestParam(value = "filter_customer_id", defaultValue = "") final Long filterCustomerId,
                                                                       @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {
        // The filter text is handed over untrimmed, as in customer autocomplete.
        return route.contactPersonAutoComplete(filterCustomerId, filterText);
    }

    // Constructor injection: Spring supplies the CustomerRoute through this single constructor,
    // which is what makes the final field possible.
    public CustomerResource(final CustomerRoute route) {
        this.route = route;
    }

    // The new state travels as a raw path string (for example ACTIVE), and turning it into a state
    // is left to the route. The mapping declares a JSON content type, but no request body is read.
    @Operation(summary = "Set new State for Customer with Id")
    @PostMapping(value = "/{id}/_state/{new_state}/", consumes = "application/json", produces = "application/json")
    public CustomerCommon updateStateForId(@Parameter(description = "Customer Id of the Customer to Change State", required = true) @PathVariable("id") final long id,
                                           @Parameter(description = "new State for Measurement", required = true, example = "TEMPORARY,ACTIVE,ARCHIVED") @PathVariable("new_state") final String newStateCandidate) {
        return route.updateStateForId(id, newStateCandidate);
    }

    // Read-only lookup that returns the route's SharePoint response for the customer id.
    @Operation(summary = "Fetch Sharepoint State by Id")
    @GetMapping(value = "/{id}/_sharepoint/", produces = "application/json")
    public CustomerSharepointResponse sharepointById(@PathVariable("id") final long id) {
        return route.sharepointById(id);
    }
}
