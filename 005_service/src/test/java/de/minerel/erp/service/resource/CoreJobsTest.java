/*
 * Runs integration tests against the running application over HTTP, using the request helpers
 * inherited from the base classes. The tests cover business units, entity history, the sync log,
 * tracking points, dashboards and reports, search indexing, the work queue, validation errors, the
 * stages websocket and the user disable job. Some tests seed or change rows directly through
 * JdbcTemplate. Others call routes and jobs taken from the Spring context, so those run at once
 * inside the test. Tests that need data create their own customers, stages or users, with names
 * made unique by the SEQ counter, because all tests share one database.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.service.service.job.DirtySearchIndexRefreshJob;
import de.minerel.erp.service.service.job.DisableUserJob;
import de.minerel.erp.service.service.job.IndexCommitJob;
import de.minerel.erp.service.service.route.UserRoute;
import de.minerel.erp.service.service.route.impl.CustomerSearchRoute;
import de.minerel.erp.service.service.route.impl.EntitySearchRoute;
import de.minerel.erp.service.service.route.impl.InvoiceSearchRoute;
import de.minerel.erp.service.service.route.impl.MeasurementSearchRoute;
import de.minerel.erp.service.service.route.impl.StageSearchRoute;
import de.minerel.erp.service.service.route.impl.SubProjectSearchRoute;
import de.minerel.erp.service.service.route.impl.UserSearchRoute;

import io.restassured.path.json.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Business units, history (entity usages in EntityUsageJobsTest), dashboards, search, administration, websocket, the user disable and search index jobs */
class CoreJobsTest extends UserJobsTestBase {

    /**
     * Used to insert business units and to backdate a user's disable date, bypassing the API.
     */
    @Autowired JdbcTemplate jdbc;
    @Autowired UserRoute userRoute;
    /**
     * Triggered by hand so that the search index is committed before the autocomplete query runs.
     */
    @Autowired IndexCommitJob indexCommitJob;
    /**
     * These seven search routes are needed only to build a DirtySearchIndexRefreshJob by hand in
     * searchWithIndexing.
     */
    @Autowired CustomerSearchRoute customerSearch;
    @Autowired EntitySearchRoute entitySearch;
    @Autowired InvoiceSearchRoute invoiceSearch;
    @Autowired MeasurementSearchRoute measurementSearch;
    @Autowired StageSearchRoute stageSearch;
    @Autowired SubProjectSearchRoute subProjectSearch;
    @Autowired UserSearchRoute userSearch;

    /** an inquiry stage of a new customer */
    JsonPath newStage() {
        // Creates a customer with a unique name and then a stage for it. The stage JSON is
        // returned so callers can read its id and rowVersion.
        final long customerId = admin().body(Map.of("name", "Kunde " + SEQ.incrementAndGet())).post("/api/v2/erp/customers/")
                                       .then().statusCode(200).extract().jsonPath().getLong("id");
        return admin().body(Map.of("customerId", customerId)).post("/api/v2/erp/qstages/").then().statusCode(200).extract().jsonPath();
    }

    @Test
    void businessUnits() {
        final String name = "BU" + SEQ.incrementAndGet();
        // The row is inserted with the next sequence value and then read back by its unique short
        // name, to learn which id the sequence gave.
        jdbc.update("insert into BUSINESS_UNIT (id, short_name, long_name, entity_state, row_version) values (BUSINESS_UNIT_SEQ.nextval, ?, 'Top', 'VALID', 0)", name);
        final long top = jdbc.queryForObject("select id from BUSINESS_UNIT where short_name = ?", Long.class, name);
        // The child points at the top unit through parent_id, so the tree endpoint for the top
        // unit is expected to list it among its items.
        jdbc.update("insert into BUSINESS_UNIT (id, parent_id, short_name, long_name, entity_state, row_version) values (BUSINESS_UNIT_SEQ.nextval, ?, ?, 'Child', 'VALID', 0)", top, name + "c");
        admin().get("/api/v1/erp/business_units/").then().statusCode(200).body("items.shortName", hasItem(name));
        admin().get("/api/v1/erp/business_units/" + top + "/_tree/").then().statusCode(200)
               .body("businessUnit.shortName", equalTo(name)).body("items.businessUnit.shortName", hasItem(name + "c"));
    }

    @Test
    void history() {
        final long stageId = newStage().getLong("id");
        // Creating the stage is expected to write history for it. The first item's id is kept for
        // the lookup by id. JSON numbers come back as Integer, so ids are compared as int.
        final int historyId = admin().get("/api/v1/erp/history/STAGE/" + stageId + "/").then().statusCode(200)
                                     .body("items.entityId", hasItem((int) stageId)).extract().path("items[0].id");
        admin().get("/api/v1/erp/history/" + historyId + "/").then().statusCode(200).body("entityId", equalTo((int) stageId));
        // Asking for five items and expecting exactly five needs at least five history rows in the
        // shared database.
        admin().get("/api/v1/erp/history/?size=5").then().statusCode(200).body("items", hasSize(5));
        admin().get("/api/v2/erp/history/STAGE/" + stageId + "/").then().statusCode(200).body("items.entityId", hasItem((int) stageId));
    }

