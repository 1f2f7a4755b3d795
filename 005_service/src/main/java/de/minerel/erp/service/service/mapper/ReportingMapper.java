/*
 * Builds chart-style ReportResponse objects from reporting rows. Each row supplies a date-time
 * label, formatted with the German full-date format, and one or two numbers computed by
 * caller-supplied functions. The input is walked once for the labels and once per series, so the
 * Iterable must be re-iterable and yield the same order each time for labels and values to line up
 * by index.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeFormats;
import de.lanneria.common.response.reporting.ReportDatasetCommon;
import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.service.model.internal.dashboard.IReportCountDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.dashboard.ReportDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.reporting.EReportType;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class ReportingMapper {

    /**
     * Builds a single series, and both the report title and the dataset name are the report type's
     * enum name. The last argument is passed as an empty list.
     */
    @Nonnull
    public ReportResponse<String, BigDecimal> map(@NonNull final EReportType reportType,
                                                  @NonNull final Iterable<IReportCountDateBigDecimalBigDecimal> values,
                                                  @NonNull final Function<IReportCountDateBigDecimalBigDecimal, BigDecimal> fn) {


        // Guava's ImmutableList.copyOf throws NullPointerException on a null element, so a null
        // computed value fails the call. A null label fails even earlier, when format is called on
        // it.
        final List<String> labels = ImmutableList.copyOf(Streams.stream(values)
                                                                 .map(IReportCountDateBigDecimalBigDecimal::getLabel)
                                                                 .map(item -> item.format(DateTimeFormats.GERMAN_FULL_DATE))
                                                                 .iterator());

        // The function is applied in a second traversal, so a one-shot Iterable would give an
        // empty value list here.
        final List<BigDecimal> fnValues1 = ImmutableList.copyOf(Streams.stream(values)
                                                                        .map(fn)
                                                                        .iterator());

        return ReportResponse.of(reportType.name(),
                                 labels,
                                 ImmutableList.of(ReportDatasetCommon.of(reportType.name(),
                                                                         fnValues1)),
                                 ImmutableList.of());
    }

    /**
     * Builds two series over the same labels, taken from each row's reference date. Datasets are
     * named label1 and label2 in that order, and the report type name serves only as the title.
     */
    @Nonnull
    public ReportResponse<String, BigDecimal> map(@NonNull final EReportType reportType,
                                                  @NonNull final Iterable<ReportDateBigDecimalBigDecimal> values,
                                                  @NonNull final String label1,
                                                  @NonNull final Function<ReportDateBigDecimalBigDecimal, BigDecimal> fn1,
                                                  @NonNull final String label2,
                                                  @NonNull final Function<ReportDateBigDecimalBigDecimal, BigDecimal> fn2) {

        final List<String> labels = ImmutableList.copyOf(Streams.stream(values)
                                                                 .map(ReportDateBigDecimalBigDecimal::getReferenceDate)
                                                                 .map(item -> item.format(DateTimeFormats.GERMAN_FULL_DATE))
                                                                 .iterator());

        // Each function gets its own full traversal, three passes in all. For rows dated 01.02 and
        // 02.02, the first-series value at index 0 belongs to the 01.02 label.
        final List<BigDecimal> fnValues1 = ImmutableList.copyOf(Streams.stream(values)
                                                                        .map(fn1)
                                                                        .iterator());

        final List<BigDecimal> fnValues2 = ImmutableList.copyOf(Streams.stream(values)
                                                                        .map(fn2)
                                                                        .iterator());

        return ReportResponse.of(reportType.name(),
                                 labels,
                                 ImmutableList.of(
                                         ReportDatasetCommon.of(label1,
                                                                fnValues1),
                                         ReportDatasetCommon.of(label2,
                                                                fnValues2)),
                                 ImmutableList.of());
    }
}
