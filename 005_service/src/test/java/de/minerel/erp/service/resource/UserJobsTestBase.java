package de.minerel.erp.service.resource;

import io.restassured.path.json.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/** makes users with their own role through the API (the database is shared, so names and numbers are unique) */
abstract class UserJobsTestBase extends ApplicationTestBase {

    /**
     * The counter starts at a random number between 700000 and 799999, so runs against the shared
     * database rarely reuse names. Being atomic, it never hands the same number to two threads.
     */
    static final AtomicInteger SEQ = new AtomicInteger(700_000 + ThreadLocalRandom.current().nextInt(100_000));

    /**
     * The API expects passwords as Base64 of the UTF-8 bytes.
     */
    static String b64(final String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** a role holding the privileges and a user in it (password = username); returns the user as JSON */
    JsonPath newUser(final String... privileges) {
        final String name = "u" + SEQ.incrementAndGet();
        // Each user gets his own role, named after him, holding exactly the privileges asked for.
        // None at all is allowed.
        final long roleId = admin().body(Map.of("name", name + "-role", "remarks", "test", "privileges", List.of(privileges)))
                                   .post("/api/v1/erp/roles/").then().statusCode(200).extract().jsonPath().getLong("id");
        return admin().body(Map.of("username", name, "personalNumber", SEQ.get(), "password", b64(name), "allowedToLogin", true,
                                   "roleId", roleId, "firstName", "Tess", "lastName", "Ter" + name))
                      .post("/api/v1/erp/users/").then().statusCode(200).extract().jsonPath();
    }
}
