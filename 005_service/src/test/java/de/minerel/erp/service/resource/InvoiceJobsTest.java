/*
 * Runs end-to-end invoice tests over HTTP. Most tests build a commission stage and a measurement
 * through the inherited helpers, approve the measurement and create an invoice from its positions.
 * They then drive that invoice through updates, state changes, printing, attachments, exports and
 * the DMS and file-store jobs. invoiceRequest turns the measurement positions read back from the
 * API into invoice positions and fills every other field, and taxKey reuses or creates a 19 % tax
 * key. The jobs are built by hand around the injected InvoiceRoute and triggered directly.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.service.configuration.EnaioConfig;
import de.minerel.erp.service.configuration.FileStoreConfig;
import de.minerel.erp.service.service.job.DirtyInvoiceDMSRefreshJob;
import de.minerel.erp.service.service.job.DirtyInvoiceStoreRefreshJob;
import de.minerel.erp.service.service.route.InvoiceRoute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InvoiceJobsTest extends MeasurementTestBase {

    /**
     * Base path of the invoice endpoints.
     */
    private static final String I = "/api/v1/erp/invoices/";

    @Autowired
    private InvoiceRoute invoiceRoute;

    @Autowired
    private EnaioConfig enaioConfig;

    @Autowired
    private FileStoreConfig fileStoreConfig;

    /** the tax key for 19 % on invoices (one per rate and invoice type may exist) */
    private long taxKey() {
        // The GPath keeps tax keys with VAT 19 and type INVOICE. An existing key is reused because
        // the database is shared across tests. The Integer id widens to long on return.
        final List<Integer> existing = admin().get("/api/v1/erp/taxkeys/?size=1000").then().statusCode(200).extract().jsonPath()
                                              .getList("items.findAll { it.vat == 19 && it.invoiceType == 'INVOICE' }.id");
        if (!existing.isEmpty()) {
            return existing.get(0);
        }
        return admin().body("""
                        {"name":"VAT 19","invoiceType":"INVOICE","taxKey":"9","vat":19,"account":"8400","counterAccount":"1400",
                        "warrantySecurityRetentionAccount":"1401","fulfillmentSecurityRetentionAccount":"1402",
                        "flagSubContractorAsExternalServiceAccounting":false,"flagCompanyGroup":false}""")
                      .post("/api/v1/erp/taxkeys/").then().statusCode(200).extract().jsonPath().getLong("id");
    }

    /** an invoice request over the APPROVED measurements, one invoice position per measurement position */
    private Map<String, Object> invoiceRequest(final long stageId, final long... measurementIds) {
        // Each measurement is read back so that its positions supply surrogate number, position
        // id, amount and id. sequenceNumber counts from 1 across all measurements, because
        // positions.size() + 1 is read before each add.
        final List<Map<String, Object>> positions = new ArrayList<>();
        for (final long measurementId : measurementIds) {
            final List<Map<String, Object>> measurementPositions = admin().get("/api/v1/erp/measurements/" + measurementId + "/")
                                                                          .then().extract().jsonPath().getList("measurementPositions");
            for (final Map<String, Object> position : measurementPositions) {
                positions.add(Map.of("invoicePositionType", "MEASUREMENT_POSITION", "surrogatePositionNumber", position.get("surrogatePositionNumber"),
                                     "positionId", position.get("positionId"), "sequenceNumber", positions.size() + 1,
                                     "amount", position.get("amount"), "measurementPositionId", position.get("id"), "measurementId", measurementId));
            }
        }
        final Map<String, Object> request = new HashMap<>();
        // These fields are sent as empty strings instead of being left out.
        for (final String field : List.of("invoiceAddressSuffix", "invoicePoBox", "invoicePortal", "invoiceRemarks", "invoiceRefName",
                                          "invoiceRefAddressSuffix", "invoiceRefPoBox", "invoiceRefStreet", "invoiceRefStreetNo", "invoiceRefEmail",
                                          "invoiceRefPortal", "invoiceRefRemarks", "invoiceCountry", "contactPerson", "orderDescription")) {
            request.put(field, "");
        }
        // Map.of takes at most ten pairs, so the request is filled by several putAll calls.
        // quotationId is the stage id, and measurementIds goes in as the long array itself.
        request.putAll(Map.of("quotationId", stageId, "primaryResponsibleUserId", 1, "invoiceType", "INVOICE", "invoiceDate", "2026-12-12",
                              "paymentConditions", "30 days", "orderNumber", "ON-1", "invoiceName", "Test Customer", "invoiceStreet", "Main",
                              "invoiceStreetNo", "1", "invoiceZip", "10115"));
        request.putAll(Map.of("invoiceCity", "Berlin", "invoiceEmail", "a@example.com", "financeTaxKeyId", taxKey(),
                              "measurementIds", measurementIds, "invoicePositions", positions, "invoiceSupplements", List.of(),
                              "closingInvoiceIds", List.of()));
        request.putAll(Map.of("projectExecutionStartDate", "2026-12-01", "projectExecutionEndDate", "2026-12-10", "financeTimeForPayment", 30,
                              "financeDebtorAccountNumber", "10001"));
        return request;
    }

    /** a new invoice (IN_ACCOUNTING) over one new APPROVED measurement */
    private long invoice() {
        // The measurement must be APPROVED before the invoice is created from it.
        final long stageId = commission();
        final long measurementId = measurement(stageId, "PARTIAL");
        admin().body("{}").post("/api/v1/erp/measurements/" + measurementId + "/_state/APPROVED/").then().statusCode(200);
        return admin().body(invoiceRequest(stageId, measurementId)).post(I).then().statusCode(200).extract().jsonPath().getLong("id");
    }

    @Test
    void listByIdAndClosingList() {
        final long id = invoice();
        // The stageId is read back for the closing-invoice query. Only the status is checked
        // there.
        final int stageId = admin().get(I + id + "/").then().statusCode(200).body("invoiceState", equalTo("IN_ACCOUNTING")).extract().path("stageId");
        admin().get(I + "?size=1000").then().statusCode(200).body("items.id", hasItem((int) id));
        admin().get(I + "_closing_invoices/?filter_stage_id=" + stageId + "&current_invoice_type=FINAL_INVOICE").then().statusCode(200);
    }

    @Test
    void createUpdateFixResetDelete() {
        final long stageId = commission();
        final long measurementId = measurement(stageId, "PARTIAL");
        admin().body("{}").post("/api/v1/erp/measurements/" + measurementId + "/_state/APPROVED/").then().statusCode(200);
        final Map<String, Object> request = invoiceRequest(stageId, measurementId);
        final Map<String, Object> created = admin().body(request).post(I).then().statusCode(200).extract().jsonPath().getMap("");
        // 2 x 20.00 + 3 x 30.00 = 130.00 net, 19 % VAT
        assertTrue(decimal(130).compareTo(decimal(created.get("totalValueNet"))) == 0 && decimal("154.70").compareTo(decimal(created.get("totalValueGross"))) == 0);
        // The update must send back the rowVersion of the created invoice, together with the
        // changed order number.
        request.put("rowVersion", created.get("rowVersion"));
        request.put("orderNumber", "ON-2");
        admin().body(request).post(I + created.get("id") + "/").then().statusCode(200).body("orderNumber", equalTo("ON-2"));
        admin().post(I + created.get("id") + "/_fix_difference/").then().statusCode(200);
        admin().post(I + created.get("id") + "/_reset/").then().statusCode(200);
        // Deleting is expected to answer with entityState DELETED.
        admin().delete(I + created.get("id") + "/").then().statusCode(200).body("entityState", equalTo("DELETED"));
    }

    @Test
    void accountAndCancel() {
        final long id = invoice();
        // Accounting is expected to assign an invoice number starting with "R". Cancelling then
        // needs remarks. A second, fresh invoice is accounted through the _pdf variant, which
        // answers with a PDF body.
        admin().body("{}").post(I + id + "/_state/ACCOUNTED/").then().statusCode(200)
               .body("invoiceState", equalTo("ACCOUNTED")).body("invoiceNumber", startsWith("R"));
        admin().body(Map.of("cancellationRemarks", "wrong")).post(I + id + "/_state/CANCELLED/").then().statusCode(200);
        download().body("{}").post(I + invoice() + "/_state/ACCOUNTED/_pdf/").then().statusCode(200).body(startsWith("%PDF"));
    }

    @Test
    void print() {
        final long id = invoice();
        // "%PDF" and "PK" are the PDF and zip signatures; only the start of each body is checked.
        download().get(I + id + "/_print/").then().statusCode(200).body(startsWith("%PDF"));
        download().get(I + id + "/_print/zip/").then().statusCode(200).body(startsWith("PK"));
        download().get(I + id + "/_print_measurements/").then().statusCode(200).body(startsWith("%PDF"));
        download().body(Map.of("invoiceIds", List.of(id))).post(I + "_print/zip/").then().statusCode(200).body(startsWith("PK"));
    }

    @Test
    void attachments() {
        final long id = invoice();
        // The attachment is a real PDF, printed from the invoice's measurements. The first item's
        // id is kept so the delete can bring the count back from 1 to 0.
        final int attachmentId = admin().contentType("multipart/form-data").multiPart("multiPartFile", "note.pdf", download().get(I + id + "/_print_measurements/").asByteArray(), "application/pdf")
                                        .post(I + id + "/_attachments/").then().statusCode(200).body("size", equalTo(1)).extract().path("items[0].id");
        admin().get(I + id + "/_attachments/").then().statusCode(200).body("items.name", hasItem("note.pdf"));
        admin().delete(I + id + "/_attachments/" + attachmentId + "/").then().statusCode(200).body("size", equalTo(0));
    }

    @Test
    void fromPdfRejectsUnknownLayout() {
        // A measurement print is fed to the invoice PDF import. The layout error is expected as an
        // ERROR item in a 200 answer, not as an HTTP error.
        final byte[] pdf = download().get("/api/v1/erp/measurements/" + measurement(commission(), "MAIN") + "/_print/").asByteArray();
        admin().contentType("multipart/form-data").multiPart("multiPartFile", "other.pdf", pdf).post(I + "_from_pdf/")
               .then().statusCode(200).body("items[0].importResultType", equalTo("ERROR"));
    }

    @Test
    void autocomplete() {
        final long stageId = commission();
        final long measurementId = measurement(stageId, "MAIN");
        // The measurement is not approved, yet it is expected among the measurements offered for
        // this stage.
        admin().get(I + "measurements/_autocomplete/?stage_id=" + stageId).then().statusCode(200).body("items.id", hasItem((int) measurementId));
        admin().get(I + "_new_invoice/_autocomplete/").then().statusCode(200);
    }

    @Test
    void er2AndXlsExport() {
        final long id = invoice();
        admin().body("{}").post(I + id + "/_state/ACCOUNTED/").then().statusCode(200);
        // The export runs on an accounted invoice. Zip entry names are stored as plain text, so
        // ".er2" can be found in the raw body.
        download().body(Map.of("invoiceIds", List.of(id))).post(I + "_er2_export/zip/").then().statusCode(200).body(containsString(".er2"));
        download().body(Map.of("invoiceIds", List.of(id))).post(I + "_xls/").then().statusCode(200).body(startsWith("PK"));
    }

    @Test
    void er2ReceivableIsTheDueGross() throws IOException {
        final long stageId = commission();
        final long measurementId = measurement(stageId, "PARTIAL");
        admin().body("{}").post("/api/v1/erp/measurements/" + measurementId + "/_state/APPROVED/").then().statusCode(200);
        final Map<String, Object> request = invoiceRequest(stageId, measurementId);
        // A 5 % warranty retention and no fulfillment retention.
        request.putAll(Map.of("flagSecurityRetention", true, "warrantySecurityRetentionPercent", 5, "fulfillmentSecurityRetentionPercent", 0));
        final long id = admin().body(request).post(I).then().statusCode(200).extract().jsonPath().getLong("id");
        admin().body("{}").post(I + id + "/_state/ACCOUNTED/").then().statusCode(200);
        final byte[] zip = download().body(Map.of("invoiceIds", List.of(id))).post(I + "_er2_export/zip/").then().statusCode(200).extract().asByteArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the first zip entry is read and decoded as ISO-8859-1. The first line starting
            // with "F," is taken, and its 15th comma-separated field is expected to hold the due
            // amount.
            in.getNextEntry();
            final String fRow = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).lines().filter(line -> line.startsWith("F,")).findFirst().orElseThrow();
            // 154.70 gross less the 5 % warranty retention of 130.00 net (6.50) is due
            assertEquals("148.20", fRow.split(",")[14]);
        }
    }

    @Test
    void pushAccountedInvoicesToDmsAndFileStore() throws Exception {
        final long id = invoice();
        final String number = admin().body("{}").post(I + id + "/_state/ACCOUNTED/").then().statusCode(200).extract().path("invoiceNumber");
        // Slashes in the invoice number are replaced by underscores to match the file names that
        // the jobs write.
        final String fileName = number.replace('/', '_');
        // Both target folders are created first so the jobs have somewhere to write.
        Files.createDirectories(enaioConfig.getFolderPathStandard());
        Files.createDirectories(fileStoreConfig.getFileStoreInvoicePath());
        // The config bean is shared by the whole context, so its enabled flag is switched on only
        // for the DMS job and restored in finally, even if the job throws.
        final boolean enabled = enaioConfig.isEnabled();
        enaioConfig.setEnabled(true);
        try {
            new DirtyInvoiceDMSRefreshJob(invoiceRoute).triggerDMS();
        } finally {
            enaioConfig.setEnabled(enabled);
        }
        // The file-store job runs without changing any flag.
        new DirtyInvoiceStoreRefreshJob(invoiceRoute).trigger();
        assertTrue(hasFile(enaioConfig.getFolderPathStandard().toFile(), fileName) && hasFile(fileStoreConfig.getFileStoreInvoicePath().toFile(), fileName));
    }

    private static boolean hasFile(final File folder, final String prefix) {
        // File.list returns null when the folder cannot be read, and hasFile treats that as no
        // file.
        final String[] names = folder.list((dir, name) -> name.startsWith(prefix));
        return null != names && names.length > 0;
    }

    @Test
    void changedInvoiceIsQueued() {
        final long id = invoice();
        // A newly created invoice is expected to be queued under the INVOICE reference type. The
        // large size keeps it on one page.
        admin().get("/api/v1/erp/queue/?size=100000").then().statusCode(200).body("items.findAll { it.referenceType == 'INVOICE' }.referenceId", hasItem((int) id));
    }
}
