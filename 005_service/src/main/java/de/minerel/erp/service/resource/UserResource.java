/*
 * Provides REST endpoints under /api/v1/erp/users to list, read, create, update and disable users,
 * read a user's business units and employee contracts, change passwords, manage per-user key/value
 * settings, check attribute uniqueness and generate usernames. Nearly every handler is a one-line
 * delegation: user operations go to UserRoute and settings to UserSettingsRoute. Only whoAmI
 * builds its response here, from the current user that AuthenticationHelper returns. Paths with
 * the literal segment _me act on the logged-in user, while {id} paths take a numeric id.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import de.minerel.erp.common.request.user.UserDisableRequest;
import de.minerel.erp.common.request.user.UserPasswordUpdateRequest;
import de.minerel.erp.common.request.user.UserSettingUpdateRequest;
import de.minerel.erp.common.request.user.UserUniqueAttributeCheckRequest;
import de.minerel.erp.common.request.user.UserUniqueNameGenerateRequest;
import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.common.response.profile.UserSettingCommon;
import de.minerel.erp.common.response.profile.UserSettingListCommon;
import de.minerel.erp.common.response.user.EmployeeContractListCommon;
import de.minerel.erp.common.response.user.UserBusinessUnitListCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.common.response.user.UserPageCommon;
import de.minerel.erp.common.response.user.UserUniqueAttributeCheckResponse;
import de.minerel.erp.common.response.user.UserUniqueNameResponse;
import de.minerel.erp.service.service.route.UserRoute;
import de.minerel.erp.service.service.route.UserSettingsRoute;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.MediaType;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Lombok-generated constructor takes the three final instance fields in declaration order
 * (authenticationHelper, userRoute, userSettingsRoute); the static constants are not part of it.
 */
@OpenAPIDefinition(tags = {
        @Tag(name = "UserResource", description = "All Operations around Users/Employees")
        }
)
@io.swagger.v3.oas.annotations.tags.Tag(name = "UserResource", description = "User/Employee Management Resource")
@ApiResponses(
        value = {
                @ApiResponse(responseCode = "400", description = "Something went wrong"),
                @ApiResponse(responseCode = "403", description = "Access denied"),
                @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token")
        }
)
@Log4j2
@RestController
@RequestMapping(value = "/api/v1/erp/users")
@RequiredArgsConstructor
public class UserResource {

    // Read only by whoAmI, to get the authenticated user.
    private final AuthenticationHelper authenticationHelper;

    // Keys of the two-entry map that whoAmI returns.
    private static final String NAME = "name";
    private static final String ROLE = "role";

    // Paging is zero-based with a default page size of 1000; the filter text, page and size go to
    // the route unchanged, and an absent filter arrives as an empty string.
    @Operation(summary = "Paged Users Listing")
    @GetMapping(value = "/")
    public UserPageCommon list(
            @Parameter(description = "Filter by 'any' Text", example = "")
            @RequestParam(value = "filter_text", defaultValue = "")
            final String filterText,
            @Parameter(description = "The Page index starting at 0", example = "0")
            @RequestParam(value = "page", defaultValue = "0")
            final int page,
            @Parameter(description = "The Page Size", example = "1000")
            @RequestParam(value = "size", defaultValue = "1000")
            final int size
    ) {
        return userRoute.page(filterText, page, size);
    }

    @Operation(summary = "User for Id")
    @GetMapping(value = "/{id}/")
    public UserCommon getById(
            @PathVariable("id")
            final long id
    ) {
        return userRoute.byId(id);
    }

    // @Valid runs bean validation on the JSON body before this method runs, so a body that fails
    // validation never reaches the route.
    @Operation(summary = "Create user from User Update Request")
    @PostMapping(value = "/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public UserCommon createUser(
            @Parameter(description = "User Update Request", required = true)
            @Valid
            @RequestBody
            final UserUpdateRequest userUpdateRequest
    ) {
        return userRoute.create(userUpdateRequest);
    }

    // Uses the same request type as create; the user to change is chosen by the path id, which
    // goes to the route as a separate argument.
    @Operation(summary = "Update a user via User Update for Id")
    @PostMapping(value = "/{id}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public UserCommon updateUser(
            @PathVariable("id")
            final long id,
            @Parameter(description = "User Update Request", required = true)
            @Valid
            @RequestBody
            final UserUpdateRequest userUpdateRequest
    ) {
        return userRoute.update(id, userUpdateRequest);
    }

    // Disabling is a POST with a validated body, and the updated user comes back in the response.
    @Operation(summary = "Disable User")
    @PostMapping(value = "/{id}/_disable/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public UserCommon disableUser(
            @PathVariable("id")
            final long id,
            @Parameter(description = "User Disable Request", required = true)
            @Valid
            @RequestBody
            final UserDisableRequest userDisableRequest
    ) {
        return userRoute.disable(id, userDisableRequest);
    }

    @Operation(summary = "Get User Business Units for Id")
    @GetMapping(value = "/{id}/business_units/", produces = MediaType.APPLICATION_JSON_VALUE)
    public UserBusinessUnitListCommon businessUnitsByUserId(
            @PathVariable("id")
            final long id
    ) {
        return userRoute.userBusinessUnits(id);
    }

