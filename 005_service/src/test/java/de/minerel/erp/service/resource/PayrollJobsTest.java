/*
 * Covers payroll months, attendances, payroll item types, labor union contracts with wage groups
 * and rates, and banking holidays. Each test makes its own employee, cost center and item types
 * from numbers drawn from SEQ, so lookups filtered by name or cost center find that test's rows.
 * The common path runs in three steps: employee() creates a user on contract BAU, month() fetches
 * that user's payroll month, and saved() posts one worked day and one auxiliary wage into it.
 * Later calls release, print or export the saved month. Most months are LAST; the bad-weather
 * helpers use the current month.
 */
package de.minerel.erp.service.resource;

import com.google.common.collect.Streams;

import io.restassured.path.json.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Payroll jobs, banking holidays and the construction-site event. Payroll months rest on the labor union contract "BAU"
 * of the first-run rows (its monthly working-time configs have no API); everything else is made here.
 */
class PayrollJobsTest extends MeasurementTestBase {

    /**
     * Counter seeded at a random value from 300000 to 599999, so usernames, personal numbers and
     * cost centers built from it differ from those of earlier runs. Each incrementAndGet hands out
     * a fresh number.
     */
    static final AtomicInteger SEQ = new AtomicInteger(300_000 + ThreadLocalRandom.current().nextInt(300_000));
    static final String PM = "/api/v1/erp/payroll_months/";
    /**
     * The month before the current one, computed once at class load. The test employees' payroll
     * months are read and saved for it.
     */
    static final YearMonth LAST = YearMonth.now().minusMonths(1);

    /**
     * Map.ofEntries is used because the body has fourteen fields, more than the ten pairs Map.of
     * takes. The map is immutable, so callers copy it into a HashMap before changing a field.
     * wageTypeNumber is SEQ modulo 10,000, so 412345 gives 2345.
     */
    static Map<String, Object> itemType(final String name, final String wageType, final String unit, final long contractId) {
        return Map.ofEntries(Map.entry("name", name), Map.entry("description", name), Map.entry("value", 5), Map.entry("unit", unit),
                Map.entry("wageType", wageType), Map.entry("wageTypeNumber", SEQ.incrementAndGet() % 10_000), Map.entry("rowVersion", 0),
                Map.entry("sbsExportWageTypeCalculationResultType", "standard"), Map.entry("printWageTypeCalculationResultType", "standard"),
                Map.entry("flagVisibleInSelection", true), Map.entry("flagSBSExportTimes", true), Map.entry("flagSBSExportFactor", true),
                Map.entry("flagSBSExportValue", true), Map.entry("laborUnionContractId", contractId));
    }

    /**
     * setRootPath makes later paths such as "id" or "wageGroups.items[0].id" resolve inside the
     * item named BAU.
     */
    JsonPath bau() {
        return admin().get("/api/v1/erp/labor_union_contracts/?size=1000").then().statusCode(200).extract().jsonPath()
                      .setRootPath("items.find { it.name == 'BAU' }");
    }

    /** an employee of contract BAU in the cost center; answers the user id */
    long employee(final String costCenter) {
        // Contract and first wage group come from BAU. The personal number and the digits after
        // "Pay" in the last name are both n. Cost center and contract begin well before every
        // month the tests use.
        final JsonPath bau = bau();
        final int n = SEQ.incrementAndGet();
        return admin().body(Map.of("username", "p" + n, "personalNumber", n, "firstName", "Paul", "lastName", "Pay" + n, "allowedToLogin", false,
                                   "userCostCenters", List.of(Map.of("validBegin", "2020-01-01", "costCenter", costCenter, "flagLead", false, "userId", 0)),
                                   "employeeContracts", List.of(Map.of("validBegin", "2020-01-01", "nonTariffHourlyWage", 0, "userId", 0,
                                           "laborUnionContractId", bau.getLong("id"), "laborUnionWageGroupId", bau.getLong("wageGroups.items[0].id")))))
                      .post("/api/v1/erp/users/").then().statusCode(200).extract().jsonPath().getLong("id");
    }

