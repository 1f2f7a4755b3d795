/*
 * Exercises the sales REST endpoints end to end against the running application: customers,
 * QEntities, stages, stage propagations, quotations, dictionary items, tax keys, projects and
 * subprojects. Every request goes through admin() of the base class. The get and post helpers fail
 * a test on any status other than 200 and then hand back the parsed JSON. Most tests build their
 * own data with names made unique by a nanoTime suffix, so text filters find only what that test
 * created. Stage tests start from inquiry(), which creates a customer, a stage and its imported
 * positions, and commission(), which drives that stage through its state changes, each change
 * sending the row version read just before it.
 */
package de.minerel.erp.service.resource;


import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of customers, QEntities, stages, propagations, quotations and master data, each test on its own data. */
class SalesJobsTest extends ApplicationTestBase {

    /**
     * Base paths end with a slash, so appending "{id}/" or a sub-path such as "_autocomplete/"
     * forms the full route. Placeholders in braces are filled in order from the varargs of get and
     * post.
     */
    private static final String CUSTOMERS = "/api/v2/erp/customers/";
    private static final String ENTITIES = "/api/v2/erp/qentities/";
    private static final String STAGES = "/api/v2/erp/qstages/";
    /**
     * %s takes the name and each %<s reuses that same argument, so the customer name, the primary
     * address name and the contact's last name are all equal; for example "c123" also gives last
     * name "c123". The person-responsible and contact autocomplete tests rely on this. The fixed
     * rowVersion 0 is for creation; the update test replaces it.
     */
    private static final String CUSTOMER = """
            {"rowVersion":0,"name":"%s","customerType":"EXTERNAL","debtorAccountNumber":"D1","remarks":"",
             "addresses":[{"addressType":"PRIMARY","name":"%<s","addressSuffix":"","poBox":"","street":"Hauptstr.","streetNo":"1",
               "zipCode":"10115","city":"Berlin","email":"","portal":"","remarks":"","validBegin":"2024-01-01"}],
             "contactPersons":[{"salutation":"Herr","title":"","firstName":"Max","lastName":"%<s","department":"","position":"",
               "phone":"","cellular":"","email":"","remarks":"","validBegin":"2024-01-01"}]}""";

