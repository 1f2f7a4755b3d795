/*
 * Exposes customer operations as a REST API under /api/v2/erp/customers, described for OpenAPI
 * through Swagger annotations. Each handler only adjusts its request parameters and hands them to
 * the injected CustomerRouteV2. The route's result is returned unchanged as the JSON response.
 * Parameter handling differs by endpoint: some handlers trim filter texts or turn a nullable
 * archive flag into a primitive false, others pass values on as received. Create and update calls
 * share one request type; the presence of a path id selects the route overload that takes an id,
 * for both plain and inquiry-based calls.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;

import de.minerel.erp.common.request.customer.v2.CustomerUpdateRequest;
import de.minerel.erp.common.response.customer.CustomerQEntitiesPageCommon;
import de.minerel.erp.common.response.customer.v2.AddressAutoCompleteResponse;
import de.minerel.erp.common.response.customer.v2.AddressCommon;
import de.minerel.erp.common.response.customer.v2.ContactPersonAutoCompleteResponse;
import de.minerel.erp.common.response.customer.v2.CustomerAutoCompleteResponse;
import de.minerel.erp.common.response.customer.v2.CustomerPageCommon;
import de.minerel.erp.common.response.customer.v2.CustomerV2Common;
import de.minerel.erp.service.service.route.CustomerRouteV2;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The 400, 403 and 401 responses declared at class level document error outcomes shared by every
 * operation of this controller, so individual operations only add their success response where
 * needed.
 */
@Tag(description = "Customer V2 Management Resource", name = "CustomerResource V2")
@OpenAPIDefinition(
        tags = {
                @Tag(name = "CustomerResource V2", description = "All Operations around Customers")
        }
)
@ApiResponses(
        value = {
                @ApiResponse(responseCode = "400", description = "Something went wrong",
                        content = @Content(mediaType = "application/json")),
                @ApiResponse(responseCode = "403", description = "Access denied",
                        content = @Content(mediaType = "application/json")),
                @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token",
                        content = @Content(mediaType = "application/json"))
        })
@RestController
@RequestMapping("/api/v2/erp/customers")
@Log4j2
public class CustomerResourceV2 {

    // The single collaborator; it is set once in the constructor, and every endpoint delegates its
    // work to it.
    private final CustomerRouteV2 route;

    // Paging defaults to page 0 with a size of 10000 when the client sends neither parameter.
    @Operation(summary = "Customer List / Paging")
    @GetMapping(value = "/")
    public CustomerPageCommon list(@RequestParam(value = "page", defaultValue = "0") final int page,
                                   @RequestParam(value = "size", defaultValue = "10000") final int size,
                                   @Parameter(description = "filter Customers by Text")
                                   @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                   @Parameter(example = "false", description = "include archived", examples = {
                                           @ExampleObject("true"),
                                           @ExampleObject("false")
                                   })
                                   @RequestParam(value = "flag_include_archived", defaultValue = "false") final Boolean flagIncludeArchivedCand) {

        // The flag is bound as a boxed Boolean, so firstNonNull maps a null to false before
        // unboxing, which keeps the primitive assignment from throwing.
        final boolean flagIncludeArchived = MoreObjects.firstNonNull(flagIncludeArchivedCand, false);

        // trimToEmpty turns null into an empty string and strips surrounding whitespace, so "
        // acme " reaches the route as "acme".
        return this.route.page(page, size, StringUtils.trimToEmpty(filterText), flagIncludeArchived);
    }

    // Literal segments such as "_autocomplete" and "addresses" are more specific than the {id}
    // pattern, so Spring routes them to their own handlers instead of this one.
    @Operation(summary = "Customer by Id",
            responses = {
                    @ApiResponse(
                            content = @Content(schema = @Schema(implementation = CustomerV2Common.class))
                    )
            })
    @GetMapping(value = "/{id}/", produces = "application/json")
    public CustomerV2Common getById(@PathVariable("id") final long id) {

        return this.route.byId(id);
    }

    // Posting to the collection path without an id uses the route overload without an id; the
    // summary names this a creation.
    @Operation(summary = "Create a Customer")
    @PostMapping(value = "/", consumes = "application/json", produces = "application/json")
    public CustomerV2Common update(@RequestBody final CustomerUpdateRequest updateRequest) {

        return this.route.update(updateRequest);
    }

    // Same request body as creation, but the path id selects the route overload that receives the
    // customer id.
    @Operation(summary = "Update Customer by Id")
    @PostMapping(value = "/{id}/", consumes = "application/json", produces = "application/json")
    public CustomerV2Common updateForId(@PathVariable("id") final long id,
                                        @RequestBody final CustomerUpdateRequest updateRequest) {

        return this.route.update(id, updateRequest);
    }

    // The "_from_inquiry" segment is a literal path, so it is matched before the {id} variant and
    // is never parsed as an id.
    @Operation(summary = "Create a Customer from Inquiry")
    @PostMapping(value = "/_from_inquiry/", consumes = "application/json", produces = "application/json")
    public CustomerV2Common fromInquiry(@RequestBody final CustomerUpdateRequest updateRequest) {

        return this.route.fromInquiry(updateRequest);
    }