    JsonPath month(final long userId, final YearMonth ym) {
        return admin().get(PM + "user_id={u}/{y}/{m}/", userId, ym.getYear(), ym.getMonthValue()).then().statusCode(200).extract().jsonPath();
    }

    /**
     * A worked day from 07:00 with a one-hour break. It carries the attendance's id and row
     * version so the existing row is updated; an end of 12:00 gives PT4H, as asserted below.
     */
    static Map<String, Object> workday(final Map<String, Object> attendance, final String end, final String site) {
        return Map.of("id", attendance.get("id"), "rowVersion", attendance.get("rowVersion"), "attendanceDayType", "standard",
                      "workStart", "07:00:00", "workEnd", end, "breakDuration", "PT1H", "constructionSite", site);
    }

    /** saves the month with its first working day worked and an auxiliary wage of the given type; answers the month */
    JsonPath saved(final long userId, final long auxTypeId) {
        final JsonPath m = month(userId, LAST);
        // The first STANDARD day of the month is the one that gets worked.
        final Map<String, Object> day = m.getMap("attendances.items.find { it.attendanceDayType == 'STANDARD' }");
        // The construction site "Site " plus the user id is unique per employee, which
        // saveAndConstructionSite relies on. The auxiliary wage has value 3.
        return admin().body(Map.of("id", m.getLong("id"), "rowVersion", m.getInt("rowVersion"), "remarks", "r",
                                   "attendances", List.of(workday(day, "15:00:00", "Site " + userId)),
                                   "auxiliaryWagePayrollItems", List.of(Map.of("payrollItemTypeId", auxTypeId, "value", 3))))
                      .post(PM + "{id}/", m.getLong("id")).then().statusCode(200).extract().jsonPath();
    }

    long auxType() {
        // An auxiliary wage type counted per day on BAU, with a fresh name on each call.
        return admin().body(itemType("Aux" + SEQ.incrementAndGet(), "auxiliary_wage_value", "day", bau().getLong("id")))
                      .post("/api/v1/erp/payroll_item_types/").then().statusCode(200).extract().jsonPath().getLong("id");
    }

    static String cc() {
        // A cost center unique to the test: SEQ 412345 gives "9412345".
        return "9" + SEQ.incrementAndGet();
    }

    @Test
    void listAndGetByUserMonth() {
        final String cc = cc();
        final long user = employee(cc);
        final JsonPath m = month(user, LAST);
        // A payroll month holds one attendance per calendar day, so a 30-day month has 30.
        assertEquals(LAST.lengthOfMonth(), m.getInt("attendances.size"));
        // The fresh month is unreleased, so the listing asks for temporary months too. The
        // accounting month is given as the first day of LAST.
        admin().get(PM + "?accounting_month={d}&cost_center={cc}&include_temporary=true", LAST.atDay(1).toString(), cc)
               .then().statusCode(200).body("items.id", hasItem(m.getInt("id")));
    }

    @Test
    void saveAndConstructionSite() {
        final long user = employee(cc());
        final JsonPath m = saved(user, auxType());
        // Points the JsonPath at the attendance saved with this user's site.
        m.setRootPath("attendances.items.find { it.constructionSite == 'Site " + user + "' }");
        assertEquals("15:00:00", m.getString("workEnd"));
        // Saving the site adds it as a CONSTRUCTION_SITE dictionary item, found here by its text.
        admin().get("/api/v1/erp/dictionary_items/clazz=CONSTRUCTION_SITE/?size=1000&filter_text=Site " + user)
               .then().statusCode(200).body("items.name", hasItem("Site " + user));
    }

