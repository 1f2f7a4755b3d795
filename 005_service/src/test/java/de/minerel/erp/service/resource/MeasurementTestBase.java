/*
 * Builds fixture data for the measurement and payroll tests entirely through the HTTP API.
 * commission() drives a stage from inquiry to quotation, imports the GAEB file, prices its
 * positions, submits and accepts it, and answers the id of the resulting commission.
 * measurementRequest() then reads that commission's positions to book amounts on them, and
 * measurement() posts such a request. The other helpers supply request specs and a number
 * converter.
 */
package de.minerel.erp.service.resource;

import io.restassured.specification.RequestSpecification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the data the measurement and invoice jobs need through the API: a customer, an inquiry, a quotation with
 * priced positions from a GAEB X83 file, submitted and accepted into an ACTIVE commission, and measurements on it.
 */
abstract class MeasurementTestBase extends ApplicationTestBase {

    /**
     * A customer with one MAIN address. Each call creates another customer and answers its id.
     */
    protected long customer() {
        return admin().body("""
                        {"name":"Test Customer","debtorAccountNumber":"10001","remarks":"","contactPersons":[],"addresses":[{"addressType":"MAIN",
                        "name":"Test Customer","addressSuffix":"","poBox":"","street":"Main","streetNo":"1","zipCode":"10115","city":"Berlin",
                        "email":"a@example.com","portal":"","remarks":"","validBegin":"2020-01-01","validEnd":"2099-12-31"}]}""")
                      .post("/api/v2/erp/customers/").then().statusCode(200).extract().jsonPath().getLong("id");
    }

    /** an ACTIVE commission with the positions 01.0010 (20.00 per unit) and 01.0020 (30.00 per unit), each with a squad wage of 10.00 per unit */
    protected long commission() {
        final long customerId = customer();
        final long inquiryId = admin().body(Map.of("customerId", customerId)).post("/api/v2/erp/qstages/")
                                      .then().statusCode(200).extract().jsonPath().getLong("id");
        // Moving the inquiry to QUOTATION answers a different stage, whose id is used from here
        // on.
        final long quotationId = admin().body("{}").post("/api/v2/erp/qstages/" + inquiryId + "/_stage/QUOTATION/")
                                        .then().statusCode(200).extract().jsonPath().getLong("id");
        admin().contentType("multipart/form-data").multiPart("multiPartFile", "lv.x83", getClass().getResourceAsStream("/gaeb/small.x83"))
               .post("/api/v2/erp/qstages/" + quotationId + "/_from_file/").then().statusCode(200);

        final Map<String, Object> stage = admin().get("/api/v2/erp/qstages/" + quotationId + "/").then().extract().jsonPath().getMap("");
        // The stage goes back with its scalar fields only, plus the customer, responsible user 1
        // and the positions rebuilt below.
        final Map<String, Object> update = plain(stage);
        update.put("customerId", customerId);
        update.put("responsibleUserIds", List.of(1));
        final List<Map<String, Object>> positions = new ArrayList<>();
        for (final Object item : (List<?>) stage.get("positions")) {
            final Map<String, Object> position = plain((Map<?, ?>) item);
            final String spn = (String) position.get("surrogatePositionNumber");
            // Positions whose number ends in "*" stay unpriced. The others get 20 if the number
            // ends in "10" and 30 otherwise, so 01.0010 costs 20 and 01.0020 costs 30.
            if (!spn.endsWith("*")) {
                position.put("pricePerUnit", spn.endsWith("10") ? 20 : 30);
                position.put("squadWagePerUnit", 10);
            }
            positions.add(position);
        }
        update.put("positions", positions);
        admin().body(update).post("/api/v2/erp/qstages/" + quotationId + "/").then().statusCode(200);

        // Each state change sends the row version read just before it, after the update above.
        // Accepting reads it again after submitting.
        admin().body(Map.of("rowVersion", rowVersion(quotationId))).post("/api/v2/erp/qstages/" + quotationId + "/_state/SUBMITTED/")
               .then().statusCode(200);
        final Map<String, Object> commission = new HashMap<>(Map.of("addendumNumber", 0, "commissionType", "ORDER", "orderNumber", "ON-1",
                                                                    "orderValue", 1000, "commissionDate", "2026-12-01", "customerId", customerId,
                                                                    "projectExecutionEndDate", "2026-12-31", "responsibleUserIds", List.of(1)));
        commission.put("flagCommissionIdenticalToQuotation", true);
        // The accept answers the new commission stage, and its id is what commission() returns.
        return admin().body(Map.of("rowVersion", rowVersion(quotationId), "commission", commission))
                      .post("/api/v2/erp/qstages/" + quotationId + "/_state/ACCEPTED/")
                      .then().statusCode(200).extract().jsonPath().getLong("id");
    }