    // Combines an existing customer id with the inquiry-based flow; the route receives both the id
    // and the request.
    @Operation(summary = "Update Customer by Id from Inquiry")
    @PostMapping(value = "/{id}/_from_inquiry/", consumes = "application/json", produces = "application/json")
    public CustomerV2Common fromInquiryById(@PathVariable("id") final long id,
                                            @RequestBody final CustomerUpdateRequest updateRequest) {

        return this.route.fromInquiry(id, updateRequest);
    }

    // Returns the QEntities page the route builds for the given customer id.
    @Operation(summary = "Get QEntities for Customer by Id")
    @GetMapping(value = "/{id}/qentities/", produces = "application/json")
    public CustomerQEntitiesPageCommon qEntitiesByCustomerId(@PathVariable("id") final long id) {

        return this.route.qEntitiesById(id);
    }

    @Operation(summary = "Customer AutoComplete")
    @GetMapping(value = "/_autocomplete/", produces = "application/json")
    public CustomerAutoCompleteResponse autocomplete(
            @Parameter(example = "false", description = "include archived", examples = {
                    @ExampleObject("true"),
                    @ExampleObject("false")
            })
            @RequestParam(value = "flag_include_archived", defaultValue = "false") final Boolean flagIncludeArchivedCand,
            @Parameter(example = "", description = "Filter by 'any' Text")
            @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {

        // Same null-to-false handling of the archive flag as in list.
        final boolean flagIncludeArchived = MoreObjects.firstNonNull(flagIncludeArchivedCand, false);

        // Unlike list, the filter text is passed to the route as received, without trimming.
        return this.route.autoComplete(flagIncludeArchived, filterText);
    }

    // The id is a boxed Long here, while the customer endpoints take a primitive long.
    @Operation(summary = "Address By ID")
    @GetMapping(value = "/addresses/{id}/", produces = "application/json")
    public AddressCommon addressById(@PathVariable("id") final Long id) {
        return this.route.addressById(id);
    }

    // Only the two text parameters are normalized; the customer id is passed on as bound.
    @Operation(summary = "Address AutoComplete")
    @GetMapping(value = "/addresses/_autocomplete/", produces = "application/json")
    public AddressAutoCompleteResponse addressAutocomplete(
            @Parameter(example = "", description = "Filter by Customer Id")
            @RequestParam(value = "filter_customer_id", defaultValue = "") final Long filterCustomerId,
            @Parameter(example = "", description = "Filter by 'any' Text")
            @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
            @Parameter(example = "", description = "Filter by Address Type", examples = {
                    @ExampleObject("PRIMARY"),
                    @ExampleObject("SECONDARY"),
                    @ExampleObject("AGENT"),
                    @ExampleObject("INVOICE"),
                    @ExampleObject("QUOTATION")
            })
            @RequestParam(value = "filter_address_type", defaultValue = "") final String filterAddressType) {
        // The address type is trimmed like the text, so a value such as " INVOICE " reaches the
        // route as "INVOICE"; the examples list PRIMARY, SECONDARY, AGENT, INVOICE and QUOTATION.
        return this.route.addressAutoComplete(filterCustomerId, StringUtils.trimToEmpty(filterText),
                StringUtils.trimToEmpty(filterAddressType));
    }

    @Operation(summary = "Contact Person AutoComplete")
    @GetMapping(value = "/contact_persons/_autocomplete/", produces = "application/json")
    public ContactPersonAutoCompleteResponse contactPersonAutocomplete(
            @Parameter(example = "", description = "Filter by Customer Id")
            @RequestParam(value = "filter_customer_id", defaultValue = "") final Long filterCustomerId,
            @Parameter(example = "", description = "Filter by 'any' Text")
            @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {
        // Both filters are passed to the route as received, with no trimming of the text.
        return this.route.contactPersonAutoComplete(filterCustomerId, filterText);
    }

    // The new state arrives as a raw path string; converting it into a state value is left
    // entirely to the route.
    @Operation(summary = "Set new State for Customer with Id")
    @PostMapping(value = "/{id}/_state/{new_state}/", consumes = "application/json", produces = "application/json")
    public CustomerV2Common updateStateForId(
            @PathVariable("id")
            @Parameter(description = "Customer Id of the Customer to Change State", required = true)
            final long id,
            @PathVariable("new_state")
            @Parameter(example = "TEMPORARY,ACTIVE,ARCHIVED", description = "new State for Measurement", required = true)
            final String newStateCandidate) {
        // The declared JSON content type has no body to read here; only the two path variables are
        // used.
        return this.route.updateStateForId(id, newStateCandidate);
    }

    // Constructor injection makes the route mandatory and lets the field stay final.
    public CustomerResourceV2(final CustomerRouteV2 route) {
        this.route = route;
    }
}