    @Test
    void historyOfCustomerChange() {
        final JsonPath stage = newStage();
        final long customerId = admin().body(Map.of("name", "Kunde " + SEQ.incrementAndGet())).post("/api/v2/erp/customers/")
                                       .then().statusCode(200).extract().jsonPath().getLong("id");
        final Map<String, Object> update = new HashMap<>();
        // getMap("") reads the root object. Only scalar fields are copied, so nested maps and
        // lists are not sent back in the update.
        stage.<String, Object>getMap("").forEach((key, value) -> {
            if (!(value instanceof Map) && !(value instanceof List)) {
                update.put(key, value);
            }
        });
        // Only the customer changes, so the history is expected to hold an update on the
        // 'customer' aspect.
        update.put("customerId", customerId);
        admin().body(update).post("/api/v2/erp/qstages/{id}/", stage.getLong("id")).then().statusCode(200);
        admin().get("/api/v1/erp/history/STAGE/{id}/?size=1000", stage.getLong("id")).then().statusCode(200)
               .body("items.findAll { it.aspect == 'customer' }.operation", hasItem("update"));
    }

    @Test
    void syncLog() {
        final long id = newUser().getLong("id");
        // Calls the route directly. The sync log is then expected to reference the user, both in
        // the full list and under the USER type.
        userRoute.pushToQ1(id);
        admin().get("/api/v1/erp/synclog/?size=10000").then().statusCode(200).body("items.referenceId", hasItem((int) id));
        admin().get("/api/v1/erp/synclog/USER/" + id + "/?size=10000").then().statusCode(200).body("items.referenceId", hasItem((int) id));
    }

    @Test
    void trackingPoint() {
        // The lower-case path segment comes back as the category VIDEO_PLAY. An unknown category
        // such as "nope" gives 400.
        admin().body(Map.of("key", "intro.mp4", "payload", List.of(Map.of("key", "second", "value", "12"))))
               .post("/api/v1/erp/trackingpoints/video_play/").then().statusCode(200).body("category", equalTo("VIDEO_PLAY"));
        admin().body(Map.of("key", "intro.mp4", "payload", List.of())).post("/api/v1/erp/trackingpoints/nope/").then().statusCode(400);
    }

    @Test
    void dashboards() {
        admin().get("/api/v1/erp/dashboards/").then().statusCode(200).body("$", hasItem("RECENT_MEASUREMENTS"));
        admin().get("/api/v1/erp/dashboards/RECENT_MEASUREMENTS/").then().statusCode(200).body("columns.name", hasItem("measurementNumber"));
        // The same filter drives both the JSON result and the spreadsheet export.
        final Map<String, Object> filter = Map.of("measurement", Map.of("all", true));
        admin().body(filter).post("/api/v1/erp/dashboards/NOT_ACCOUNTED_MEASUREMENTS/").then().statusCode(200).body("dashboardKey", equalTo("NOT_ACCOUNTED_MEASUREMENTS"));
        final byte[] xlsx = admin().accept("*/*").body(filter).post("/api/v1/erp/dashboards/NOT_ACCOUNTED_MEASUREMENTS/_xls/UNGROUPED/").then().statusCode(200).extract().asByteArray();
        // Only the first two bytes are checked. "PK" is the zip signature that every xlsx file
        // starts with.
        assertEquals("PK", new String(xlsx, 0, 2));
    }

    @Test
    void fulfilmentAndReport() {
        final long stageId = newStage().getLong("id");
        admin().get("/api/v1/erp/dashboards/quotations/" + stageId + "/_degree_of_fulfilment/").then().statusCode(200).body("stageIds", hasItem((int) stageId));
        admin().get("/api/v1/erp/dashboards/reporting/measurement_value_sums_per_month/").then().statusCode(200)
               .body("name", equalTo("MEASUREMENT_VALUE_SUMS_PER_MONTH")).body("labels", hasSize(13));
    }

    @Test
    void searchWithIndexing() {
        final JsonPath user = newUser();
        // The job is built from the injected search routes, and only its user part is run. The
        // index commit must follow the refresh, or the new user would not be found by last name.
        new DirtySearchIndexRefreshJob(customerSearch, entitySearch, invoiceSearch, measurementSearch, stageSearch, subProjectSearch, userSearch).triggerUser();
        indexCommitJob.trigger();
        admin().get("/api/v2/erp/search/_autocomplete/?entity_types=USER&q=" + user.getString("lastName")).then().statusCode(200)
               .body("employees.items.id", hasItem(user.getInt("id")));
    }

    @Test
    void refreshBudgets() {
        // Makes sure at least one stage exists, so the refresh is expected to report a count of 1
        // or more.
        newStage();
        admin().get("/api/v1/erp/administration/stages/_refresh_budgets/").then().statusCode(200).body("$", greaterThanOrEqualTo(1));
    }

