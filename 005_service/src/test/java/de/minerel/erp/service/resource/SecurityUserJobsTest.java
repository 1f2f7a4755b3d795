/*
 * Exercises sign-in, token refresh, current-user lookups, the HTTP Basic APIs, user maintenance,
 * user settings and roles over HTTP against the running application on the test port. Each test
 * starts from a user created by newUser in UserJobsTestBase, whose password is its own username,
 * and sends requests through the inherited anonymous and admin builders or through plain
 * RestAssured. Updates and disables carry the server's current rowVersion, so a test must reuse a
 * freshly returned version or read it again before each write. Names come from the shared SEQ
 * counter so they do not collide in the shared database.
 */
package de.minerel.erp.service.resource;

import io.restassured.RestAssured;
import io.restassured.path.json.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.startsWith;

/** Security, user and role jobs; every test makes its own role and user through the API */
class SecurityUserJobsTest extends UserJobsTestBase {

    @Test
    void signInAndRefresh() {
        final String name = newUser().getString("username");
        // Passwords travel Base64-encoded, and a wrong one must give 401 instead of a token pair.
        anonymous().body(Map.of("username", name, "password", b64("wrong"))).post("/api/v1/erp/auth/_signin/").then().statusCode(401);
        // The right password is the username itself, as newUser sets it; both tokens come back,
        // but only the refresh token is kept for the next step.
        final String refresh = anonymous().body(Map.of("username", name, "password", b64(name))).post("/api/v1/erp/auth/_signin/")
                                          .then().statusCode(200).body("accessToken", notNullValue()).extract().path("refreshToken");
        // The refresh token goes in the Bearer header of the refresh call, which answers with a
        // new access token.
        final String access = anonymous().header("Authorization", "Bearer " + refresh).post("/api/v1/erp/auth/_refresh/")
                                         .then().statusCode(200).extract().path("accessToken");
        // The refreshed access token must resolve to the same user on users/_me.
        anonymous().header("Authorization", "Bearer " + access).get("/api/v1/erp/users/_me/").then().statusCode(200).body("name", equalTo(name));
    }

    @Test
    void refreshTokenIsNoAccessToken() {
        final String name = newUser().getString("username");
        final String refresh = anonymous().body(Map.of("username", name, "password", b64(name))).post("/api/v1/erp/auth/_signin/")
                                          .then().statusCode(200).extract().path("refreshToken");
        // The server reads a refresh token but does not accept it as an access token, so it
        // answers 403, unlike the 401 for an unparsable token in jwtCheck.
        anonymous().header("Authorization", "Bearer " + refresh).get("/api/v1/erp/users/_me/").then().statusCode(403);
    }

    @Test
    void noRefreshForDisabledUser() {
        final JsonPath user = newUser();
        final String name = user.getString("username");
        final String refresh = anonymous().body(Map.of("username", name, "password", b64(name))).post("/api/v1/erp/auth/_signin/")
                                          .then().statusCode(200).extract().path("refreshToken");
        // The rowVersion from creation is still current because nothing has touched the user
        // since.
        admin().body(Map.of("rowVersion", user.getInt("rowVersion"))).post("/api/v1/erp/users/" + user.getLong("id") + "/_disable/").then().statusCode(200);
        // The refresh token was issued before the user was disabled, so the 401 shows that refresh
        // looks at the user's current state and not just the token.
        anonymous().header("Authorization", "Bearer " + refresh).post("/api/v1/erp/auth/_refresh/").then().statusCode(401);
    }

    @Test
    void me() {
        final String name = newUser("CRM__READ").getString("username");
        final String token = signIn(name, name);
        // auth/_me answers with the username carried by the token.
        anonymous().header("Authorization", "Bearer " + token).get("/api/v1/erp/auth/_me/").then().statusCode(200).body("username", equalTo(name));
        anonymous().header("Authorization", "Bearer " + token).get("/api/v1/erp/users/_me/").then().statusCode(200).body("role", startsWith("CRM__READ"));
        // The admin builder must authenticate as the user named admin.
        admin().get("/api/v1/erp/auth/_me/").then().statusCode(200).body("username", equalTo("admin"));
    }

    @Test
    void jwtCheck() {
        // An unparsable Bearer token gives 401, while a request to a v2 endpoint with no
        // credentials at all gives 403.
        anonymous().header("Authorization", "Bearer not.a.token").get("/api/v1/erp/users/").then().statusCode(401);
        anonymous().get("/api/v2/erp/search/_autocomplete/?q=x").then().statusCode(403);
    }

