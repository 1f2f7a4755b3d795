/*
 * Declares PDF generation for measurement prints and payroll reports as overloads of generatePDF,
 * each returning bytes. Each overload takes a print model, its matching configuration type, a font
 * size and the company configuration. The compiler picks the overload from the static types of the
 * first two arguments, so a new print type needs its own overload here. merge takes a name, a
 * creator, a producer and several byte arrays and returns one array.
 */
package de.minerel.erp.service.service.route;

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

import java.io.IOException;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface PdfRoute {

    /**
     * The four measurement layouts, standard, grouped, preliminary standard and transposed, each
     * pair their print model with their own configuration class. Mixing the print of one layout
     * with the configuration of another matches no overload and does not compile.
     */
    @Nonnull
    byte[] generatePDF(
            @NonNull final MeasurementPrintStandard print,
            @NonNull final MeasurementStandardPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    @Nonnull
    byte[] generatePDF(
            @NonNull final MeasurementPrintGrouped print,
            @NonNull final MeasurementGroupedPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    byte[] generatePDF(
            @NonNull final MeasurementPrintPreliminaryStandard print,
            @NonNull final MeasurementPreliminaryStandardPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    @Nonnull
    byte[] generatePDF(
            @NonNull final MeasurementPrintTransposed print,
            @NonNull final MeasurementTransposedPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    @Nonnull
    byte[] generatePDF(
            @NonNull final AttendanceReportInfo print,
            @NonNull final AttendanceReportPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    /**
     * The payroll slip, report and attendance overloads share PayrollMonthPrintConfiguration and
     * differ only in the print type. The slip pair is exactly what
     * PayrollMonthRoute.preparePrintSlip returns.
     */
    @Nonnull
    byte[] generatePDF(
            @NonNull final PayrollMonthSlipInfo print,
            @NonNull final PayrollMonthPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    byte[] generatePDF(
            @NonNull final PayrollMonthReportInfo print,
            @NonNull final PayrollMonthPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    byte[] generatePDF(
            @NonNull final PayrollMonthAttendanceInfo print,
            @NonNull final PayrollMonthPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    /**
     * Bad weather reports use their own configuration class rather than the shared payroll one.
     */
    byte[] generatePDF(
            @NonNull final BadWeatherReportPrintInfo print,
            @NonNull final BadWeatherReportPrintConfiguration configuration,
            @NonNull final EPrintFontSize fontSize,
            @NonNull final ConfigurationCompany company
    );

    /**
     * merge is the only method here that declares IOException. Its parts are an Iterable of byte
     * arrays, such as results of generatePDF, passed together with the name, creator and producer
     * Strings.
     */
    @Nonnull
    byte[] merge(
            @NonNull final String name,
            @NonNull final String creator,
            @NonNull final String producer,
            @NonNull final Iterable<byte[]> parts
    ) throws IOException;

}
