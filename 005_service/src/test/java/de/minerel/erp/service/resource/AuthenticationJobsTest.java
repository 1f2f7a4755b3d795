package de.minerel.erp.service.resource;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.hasItem;

class AuthenticationJobsTest extends ApplicationTestBase {

    @Test
    void administratorSignsInAndListsUsers() {
        admin().get("/api/v1/erp/users/").then().statusCode(200).body("items.username", hasItem("admin"));
    }

    @Test
    void wrongPasswordAndMissingTokenAreRefused() {
        anonymous().body("{\"username\":\"admin\",\"password\":\"d3Jvbmc=\"}")
                   .post("/api/v1/erp/auth/_signin/").then().statusCode(401);
        anonymous().get("/api/v1/erp/users/").then().statusCode(403);
    }
}