    @Test
    void releaseUnreleaseReset() {
        final long id = saved(employee(cc()), auxType()).getLong("id");
        // The state goes to RELEASED, then UNRELEASED, and reset brings it back to TEMPORARY.
        // Reset is posted without a body.
        admin().body("{}").post(PM + "{id}/_release/", id).then().statusCode(200).body("payrollMonthState", equalTo("RELEASED"));
        admin().body("{}").post(PM + "{id}/_unrelease/", id).then().statusCode(200).body("payrollMonthState", equalTo("UNRELEASED"));
        admin().post(PM + "{id}/_reset/", id).then().statusCode(200).body("payrollMonthState", equalTo("TEMPORARY"));
    }

    @Test
    void prints() {
        final String cc = cc();
        final long id = saved(employee(cc), auxType()).getLong("id");
        admin().body("{}").post(PM + "{id}/_release/", id).then().statusCode(200);
        admin().get(PM + "{id}/_print/?print_template=PAYSLIP", id).then().statusCode(200).contentType("application/pdf").body(startsWith("%PDF"));
        admin().accept("*/*").body(Map.of("payrollMonthIds", List.of(id), "template", "REPORT")).post(PM + "_print/zip/").then().statusCode(200).body(startsWith("PK"));
        admin().accept("*/*").get(PM + "_print/pdf/?ids={id}", id).then().statusCode(200).body(startsWith("%PDF"));
        // The cost-center print covers the months of that center in LAST.
        admin().get(PM + "cost_center={cc}/{y}/{m}/_print/", cc, LAST.getYear(), LAST.getMonthValue()).then().statusCode(200).body(startsWith("%PDF"));
    }

    @Test
    void sbsExport() {
        final long user = employee(cc());
        final long id = saved(user, auxType()).getLong("id");
        final int personalNumber = admin().get("/api/v1/erp/users/{id}/", user).then().extract().path("personalNumber");
        // The export shows the personal number zero-padded to six digits, so 4711 would appear as
        // 004711. SEQ numbers already have six digits.
        admin().body(Map.of("payrollMonthIds", List.of(id))).post(PM + "_sbs_export/").then().statusCode(200)
               .body(containsString(String.format("%06d", personalNumber)));
        admin().get(PM + "{id}/_sbs_export/", id).then().statusCode(200).body(containsString(String.format("%06d", personalNumber)));
        // One unknown id, 999999, makes the whole list export answer 404.
        admin().body(Map.of("payrollMonthIds", List.of(id, 999999))).post(PM + "_sbs_export/").then().statusCode(404);
        // A successful export stamps exportedOn on the month.
        assertNotNull(month(user, LAST).getString("exportedOn"));
    }

    @Test
    void attendancesReadAndUpdate() {
        final long user = employee(cc());
        final JsonPath m = month(user, LAST);
        final Map<String, Object> day = m.getMap("attendances.items.find { it.attendanceDayType == 'STANDARD' }");
        admin().get(PM + "attendances/{id}/", day.get("id")).then().statusCode(200).body("date", equalTo(day.get("date")));
        admin().get(PM + "{id}/attendances/", m.getLong("id")).then().statusCode(200).body("size", equalTo(LAST.lengthOfMonth()));
        admin().get(PM + "user_id={u}/{y}/{m}/attendances/", user, LAST.getYear(), LAST.getMonthValue()).then().statusCode(200).body("items.id", hasItem(day.get("id")));
        // 07:00 to 12:00 is five hours, and minus the one-hour break gives four, answered as PT4H.
        admin().body(Map.of("items", List.of(workday(day, "12:00:00", "")))).post(PM + "attendances/")
               .then().statusCode(200).body("items[0].workDuration", equalTo("PT4H"));
    }

