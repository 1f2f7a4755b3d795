package de.minerel.erp.service.resource;

import com.sun.net.httpserver.HttpServer;

import de.minerel.erp.stubs.StandInServer;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;
import io.restassured.specification.RequestSpecification;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that reach outside hosts, against the stand-in server started in this JVM. The settings pointing at it give
 * this class its own application context (own in-memory database and index folder, scheduler on).
 */
class OutsideHostsJobsTest extends ApplicationTestBase {

    /**
     * Static because the static property source method creates it before any instance exists. It
     * has to outlive every test of the class until stopStandIn.
     */
    private static HttpServer standIn;

    @DynamicPropertySource
    static void outsideHosts(final DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the operating system choose a free port, which is read back from the server
        // address.
        standIn = StandInServer.start(0);
        final String url = "http://127.0.0.1:" + standIn.getAddress().getPort();
        // A database under its own name. DB_CLOSE_DELAY=-1 keeps the in-memory data alive between
        // connections. The escaped semicolon keeps both statements inside INIT, which creates
        // schema ERP and selects it.
        registry.add("app.datasource.jdbc-url", () -> "jdbc:h2:mem:outside;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;"
                + "NON_KEYWORDS=MONTH,YEAR,VALUE,DAY;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS ERP\\;SET SCHEMA ERP");
        registry.add("lucene.local.file.storage.folder", () -> "target/test-data/lucene-outside");
        registry.add("psx.base-url", () -> url);
        registry.add("microsoft.login.base-url", () -> url);
        registry.add("q1.employee.request.url", () -> url + "/q1/api/employees/{0}/");
        registry.add("q1.employee.push.enabled", () -> "true");
        registry.add("sharepoint.enabled", () -> "true");
        registry.add("scheduler.enabled", () -> "true");
        // The queue is processed every 300 ms, well inside the 20-second waits below.
        registry.add("scheduler.queue.processing.ms", () -> "300");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    private static RequestSpecification outside() {
        return RestAssured.given().port(standIn.getAddress().getPort()).contentType(ContentType.JSON);
    }

    private int newUser(final String username, final String email) {
        final int personalNumber = ThreadLocalRandom.current().nextInt(100_000, 999_999);
        // The first role in the list is given to the user.
        final int roleId = admin().get("/api/v1/erp/roles/").then().statusCode(200).extract().path("items[0].id");
        admin().body(Map.of("username", username, "personalNumber", personalNumber, "firstName", "Max", "lastName", "Muster",
                            "salutation", "Herr", "authorityToSign", "ppa.", "email", email, "allowedToLogin", true, "roleId", roleId,
                            "password", Base64.getEncoder().encodeToString("Geheim123!".getBytes(StandardCharsets.UTF_8))))
               .post("/api/v1/erp/users/").then().statusCode(200);
        return personalNumber;
    }

    private int newCustomer(final String name) {
        return admin().body(Map.of("name", name, "customerType", "EXTERNAL", "debtorAccountNumber", "D-" + name, "remarks", "",
                                   "addresses", List.of(), "contactPersons", List.of()))
                      .post("/api/v2/erp/customers/").then().statusCode(200).extract().path("id");
    }

    /** changes the state of a stage and answers the stage the change leads to */
    private JsonPath state(final int stageId, final String state) {
        final int rowVersion = admin().get("/api/v2/erp/qstages/{id}/", stageId).then().extract().path("rowVersion");
        return admin().body(Map.of("rowVersion", rowVersion)).post("/api/v2/erp/qstages/{id}/_state/{state}/", stageId, state)
                      .then().statusCode(200).extract().jsonPath();
    }

    @Test
    void measurementCreateShowsPsxReleaseOrder() throws Exception {
        final int inquiry = admin().body(Map.of("customerId", newCustomer("psx" + System.nanoTime())))
                                   .post("/api/v2/erp/qstages/").then().statusCode(200).extract().path("id");
        final byte[] x83 = getClass().getResourceAsStream("/gaeb/small.x83").readAllBytes();
        admin().contentType(ContentType.MULTIPART).multiPart("multiPartFile", "lv.x83", x83)
               .post("/api/v2/erp/qstages/{id}/_from_file/", inquiry).then().statusCode(200);
        // The chain notifies the inquiry, accepts it into a calculation, accepts that into a
        // quotation, then submits and accepts the quotation into the commission. Each accept
        // answers a new stage whose id the next step uses.
        state(inquiry, "notified");
        final int calculation = state(inquiry, "accepted").getInt("id");
        final int quotation = state(calculation, "accepted").getInt("id");
        state(quotation, "submitted");
        final int commission = state(quotation, "accepted").getInt("id");
        final int positionId = admin().get("/api/v2/erp/qstages/{id}/", commission).then().extract()
                                      .path("positions.find { it.positionType == 'STANDARD' }.id");
        final int releaseOrderId = outside().body(Map.of("psxNumber", "RO-" + commission, "orderNumber", "ABR-" + commission,
                                                         "stageId", commission, "stageReferenceId", String.valueOf(commission),
                                                         "releaseOrderStateName", "ACTIVE"))
                                            .post("/stub/psx/releaseorders/").then().statusCode(200).extract().path("id[0]");
        final int adminId = admin().get("/api/v1/erp/users/").then().extract().path("items.find { it.username == 'admin' }.id");

        admin().body(Map.of("quotationId", commission, "assignedUserId", adminId, "measurementType", "none",
                            "measurementViewType", "standard", "transposedRemarks", List.of(),
                            "releaseOrder", Map.of("psxReleaseOrderReferenceId", String.valueOf(releaseOrderId)),
                            "measurementPositions", List.of(Map.of("positionId", positionId, "surrogatePositionNumber", "01.0010",
                                                                   "amount", 2.5, "sequenceNumberMeasurementStandard", 1))))
               .post("/api/v1/erp/measurements/").then().statusCode(200)
               .body("releaseOrder.origin", equalTo("PSX"))
               .body("releaseOrder.psxNumber", equalTo("RO-" + commission))
               .body("releaseOrder.psxReleaseOrderOrderNumber", equalTo("ABR-" + commission));
    }

    @Test
    void userChangeIsPushedToQ1ByQueueJob() {
        final String username = "q1" + System.nanoTime() % 1_000_000_000L;
        final int personalNumber = newUser(username, username + "@example.org");

        await().atMost(Duration.ofSeconds(20)).untilAsserted(
                () -> outside().get("/q1/api/employees/{pn}/", personalNumber).then().statusCode(200)
                               .body("method", equalTo("POST")).body("body.username", equalTo(username))
                               .body("body.anrede", equalTo("Herr")));
        // the push over plain HTTP leaves the process-wide TLS settings as they were
        assertNull(System.getProperty("jdk.internal.httpclient.disableHostnameVerification"));
        // The JDK's default hostname verifier rejects every host, so a false answer shows the
        // default is still in place.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("example.org", null));
    }

    @Test
    void microsoftSignInAnswersOwnTokenForUserWithThatEmail() {
        final String username = "ms" + System.nanoTime() % 1_000_000_000L;
        newUser(username, username + "@example.org");
        final String code = outside().queryParam("client_id", "local-client").queryParam("login_hint", username + "@example.org")
                                     .get("/local-tenant/oauth2/v2.0/authorize").then().statusCode(200).extract().path("code");

        final String token = anonymous().body(Map.of("code", code, "verifier", "v")).post("/api/v1/erp/auth/ms/")
                                        .then().statusCode(200).extract().path("accessToken");

        // The token works as a bearer token and resolves to the user whose email matched.
        anonymous().header("Authorization", "Bearer " + token).get("/api/v1/erp/users/_me/")
                   .then().statusCode(200).body("name", equalTo(username));
    }

    @Test
    void newCustomerGetsSharepointFolderBySharepointJob() {
        final int customerId = newCustomer("sp" + System.nanoTime());

        // A scheduled job makes the folder, so the test waits until the customer reaches state
        // SYNCED.
        await().atMost(Duration.ofSeconds(20)).untilAsserted(
                () -> admin().get("/api/v2/erp/customers/{id}/", customerId).then().body("sharepointState", equalTo("SYNCED")));
        final String url = admin().get("/api/v2/erp/customers/{id}/", customerId).then().extract().path("sharepointUrl");
        // Path.of throws for a URI scheme without a file system provider, so the URL has to be a
        // file URI. It must end in /Kunden/{customerId}/ and name an existing directory, and the
        // message shows the URL on failure.
        assertTrue(url.endsWith("/Kunden/" + customerId + "/") && Files.isDirectory(Path.of(URI.create(url))), url);
    }
}