    @Test
    void httpBasicApis() {
        final String reader = newUser("ACCESS_MEASUREMENT_ALL").getString("username");
        final String syncer = newUser("UNRESTRICTED").getString("username");
        // Without credentials the read-only API answers 401.
        RestAssured.given().port(port).get("/api/v1/erp-readonly/").then().statusCode(401);
        // preemptive sends the Basic header on the first request instead of waiting for a
        // challenge, and a role with ACCESS_MEASUREMENT_ALL is enough to read.
        RestAssured.given().port(port).auth().preemptive().basic(reader, reader).get("/api/v1/erp-readonly/").then().statusCode(200);
        // The same user is refused the sync API, which that privilege alone does not open.
        RestAssured.given().port(port).auth().preemptive().basic(reader, reader).get("/api/v1/erp-sync/users/").then().statusCode(403);
        // The UNRESTRICTED user passes, and the listing includes the reader created earlier in
        // this test.
        RestAssured.given().port(port).auth().preemptive().basic(syncer, syncer).get("/api/v1/erp-sync/users/")
                   .then().statusCode(200).body("items.username", hasItem(reader));
    }

    @Test
    void userListAndGet() {
        final JsonPath user = newUser();
        final long id = user.getLong("id");
        // The filter uses the unique last name from newUser. The id is cast to int because
        // JsonPath reads small JSON numbers as Integer, and hasItem compares with equals.
        admin().get("/api/v1/erp/users/?filter_text=" + user.getString("lastName")).then().statusCode(200).body("items.id", hasItem((int) id));
        admin().get("/api/v1/erp/users/" + id + "/").then().statusCode(200).body("username", equalTo(user.getString("username")));
        // A fresh user has no business units and no employee contracts, so both lists report size
        // 0.
        admin().get("/api/v1/erp/users/" + id + "/business_units/").then().statusCode(200).body("size", equalTo(0));
        admin().get("/api/v1/erp/users/" + id + "/employee_contracts/").then().statusCode(200).body("size", equalTo(0));
    }

    @Test
    void userUpdateAndQueue() {
        final JsonPath user = newUser();
        final long id = user.getLong("id");
        // The update sends the whole user with its current rowVersion; only firstName differs from
        // the values newUser stored.
        admin().body(Map.of("rowVersion", user.getInt("rowVersion"), "username", user.getString("username"), "personalNumber", user.getInt("personalNumber"),
                            "allowedToLogin", true, "firstName", "Changed", "lastName", user.getString("lastName")))
               .post("/api/v1/erp/users/" + id + "/").then().statusCode(200).body("firstName", equalTo("Changed"));
        // Saving the user must leave a queue entry that refers to it. The page size of 1000 keeps
        // that entry from being cut off by paging on the shared database.
        admin().get("/api/v1/erp/queue/?size=1000").then().statusCode(200).body("items.findAll { it.referenceType == 'USER' }.referenceId", hasItem((int) id));
    }

    @Test
    void passwordAndDisable() {
        final JsonPath user = newUser();
        final long id = user.getLong("id");
        final String name = user.getString("username");
        admin().body(Map.of("password", b64("n3w"), "passwordConfirmation", b64("n3w"))).post("/api/v1/erp/users/" + id + "/password/").then().statusCode(200);
        // The password change alters the stored row, so the rowVersion is read again before
        // disabling instead of reusing the one from creation.
        final int rowVersion = admin().get("/api/v1/erp/users/" + id + "/").then().extract().path("rowVersion");
        // Signing in with the new password happens before disabling, so the 401 at the end can
        // only come from the disabled state.
        signIn(name, "n3w");
        admin().body(Map.of("rowVersion", rowVersion)).post("/api/v1/erp/users/" + id + "/_disable/").then().statusCode(200).body("allowedToLogin", equalTo(false));
        anonymous().body(Map.of("username", name, "password", b64("n3w"))).post("/api/v1/erp/auth/_signin/").then().statusCode(401);
    }

    @Test
    void userSettings() {
        final String name = newUser().getString("username");
        final String token = "Bearer " + signIn(name, name);
        // The key/value path form stores a setting and returns it; its id is kept for the admin
        // lookup at the end.
        final int settingId = anonymous().header("Authorization", token).post("/api/v1/erp/users/_me/settings/theme/dark/").then().statusCode(200).extract().path("id");
        // The body form stores a second setting, which the list request below must include.
        anonymous().header("Authorization", token).body(Map.of("key", "lang", "value", "de")).post("/api/v1/erp/users/_me/settings/").then().statusCode(200);
        anonymous().header("Authorization", token).get("/api/v1/erp/users/_me/settings/theme/").then().statusCode(200).body("value", equalTo("dark"));
        anonymous().header("Authorization", token).get("/api/v1/erp/users/_me/settings/").then().statusCode(200).body("items.key", hasItem("lang"));
        // The admin endpoint gets the setting's id in the users path and returns that single
        // setting.
        admin().get("/api/v1/erp/users/" + settingId + "/settings/").then().statusCode(200).body("key", equalTo("theme"));
    }