    @Operation(summary = "Get User Labor Union Contracts for Id")
    @GetMapping(value = "/{id}/employee_contracts/", produces = MediaType.APPLICATION_JSON_VALUE)
    public EmployeeContractListCommon laborUnionContractsByUserId(
            @PathVariable("id")
            final long id
    ) {
        return userRoute.employeeContracts(id);
    }

    // Calls UserRoute.update with a UserPasswordUpdateRequest instead of a UserUpdateRequest; Java
    // picks the update variant at compile time from that argument type, so it is not the same code
    // path as updateUser.
    @Operation(summary = "Update User Password for Id")
    @PostMapping(value = "/{id}/password/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public UserCommon changePassword(
            @PathVariable("id")
            final long id,
            @RequestBody
            @Valid
            final UserPasswordUpdateRequest updateRequest
    ) {
        return userRoute.update(id, updateRequest);
    }

    // Spring prefers the literal "_me" segment over the "{id}" pattern, so this mapping and the
    // other _me paths are not captured by the id handlers.
    @GetMapping(value = { "/_me/" })
    @Operation(summary = "Logged In User Profile", responses = @ApiResponse(content = {@Content(schema = @Schema(implementation = UserCommon.class))}))
    public Map<String, String> whoAmI(
            @NonNull
            final HttpServletRequest req
    ) {
        final var user = authenticationHelper.currentUser();
        final var username = user.getUsername();
        // Maps each granted authority to its string form; the stream is read once, through the
        // iterator passed to the joiner below.
        final var roles = user.getAuthorities().stream().map(GrantedAuthority::getAuthority);
        // Joins the role strings with ", " and skips nulls. For example, authorities ROLE_ADMIN
        // and ROLE_USER give "ROLE_ADMIN, ROLE_USER", and a user with no authorities gives an
        // empty string.
        final var roleStr = Joiner.on(", ").skipNulls().join(roles.iterator());

        // ImmutableMap.of throws NullPointerException on a null value, so a user without a
        // username fails here instead of returning a partial map.
        return ImmutableMap.of(
                NAME, username,
                ROLE, roleStr
        );
    }

    // Passes the path id straight to the settings route's byId lookup.
    @Operation(summary = "User for Id")
    @GetMapping(value = "/{id}/settings/")
    public UserSettingCommon settingsByUserId(
            @PathVariable("id")
            final long id
    ) {
        return userSettingsRoute.byId(id);
    }

    // Takes no id; UserSettingsRoute.mySettings decides whose settings are returned.
    @Operation(summary = "User for Id")
    @GetMapping(value = "/_me/settings/")
    public UserSettingListCommon mysettings() {
        return userSettingsRoute.mySettings();
    }

    // Both key and value are single path segments, so a value containing "/" cannot be stored
    // through this endpoint; the JSON-body variant below has no such limit.
    @Operation(summary = "Store a Value under a specific Key")
    @PostMapping(value = "/_me/settings/{key}/{value}/", produces = MediaType.APPLICATION_JSON_VALUE)
    public UserSettingCommon createOrUpdate(
            @PathVariable("key")
            final String key,
            @PathVariable("value")
            final String value
    ) {
        return userSettingsRoute.createOrUpdate(key, value);
    }

    // A GET overload that only reads: despite the shared method name, it returns the setting
    // stored under the key through byKey and writes nothing.
    @Operation(summary = "Store a Value under a specific Key")
    @GetMapping(value = "/_me/settings/{key}/", produces = MediaType.APPLICATION_JSON_VALUE)
    public UserSettingCommon createOrUpdate(
            @PathVariable("key")
            final String key
    ) {
        return userSettingsRoute.byKey(key);
    }

    // Body variant of the key/value store; the pair comes from the JSON request instead of the
    // path.
    @Operation(summary = "Store a Key/Value Pair")
    @PostMapping(value = "/_me/settings/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public UserSettingCommon createOrUpdate(
            @RequestBody
            final UserSettingUpdateRequest updateRequest
    ) {
        return userSettingsRoute.createOrUpdate(updateRequest);
    }

    // Hands the attribute check to the route and returns its uniqueness verdict unchanged.
    @Operation(summary = "check an attribute for uniqueness")
    @PostMapping(
            value = "/_check/",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public UserUniqueAttributeCheckResponse uniqueAttributeCheck(
            @RequestBody
            final UserUniqueAttributeCheckRequest request
    ) {
        return userRoute.uniqueAttributeCheck(request);
    }

    // Hands the request data to the route, which builds the username; the controller adds nothing.
    @Operation(summary = "generate username based upon request data")
    @PostMapping(
            value = "/_username/",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public UserUniqueNameResponse uniqueUsername(
            @RequestBody
            final UserUniqueNameGenerateRequest request
    ) {
        return userRoute.generateUserName(request);
    }



    // Both routes are final, so they are constructor parameters injected by Spring together with
    // authenticationHelper.
    private final UserRoute userRoute;
    private final UserSettingsRoute userSettingsRoute;

}
