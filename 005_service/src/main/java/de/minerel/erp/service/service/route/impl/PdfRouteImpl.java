/*
 * Implements PdfRoute as a Spring service that passes each PDF request to the print service
 * matching the type of its data object and returns that service's bytes unchanged. The compiler
 * picks the overload from the static type of the first argument at the call site. Every parameter
 * carries Lombok's @NonNull, so a null argument throws NullPointerException before any print
 * service is reached. The class holds no state beyond the injected services, and merge hands
 * already generated documents to the PDF helper.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementGroupedPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPreliminaryStandardPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintGrouped;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintPreliminaryStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintTransposed;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementStandardPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementTransposedPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportInfo;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendanceInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipInfo;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.service.route.PdfRoute;
import de.minerel.erp.service.service.service.print.AttendanceReportPrintService;
import de.minerel.erp.service.service.service.print.BadWeatherReportPrintService;
import de.minerel.erp.service.service.service.print.MeasurementGroupedPrintService;
import de.minerel.erp.service.service.service.print.MeasurementPreliminaryStandardPrintService;
import de.minerel.erp.service.service.service.print.MeasurementStandardPrintService;
import de.minerel.erp.service.service.service.print.MeasurementTransposedPrintService;
import de.minerel.erp.service.service.service.print.PDFHelperService;
import de.minerel.erp.service.service.service.print.PayrollMonthAttendancePrintService;
import de.minerel.erp.service.service.service.print.PayrollMonthReportPrintService;
import de.minerel.erp.service.service.service.print.PayrollMonthSlipPrintService;

import java.io.IOException;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Lombok generates one constructor that takes every final field in declaration order, and Spring
 * injects through it. Adding a final field therefore adds a constructor parameter and a bean
 * dependency that must exist in the context.
 */
@Service
@RequiredArgsConstructor
public class PdfRouteImpl implements PdfRoute {

    /**
     * Each injected service is used by exactly one method below, so removing an overload leaves
     * its field as an unused dependency.
     */
    private final AttendanceReportPrintService attendanceReportPrintService;
    private final BadWeatherReportPrintService badWeatherReportPrintService;
    private final PayrollMonthAttendancePrintService payrollMonthAttendancePrintService;
    private final PayrollMonthSlipPrintService payrollMonthSlipPrintService;
    private final PayrollMonthReportPrintService payrollMonthReportPrintService;
    private final MeasurementGroupedPrintService measurementGroupedPrintService;
    private final MeasurementPreliminaryStandardPrintService measurementPreliminaryStandardPrintService;
    private final MeasurementStandardPrintService measurementStandardPrintService;
    private final MeasurementTransposedPrintService measurementTransposedPrintService;
    /**
     * Used only by merge, which combines PDF byte arrays that the generatePDF overloads have
     * already produced.
     */
    private final PDFHelperService pdfHelperService;


    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final MeasurementPrintStandard measurementPrintStandard, @NonNull final MeasurementStandardPrintConfiguration standardPrintConfiguration, @NonNull final EPrintFontSize printFontSize, @NonNull final ConfigurationCompany configurationCompany) {
        return measurementStandardPrintService.generatePDF(measurementPrintStandard, standardPrintConfiguration, printFontSize, configurationCompany);
    }

    /**
     * The grouped variant has its own configuration type, so a standard configuration cannot be
     * passed here by mistake; the compiler rejects the pairing.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final MeasurementPrintGrouped measurementPrintGrouped, @NonNull final MeasurementGroupedPrintConfiguration groupedPrintConfiguration, @NonNull final EPrintFontSize printFontSize, @NonNull final ConfigurationCompany configurationCompany) {
        return measurementGroupedPrintService.generatePDF(measurementPrintGrouped, groupedPrintConfiguration, printFontSize, configurationCompany);
    }

    /**
     * Preliminary standard data goes to a separate service from plain standard data, even though
     * both configurations sit in the same measurement package.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final MeasurementPrintPreliminaryStandard measurementPrintPreliminaryStandard,
                              @NonNull final MeasurementPreliminaryStandardPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        return measurementPreliminaryStandardPrintService.generatePDF(measurementPrintPreliminaryStandard, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * The transposed layout likewise has a dedicated data type, configuration type and service,
     * keeping the four measurement layouts fully separate.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final MeasurementPrintTransposed measurementPrintTransposed, @NonNull final MeasurementTransposedPrintConfiguration printConfiguration, @NonNull final EPrintFontSize printFontSize, @NonNull final ConfigurationCompany configurationCompany) {
        return measurementTransposedPrintService.generatePDF(measurementPrintTransposed, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * The attendance report uses its own configuration type, unlike the payroll month documents
     * further down.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final AttendanceReportInfo attendanceReportInfo, @NonNull final AttendanceReportPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        return attendanceReportPrintService.generatePDF(attendanceReportInfo, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * The three payroll month overloads share PayrollMonthPrintConfiguration, so only the type of
     * the info object decides which payroll print service is called.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final PayrollMonthSlipInfo printInfo, @NonNull final PayrollMonthPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        return payrollMonthSlipPrintService.generatePDF(printInfo, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * Same configuration type as the slip overload; passing a PayrollMonthAttendanceInfo selects
     * this service instead.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final PayrollMonthAttendanceInfo printInfo, @NonNull final PayrollMonthPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        return payrollMonthAttendancePrintService.generatePDF(printInfo, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * The bad weather report keeps its own configuration type, separate from the payroll month
     * documents.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final BadWeatherReportPrintInfo printInfo, @NonNull final BadWeatherReportPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        return badWeatherReportPrintService.generatePDF(printInfo, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * Third overload on PayrollMonthPrintConfiguration; the PayrollMonthReportInfo type routes the
     * request to the report service.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final PayrollMonthReportInfo printInfo, @NonNull final PayrollMonthPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        return payrollMonthReportPrintService.generatePDF(printInfo, printConfiguration, printFontSize, configurationCompany);
    }

    /**
     * The only method here that declares IOException, and any IOException from the helper
     * propagates unchanged to the caller. The pages iterable is handed over as is, so the helper
     * alone decides how it is traversed and in what order the documents are joined.
     */
    @Nonnull
    @Override
    public byte[] merge(@NonNull final String title, @NonNull final String subject, @NonNull final String fullName, @NonNull final Iterable<byte[]> pages) throws IOException {
        return pdfHelperService.merge(title, subject, fullName, pages);
    }

}
