package de.minerel.erp.service.resource;

import de.minerel.erp.service.configuration.AppConfig;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.specification.RequestSpecification;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/**
 * Starts the whole application once (the context is shared by every subclass) on an in-memory H2 database and
 * signs in as the first administrator of the schema.
 */
@SpringBootTest(classes = AppConfig.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ApplicationTestBase {

    /**
     * Spring fills this after start-up with the random port, and every request has to target it.
     */
    @LocalServerPort
    protected int port;

    protected RequestSpecification anonymous() {
        return RestAssured.given().port(port).contentType(ContentType.JSON).accept(ContentType.JSON);
    }

    /**
     * The sign-in endpoint gets the password Base64-encoded from its UTF-8 bytes, not plain. Any
     * status other than 200 fails the test, and on success the access token is returned.
     */
    protected String signIn(final String username, final String password) {
        final String encoded = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        return anonymous().body(Map.of("username", username, "password", encoded))
                          .post("/api/v1/erp/auth/_signin/")
                          .then().statusCode(200)
                          .extract().path("accessToken");
    }

    /** a request signed in as the administrator */
    protected RequestSpecification admin() {
        // Signs in again each time a request is built, so every admin call costs one extra sign-in
        // round trip.
        return anonymous().header("Authorization", "Bearer " + signIn("admin", "admin"));
    }
}