    @Test
    void checkAndUsername() {
        final JsonPath user = newUser();
        // A username that is already taken is reported as unavailable, together with the id of the
        // user who holds it.
        admin().body(Map.of("attribute", "user_name", "value", user.getString("username"))).post("/api/v1/erp/users/_check/")
               .then().statusCode(200).body("available", equalTo(false)).body("usedById", equalTo(user.getInt("id")));
        // The suggested username must begin with the lower-cased initial of the first name, an
        // underscore and the start of the last name.
        admin().body(Map.of("firstName", "Quirin", "lastName", "Zwölfer")).post("/api/v1/erp/users/_username/")
               .then().statusCode(200).body("username", startsWith("q_zw"));
    }

    @Test
    void userAutocompleteAndCacheEviction() {
        final JsonPath first = withCostCenter(newUser());
        // The v2 autocomplete is addressed through the first user's id.
        final String v2 = "/api/v2/erp/users/" + first.getLong("id") + "/_autocomplete/";
        admin().get(v2).then().statusCode(200).body("items.id", hasItem(first.getInt("id")));
        final JsonPath second = newUser();
        // The second user has no cost center yet and must be absent; this answer is what a cache
        // could hold on to.
        admin().get(v2).then().body("items.id", not(hasItem(second.getInt("id"))));
        withCostCenter(second);
        // After the second user gets a cost center, the same request must include them, so the
        // save has to evict any cached list from the previous call.
        admin().get(v2).then().statusCode(200).body("items.id", hasItem(second.getInt("id")));
        // The v1 variant narrows by text, and the second user's unique last name finds them.
        admin().get("/api/v1/erp/users/" + first.getLong("id") + "/_autocomplete/?filter_text=" + second.getString("lastName"))
               .then().statusCode(200).body("items.id", hasItem(second.getInt("id")));
    }

    /**
     * Saves the user with one cost-center assignment and returns the saved JSON, which carries the
     * new rowVersion. The JsonPath passed in must hold the current rowVersion, so pass the result
     * of newUser or of an earlier save, not an older copy.
     */
    JsonPath withCostCenter(final JsonPath user) {
        return admin().body(Map.of("rowVersion", user.getInt("rowVersion"), "username", user.getString("username"), "personalNumber", user.getInt("personalNumber"),
                                   "allowedToLogin", true, "roleId", user.getLong("roleId"), "firstName", "Tess", "lastName", user.getString("lastName"),
                                   "userCostCenters", List.of(Map.of("validBegin", "2020-01-01", "userId", user.getLong("id"), "costCenter", "4711", "flagLead", false))))
                      .post("/api/v1/erp/users/" + user.getLong("id") + "/").then().statusCode(200).extract().jsonPath();
    }

    @Test
    void rolesAndPrivileges() {
        // The role name takes its suffix from SEQ, so repeated runs against the shared database do
        // not collide.
        final String name = "r" + SEQ.incrementAndGet();
        final int id = admin().body(Map.of("name", name, "remarks", "x", "privileges", List.of("CRM__READ")))
                              .post("/api/v1/erp/roles/").then().statusCode(200).extract().path("id");
        // A newly created role is at rowVersion 1, so this update succeeds without reading the
        // role back first.
        admin().body(Map.of("rowVersion", 1, "name", name, "remarks", "y", "privileges", List.of("CRM__READ", "CRM__WRITE")))
               .post("/api/v1/erp/roles/" + id + "/").then().statusCode(200).body("privileges", hasItem("CRM__WRITE"));
        admin().get("/api/v1/erp/roles/" + id + "/").then().statusCode(200).body("remarks", equalTo("y"));
        // A role can also be fetched by name through the name= path segment.
        admin().get("/api/v1/erp/roles/name=" + name + "/").then().statusCode(200).body("id", equalTo(id));
        admin().get("/api/v1/erp/roles/").then().statusCode(200).body("items.name", hasItem(name));
        // The privilege catalogue must list CRM__WRITE and must not list IGNORE.
        admin().get("/api/v1/erp/privileges/").then().statusCode(200).body("items.privilege", hasItem("CRM__WRITE"))
               .body("items.privilege", not(hasItem("IGNORE")));
    }
}
