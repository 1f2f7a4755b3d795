/*
 * Sends a "new inquiry" e-mail notice for a user by POSTing the user's address, a fixed subject
 * and a fixed body as query parameters to an HTTP endpoint. notify builds the request from the
 * specification that given() returns, which plugs the Spring-injected Jackson ObjectMapper into
 * RestAssured's object mapping. Request and response are both logged in full, and status 200 is
 * required. Any exception or failed status check is logged and turned into false; otherwise the
 * result is true.
 */
package de.minerel.erp.service.service.service.email;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.minerel.erp.service.model.jpa.user.User;

import io.restassured.RestAssured;
import io.restassured.config.ObjectMapperConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.config.SSLConfig;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class EMailNotificationServiceViaNifi implements EMailNotificationService {

    private static final Logger log = LogManager.getLogger(EMailNotificationServiceViaNifi.class);

    /**
     * Filled by the Lombok-generated constructor and handed to RestAssured for any JSON mapping
     * the request needs.
     */
    private final ObjectMapper objectMapper;

    @Override
    public boolean notify(@NonNull final User targetUser) {
        try {
            final String email = targetUser.getEmail();
            final String subject = "AppQ new Inquiry";
            final String body = "check AppQ for more Details";
            final String path = "/elan/email/";
            final String baseURI = "http://203.0.113.10:9001";
            final String url = baseURI + path;

            // expect().statusCode(200) makes RestAssured throw an AssertionError on any other
            // status, so reaching the return below means the endpoint answered 200.
            Response post = given()
                    .queryParam("notification_email", email)
                    .queryParam("notification_subject", subject)
                    .queryParam("notification_body", body)
                    .log()
                    .all()
                    .expect()
                    .statusCode(200)
                    .log()
                    .all()
                    .when()
                    .post(url);

            return true;
        } catch (Exception | AssertionError e) {
            log.error("Error sending Notification: {}", e.getMessage(), e);
        }

        return false;
    }

    @Nonnull
    private RequestSpecification given() {
        final String host = "http://203.0.113.10/";
        final int port = 9001;

        // The factory lambda ignores the requested type and charset and always returns the single
        // injected mapper.
        final RestAssuredConfig restAssuredConfig = RestAssuredConfig.config()
                .sslConfig(
                        new SSLConfig()
                                .allowAllHostnames()
                )
                .objectMapperConfig(new ObjectMapperConfig()
                        .jackson2ObjectMapperFactory((Type type, String s) -> objectMapper));

        final RequestSpecification requestSpecification = RestAssured.given()
                .port(port)
                .baseUri(host)
                .config(restAssuredConfig);

        return requestSpecification;
    }

}