    @Test
    void queue() {
        final int userId = newUser().getInt("id");
        // GPath that picks the referenceIds of the USER items in the queue list.
        final String users = "items.findAll { it.referenceType == 'USER' }.referenceId";
        boolean processed = false;
        // Processing is triggered while the new user is still listed, up to 1000 rounds, and
        // processed keeps the last trigger's result. If the user was never listed, the loop does
        // not run, processed stays false and the assertion fails.
        for (int i = 0; i < 1000 && admin().get("/api/v1/erp/queue/?size=10000").then().statusCode(200).extract().<List<Integer>>path(users).contains(userId); i++) {
            processed = admin().post("/api/v1/erp/queue/_trigger/").then().statusCode(200).extract().as(Boolean.class);
        }
        assertTrue(processed);
        admin().get("/api/v1/erp/queue/?size=10000").then().statusCode(200).body(users, not(hasItem(userId)));
    }

    @Test
    void errors() {
        // A GET with no body is rejected with a field detail. The 11-character string is rejected
        // on the field "value", 101 is rejected as a numeric, and 2.5 is accepted as a decimal
        // numeric.
        anonymous().get("/api/v1/erp/errors/").then().statusCode(400).body("details[0].field", notNullValue());
        anonymous().body(Map.of("value", "12345678901")).post("/api/v1/erp/errors/_maxsize/").then().statusCode(400).body("details[0].field", equalTo("value"));
        anonymous().body(Map.of("value", 101)).post("/api/v1/erp/errors/_numeric/").then().statusCode(400);
        anonymous().body(Map.of("value", 2.5)).post("/api/v1/erp/errors/_decimalnumeric/").then().statusCode(200);
    }

    @Test
    void errorsOfEveryField() {
        // An empty body is expected to yield exactly five field errors, among them name and
        // wageType.
        admin().body(Map.of()).post("/api/v1/erp/payroll_item_types/").then().statusCode(400)
               .body("details.field", hasItem("name")).body("details.field", hasItem("wageType")).body("details", hasSize(5));
    }

    @Test
    void stageViewersAndClear() throws Exception {
        final JsonPath stage = newStage();
        final long stageId = stage.getLong("id");
        // The listener runs on the client's threads and adds each text frame here. The test thread
        // polls with timeouts, so a missing message fails the test instead of blocking it.
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Offers the stages subprotocol and waits up to 10 seconds for the connection.
        final WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("appq.stages.websocket")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/api/v1/erp-ws/stages/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(final WebSocket socket, final CharSequence data, final boolean last) {
                        received.add(data.toString());
                        // The JDK WebSocket delivers only as many messages as have been requested,
                        // so each received frame asks for one more. Returning null lets the client
                        // reuse the data, which is safe because it was already copied into a
                        // String.
                        socket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // The server is expected to greet with "connected". The view_begin message then carries a
        // fresh bearer token, and the server is expected to answer with view_begin and then
        // view_status.
        assertTrue(received.poll(10, TimeUnit.SECONDS).contains("connected"));
        ws.sendText("{\"action\":\"view_begin\",\"stageId\":" + stageId + ",\"authorization\":\"Bearer " + signIn("admin", "admin") + "\"}", true).get();
        assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"view_begin\""));
        assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"view_status\""));
        // While the stage is viewed, an update is pushed as "updated". After the clear call, a
        // second update with the new rowVersion must produce no message within 2 seconds.
        int rowVersion = updateStage(stage, stage.getInt("rowVersion"));
        assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"updated\""));
        admin().get("/api/v1/erp/administration/websocket/stages/" + stageId + "/_clear/").then().statusCode(200).body("$", equalTo(true));
        updateStage(stage, rowVersion);
        assertNull(received.poll(2, TimeUnit.SECONDS));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
    }

    /**
     * Sends only rowVersion and a remark that differs per version, so each call changes the stage.
     * It returns the new rowVersion for the next update.
     */
    int updateStage(final JsonPath stage, final int rowVersion) {
        return admin().body(Map.of("rowVersion", rowVersion, "remarks", "v" + rowVersion)).post("/api/v2/erp/qstages/" + stage.getLong("id") + "/")
                      .then().statusCode(200).extract().path("rowVersion");
    }

    @Test
    void disableUsers() {
        final JsonPath user = newUser();
        final long id = user.getLong("id");
        // A disable date three days ahead still allows login. The date is then backdated to
        // yesterday in SQL, so the job is expected to disable the user and report true.
        admin().body(Map.of("rowVersion", user.getInt("rowVersion"), "disableDate", LocalDate.now().plusDays(3).toString()))
               .post("/api/v1/erp/users/" + id + "/_disable/").then().statusCode(200).body("allowedToLogin", equalTo(true));
        jdbc.update("update SYS_USER set disable_date = ? where id = ?", LocalDate.now().minusDays(1), id);
        assertTrue(new DisableUserJob(userRoute).trigger());
        admin().get("/api/v1/erp/users/" + id + "/").then().statusCode(200).body("allowedToLogin", equalTo(false));
        // Signs in with the base64 form of the username as the password, and expects 401 with a
        // message about the account being disabled.
        anonymous().body(Map.of("username", user.getString("username"), "password", b64(user.getString("username"))))
                   .post("/api/v1/erp/auth/_signin/").then().statusCode(401).body("message", containsString("disabled"));
    }
}
