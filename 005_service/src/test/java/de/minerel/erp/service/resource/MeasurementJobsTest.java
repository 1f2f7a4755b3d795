/*
 * Exercises the measurement REST endpoints end to end over HTTP as the administrator. Each test
 * builds its own commission and measurement through the helpers of MeasurementTestBase. Answers
 * are checked with Hamcrest matchers on JSON paths, or on the leading bytes of downloaded files. A
 * few tests reach the database directly through JdbcTemplate: one reads a reference id the API
 * does not expose, another inserts an external row and a queue item that the queue trigger
 * endpoint then merges in.
 */
package de.minerel.erp.service.resource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MeasurementJobsTest extends MeasurementTestBase {

    /**
     * Base path of the V1 measurement API. Each endpoint suffix is appended directly, so it starts
     * without a slash and ends with one.
     */
    private static final String M = "/api/v1/erp/measurements/";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void listSearchByIdAndNumber() {
        final long id = measurement(commission(), "MAIN");
        // The measurement number is assigned by the server on creation, so it is read back here
        // before it is used as a lookup key.
        final String number = admin().get(M + id + "/").then().statusCode(200).extract().path("measurementNumber");
        admin().get(M + "measurementNumber=" + number + "/").then().statusCode(200).body("id", equalTo((int) id));
        // A freshly created measurement is still in state TEMPORARY, and the _exists variant
        // answers that state for a known number.
        admin().get(M + "measurementNumber=" + number + "/_exists/").then().statusCode(200).body("measurementState", equalTo("TEMPORARY"));
        // The query matches the construction site "Hall A" that measurementRequest puts on every
        // measurement it builds. The page size of 1000 keeps the new one in the answer even when
        // many earlier ones share that site.
        admin().queryParam("q", "Hall A").queryParam("size", 1000).get(M + "_search/").then().statusCode(200).body("items.measurementId", hasItem((int) id));
        admin().get(M).then().statusCode(200);
    }

    @Test
    void createUpdateDelete() {
        final long stageId = commission();
        final Map<String, Object> request = measurementRequest(stageId, "MAIN");
        final Map<String, Object> created = admin().body(request).post(M).then().statusCode(200).extract().jsonPath().getMap("");
        // The total is 2 x 20.00 for 01.0010 plus 3 x 30.00 for 01.0020, which is 40 + 90 = 130.
        // compareTo ignores scale, so 130 and 130.00 both match.
        assertEquals(0, decimal(130).compareTo(decimal(created.get("valueOverall"))));
        // The update reuses the create request, carries the row version the create answered, and
        // changes one field.
        request.put("rowVersion", created.get("rowVersion"));
        request.put("remarks", "changed");
        admin().body(request).post(M + created.get("id") + "/").then().statusCode(200).body("remarks", equalTo("changed"));
        // Deletion answers the entity itself with state DELETED.
        admin().delete(M + created.get("id") + "/").then().statusCode(200).body("entityState", equalTo("DELETED"));
    }

    @Test
    void stateChangeAndAvailableStates() {
        final long id = measurement(commission(), "MAIN");
        // APPROVED has to be among the offered next states before the state change to it is
        // posted.
        admin().get(M + id + "/_available_states/").then().statusCode(200).body("availableMeasurementStates", hasItem("APPROVED"));
        admin().body("{}").post(M + id + "/_state/APPROVED/").then().statusCode(200).body("measurementState", equalTo("APPROVED"));
    }

    @Test
    void duplicateMoveAndCheck() {
        final long stageId = commission();
        final long id = measurement(stageId, "PARTIAL");
        final long target = commission();
        // The check asks whether the measurement could go to another commission, before any copy
        // is made.
        admin().get(M + id + "/_duplicate_check/?target_stage_id=" + target).then().statusCode(200).body("standardPossible", equalTo(true));
        // A duplicate stays on its source stage, so its quotationId is still stageId. Only the
        // move below changes it.
        final long copy = admin().post(M + id + "/_duplicate/?option_copy_amounts=true").then().statusCode(200)
                                 .body("quotationId", equalTo((int) stageId)).extract().jsonPath().getLong("id");
        admin().post(M + copy + "/_move/?target_stage_id=" + target).then().statusCode(200).body("quotationId", equalTo((int) target));
    }

    @Test
    void xlsUpload() throws Exception {
        final long stageId = commission();
        final String quotationNumber = admin().get("/api/v2/erp/qstages/" + stageId + "/").path("quotationNumber");
        final ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            final XSSFSheet sheet = workbook.createSheet("Aufmass");
            // Each pair is a cell address and its content. R6 holds the quotation number, A20 a
            // header, and row 21 holds one data row with position 01.0010 in A21 and the amount
            // 2.0 in G21.
            for (final Object[] cell : new Object[][]{{"R6", quotationNumber}, {"A20", "Position"}, {"A21", "01.0010"}, {"G21", 2.0}}) {
                final CellAddress address = new CellAddress((String) cell[0]);
                // A21 and G21 share row 21, so the row made for the first cell is reused. Creating
                // row 21 again would clear the cell already written into it.
                final var row = null != sheet.getRow(address.getRow()) ? sheet.getRow(address.getRow()) : sheet.createRow(address.getRow());
                // Doubles become numeric cells and everything else becomes a string cell, so the
                // amount is stored as a number.
                if (cell[1] instanceof Double value) {
                    row.createCell(address.getColumn()).setCellValue(value);
                } else {
                    row.createCell(address.getColumn()).setCellValue((String) cell[1]);
                }
            }
            workbook.write(xlsx);
        }
        final int id = admin().contentType("multipart/form-data").multiPart("multiPartFile", "m.xlsx", xlsx.toByteArray())
                              .post(M + "_from_xls/").then().statusCode(200).body("size", equalTo(1)).extract().path("items[0].measurementId");
        admin().get(M + id + "/").then().statusCode(200).body("measurementPositions.surrogatePositionNumber", hasItem("01.0010"));
    }

    @Test
    void exports() {
        final long id = measurement(commission(), "MAIN");
        // XLSX files are ZIP containers, so each spreadsheet download here is checked by the "PK"
        // signature at its start.
        download().get(M + "_xls/").then().statusCode(200).body(startsWith("PK"));
        download().get(M + id + "/_gaeb/d11/").then().statusCode(200).body(containsString("0010"));
        download().get(M + id + "/_gaeb/x31/").then().statusCode(200).body(containsString("<GAEB"));
        download().get(M + id + "/_csv/TELEKOM/").then().statusCode(200).body(containsString("po_number"));
        download().get(M + id + "/_xls/cluster35/").then().statusCode(200).body(startsWith("PK"));
        // The customer template export answers 400 for a list holding one valid measurement id.
        download().body(Map.of("measurementIds", List.of(id))).post(M + "_customer_template/").then().statusCode(400);
    }

    @Test
    void unhandledErrorAnswersTheStatusItsBodyNames() {
        // an empty selection fails inside the export (no first measurement), which no handler maps
        download().body(Map.of("measurementIds", List.of())).post(M + "_customer_template/").then().statusCode(500).body("status", equalTo(500));
    }

    @Test
    void print() {
        final long id = measurement(commission(), "MAIN");
        download().get(M + id + "/_print/?print_template=GROUPED").then().statusCode(200).body(startsWith("%PDF"));
        download().body(Map.of("measurementIds", List.of(id))).post(M + "_print/").then().statusCode(200).body(startsWith("%PDF"));
    }

    @Test
    void transposition() {
        final long stageId = commission();
        final Map<String, Object> request = measurementRequest(stageId, "MAIN");
        final List<Map<String, Object>> positions = new ArrayList<>();
        // The positions from measurementRequest are immutable maps, so each is copied into a
        // HashMap before text, unit and remarks are added. The remarks number the rows as row 0
        // and row 1.
        for (final Map<String, Object> position : (List<Map<String, Object>>) request.get("measurementPositions")) {
            final Map<String, Object> item = new HashMap<>(position);
            item.putAll(Map.of("shortText", "text", "unit", "m", "remarks", "row " + positions.size()));
            positions.add(item);
        }
        // The grouped answer goes back unchanged to the ungroup endpoint, so the round trip has to
        // bring back the original position numbers.
        final Map<String, Object> grouped = admin().body(Map.of("quotationId", stageId, "measurementPositions", positions,
                                                                "measurementTransposedRemarkItems", List.of()))
                                                   .post(M + "_transpose_and_group/").then().statusCode(200)
                                                   .body("columns.surrogatePositionNumber", hasItem("01.0020")).extract().jsonPath().getMap("");
        admin().body(Map.of("quotationId", stageId, "measurementPositionsTransposed", grouped)).post(M + "_transpose_and_ungroup/")
               .then().statusCode(200).body("positionsUntransposed.surrogatePositionNumber", hasItem("01.0010"));
    }

    @Test
    void validate() {
        final long id = measurement(commission(), "MAIN");
        // The suffix is relative to M, so the request goes to
        // /api/v1/erp/measurements/measurements/_validate/.
        admin().body(Map.of("measurementIds", List.of(id))).post(M + "measurements/_validate/").then().statusCode(200).body("success", equalTo(true));
    }

    @Test
    void bulkPatch() {
        final long id = measurement(commission(), "MAIN");
        // Each bulk update names the field in its path and applies one value to every listed
        // measurement. The read below checks both fields.
        admin().body(Map.of("measurementIds", List.of(id), "value", "bulk")).put(M + "remarks_internal/").then().statusCode(200);
        admin().body(Map.of("measurementIds", List.of(id), "value", "2027-01-01")).put(M + "accounting_month_planned/").then().statusCode(200);
        admin().get(M + id + "/").then().body("remarksInternal", equalTo("bulk")).body("accountingMonthPlanned", equalTo("2027-01-01"));
    }

    @Test
    void readOnlyApi() {
        final long id = measurement(commission(), "MAIN");
        basic().get("/api/v1/erp-readonly/").then().statusCode(200);
        basic().post("/api/v1/erp-readonly/measurements/" + id + "/").then().statusCode(200).body("id", equalTo((int) id));
        // Preemptive auth sends the credentials with the first request instead of waiting for a
        // challenge, so the wrong password is answered with 401 right away.
        anonymous().auth().preemptive().basic("admin", "wrong").get("/api/v1/erp-readonly/").then().statusCode(401);
    }

    @Test
    void syncApi() {
        final long stageId = commission();
        final long id = measurement(stageId, "PARTIAL");
        final String refId = admin().get(M + id + "/").path("referenceId");
        // the commission made by the state switch has no reference id (yet), its quotation has
        final String stageRefId = jdbcTemplate.queryForObject("select q.reference_id from QUOTATION c join QUOTATION q on q.id = c.reference_quotation_id where c.id = ?",
                                                              String.class, stageId);
        basic().get("/api/v1/erp-sync/").then().statusCode(200);
        basic().get("/api/v1/erp-sync/users/").then().statusCode(200).body("items.username", hasItem("admin"));
        basic().get("/api/v1/erp-sync/measurements/refId=" + refId + "/").then().statusCode(200).body("id", equalTo((int) id));
        // A release order created over the sync API is tied to measurement and quotation by their
        // reference ids. It answers a reference id of its own.
        final String roRefId = basic().body(Map.of("measurementReferenceId", refId, "quotationReferenceId", stageRefId, "name", "sync", "orderNumber", "ON-S"))
                                      .post("/api/v1/erp-sync/releaseorders/").then().statusCode(200).extract().path("referenceId");
        basic().get("/api/v1/erp-sync/releaseorders/refId=" + roRefId + "/").then().statusCode(200).body("name", equalTo("sync"));
        // Posting to the release order's reference id updates that order, and only the name
        // differs.
        basic().body(Map.of("measurementReferenceId", refId, "quotationReferenceId", stageRefId, "name", "sync2", "orderNumber", "ON-S"))
               .post("/api/v1/erp-sync/releaseorders/refId=" + roRefId + "/").then().statusCode(200).body("name", equalTo("sync2"));
        // Unlike the calls around it, the state change over the sync API takes the database id.
        basic().body("{}").post("/api/v1/erp-sync/" + id + "/_state/APPROVED/").then().statusCode(200).body("measurementState", equalTo("APPROVED"));
        basic().delete("/api/v1/erp-sync/measurements/refId=" + refId + "/").then().statusCode(200).body("entityState", equalTo("DELETED"));
    }

    /** a measurement without project end date prints, and the not-accounted export lists it */
    @Test
    void measurementWithoutProjectEndDate() {
        final Map<String, Object> request = measurementRequest(commission(), "PARTIAL");
        // measurementRequest answers a mutable HashMap, so the end date can be removed before
        // posting.
        request.remove("projectExecutionEndDate");
        final long id = admin().body(request).post(M).then().statusCode(200).extract().jsonPath().getLong("id");
        download().get(M + id + "/_print/?print_template=GROUPED").then().statusCode(200).body(startsWith("%PDF"));
        download().body(Map.of("measurement", Map.of("all", true))).post("/api/v1/erp/dashboards/NOT_ACCOUNTED_MEASUREMENTS/_xls/UNGROUPED/")
                  .then().statusCode(200);
    }

    /** an outside PSS writes its release order and a queue row; the queue job merges it in */
    @Test
    void pssReleaseOrders() {
        final long stageId = commission();
        final String number = admin().get("/api/v2/erp/qstages/" + stageId + "/").path("quotationNumber");
        // nanoTime modulo 1,000,000,000 gives an id below one billion that changes between runs,
        // so rows inserted by earlier runs into the same table do not share it.
        final long pssId = System.nanoTime() % 1_000_000_000L;
        // The external release order row is written straight into the table and carries the
        // stage's quotation number. The lookup by quotation_id below expects the merged order
        // under this stage.
        jdbcTemplate.update("insert into EXT__PSS_RELEASE_ORDER (pss_id, created_on, reference_id, quotation_number, release_order_number, place, pss_state)"
                            + " values (?, current_timestamp, ?, ?, 'RO-1', 'Berlin', 'OPEN')", pssId, "pss-" + pssId, number);
        // The queue item points at the external row through reference_id = pssId and reference
        // type EXT_PSS_RELEASE_ORDER.
        jdbcTemplate.update("insert into QUEUE_ITEM (id, failure_amount, row_version, reference_id, reference_type, queue_item_type, entity_state, created_on)"
                            + " values (QUEUE_SEQ.nextval, 0, 0, ?, 'EXT_PSS_RELEASE_ORDER', 'CREATED', 'VALID', current_timestamp)", pssId);
        // The trigger is called until it answers false, and 1000 calls at most keep the loop
        // finite. The body is empty because each call happens in the loop condition.
        for (int i = 0; i < 1000 && Boolean.TRUE.equals(admin().post("/api/v1/erp/queue/_trigger/").then().statusCode(200).extract().as(Boolean.class)); i++) {
            // one queue item per call
        }
        // The internal id of the merged release order is looked up through its reference id,
        // "pss-" followed by pssId.
        final int id = basic().get("/api/v1/erp-sync/pss/releaseorders/refId=pss-" + pssId + "/").then().statusCode(200).extract().path("id");
        admin().get("/api/v1/erp/pss/releaseorders/" + id + "/").then().statusCode(200).body("releaseOrderNumber", equalTo("RO-1"));
        admin().get("/api/v1/erp/pss/releaseorders/quotation_id=" + stageId + "/").then().statusCode(200).body("items.id", hasItem(id));
        final long measurementId = measurement(stageId, "MAIN");
        admin().get("/api/v1/erp/releaseorders/?filter_quotation_id=" + stageId).then().statusCode(200)
               .body("items.measurementId", hasItem((int) measurementId));
        // a measurement linked to the PSS release order: V1 lists the internal id apart from the external PSS id
        final Map<String, Object> linked = measurementRequest(stageId, "PARTIAL");
        linked.put("releaseOrder", Map.of("name", "ro", "orderNumber", "ON-1", "psxReleaseOrderReferenceId", "pss_" + pssId));
        final long linkedId = admin().body(linked).post(M).then().statusCode(200).extract().jsonPath().getLong("id");
        // A GPath prefix that picks the list item belonging to linkedId; a field name is appended
        // to it in each matcher below.
        final String ro = "items.find { it.measurementId == " + linkedId + " }.";
        admin().get("/api/v1/erp/releaseorders/?filter_quotation_id=" + stageId).then().statusCode(200)
               .body(ro + "pssReleaseOrderId", equalTo(id)).body(ro + "externalPssReleaseOrderId", equalTo((int) pssId));
    }
}
