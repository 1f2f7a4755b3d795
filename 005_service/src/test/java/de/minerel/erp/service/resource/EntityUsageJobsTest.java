/*
 * Checks that fetching a measurement by id records an entity usage. That usage is then found in
 * the MEASUREMENT list, read by its own id and found in the full list.
 */
package de.minerel.erp.service.resource;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;

/** opening a measurement records an entity usage of the user */
class EntityUsageJobsTest extends MeasurementTestBase {

    @Test
    void entityUsages() {
        final long measurementId = measurement(commission(), "PARTIAL");
        admin().get("/api/v1/erp/measurements/" + measurementId + "/").then().statusCode(200);
        // The GPath find picks the usage of this measurement. size=1000 keeps it on the first page
        // even when the shared database holds many usages.
        final int usageId = admin().get("/api/v1/erp/entityusages/MEASUREMENT/?size=1000").then().statusCode(200)
                                   .body("items.entityId", hasItem((int) measurementId))
                                   .extract().path("items.find { it.entityId == " + measurementId + " }.id");
        admin().get("/api/v1/erp/entityusages/" + usageId + "/").then().statusCode(200).body("entityId", equalTo((int) measurementId));
        admin().get("/api/v1/erp/entityusages/?size=1000").then().statusCode(200).body("items.id", hasItem(usageId));
    }
}