    /**
     * The nanoTime suffix keeps names distinct between tests and runs, so a text filter on the
     * result matches only this test's record.
     */
    private static String unique(final String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Sends a GET through admin(), fails unless the status is 200 and parses the body as JSON.
     * params fill the {...} placeholders of path in order.
     */
    private JsonPath get(final String path, final Object... params) {
        return admin().get(path, params).then().statusCode(200).extract().jsonPath();
    }

    /**
     * Same as get but for POST. body may be a ready JSON string or a Map, which REST Assured
     * serialises to JSON.
     */
    private JsonPath post(final String path, final Object body, final Object... params) {
        return admin().body(body).post(path, params).then().statusCode(200).extract().jsonPath();
    }

    /**
     * Answers the created customer, including its id, rowVersion and the ids of its contact
     * persons.
     */
    private JsonPath customer(final String name) {
        return post(CUSTOMERS, CUSTOMER.formatted(name));
    }

    /** a new inquiry (of a new customer) with the positions of a small X83 file */
    private long inquiry() throws IOException {
        final JsonPath customer = customer(unique("c"));
        // The stage is tied to the new customer and to its first contact person, the only one the
        // template defines.
        final long id = post(STAGES, Map.of("rowVersion", 0, "customerId", customer.getLong("id"),
                                            "contactPersonId", customer.getLong("contactPersons[0].id"))).getLong("id");
        // The resource must be on the test classpath; otherwise getResourceAsStream answers null
        // and readAllBytes throws.
        final byte[] x83 = getClass().getResourceAsStream("/gaeb/small.x83").readAllBytes();
        // The file goes under the multipart field name multiPartFile. Only the 200 status is
        // checked here; the tests assert the positions it creates.
        admin().contentType(ContentType.MULTIPART).multiPart("multiPartFile", "lv.x83", x83)
               .post(STAGES + "{id}/_from_file/", id).then().statusCode(200);
        return id;
    }

    private int rowVersion(final long stageId) {
        // Read fresh before every change, so a chain of changes never sends the value an earlier
        // change has already used up.
        return get(STAGES + "{id}/", stageId).getInt("rowVersion");
    }

    /** changes the state of a stage and answers the stage the change leads to */
    private JsonPath state(final long stageId, final String state) {
        // Each call reads the row version immediately before posting. The returned JSON is the
        // stage the response names, which for ACCEPTED can be a new stage with a new id.
        return post(STAGES + "{id}/_state/{state}/", Map.of("rowVersion", rowVersion(stageId)), stageId, state);
    }

    /** inquiry, calculation, quotation: answers the id of the commission */
    private long commission() throws IOException {
        final long inquiry = inquiry();
        // NOTIFIED has to come first. Accepting the inquiry then answers a new CALCULATION stage,
        // as stageStateChangeAndValidations checks.
        state(inquiry, "NOTIFIED");
        // Inner call: accepting the inquiry gives the calculation. Outer call: accepting the
        // calculation gives the quotation, whose id is kept for the last two changes.
        final long quotation = state(state(inquiry, "ACCEPTED").getLong("id"), "ACCEPTED").getLong("id");
        state(quotation, "SUBMITTED");
        // After SUBMITTED, accepting the quotation answers the commission. It is the fourth stage
        // of the same QEntity, which browseEntityStagesAndTree counts.
        return state(quotation, "ACCEPTED").getLong("id");
    }

    private long qEntity(final long stageId) {
        // Every stage carries qentityId, so stages created by one chain share this value.
        return get(STAGES + "{id}/", stageId).getLong("qentityId");
    }

    /**
     * The search text is sent in upper case and must still find exactly the one new customer, so
     * the filter has to ignore case.
     */
    @Test
    void customerListSearchAndGetById() {
        final String name = unique("list");
        final long id = customer(name).getLong("id");
        assertEquals(List.of(id), get(CUSTOMERS + "?filter_text={t}", name.toUpperCase()).getList("items.id", Long.class));
        assertEquals(name, get(CUSTOMERS + "{id}/", id).getString("name"));
    }

    @Test
    void customerCreateUpdateAndFromInquiry() {
        final JsonPath created = customer(unique("upd"));
        // An update needs the current row version, so the template's rowVersion 0 is swapped for
        // the value that creation answered.
        final String body = CUSTOMER.formatted("renamed").replace("\"rowVersion\":0", "\"rowVersion\":" + created.getInt("rowVersion"));
        assertEquals("renamed", post(CUSTOMERS + "{id}/", body, created.getLong("id")).getString("name"));
        // Creating through _from_inquiry must give a customer in state TEMPORARY.
        assertEquals("TEMPORARY", post(CUSTOMERS + "_from_inquiry/", CUSTOMER.formatted(unique("inq"))).getString("customerState"));
    }

    /**
     * Archiving must hide the customer from the default search (0 results), while
     * flag_include_archived=true still finds it (1 result).
     */
    @Test
    void customerStateChange() {
        final String name = unique("state");
        final long id = customer(name).getLong("id");
        // The state endpoints take an empty JSON object and answer the changed customer.
        assertEquals("ACTIVE", post(CUSTOMERS + "{id}/_state/ACTIVE/", "{}", id).getString("customerState"));
        post(CUSTOMERS + "{id}/_state/ARCHIVED/", "{}", id);
        assertEquals(0, get(CUSTOMERS + "?filter_text={t}", name).getInt("totalElements"));
        assertEquals(1, get(CUSTOMERS + "?filter_text={t}&flag_include_archived=true", name).getInt("totalElements"));
    }

    @Test
    void customerAutocompleteAndAddressById() {
        final String name = unique("auto");
        final long id = customer(name).getLong("id");
        assertEquals(List.of(id), get(CUSTOMERS + "_autocomplete/?filter_text={t}", name).getList("items.id", Long.class));
        // The customer has only the template's one address, so the first autocomplete hit is that
        // address and its city must match the template.
        final long addressId = get(CUSTOMERS + "addresses/_autocomplete/?filter_customer_id={id}", id).getLong("items[0].id");
        assertEquals("Berlin", get(CUSTOMERS + "addresses/{id}/", addressId).getString("city"));
        // The last name equals the customer name because of %<s in the template.
        assertEquals(name, get(CUSTOMERS + "contact_persons/_autocomplete/?filter_customer_id={id}", id).getString("items[0].lastName"));
    }

    @Test
    void qEntitiesOfCustomer() throws IOException {
        final long inquiry = inquiry();
        final long customerId = get(STAGES + "{id}/", inquiry).getLong("customer.id");
        // A new customer owns exactly one QEntity, the one created with the inquiry, so the list
        // must equal that single id.
        assertEquals(List.of(qEntity(inquiry)), get(CUSTOMERS + "{id}/qentities/", customerId).getList("items.id", Long.class));
    }

    @Test
    void customerSharepointState() {
        final long id = customer(unique("sp")).getLong("id");
        // equalTo compares against an int because REST Assured parses small JSON numbers as
        // Integer. A new customer must answer NOT_SYNCED.
        admin().get(CUSTOMERS + "{id}/_sharepoint/", id).then().statusCode(200).body("customerId", equalTo((int) id))
               .body("sharepointState", equalTo("NOT_SYNCED"));
    }

    /**
     * A commission built by commission() has four stages on its QEntity: inquiry, calculation,
     * quotation and commission. The commission is the primary stage. Lists use size 1000 so the
     * new entity lands on the one page checked, with the dashboard sorted ID_DESC.
     */
    @Test
    void browseEntityStagesAndTree() throws IOException {
        final long commission = commission();
        final long entity = qEntity(commission);
        assertEquals(commission, get(ENTITIES + "{id}/", entity).getLong("qstagePrimaryId"));
        assertEquals(4, get(ENTITIES + "{id}/stages/", entity).getInt("size"));
        assertTrue(get(ENTITIES + "{id}/_tree/", entity).getList("items.id", Long.class).contains(commission));
        assertTrue(get(ENTITIES + "?size=1000").getList("items.entityId", Long.class).contains(entity));
        assertTrue(post(ENTITIES + "_dashboard/", Map.of("page", 0, "size", 1000, "filterText", "", "sort", "ID_DESC"))
                           .getList("items.entityId", Long.class).contains(entity));
    }

    @Test
    void entityCreateUpdateAndAlias() {
        final JsonPath created = post(ENTITIES, Map.of("rowVersion", 0, "alias", "new entity", "remarksInquiry", "r"));
        final long id = created.getLong("id");
        // The update posts the rowVersion that creation answered. Only remarksCommission is
        // asserted; the alias sent with it is not checked.
        assertEquals("changed", post(ENTITIES + "{id}/", Map.of("rowVersion", created.getInt("rowVersion"), "alias", "x",
                                                               "remarksCommission", "changed"), id).getString("remarksCommission"));
        // The alias endpoint trims: " Hall A " must come back as "Hall A".
        assertEquals("Hall A", post(ENTITIES + "{id}/_alias/", Map.of("alias", " Hall A "), id).getString("alias"));
    }

    @Test
    void entityNextAddendumNumber() throws IOException {
        final long commission = commission();
        // A commission that has no addendum yet must get 1 as its next available addendum number.
        assertEquals(1, get(ENTITIES + "{id}/_next_addendum_number/", qEntity(commission)).getInt("availableAddendumNumber"));
    }

    @Test
    void entityAutocomplete() throws IOException {
        final long entity = qEntity(commission());
        final String number = get(ENTITIES + "{id}/", entity).getString("qentityNumber");
        // Autocomplete by the entity's own number must answer that entity and nothing else.
        assertEquals(List.of(entity), get(ENTITIES + "_autocomplete/?filter_text={t}", number).getList("items.entityId", Long.class));
    }

    @Test
    void searchStageAliasWithoutSlashIgnoresCase() throws IOException {
        final long commission = commission();
        final String alias = unique("Hall/X");
        post(STAGES + "{id}/_alias/", Map.of("alias", alias), commission);
        // For example, alias "Hall/X123" becomes filter "hallx123". Both the dashboard and the
        // stage autocomplete must still find it, so alias search has to skip the slash and ignore
        // case.
        final String filterText = alias.replace("/", "").toLowerCase();
        assertTrue(post(ENTITIES + "_dashboard/", Map.of("page", 0, "size", 1000, "filterText", filterText, "sort", "ID_DESC"))
                           .getList("items.entityId", Long.class).contains(qEntity(commission)));
        assertTrue(get(STAGES + "_autocomplete/?filter_text={t}", filterText).getList("items.stageId", Long.class).contains(commission));
    }

    @Test
    void stageListByIdAndPositions() throws IOException {
        final long inquiry = inquiry();
        // size=10000 puts the new inquiry on the one page read.
        assertTrue(get(STAGES + "?size=10000").getList("items.id", Long.class).contains(inquiry));
        assertEquals("INQUIRY", get(STAGES + "{id}/", inquiry).getString("stageType"));
        // The lower-case fragment excav must match only the Excavation position that small.x83
        // provides.
        assertEquals(List.of("Excavation"), get(STAGES + "positions/?filter_stage_id={id}&filter_text=excav", inquiry)
                .getList("items.shortText", String.class));
    }

    @Test
    void stageCreateInquiry() {
        final long customerId = customer(unique("inq")).getLong("id");
        final JsonPath inquiry = post(STAGES, Map.of("rowVersion", 0, "customerId", customerId, "remarksInquiry", "first"));
        // A stage created without a file or contact person must start as INQUIRY in state
        // TEMPORARY. Its default alias begins with a fixed prefix followed by the customer name,
        // which here starts with inq.
        assertEquals("INQUIRY/TEMPORARY", inquiry.getString("stageType") + "/" + inquiry.getString("stageState"));
        assertTrue(inquiry.getString("alias").startsWith("Anfrage: inq"));
    }

    @Test
    void stageUpdateFullAliasAndProject() throws IOException {
        final long inquiry = inquiry();
        state(inquiry, "NOTIFIED");
        final long calculation = state(inquiry, "ACCEPTED").getLong("id");
        // The whole stage is read as a map and sent back as the update body.
        final Map<String, Object> stage = get(STAGES + "{id}/", calculation).getMap("");
        // The nested customer is flattened into the customerId the update expects. Every position
        // then gets a unit price of 2, after which the price sum without discount must be 33.0.
        stage.put("customerId", ((Map<?, ?>) stage.get("customer")).get("id"));
        ((List<Map<String, Object>>) stage.get("positions")).forEach(position -> position.put("pricePerUnit", 2));
        assertEquals(33.0f, post(STAGES + "{id}/", stage, calculation).getFloat("priceWithoutDiscountSum"));
        assertEquals("Hall", post(STAGES + "{id}/_alias/", Map.of("alias", "Hall"), calculation).getString("alias"));
        // Assigning the project with propagateProjectToAllStages true must answer the calculation
        // carrying that project.
        final long projectId = post("/api/v1/erp/projects/", Map.of("rowVersion", 0, "name", unique("p"), "referenceId", "P", "costBearer", "1"))
                .getLong("id");
        assertEquals(projectId, post(STAGES + "{id}/_project/", Map.of("rowVersion", 0, "projectId", projectId,
                                                                        "propagateProjectToAllStages", true), calculation).getLong("project.id"));
    }

    @Test
    void stageStateChangeAndValidations() throws IOException {
        final long inquiry = inquiry();
        // This endpoint takes the row version as a query parameter instead of in the body, and
        // must answer success true for the move to NOTIFIED.
        admin().body("{}").post(STAGES + "{id}/_state_validation/NOTIFIED/?row_version={rv}", inquiry, rowVersion(inquiry))
               .then().statusCode(200).body("success", equalTo(true));
        assertEquals("NOTIFIED", state(inquiry, "NOTIFIED").getString("stageState"));
        // Accepting the inquiry answers the new CALCULATION stage, while the inquiry itself turns
        // ACTIVE.
        assertEquals("CALCULATION", state(inquiry, "ACCEPTED").getString("stageType"));
        assertEquals("ACTIVE", get(STAGES + "{id}/", inquiry).getString("stageState"));
        // The stage has been changed twice, and a body still carrying rowVersion 0 must be refused
        // with 400.
        admin().body(Map.of("rowVersion", 0)).post(STAGES + "{id}/_state/NOTIFIED/", inquiry).then().statusCode(400);
        // positions[1] is the second position. It is switched to CHANGE_IN_QUANTITY and sent for
        // validation, and only the 200 status is checked.
        final Map<String, Object> position = get(STAGES + "{id}/", inquiry).getMap("positions[1]");
        position.put("positionType", "CHANGE_IN_QUANTITY");
        post(STAGES + "{id}/_change_in_quantity_validation/", position, inquiry);
    }

    @Test
    void stageFollowUpStageAndVersion() throws IOException {
        final long commission = commission();
        final long addendum = post(STAGES + "{id}/_stage/COMMISSION__ADDENDUM/", "{}", commission).getLong("id");
        assertEquals("COMMISSION__ADDENDUM", get(STAGES + "{id}/", addendum).getString("stageType"));
        final long costUnit = post(STAGES + "{id}/_stage/COMMISSION__COST_UNIT/", "{}", commission).getLong("id");
        // Only the cost unit stage may be listed under _version/stages; the addendum created
        // before it must not appear.
        assertEquals(List.of(costUnit), get(STAGES + "{id}/_version/stages/", commission).getList("items.id", Long.class));
        // Versioning with a grace period must answer a new stage with its own id and version 1.
        final JsonPath version = post(STAGES + "{id}/_version/", Map.of("gracePeriodDate", "2030-01-31"), commission);
        assertEquals(1, version.getInt("version"));
        assertNotEquals(commission, version.getLong("id"));
    }

    @Test
    void stageBudget() throws IOException {
        final long commission = commission();
        // The id is compared as int for the same reason as in customerSharepointState.
        admin().get(STAGES + "{id}/_budget/", commission).then().statusCode(200).body("stageId", equalTo((int) commission));
    }

    @Test
    void stageAutocomplete() throws IOException {
        final long commission = commission();
        final String number = get(STAGES + "{id}/", commission).getString("qentityNumber");
        // contains is used because other stages of the same QEntity can match its number too.
        assertTrue(get(STAGES + "_autocomplete/?filter_text={t}", number).getList("items.stageId", Long.class).contains(commission));
    }

    @Test
    void stageFilesAndUrl() throws IOException {
        final long commission = commission();
        // The GPath find picks the file entry named 04_Auftrag and reads its referencePath.
        final String path = get(STAGES + "{id}/_files/", commission).getString("items.find { it.name == '04_Auftrag' }.referencePath");
        // That path is sent as a query parameter, and the answer must be internet shortcut text
        // that contains it.
        admin().get(STAGES + "{id}/_url/?reference_path={p}", commission, path).then().statusCode(200)
               .body(startsWith("[InternetShortcut]")).body(containsString(path));
    }

    @Test
    void stageGaebImportX83X81X84() throws IOException {
        final long inquiry = inquiry();
        final String x83 = new String(getClass().getResourceAsStream("/gaeb/small.x83").readAllBytes());
        // The phase markers of small.x83 are rewritten from 83 to 81, so the same positions arrive
        // as an X81 file.
        final byte[] x81 = x83.replace("DA83", "DA81").replace("<DP>83<", "<DP>81<").getBytes();
        // option_append_positions=false is sent, and the first result entry must report an empty
        // error list.
        admin().contentType(ContentType.MULTIPART).multiPart("multiPartFile", "lv.x81", x81)
               .post(STAGES + "{id}/_from_x83/?option_append_positions=false", inquiry).then().statusCode(200).body("items[0].errors", equalTo(List.of()));
        // The X81 import must yield the same Excavation position that the X83 import gives.
        assertEquals(List.of("Excavation"), get(STAGES + "positions/?filter_stage_id={id}&filter_text=excav", inquiry)
                .getList("items.shortText", String.class));
    }

    @Test
    void gaebImportPadsLevelsToTheLengthTheFileGives() throws IOException {
        // The stage is created without positions, so the only positions are those of the modified
        // file.
        final long inquiry = post(STAGES, Map.of("rowVersion", 0, "customerId", customer(unique("c")).getLong("id"))).getLong("id");
        final String x83 = new String(getClass().getResourceAsStream("/gaeb/small.x83").readAllBytes());
        // Raising Length from 2 to 3 must make the first grouping level three characters wide, so
        // each of the three positions gets 001.
        final byte[] level3 = x83.replace("<Length>2</Length>", "<Length>3</Length>").getBytes();
        admin().contentType(ContentType.MULTIPART).multiPart("multiPartFile", "lv.x83", level3)
               .post(STAGES + "{id}/_from_file/", inquiry).then().statusCode(200);
        assertEquals(List.of("001", "001", "001"), get(STAGES + "{id}/", inquiry).getList("positions.groupingElementLevel1"));
    }

    @Test
    void stageExportsAndPrint() throws IOException {
        final long commission = commission();
        // ContentType.ANY lets the non-JSON downloads through. The X84 export must declare DP 84.
        admin().accept(ContentType.ANY).get(STAGES + "{id}/_x84/", commission).then().statusCode(200).body(containsString("<DP>84</DP>"));
        for (final String path : List.of("_xls/", "measurement_template/_xls/", "_print/?flag_print_quotation=true&flag_print_calculation=true")) {
            final byte[] file = admin().accept(ContentType.ANY).get(STAGES + "{id}/" + path, commission).then().statusCode(200).extract().asByteArray();
            // Each download only has to exceed 1000 bytes. The path is the failure message, so a
            // failing run names the export.
            assertTrue(file.length > 1000, path);
        }
    }

    @Test
    void stageXlsGroupedSheetKeepsSurrogatePositionNumbers() throws IOException {
        final byte[] file = admin().accept(ContentType.ANY).get(STAGES + "{id}/_xls/", commission()).then().statusCode(200).extract().asByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file))) {
            // Index 1 is the second, grouped sheet.
            final Sheet grouped = workbook.getSheetAt(1);
            // getLastRowNum is zero-based, so a value above 0 means at least two rows.
            assertTrue(grouped.getLastRowNum() > 0);
            // Every row is checked, the header included. A row without cell 6 makes getCell answer
            // null, and the test then fails with an exception.
            for (final Row row : grouped) {
                // column 6 is PosNr(S), the key the second sheet is grouped by
                assertFalse(row.getCell(6).getStringCellValue().isBlank(), "row " + row.getRowNum());
            }
        }
    }

    @Test
    void stageDegreeOfFulfilmentAndReport() throws IOException {
        final long commission = commission();
        // Degree of fulfilment can be computed for one stage by path, or for a list of entries. A
        // list with one STAGE entry must answer exactly that stage.
        assertTrue(post(STAGES + "{id}/degree_of_fulfilment/", "{}", commission).getList("stageIds", Long.class).contains(commission));
        assertEquals(List.of(commission), post(STAGES + "degree_of_fulfilment/", Map.of("entries", List.of(Map.of("type", "STAGE", "id", commission))))
                .getList("stageIds", Long.class));
        // The burn-down report is addressed by name in the path and must answer that name.
        assertEquals("STAGE_BURN_DOWN", get(STAGES + "{id}/STAGE_BURN_DOWN/_report/", commission).getString("name"));
    }

    @Test
    void stageCorrectionPositions() throws IOException {
        final long commission = commission();
        // After a single ensure call the commission must hold a CORRECTION position, and the next
        // line expects exactly one.
        assertTrue(post(STAGES + "{id}/_ensure_correction_position/", "{}", commission).getList("positions.positionType").contains("CORRECTION"));
        assertEquals(List.of("CORRECTION"), get(STAGES + "{id}/_correction_positions/", commission).getList("positionType"));
    }

    @Test
    void stagePersonResponsibleAtCustomer() throws IOException {
        final long inquiry = inquiry();
        final String name = get(STAGES + "{id}/", inquiry).getString("customer.name");
        // The answer must be the template contact's first name, a space and the last name, which
        // equals the customer name.
        assertEquals(List.of("Max " + name), get(STAGES + "{id}/person_responsible_at_customer/", inquiry).getList("items"));
    }

    @Test
    void stageNotExportedEr2() throws IOException {
        final String number = get(STAGES + "{id}/", commission()).getString("qentityNumber");
        final String er2 = admin().accept(ContentType.ANY).get(STAGES + "_not_exported_er2/").then().statusCode(200).extract().asString();
        // The ER2 text is searched for the QEntity number without its first character, and the
        // full text is the failure message.
        assertTrue(er2.contains(number.substring(1)), er2);
        // The second listing must no longer contain the number, so the first request is expected
        // to take it out of the not-exported set.
        assertTrue(!admin().accept(ContentType.ANY).get(STAGES + "_not_exported_er2/").then().statusCode(200).extract().asString().contains(number.substring(1)));
    }

    @Test
    void listAndProcessPropagation() throws IOException {
        final long commission = commission();
        // The cost unit stage exists before the commission changes, and changing
        // orderDescriptionCustomer afterwards must leave a propagation record.
        post(STAGES + "{id}/_stage/COMMISSION__COST_UNIT/", "{}", commission);
        final Map<String, Object> stage = get(STAGES + "{id}/", commission).getMap("");
        stage.put("customerId", ((Map<?, ?>) stage.get("customer")).get("id"));
        stage.put("orderDescriptionCustomer", "changed");
        post(STAGES + "{id}/", stage, commission);
        // The record found by the stage filter on the v1 route must also be the first one listed
        // under the stage.
        final long id = get("/api/v1/erp/stagepropagations/?filter_stage_id={id}", commission).getLong("items[0].id");
        assertEquals(id, get(STAGES + "{id}/stage_propagations/", commission).getLong("items[0].id"));
        // Processing must answer PROCESSED, and the fresh read afterwards confirms that state was
        // stored.
        assertEquals("PROCESSED", post("/api/v1/erp/stagepropagations/{id}/_process/", "{}", id).getString("processingState"));
        assertEquals("PROCESSED", get("/api/v1/erp/stagepropagations/{id}/", id).getString("processingState"));
    }

    @Test
    void quotations() throws IOException {
        final long commission = commission();
        // The quotation endpoints are addressed with the commission's stage id. Looking up its
        // quotationNumber must lead back to the same id.
        final String number = get("/api/v1/erp/quotations/{id}/", commission).getString("quotationNumber");
        assertEquals(commission, get("/api/v1/erp/quotations/quotation_number={n}/", number).getLong("id"));
        assertTrue(get("/api/v1/erp/quotations/?size=10000").getList("items.id", Long.class).contains(commission));
        post("/api/v1/erp/quotations/{id}/_ensure_correction_position/", "{}", commission);
        // The correction positions come back as a bare list, read with the root path, and must
        // hold one entry after one ensure call.
        assertEquals(1, get("/api/v1/erp/quotations/{id}/_correction_positions/", commission).getList("").size());
        final String name = get(STAGES + "{id}/", commission).getString("customer.name");
        assertEquals(List.of("Max " + name), get("/api/v1/erp/quotations/{id}/person_responsible_at_customer/", commission).getList("items"));
        assertTrue(admin().accept(ContentType.ANY).get("/api/v1/erp/quotations/{id}/measurement_template/_xls/", commission).then().statusCode(200)
                          .extract().asByteArray().length > 1000);
    }

    @Test
    void quotationPositionsKeepTheirOwnPositionType() throws IOException {
        final List<String> types = get("/api/v1/erp/quotations/{id}/", inquiry()).getList("quotationPositions.positionType");
        // Sorting makes the check independent of position order. small.x83 must give one COMMENT
        // position and two STANDARD positions.
        assertEquals(List.of("COMMENT", "STANDARD", "STANDARD"), types.stream().sorted().toList());
    }

    @Test
    void dictionaryItems() {
        final String name = unique("dict");
        // The item is bound to entity 1 of class CUSTOMER, so the lookups by class, and by class
        // and entity id, must both include it.
        final long id = post("/api/v1/erp/dictionary_items/", Map.of("rowVersion", 0, "entityId", 1, "entityClass", "CUSTOMER", "name", name,
                                                                     "description", "d", "sequentialNumber", 1, "flagHidden", false)).getLong("id");
        assertEquals(name, get("/api/v1/erp/dictionary_items/{id}/", id).getString("name"));
        assertEquals(List.of(id), get("/api/v1/erp/dictionary_items/?filter_text={t}", name).getList("items.id", Long.class));
        assertTrue(get("/api/v1/erp/dictionary_items/clazz=CUSTOMER/").getList("items.id", Long.class).contains(id));
        assertTrue(get("/api/v1/erp/dictionary_items/CUSTOMER/1/").getList("items.id", Long.class).contains(id));
        get("/api/v1/erp/dictionary_items/subtypes/PAYROLL_ITEM_TYPE/");
        // The update sends rowVersion 1 as a fixed value, so it relies on the new item being at
        // version 1.
        assertEquals("d2", post("/api/v1/erp/dictionary_items/{id}/", Map.of("rowVersion", 1, "entityId", 1, "entityClass", "CUSTOMER",
                                                                             "name", name, "description", "d2",
                                                                             "sequentialNumber", 1, "flagHidden", false), id).getString("description"));
    }

    @Test
    void taxKeys() {
        final Map<String, Object> body = Map.of("rowVersion", 0, "name", unique("tax"), "invoiceType", "INVOICE", "taxKey", "9", "vat", 7,
                                                "account", "8400", "counterAccount", "1400");
        final long id = post("/api/v1/erp/taxkeys/", body).getLong("id");
        assertTrue(get("/api/v1/erp/taxkeys/?filter_invoice_type=INVOICE").getList("items.id", Long.class).contains(id));
        assertEquals(7, get("/api/v1/erp/taxkeys/{id}/", id).getInt("vat"));
        admin().delete("/api/v1/erp/taxkeys/{id}/", id).then().statusCode(200);
        // After the delete, reading the same tax key must answer 404.
        admin().get("/api/v1/erp/taxkeys/{id}/", id).then().statusCode(404);
    }

    @Test
    void projects() {
        final String name = unique("project");
        final JsonPath project = post("/api/v1/erp/projects/", Map.of("rowVersion", 0, "name", name, "referenceId", "R", "costBearer", "1"));
        final long id = project.getLong("id");
        assertEquals(List.of(id), get("/api/v1/erp/projects/_autocomplete/?filter_text={t}", name).getList("items.id", Long.class));
        assertEquals("2", post("/api/v1/erp/projects/{id}/", Map.of("rowVersion", project.getInt("rowVersion"), "name", name,
                                                                    "referenceId", "R", "costBearer", "2"), id).getString("costBearer"));
        // Deleting a project must answer it with entityState DELETED, and the text search must
        // then no longer count it.
        assertEquals("DELETED", admin().delete("/api/v1/erp/projects/{id}/", id).then().statusCode(200).extract().path("entityState"));
        assertEquals(0, get("/api/v1/erp/projects/?filter_text={t}", name).getInt("totalElements"));
    }

    @Test
    void subProjects() throws IOException {
        final long entity = qEntity(inquiry());
        // Subprojects are created under the QEntity path of an inquiry.
        final long id = post("/api/v1/erp/subprojects/q_entity_id={id}/", Map.of("rowVersion", 0, "name", "North"), entity).getLong("id");
        // The rename sends the fixed rowVersion 1, so it relies on the new subproject being at
        // version 1.
        assertEquals("South", post("/api/v1/erp/subprojects/{id}/", Map.of("rowVersion", 1, "name", "South"), id).getString("name"));
        assertEquals(List.of(id), get("/api/v1/erp/subprojects/?q_entity_id={id}", entity).getList("items.id", Long.class));
        assertEquals(entity, get("/api/v1/erp/subprojects/{id}/", id).getLong("qentityId"));
    }
}