    /** a weekday of the current month with bad weather logged for a new employee; answers the attendance */
    JsonPath badWeather(final long user) {
        // Starting on the 1st, Friday to Sunday (values 5 to 7) are skipped, so a month starting
        // on Saturday lands on Monday the 3rd. There are at most three steps, so the date stays in
        // the current month.
        LocalDate date = YearMonth.now().atDay(1);
        while (date.getDayOfWeek().getValue() > DayOfWeek.THURSDAY.getValue()) {
            date = date.plusDays(1);
        }
        final JsonPath a = admin().get("/api/v1/erp/attendances/{u}/attendances/{d}/", user, date.toString()).then().statusCode(200).extract().jsonPath();
        // The type is sent lowercase and answered as BAD_WEATHER, for 07:00 to 10:00 with no
        // break.
        return admin().body(Map.of("id", a.getLong("id"), "rowVersion", a.getInt("rowVersion"), "attendanceDayType", "bad_weather",
                                   "workStart", "07:00:00", "workEnd", "10:00:00", "breakDuration", "PT0S", "constructionSite", ""))
                      .post("/api/v1/erp/attendances/{id}/", a.getLong("id")).then().statusCode(200)
                      .body("attendanceDayType", equalTo("BAD_WEATHER")).extract().jsonPath();
    }

    @Test
    void userPickers() {
        final long user = employee(cc());
        final long other = employee(cc());
        final long id = month(user, LAST).getLong("id");
        // The filter text "Pay" plus the personal number equals the employee's last name, because
        // employee() uses the same n for both.
        admin().get(PM + "{id}/_autocomplete/?filter_text=Pay" + admin().get("/api/v1/erp/users/{id}/", user).then().extract().path("personalNumber"), id)
               .then().statusCode(200).body("items.id", hasItem((int) user));
        // Bad weather is logged for the other employee in the current month, and the candidate
        // list for the first user has to include that employee's month.
        badWeather(other);
        final YearMonth now = YearMonth.now();
        admin().get(PM + "user_id={u}/{y}/{m}/_bad_weather_candidates_autocomplete/", user, now.getYear(), now.getMonthValue())
               .then().statusCode(200).body("items.id", hasItem(month(other, now).getInt("id")));
    }

    @Test
    void wageViews() {
        // A standard hourly wage type is created on BAU before the month is saved, and the saved
        // month's calculated wage sum then has to be above zero.
        admin().body(itemType("Std" + SEQ.incrementAndGet(), "standard_wage", "hour", bau().getLong("id"))).post("/api/v1/erp/payroll_item_types/").then().statusCode(200);
        final long auxType = auxType();
        final long user = employee(cc());
        final long id = saved(user, auxType).getLong("id");
        assertTrue(admin().get(PM + "{id}/wages_assigned_to_payroll/", id).then().statusCode(200).extract().jsonPath().getDouble("calculatedWageSum") > 0);
        admin().get(PM + "{id}/available_payroll_item_types/?size=1000", id).then().statusCode(200).body("items.id", hasItem((int) auxType));
        // No measurement is assigned to this employee, so the month shows no quotation wages and
        // no incentive wages.
        admin().get(PM + "{id}/quotation_wages/", id).then().statusCode(200).body("size", equalTo(0));
        admin().get(PM + "user_id={u}/{y}/{m}/quotation_wages/", user, LAST.getYear(), LAST.getMonthValue()).then().statusCode(200);
        admin().get(PM + "{id}/incentive_wages_assigned_to_payroll/", id).then().statusCode(200).body("size", equalTo(0));
    }