    private int rowVersion(final long stageId) {
        return admin().get("/api/v2/erp/qstages/" + stageId + "/").then().extract().jsonPath().getInt("rowVersion");
    }

    /**
     * Keeps only entries whose values are neither maps nor lists. For example,
     * {"id":5,"name":"x","positions":[...]} becomes {"id":5,"name":"x"}. Keys are cast to String.
     */
    private static Map<String, Object> plain(final Map<?, ?> source) {
        final Map<String, Object> result = new HashMap<>();
        source.forEach((key, value) -> {
            if (!(value instanceof Map) && !(value instanceof List)) {
                result.put((String) key, value);
            }
        });
        return result;
    }

    /** a measurement request booking 2 x 01.0010 and 3 x 01.0020 of the stage, without a release order */
    protected Map<String, Object> measurementRequest(final long stageId, final String type) {
        final List<Map<String, Object>> positions = new ArrayList<>();
        final List<Map<String, Object>> stagePositions = admin().get("/api/v2/erp/qstages/" + stageId + "/").then().extract().jsonPath()
                                                                .getList("positions");
        for (final Map<String, Object> position : stagePositions) {
            final String spn = (String) position.get("surrogatePositionNumber");
            // Same "*" rule as in commission(), so unpriced positions are not booked. 01.0010 gets
            // amount 2 and 01.0020 amount 3, numbered 1 and 2 in list order.
            if (!spn.endsWith("*")) {
                positions.add(Map.of("positionId", position.get("id"), "surrogatePositionNumber", spn, "amount", spn.endsWith("10") ? 2 : 3,
                                     "sequenceNumberMeasurementStandard", positions.size() + 1));
            }
        }
        // Wrapped in a HashMap so the release order and positions can be added below, and so
        // callers can change or remove fields.
        final Map<String, Object> request = new HashMap<>(Map.of("quotationId", stageId, "assignedUserId", 1, "measurementType", type,
                                                                 "measurementViewType", "STANDARD", "constructionSite", "Hall A",
                                                                 "remarks", "r", "accountingMonth", "2026-12-01",
                                                                 "projectExecutionStartDate", "2026-12-01",
                                                                 "projectExecutionEndDate", "2026-12-10"));
        request.put("releaseOrder", Map.of("name", "ro", "orderNumber", "ON-1"));
        request.put("measurementPositions", positions);
        request.put("transposedRemarks", List.of());
        return request;
    }

    protected long measurement(final long stageId, final String type) {
        return admin().body(measurementRequest(stageId, type)).post("/api/v1/erp/measurements/")
                      .then().statusCode(200).extract().jsonPath().getLong("id");
    }

    /** signed in as the administrator, for downloads (files, PDF, ZIP) */
    protected RequestSpecification download() {
        return admin().accept("*/*");
    }

    protected RequestSpecification basic() {
        // Preemptive basic auth with the admin credentials, used for the read-only and sync APIs.
        return anonymous().auth().preemptive().basic("admin", "admin");
    }

    protected static BigDecimal decimal(final Object value) {
        // Goes through the string form so Integer, Double and String values all convert: 130 gives
        // 130 and 130.0 gives 130.0. Callers compare with compareTo, which ignores the scale.
        return new BigDecimal(String.valueOf(value));
    }
}
