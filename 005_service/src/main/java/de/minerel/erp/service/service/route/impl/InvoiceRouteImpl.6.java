package de.minerel.erp.service.service.route.impl;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.response.invoice.ClosingInvoiceListCommon;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.service.configuration.EnaioConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.invoice.CumulativePrintBucket;
import de.minerel.erp.service.model.internal.invoice.DailySaleOutInvoice;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintInfo;
import de.minerel.erp.service.model.internal.print.payroll.MeasurementCumulativePrintConfiguration;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceOutputBucket;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.invoice.InvoiceCalculators;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.InvoiceMapper;
import de.minerel.erp.service.service.mapper.MeasurementCumulativePrintMapper;
import de.minerel.erp.service.service.route.ER2Route;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.print.MeasurementCumulativePrintService;
import de.minerel.erp.service.service.service.xls.EndOfDayXlsExportService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class InvoiceRouteImpl implements InvoiceRoute {

    static final BigDecimal DEFAULT_FIX_POSITION_VALUE = BigDecimal.valueOf(0.01);
    static final BigDecimal DEFAULT_MAX_VALUE_DIFF = BigDecimal.valueOf(2.0);
    static final Joiner ID_JOINER = Joiner.on(",").skipNulls();
    static final Splitter CLOSING_INVOICE_IDS_SPLITTER = Splitter.on(',').trimResults();

    /**
     * Only accounted and cancelled invoices are pushed to the DMS.
     */
    private static final Set<EInvoiceState> DMS_PUSH__INVOICE_STATES = ImmutableSet.of( //
            EInvoiceState.ACCOUNTED, //
            EInvoiceState.CANCELLED //
    );

    private static final Set<EInvoiceState> STORE_PUSH__INVOICE_STATES = ImmutableSet.of( //
            EInvoiceState.ACCOUNTED, //
            EInvoiceState.CANCELLED //
    );

    /**
     * Invoice types that may close other invoices; closingList returns an empty list for all
     * others.
     */
    static final Set<EInvoiceType> ALLOWED_CLOSING_INVOICE_TYPES = ImmutableSet.of( //
            EInvoiceType.PARTIAL_FINAL_INVOICE, //
            EInvoiceType.FINAL_INVOICE //
    );

    private final EnaioConfig enaioConfig;
    private final DateTimeHelperService dateTimeHelperService;
    private final EntityFactory entityFactory;
    private final MessageService messageService;
    private final InvoiceMapper mapper;
    private final InvoiceHandler handler;
    private final ConfigurationCompanyHandler configurationCompanyHandler;
    private final InvoiceCalculators invoiceCalculators;
    private final MeasurementCumulativePrintMapper measurementCumulativePrintMapper;
    private final MeasurementCumulativePrintService measurementCumulativePrintService;
    private final StageHandler stageHandler;
    private final UserService userService;
    private final EndOfDayXlsExportService endOfDayXlsService;
    private final ER2Route er2Route;

    @Nonnull
    @Override
    @Transactional // returns byte[]
    public Pair<String, byte[]> printAsZIP(@NonNull final Iterable<Long> ids) throws IOException {

        // there may be one or more invoices requested
        this.validateReadAccess();
        // Fails when any requested ID is unknown, so no ZIP is built for a partial selection.
        final Iterable<Invoice> invoices = handler.byIdsFailing(ids);

        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            try (final ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                // Each invoice becomes one ZIP entry named by its print result. ZipOutputStream
                // rejects a second entry with the same name, so file names must be unique across
                // the selection.
                for (final Invoice invoice : invoices) {

                    // what params shall we use for print?
                    final Pair<String, byte[]> printResult = generateInvoiceWithStoredParams(invoice);
                    final String fileName = printResult.getLeft();
                    final byte[] bytes = printResult.getRight();

                    // set fileName as Entry Name
                    final ZipEntry zipEntry = new ZipEntry(fileName);

                    zipOut.putNextEntry(zipEntry);
                    // The entry is closed when the next putNextEntry is called or when the stream
                    // is closed, so no explicit closeEntry is needed.
                    zipOut.write(bytes);
                }
            }

            // we've been writing BINARY
            final byte[] zipBuffer = bos.toByteArray();

            // store metadata
            final User authenticatedUser = userService.authenticatedUser();
            // The print metadata is set only after every invoice was rendered, so a failure while
            // printing leaves the invoices unmarked.
            invoices.forEach(invoice -> {
                invoice.setPrintedByUser(authenticatedUser);
                invoice.setPrintedOn(DateTimeHelper.now());
            });

            // The second argument is false here, while the ER2 export uses the one-argument
            // update.
            handler.update(invoices, false);

            final String dateForFile = dateTimeHelperService.dateForFile();
            final String fileNameZIP = messageService.get(EExportFileName.INVOICES_AS_ZIP,
                                                          dateForFile);

            return Pair.of(fileNameZIP, zipBuffer);
        }
    }

    @Nonnull
    @Override
    @Transactional // save-invoice-metadata
    public Pair<String, byte[]> printAllMeasurements(final long id,
                                                     final boolean optionCumulativePrint,
                                                     final boolean optionCumulativePrintConsiderRemarks) {

        final User authenticatedUser = userService.authenticatedUser();

        // fetch ENTITY
        final Invoice invoice = handler.byIdFailing(id);

        // save metadata about what user triggered the print and when
        invoice.setPrintedByUser(authenticatedUser);
        invoice.setPrintedOn(DateTimeHelper.now());

        // The invoice is saved with its print metadata before the PDF is generated, and the saved
        // instance is used for printing.
        final Invoice invoiceUpdated = updateAndEmitMessage(invoice);

        return printAllMeasurements(invoiceUpdated, optionCumulativePrint, optionCumulativePrintConsiderRemarks);
    }

    private Pair<String, byte[]> printAllMeasurements(@NonNull final Invoice invoice,
                                                      final boolean optionCumulativePrint,
                                                      final boolean optionCumulativePrintConsiderRemarks) {

        final Quotation stage = invoice.getQuotation();

        final Iterable<Quotation> allQuotationsInInvoice;
        // Other quotations sharing the stage's quotation number are loaded only for a cumulative
        // print; otherwise an empty list is passed on.
        if (optionCumulativePrint) {
            allQuotationsInInvoice = stageHandler.allQuotationsByQuotationNumberFailing(stage);
        } else {
            allQuotationsInInvoice = ImmutableList.of();
        }

        final CumulativePrintBucket cumulativePrintBucket =
                this.secondaryInvoices(invoice,
                                       allQuotationsInInvoice,
                                       optionCumulativePrint,
                                       optionCumulativePrintConsiderRemarks);

        // let's see what company we are talking about...
        final ConfigurationCompany configurationCompany = configurationCompanyHandler.getDefaultFailing();

        // print
        final MeasurementCumulativePrintInfo printInfo =
                measurementCumulativePrintMapper.printInfo(configurationCompany,
                                                           invoice,
                                                           cumulativePrintBucket);

        // best defaults
        final MeasurementCumulativePrintConfiguration printConfiguration =
                MeasurementCumulativePrintConfiguration.of(Color.BLACK,
                                                           ImmutableList.of(),
                                                           DateTimeHelper.today());

        // generate
        final byte[] bytes = measurementCumulativePrintService.generatePDF(printInfo,
                                                                           printConfiguration,
                                                                           EPrintFontSize.DEFAULT,
                                                                           configurationCompany);

        // these is enough, no need to print multifile/zip here
        final String invoiceNumber = invoice.getInvoiceNumber();
        final String dateForFile = dateTimeHelperService.dateForFile();
        final String fileName = messageService.get(EExportFileName.INVOICE_MEASUREMENT, dateForFile, invoiceNumber);

        return Pair.of(fileName, bytes);
    }

    @Nonnull
    @Override
    @Transactional
    public InvoiceCommon fixDifference(final long id) {

        this.validateWriteAccess();

        // fetch ENTITY
        final Invoice invoice = handler.byIdFailing(id);

        // assert valid diff
        final BigDecimal totalValueNet = invoice.getTotalValueNet();
        final BigDecimal expectedTotalValueNet = MoreObjects.firstNonNull(invoice.getExpectedPDFValueOverallNet(), totalValueNet);

        final BigDecimal difference = expectedTotalValueNet.subtract(totalValueNet);

        final int diffPrice = difference.abs().compareTo(DEFAULT_MAX_VALUE_DIFF);

        // Limit check on the absolute difference: compareTo ignores scale, so a difference of
        // exactly 2.00 (either sign) is still corrected, and only amounts strictly above 2 EUR are
        // rejected without changing the invoice.
        if( diffPrice > 0) {
            throw new BusinessRuleValidationException(String.format("Differenz > %s EUR, keine Position eingefügt",
                                                                    BigDecimalHelper.asString(DEFAULT_MAX_VALUE_DIFF)),
                                                      ImmutableList.of());
        }

        // A zero difference adds no position, but the invoice is still recalculated and persisted
        // below, so this call is also a plain recalculation.
        if (difference.compareTo(BigDecimal.ZERO) != 0) {
            // create and append one (additional) unit invoice position we can further use for calculation (add or subtract)
            final BigDecimal amountNeeded = difference
                    .divide(DEFAULT_FIX_POSITION_VALUE);

            final InvoicePosition unitInvoicePosition = entityFactory.invoicePosition();
            unitInvoicePosition.setInvoicePositionType(EInvoicePositionType.CUSTOM);
            unitInvoicePosition.setAmount(amountNeeded);
            unitInvoicePosition.setProduct(BigDecimal.ONE);
            unitInvoicePosition.setPositionNumber("KORREKTUR.POS");
            unitInvoicePosition.setShortText("Korrekturposition");
            unitInvoicePosition.setRemarks("");

            unitInvoicePosition.setUnit("Stck");
            // Material price and selling price are both 0.01 with factor 1, so each unit
            // contributes exactly one cent whichever price the calculator uses.
            unitInvoicePosition.setMaterialSellingPricePerUnit(DEFAULT_FIX_POSITION_VALUE);
            unitInvoicePosition.setMaterialFactor(BigDecimal.ONE);
            unitInvoicePosition.setPricePerUnit(DEFAULT_FIX_POSITION_VALUE);

            // append this thing to the invoice BUT prior persist
            if (null == invoice.getInvoicePositions()) {
                invoice.setInvoicePositions(Sets.newHashSet());
            }

            final Set<InvoicePosition> invoicePositions = invoice.getInvoicePositions();
            // The back reference is set before adding, so the position belongs to this invoice
            // when the calculator and the update below see it.
            unitInvoicePosition.setInvoice(invoice);

            // used as object reference only and NOT persisted yet
            invoicePositions.add(unitInvoicePosition);
        }

        // calculate
        final Iterable<Invoice> cumulativeInvoices = this.cumulativeInvoices(invoice);
        // The calculation runs after the correction position is added, so the new totals include
        // it. Cumulative invoices are passed so that totals depending on earlier invoices of the
        // same stage stay consistent.
        invoiceCalculators.standard().calculateAndApply(invoice, cumulativeInvoices, false);

        // persist ENTITY
        final Invoice invoiceUpdated = handler.update(invoice);

        // map
        final Function<Invoice, Boolean> closedInvoiceFN = this.closedInvoiceFN(invoiceUpdated);
        // The mapper receives a check built from the updated entity, so the closed flags match the
        // state just saved.
        return mapper.map(invoiceUpdated, closedInvoiceFN);
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> exportToER2AsZIP(@NonNull final Set<Long> invoiceIdsRequested) throws IOException {

        this.validateReadAccess();

        // pratical information
        final User authenticatedUser = userService.authenticatedUser();

        // let's generate (different files or one zip?)
        // there may be one or more invoices requested
        final Iterable<Invoice> invoices = handler.allByIds(invoiceIdsRequested);

        // but what was found?
        final ImmutableSet<Long> invoiceIdsExisting = Streams
                .stream(invoices)
                .map(Invoice::getId)
                .collect(ImmutableSet.toImmutableSet());

        // were there missing requested ID, if so -> 404
        final Set<Long> invoiceIdsMissing = Sets.difference(ImmutableSet.copyOf(invoiceIdsRequested), invoiceIdsExisting);

        if (!invoiceIdsMissing.isEmpty()) {
            final String idsMissingMsg = ID_JOINER.join(invoiceIdsMissing);

            // 404
            throw ResourceNotFoundException
                    .of(Invoice.class.getSimpleName(),
                        FieldNamesFactory.simpleFieldName(EField.ID),
                        idsMissingMsg);
        }

        // ER2 files are generated before the export metadata is written, so a failure in
        // generation leaves the invoices unmarked.
        final Iterable<ER2InvoiceOutputBucket> invoiceOutputBuckets = er2Route.generate(invoices);

        // store metadata
        invoices.forEach(invoice -> {
            invoice.setEr2ExportedBy(authenticatedUser);
            invoice.setEr2ExportedOn(DateTimeHelper.now());
        });

        // store
        handler.update(invoices);


        final String dateForFile = dateTimeHelperService.dateForFile();

        final String fileNameER2Normal = messageService.get(EExportFileName.INVOICES_AS_ER2_NORMAL,
                                                            dateForFile);

        final String fileNameER2CompanyGroup = messageService.get(EExportFileName.INVOICES_AS_ER2_COMPANY_GROUP,
                                                                  dateForFile);

        final String fileNameER2AsZip = messageService.get(EExportFileName.INVOICES_AS_ZIP_ER2,
                                                           dateForFile);

        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            try (final ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                for (final ER2InvoiceOutputBucket invoiceOutputBucket : invoiceOutputBuckets) {
                    final EER2OutputType outputType = invoiceOutputBucket.getOutputType();
                    final byte[] buffer = invoiceOutputBucket.getBuffer();

                    // Only two entry names exist, NORMAL and everything else; two buckets of the
                    // same output type would repeat a name and fail with a ZipException.
                    final String fileName = outputType == EER2OutputType.NORMAL ? fileNameER2Normal : fileNameER2CompanyGroup;

                    // set fileName as Entry Name
                    final ZipEntry zipEntry = new ZipEntry(fileName);

                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(buffer);
                }
            }

            // we've been writing BINARY
            final byte[] zipBuffer = bos.toByteArray();

            return Pair.of(fileNameER2AsZip, zipBuffer);
        }
    }

    @Nonnull
    @Override
    @Transactional
    public Pair<String, byte[]> exportToXLS(@NonNull final Set<Long> invoiceIds) throws IOException {

        this.validateReadAccess();

        // let's generate some stuff...
        final Iterable<Invoice> invoices = handler.allByIds(invoiceIds);

        final ImmutableList.Builder<Pair<Invoice, BigDecimal>> invoicePairBuilder = ImmutableList.builder();

        // also sum up the closing invoices of every invoice processed
        for (final Invoice invoice : invoices) {

            // A null set of closed invoices counts as empty, so every invoice gets a pair and the
            // second value is never null.
            final Iterable<Invoice> closingInvoices = MoreObjects.firstNonNull(invoice.getClosedInvoices(),
                                                                               ImmutableSet.of());

            if (!Iterables.isEmpty(closingInvoices)) {
                // Sum of the net totals of the invoices this invoice closes, for example 1000.00
                // and 250.50 give 1250.50. A null total on a closed invoice would fail here.
                final BigDecimal totalValueNetClosingInvoices =
                        Streams.stream(closingInvoices)
                               .map(Invoice::getTotalValueNet)
                               .reduce(BigDecimal.ZERO, BigDecimal::add);

                invoicePairBuilder.add(Pair.of(invoice, totalValueNetClosingInvoices));
            } else {
                invoicePairBuilder.add(Pair.of(invoice, BigDecimal.ZERO));
            }
        }

        final Iterable<Pair<Invoice, BigDecimal>> invoicePairs = invoicePairBuilder.build();
        final Iterable<DailySaleOutInvoice> dailySaleOutInvoices = mapper.mapXLS(invoicePairs);

        // The workbook is closed by try-with-resources, which also releases the temporary files a
        // streaming workbook keeps.
        try (final SXSSFWorkbook workbook = endOfDayXlsService.detailXLS(dailySaleOutInvoices,
                                                                         "Tagesabschluss")) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            workbook.write(byteArrayOutputStream);

            final byte[] bytes = byteArrayOutputStream.toByteArray();

            final String dateForFile = dateTimeHelperService.dateForFile();
            final String fileName =
                    messageService.get(EExportFileName.INVOICES_AS_XLSX,
                                       dateForFile);

            return Pair.of(fileName, bytes);
        }
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public ClosingInvoiceListCommon closingList(@NonNull final Long filterStageId,
                                                @NonNull final String currentInvoiceTypeCandidate,
                                                @NonNull final String currentClosingInvoicesIdsCandidate) {

        this.validateReadAccess();

        final EInvoiceType invoiceType = EInvoiceType.lookupFailing(currentInvoiceTypeCandidate);

        // Only partial final and final invoices can close other invoices; any other valid type
        // gets an empty list, while an unknown type name fails in the lookup.
        if (ALLOWED_CLOSING_INVOICE_TYPES.contains(invoiceType)) {
            // Splits the comma separated ID text with every part trimmed, so "1, 2" yields the
            // same IDs as "1,2".
            final Iterable<Long> selectedIds = extractIds(currentClosingInvoicesIdsCandidate,
                                                          CLOSING_INVOICE_IDS_SPLITTER);

            final Iterable<Quotation> quotations =
                    stageHandler.allByIds(ImmutableSet.of(filterStageId));


            // Selected IDs decide which entries are flagged as closed in the result.
            final Function<Invoice, Boolean> closedInvoiceFN = this.closedInvoiceFN(selectedIds);

            // case 1: free closing invoices attached to such stage
            final Iterable<Invoice> availableClosingInvoices = handler.closingInvoices(quotations);

            // case 2: the ones which are already attached (if ID or IDs) can be refetched and added to others
            final Iterable<Invoice> currentSelectedClosingInvoices = !Iterables.isEmpty(selectedIds) ?
                    handler.byIdsFailing(selectedIds) :
                    ImmutableList.of();

            // case 3: THEN MERGE THEM
            final Iterable<Invoice> allClosingInvoices = Iterables.concat(availableClosingInvoices, currentSelectedClosingInvoices);

            return mapper.mapClosingInvoice(allClosingInvoices, closedInvoiceFN);
        }

        return ClosingInvoiceListCommon.empty();
    }

    @Override
    @Transactional // pushToDMS
    public boolean pushToDMS() {

        // only when enaio itself is enabled
        final boolean enaioEnabled = enaioConfig.isEnabled();
        // The DMS push and the company group copy are switched separately, so either can run
        // without the other.
        if (enaioEnabled) {
            // not yet pushed
            final Iterable<Invoice> invoicesNotPushed = handler.notExportedToDMS(DMS_PUSH__INVOICE_STATES,
                                                                                 DMS_PUSH__INVOICE_TYPES,
                                                                                 3);

            for (final Invoice invoice : invoicesNotPushed) {
                this.pushToDMS(invoice);
            }
        }

        // copy for the company group
        final boolean companyGroupCopyEnabled = enaioConfig.isCompanyGroupCopyEnabled();
        if (companyGroupCopyEnabled) {
            // not yet pushed
            final Iterable<Invoice> invoicesNotPushed = handler.notExportedToDMSCompanyGroup(DMS_PUSH__INVOICE_STATES,
                                                                                            DMS_PUSH__INVOICE_TYPES,
                                                                                            3);

            for (final Invoice invoice : invoicesNotPushed) {
                this.pushToDMSCompanyGroup(invoice);
            }
        }

        // The result is true whenever no exception occurs, even if nothing was pushed.
        return true;
    }

    @Override
    @Transactional
    public boolean pushToStore() {

        // not yet pushed
        final Iterable<Invoice> invoicesNotPushed = handler.notExportedToStore(STORE_PUSH__INVOICE_STATES,
                                                                               STORE_PUSH__INVOICE_TYPES,
                                                                               3);

        for (final Invoice invoice : invoicesNotPushed) {
            this.pushToStore(invoice);
        }

        return true;
    }

}