    /** the overall amount of a quotation wage is what was measured: paid plus still available */
    @Test
    void quotationWageOverall() throws IOException {
        final long user = employee(cc());
        final long stageId = commission();
        final Map<String, Object> request = measurementRequest(stageId, "PARTIAL");
        // The measurement is assigned to the payroll employee, so its stage wage shows up in that
        // employee's month.
        request.put("assignedUserId", user);
        admin().body(request).post("/api/v1/erp/measurements/").then().statusCode(200);
        final String number = admin().get("/api/v2/erp/qstages/{id}/", stageId).path("quotationNumber");
        final JsonPath m = month(user, YearMonth.of(2026, 12)); // the accounting month of measurementRequest
        // An incentive of 50 for the measured quotation is booked without attendances.
        admin().body(Map.of("id", m.getLong("id"), "rowVersion", m.getInt("rowVersion"), "remarks", "r", "attendances", List.of(),
                            "incentivePayrollItems", List.of(Map.of("recipientUserId", user, "quotationNumber", number, "value", 50))))
               .post(PM + "{id}/", m.getLong("id")).then().statusCode(200);
        final JsonPath wage = admin().get(PM + "{id}/quotation_wages/?hide_zero=false", m.getLong("id")).then().statusCode(200).extract().jsonPath()
                                     .setRootPath("items.find { it.quotationNumber == '" + number + "' }");
        // Paid plus available has to equal overall exactly; compareTo ignores the scale.
        assertEquals(0, decimal(wage.get("amountPaid")).add(decimal(wage.get("amountAvailable"))).compareTo(decimal(wage.get("amountOverall"))));
        // the first release keeps the stage wages in the snapshot that the wage XLS reads
        admin().body("{}").post(PM + "{id}/_release/", m.getLong("id")).then().statusCode(200);
        final byte[] xls = admin().get(PM + "{y}/{m}/_xls/", 2026, 12).then().statusCode(200).extract().asByteArray();
        final Sheet wages = new XSSFWorkbook(new ByteArrayInputStream(xls)).getSheet("Lohntopf");
        // Column index 1 of some row in sheet Lohntopf has to hold the quotation number.
        // String.valueOf turns a missing cell into "null", which never matches.
        assertTrue(Streams.stream(wages).anyMatch(row -> number.equals(String.valueOf(row.getCell(1)))));
    }

    @Test
    void wageXlsExports() {
        final String cc = cc();
        final long id = saved(employee(cc), auxType()).getLong("id");
        admin().body("{}").post(PM + "{id}/_release/", id).then().statusCode(200);
        admin().get(PM + "{y}/{m}/_xls/", LAST.getYear(), LAST.getMonthValue()).then().statusCode(200).body(startsWith("PK"));
        admin().get(PM + "{y}/{m}/{cc}/project_based_wage_export/_xls/", LAST.getYear(), LAST.getMonthValue(), cc).then().statusCode(200).body(startsWith("PK"));
    }

    @Test
    void payrollItemsListsAndExports() throws IOException {
        final String cc = cc();
        final long pmId = saved(employee(cc), auxType()).getLong("id");
        final String base = "/api/v1/erp/payroll_month_items/";
        final String first = LAST.atDay(1).toString();
        admin().get(base + "?accounting_month={d}&cost_center={cc}", first, cc).then().statusCode(200).body("items.payrollMonthId", hasItem((int) pmId));
        // The fresh cost center has exactly one aggregated group.
        admin().get(base + "{d}/{cc}/_aggregated/?clazz_filter_option=ALL", first, cc).then().statusCode(200).body("size", equalTo(1));
        admin().accept("*/*").get(base + "{d}/{cc}/{cc}/_xls/?clazz_filter_option=ALL", first, cc, cc).then().statusCode(200).body(startsWith("PK"));
        admin().accept("*/*").get(base + "{d}/{cc}/_aggregated/_xls/?clazz_filter_option=ALL&filter_option=SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT", first, cc)
               .then().statusCode(200).body(startsWith("PK"));
        final byte[] grouped = admin().accept("*/*").get(base + "{d}/{cc}/_aggregated/_xls/?clazz_filter_option=ALL", first, cc).then().statusCode(200).extract().asByteArray();
        // In the aggregated workbook, the first cell of the fifth row (index 4) holds the cost
        // center.
        assertEquals(cc, new XSSFWorkbook(new ByteArrayInputStream(grouped)).getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
        admin().accept("*/*").get(base + "{d}/_zip/?sender_cost_center={cc}", first, cc).then().statusCode(200).body(startsWith("PK"));
    }

    @Test
    void badWeatherListDeleteAndPrint() {
        final long user = employee(cc());
        final JsonPath a = badWeather(user);
        final String date = a.getString("date");
        final YearMonth now = YearMonth.now();
        admin().get("/api/v1/erp/attendances/{y}/{m}/", now.getYear(), now.getMonthValue()).then().statusCode(200).body("items.id", hasItem(a.getInt("id")));
        admin().get("/api/v1/erp/attendances/{d}/_autocomplete/", date).then().statusCode(200).body("items.id", hasItem((int) user));
        // Deleting a bad-weather attendance turns it back into STANDARD instead of removing it,
        // and the next read shows no bad-weather duration.
        admin().delete("/api/v1/erp/attendances/{id}/", a.getLong("id")).then().statusCode(200).body("attendanceDayType", equalTo("STANDARD"));
        admin().get("/api/v1/erp/attendances/{u}/attendances/{d}/", user, date).then().statusCode(200).body("badWeatherDuration", equalTo(null));
        admin().accept("*/*").get("/api/v1/erp/attendances/{y}/{m}/_print/", now.getYear(), now.getMonthValue()).then().statusCode(200).body(startsWith("%PDF"));
    }

    @Test
    void resetOfNeverEditedAttendance() {
        final long user = employee(cc());
        // The first of the current month is read without any edit and then deleted. Deleting such
        // an untouched attendance still has to answer 200.
        final long id = admin().get("/api/v1/erp/attendances/{u}/attendances/{d}/", user, YearMonth.now().atDay(1).toString())
                               .then().statusCode(200).extract().jsonPath().getLong("id");
        admin().delete("/api/v1/erp/attendances/{id}/", id).then().statusCode(200);
    }

    @Test
    void payrollItemTypes() {
        final Map<String, Object> body = itemType("Type" + SEQ.incrementAndGet(), "auxiliary_wage_hour", "hour", bau().getLong("id"));
        // wageType is sent lowercase and answered uppercase.
        final JsonPath created = admin().body(body).post("/api/v1/erp/payroll_item_types/").then().statusCode(200).body("wageType", equalTo("AUXILIARY_WAGE_HOUR")).extract().jsonPath();
        final long id = created.getLong("id");
        // itemType answers an immutable map, so the change goes into a copy along with the current
        // row version.
        final Map<String, Object> changed = new HashMap<>(body);
        changed.put("value", 7.5);
        changed.put("rowVersion", created.getInt("rowVersion"));
        // RestAssured reads JSON decimals as Float by default, so 7.5 is compared as 7.5f.
        admin().body(changed).post("/api/v1/erp/payroll_item_types/{id}/", id).then().statusCode(200).body("value", equalTo(7.5f));
        admin().get("/api/v1/erp/payroll_item_types/{id}/", id).then().statusCode(200).body("name", equalTo(body.get("name")));
        admin().get("/api/v1/erp/payroll_item_types/?size=1000").then().statusCode(200).body("items.id", hasItem((int) id));
    }

    @Test
    void payrollItemTypeProjectMandatory() {
        final Map<String, Object> body = new HashMap<>(itemType("Proj" + SEQ.incrementAndGet(), "auxiliary_wage_hour", "hour", bau().getLong("id")));
        body.put("flagProjectMandatory", true);
        admin().body(body).post("/api/v1/erp/payroll_item_types/").then().statusCode(200).body("flagProjectMandatory", equalTo(true));
    }

    long contract(final String name, final List<Map<String, Object>> wageGroups) {
        // federalState is sent lowercase and answered uppercase, and a new contract is posted with
        // row version 0.
        return admin().body(Map.of("name", name, "description", "d", "federalState", "bayern", "flagBadWeatherLogging", false, "rowVersion", 0, "wageGroups", wageGroups))
                      .post("/api/v1/erp/labor_union_contracts/").then().statusCode(200).body("federalState", equalTo("BAYERN")).extract().jsonPath().getLong("id");
    }

    @Test
    void contracts() {
        final String name = "C" + SEQ.incrementAndGet();
        final long id = contract(name, List.of());
        final int rowVersion = admin().get("/api/v1/erp/labor_union_contracts/{id}/", id).then().statusCode(200).body("name", equalTo(name)).extract().path("rowVersion");
        // The update carries the current row version and changes the name, the federal state to
        // ALL and the bad-weather flag.
        admin().body(Map.of("name", name + "x", "description", "d", "federalState", "all", "flagBadWeatherLogging", true, "rowVersion", rowVersion))
               .post("/api/v1/erp/labor_union_contracts/{id}/", id).then().statusCode(200).body("name", equalTo(name + "x")).body("federalState", equalTo("ALL"));
        admin().get("/api/v1/erp/labor_union_contracts/?size=1000").then().statusCode(200).body("items.id", hasItem((int) id));
    }

    @Test
    void wageGroups() {
        final long id = contract("C" + SEQ.incrementAndGet(), List.of());
        final String path = "/api/v1/erp/labor_union_contracts/{id}/wage_groups/";
        // Group A gets one rate and group B none. The groups are answered in the order they were
        // posted.
        admin().body(Map.of("items", List.of(Map.of("name", "A", "wageGroupRates", List.of(Map.of("name", "r", "validBegin", "2025-01-01", "wageRatePerHour", 20))),
                                             Map.of("name", "B"))))
               .post(path, id).then().statusCode(200).body("size", equalTo(2));
        admin().get(path, id).then().statusCode(200).body("items.name", equalTo(List.of("A", "B")));
        // On a day before the rate begins the group lists no rates; once the rate has begun it
        // lists the rate of 20.
        admin().get(path + "2024-06-01/", id).then().statusCode(200).body("items[0].wageGroupRates.items.size()", equalTo(0));
        admin().get(path + "2025-06-01/", id).then().statusCode(200).body("items[0].wageGroupRates.items[0].wageRatePerHour", equalTo(20));
    }

    @Test
    void wageGroupRates() {
        final long id = contract("C" + SEQ.incrementAndGet(), List.of(Map.of("name", "G")));
        final long groupId = admin().get("/api/v1/erp/labor_union_contracts/{id}/wage_groups/", id).then().extract().jsonPath().getLong("items[0].id");
        final String path = "/api/v1/erp/labor_union_contracts/wage_groups/{g}/wage_group_rates/";
        // Of the two rates, the older one is given a validEnd one day before the newer one begins.
        admin().body(Map.of("items", List.of(Map.of("name", "old", "validBegin", "2024-01-01", "wageRatePerHour", 19),
                                             Map.of("name", "new", "validBegin", "2025-01-01", "wageRatePerHour", 21))))
               .post(path, groupId).then().statusCode(200).body("items.find { it.name == 'old' }.validEnd", equalTo("2024-12-31"));
        admin().get(path, groupId).then().statusCode(200).body("size", equalTo(2));
        // A day inside the old rate's span answers that rate, and a day before every rate answers
        // 404.
        admin().get(path + "2024-07-01/", groupId).then().statusCode(200).body("name", equalTo("old"));
        admin().get(path + "2023-07-01/", groupId).then().statusCode(404);
    }

    @Test
    void bankingHolidays() {
        final String base = "/api/v1/erp/banking_holidays/";
        final Map<String, Object> body = Map.of("name", "H" + SEQ.incrementAndGet(), "federalState", "berlin", "date", "2031-03-08",
                                                "flagEachYear", false, "flagHalfDay", false, "rowVersion", 0);
        final JsonPath created = admin().body(body).post(base).then().statusCode(200).body("federalState", equalTo("BERLIN")).extract().jsonPath();
        final long id = created.getLong("id");
        final Map<String, Object> changed = new HashMap<>(body);
        changed.put("flagHalfDay", true);
        changed.put("rowVersion", created.getInt("rowVersion"));
        admin().body(changed).post(base + "{id}/", id).then().statusCode(200).body("flagHalfDay", equalTo(true));
        admin().get(base + "?size=1000").then().statusCode(200).body("items.id", hasItem((int) id));
        admin().delete(base + "{id}/", id).then().statusCode(200);
        // Deleting a banking holiday marks it DELETED, and it can still be read by its id.
        admin().get(base + "{id}/", id).then().statusCode(200).body("entityState", equalTo("DELETED"));
    }
}
