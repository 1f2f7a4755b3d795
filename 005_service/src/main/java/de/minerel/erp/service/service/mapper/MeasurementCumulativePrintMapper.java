/*
 * Turns one primary invoice plus the invoices in a CumulativePrintBucket into a
 * MeasurementCumulativePrintInfo for printing. printInfo copies header, sender and recipient
 * fields, then hands the primary invoice followed by the cumulative invoices to printGroups.
 * printGroups gathers their measurement positions under string keys from key and builds one group
 * per key. printRows then builds each group's rows in one of two ways: standardPrintRow gives one
 * row per position, and cumulativePrintRows gives one row per measurement number. The applyString
 * and applyBigDecimal helpers copy a getter into a setter, and applyString trims the value and
 * turns null into "".
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.internal.invoice.CumulativePrintBucket;
import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintGroup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintInfo;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintRow;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static de.minerel.erp.service.helper.BigDecimalHelper.anyZero;
import static java.math.BigDecimal.ZERO;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

@Log4j2
@Service
public class MeasurementCumulativePrintMapper {

    /**
     * Header data comes only from the primary invoice and its quotation; the cumulative invoices
     * add only measurement positions to the groups.
     */
    @Nonnull
    public MeasurementCumulativePrintInfo printInfo(@NonNull final ConfigurationCompany sender,
                                                    @NonNull final Invoice primaryInvoice,
                                                    @NonNull final CumulativePrintBucket cumulativePrintBucket) {

        final Quotation quotation = primaryInvoice.getQuotation();
        final Iterable<Invoice> cumulativeInvoices = cumulativePrintBucket.getCumulativeInvoices();

        final MeasurementCumulativePrintInfo printInfo = new MeasurementCumulativePrintInfo();

        printInfo.setCumulativePrint(cumulativePrintBucket.isOptionCumulativePrint());


        // The currency is fixed to the currency of the German locale, which is the euro, whatever
        // the invoices hold.
        printInfo.setCurrency(Currency.getInstance(Locale.GERMANY));

        printInfo.setInvoiceName(trimToEmpty(primaryInvoice.getInvoiceName()));
        printInfo.setInvoiceNumber(trimToEmpty(primaryInvoice.getInvoiceNumber()));


        // Quotation fields are filled only when a quotation is linked; otherwise those fields keep
        // whatever a new MeasurementCumulativePrintInfo starts with.
        if (null != quotation) {
            printInfo.setQuotationNumber(trimToEmpty(quotation.getQuotationNumber()));
            printInfo.setContactPerson(trimToEmpty(quotation.getContactPersonOld()));
            // setOrderDate is called again below with the invoice's order date, and that later
            // call runs after this one.
            printInfo.setOrderDate(quotation.getOrderDate());
            printInfo.setOrderDescription(trimToEmpty(quotation.getOrderDescription()));
            printInfo.setCustomerNumber(trimToEmpty(quotation.getFinanceDebtorAccountNumber()));
        }


        final User primaryResponsibleUser = primaryInvoice.getPrimaryResponsibleUser();
        if (null != primaryResponsibleUser) {
            printInfo.setPrimaryResponsibleUserId(primaryResponsibleUser.getId());
            printInfo.setPrimaryResponsibleUserFullName(trimToEmpty(primaryResponsibleUser.getFullName()));
        }
        printInfo.setCostCenter(trimToEmpty(primaryInvoice.getCostCenter()));
        // A missing invoice type falls back to EInvoiceType.UNKNOWN, so the print info never gets
        // a null type from here.
        final EInvoiceType invoiceType = (EInvoiceType) MoreObjects.firstNonNull(primaryInvoice.getInvoiceType(), EInvoiceType.UNKNOWN);
        printInfo.setInvoiceType(invoiceType);
        printInfo.setInvoiceTypeComment(trimToEmpty(primaryInvoice.getInvoiceTypeComment()));
        printInfo.setInvoiceDate(primaryInvoice.getInvoiceDate());
        printInfo.setAccountingDate(primaryInvoice.getPostingDate());
        printInfo.setOrderNumber(trimToEmpty(primaryInvoice.getOrderNumber()));
        printInfo.setOrderDate(primaryInvoice.getOrderDate());
        printInfo.setVoucherNumber(trimToEmpty(primaryInvoice.getVoucherNumber()));
        printInfo.setCreditVoucherNumber(trimToEmpty(primaryInvoice.getCreditVoucherNumber()));
        printInfo.setConstructionSite(trimToEmpty(primaryInvoice.getConstructionSite()));
        printInfo.setProjectExecutionStartDate(primaryInvoice.getProjectExecutionStartDate());
        printInfo.setProjectExecutionEndDate(primaryInvoice.getProjectExecutionEndDate());


        final CompanyPrintInfo senderCompanyInfo = sender(sender);
        printInfo.setSenderPrintInfo(senderCompanyInfo);

        final CompanyPrintInfo recipient = recipient(primaryInvoice);
        printInfo.setRecipientPrintInfo(recipient);

        // The primary invoice is always first, so its positions are added to the multimap before
        // those of the cumulative invoices and keep that order within each key. Guava's builder
        // throws NullPointerException if the bucket yields a null invoice.
        final ImmutableList<Invoice> allInvoices = ImmutableList.<Invoice>builder()
                .add(primaryInvoice)
                .addAll(cumulativeInvoices)
                .build();

        // The bucket's two options are passed on: the first picks cumulative or standard rows, and
        // the second decides whether remarks split positions into separate groups.
        final List<MeasurementCumulativePrintGroup> printGroups = printGroups(allInvoices,
                                                                              cumulativePrintBucket.isOptionCumulativePrint(),
                                                                              cumulativePrintBucket.isOptionCumulativePrintConsiderRemarks());

        printInfo.setMeasurementCumulativePrintGroups(printGroups);

        // Measurement numbers are taken only from the primary invoice's invoice measurements; a
        // null set is read as empty, which gives an empty list.
        final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(primaryInvoice.getInvoiceMeasurements(), ImmutableSet.of());

        final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);

        final List<String> measurementNumbers = Streams.stream(measurements)
                .map(Measurement::getMeasurementNumber)
                .collect(toImmutableList());

        printInfo.setMeasurementNumbers(measurementNumbers);


        return printInfo;
    }

    /**
     * Sort key that orders first by surrogate position number and then by measurement number, both
     * compared case-insensitively by StringUtils.compareIgnoreCase, which places null before any
     * non-null value.
     */
    @Data
    @AllArgsConstructor(staticName = "of")
    private static class Key implements Comparable<Key> {

        private String measurementNumber;
        private String surrogatePositionNumber;

        @Override
        public int compareTo(@Nonnull final MeasurementCumulativePrintMapper.Key that) {
            final String thisSPN = getSurrogatePositionNumber();
            final String thatSPN = that.getSurrogatePositionNumber();

            // Measurement numbers are compared only when the surrogate position numbers tie. For
            // example, ("M2","01.001") sorts before ("M1","01.002").
            final int cmp = StringUtils.compareIgnoreCase(thisSPN, thatSPN);

            if (cmp == 0) {

                final String thisMNR = getMeasurementNumber();
                final String thatMNR = that.getMeasurementNumber();

                return StringUtils.compareIgnoreCase(thisMNR, thatMNR);

            }

            return cmp;

        }

    }

    /**
     * Walks every invoice position of every invoice and keeps only those with a measurement
     * position whose measurement is set. It then builds one group for each key, in sorted key
     * order.
     */
    @Nonnull
    private List<MeasurementCumulativePrintGroup> printGroups(@NonNull final Iterable<Invoice> allInvoices,
                                                              final boolean isCumulativePrint,
                                                              final boolean considerRemarks) {

        // ArrayListMultimap keeps duplicate values. A measurement position reached through two
        // invoice positions is therefore counted twice in the sums below.
        final Multimap<String, MeasurementPosition> measurementPositionsByKey = ArrayListMultimap.create();

        for (final Invoice invoice : allInvoices) {

            // A null position set is read as empty, so an invoice without positions adds nothing.
            final Set<InvoicePosition> invoicePositions = MoreObjects.firstNonNull(invoice.getInvoicePositions(), ImmutableSet.of());

            for (final InvoicePosition invoicePosition : invoicePositions) {

                final MeasurementPosition measurementPosition = invoicePosition.getMeasurementPosition();

                if (null != measurementPosition) {

                    final Measurement measurement = measurementPosition.getMeasurement();

                    if (null != measurement) {

                        final String key = key(measurementPosition, considerRemarks);

                        measurementPositionsByKey.put(key, measurementPosition);

                    }

                }
            }
        }

        // The keys are copied through a TreeSet, so groups come out in case-sensitive natural
        // String order. Remark text in the keys is already lowercased.
        final Set<String> allKeys = ImmutableSet.<String>copyOf(Sets.newTreeSet(measurementPositionsByKey.keySet()));
        final ImmutableList.Builder<MeasurementCumulativePrintGroup> printGroupBuilder = ImmutableList.builder();

        for (final String key : allKeys) {

            final Collection<MeasurementPosition> measurementPositions = measurementPositionsByKey.get(key);

            // Null results of FN_JUMBO_PROD are dropped before summing, and an empty group sums to
            // ZERO. For example, products 3.5, null and 1.5 give 5.0.
            final BigDecimal product = measurementPositions.stream()
                    .map(MeasurementHelper.FN_JUMBO_PROD)
                    .filter(Objects::nonNull)
                    .reduce(ZERO, BigDecimal::add);

            // Groups for which anyZero(product) holds are left out entirely, and the same summed
            // product is passed down to printRows.
            if (!anyZero(product)) {

                final List<MeasurementCumulativePrintRow> printRows = printRows(measurementPositions, isCumulativePrint, product);

                final MeasurementCumulativePrintGroup invoicePositionPrintGroup = MeasurementCumulativePrintGroup.of(key, product, printRows);

                printGroupBuilder.add(invoicePositionPrintGroup);

            }

        }

        return printGroupBuilder.build();

    }

    /**
     * The key is the surrogate position number, optionally followed by the lowercased remark, so
     * positions that share both end up in the same group.
     */
    @Nonnull
    private String key(@NonNull final MeasurementPosition measurementPosition, final boolean considerRemarks) {

        final EPositionType positionType = measurementPosition.getPositionType();

        final String spn;

        // dereference the internal jumbo position reference
        if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType || EPositionType.JUMBO_INTERNAL_TYPE_B == positionType) {
            // Both internal jumbo types group under the jumbo position's surrogate position
            // number, which is used untrimmed. All other types use their own trimmed number.
            spn = measurementPosition.getJumboPositionSurrogatePositionNumber();
        } else {
            spn = StringUtils.trimToEmpty(measurementPosition.getSurrogatePositionNumber());
        }

        // With considerRemarks off, the remark part is empty, so positions that differ only in
        // remarks fall into one group.
        final String remark = considerRemarks
                ? StringUtils.trimToEmpty(StringUtils.lowerCase(measurementPosition.getRemarks()))
                : "";

        // The three arguments go through the varargs overload, which joins them with no separator
        // and treats null as empty. For example, "01.002" and "" give "01.002_", and "01.002" with
        // "extra" gives "01.002extra_".
        return StringUtils.join(spn, remark, '_');

    }

    /**
     * Returns an empty list when anyZero(product) holds. Otherwise it picks one row per position
     * or one row per measurement number, depending on isCumulativePrint.
     */
    @Nonnull
    private List<MeasurementCumulativePrintRow> printRows(@NonNull final Iterable<MeasurementPosition> measurementPositions,
                                                          final boolean isCumulativePrint,
                                                          @NonNull final BigDecimal product) {

        final ImmutableList.Builder<MeasurementCumulativePrintRow> printRowsBuilder = ImmutableList.builder();

        if (!anyZero(product)) {


            if (!isCumulativePrint) {

                // The index grows for every position, including skipped ones. For products 2, 0
                // and 4, the rows get indices 0 and 2.
                int i = 0;

                for (final MeasurementPosition measurementPosition : measurementPositions) {

                    standardPrintRow(i++, measurementPosition)
                            .ifPresent(printRowsBuilder::add);

                }


            } else {

                printRowsBuilder.addAll(cumulativePrintRows(measurementPositions, product));

            }

        }

        return printRowsBuilder.build();

    }

    /**
     * Returns empty when anyZero holds for the position's own product or when it has no
     * measurement. This check uses getProduct, not FN_JUMBO_PROD as the group sum does.
     */
    @Nonnull
    private Optional<MeasurementCumulativePrintRow> standardPrintRow(final int index,
                                                                     @NonNull final MeasurementPosition measurementPosition) {

        if (!anyZero(measurementPosition.getProduct())) {

            final Measurement measurement = measurementPosition.getMeasurement();

            if (null != measurement) {

                final MeasurementCumulativePrintRow printRow = new MeasurementCumulativePrintRow();

                printRow.setIndex(index);

                printRow.setMeasurementNumber(measurement.getMeasurementNumber());


                final EPositionType positionType = measurementPosition.getPositionType();

                // For this jumbo type, the aggregated price serves as both amount and product, the
                // three factors are set to null, and number, unit and text come from the jumbo
                // position.
                if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) {

                    final BigDecimal priceAggregated = measurementPosition.getPriceAggregated();

                    applyBigDecimal(() -> priceAggregated, printRow::setAmount);
                    applyBigDecimal(() -> priceAggregated, printRow::setProduct);

                    applyBigDecimal(() -> null, printRow::setFactor1);
                    applyBigDecimal(() -> null, printRow::setFactor2);
                    applyBigDecimal(() -> null, printRow::setFactor3);

                    applyString(measurementPosition::getJumboPositionSurrogatePositionNumber, printRow::setSurrogatePositionNumber);
                    applyString(measurementPosition::getJumboPositionUnit, printRow::setUnit);
                    applyString(measurementPosition::getJumboPositionShortText, printRow::setShortText);

                } else if (EPositionType.JUMBO_INTERNAL_TYPE_B == positionType) {

                    applyString(measurementPosition::getJumboPositionSurrogatePositionNumber, printRow::setSurrogatePositionNumber);
                    applyBigDecimal(measurementPosition::getAmount, printRow::setAmount);
                    applyBigDecimal(measurementPosition::getFactor1, printRow::setFactor1);
                    applyBigDecimal(measurementPosition::getFactor2, printRow::setFactor2);
                    applyBigDecimal(measurementPosition::getFactor3, printRow::setFactor3);
                    applyBigDecimal(measurementPosition::getProduct, printRow::setProduct);
                    applyString(measurementPosition::getUnit, printRow::setUnit);
                    applyString(measurementPosition::getShortText, printRow::setShortText);

                } else {

                    applyString(measurementPosition::getSurrogatePositionNumber, printRow::setSurrogatePositionNumber);
                    applyBigDecimal(measurementPosition::getAmount, printRow::setAmount);
                    applyBigDecimal(measurementPosition::getFactor1, printRow::setFactor1);
                    applyBigDecimal(measurementPosition::getFactor2, printRow::setFactor2);
                    applyBigDecimal(measurementPosition::getFactor3, printRow::setFactor3);
                    applyBigDecimal(measurementPosition::getProduct, printRow::setProduct);
                    applyString(measurementPosition::getUnit, printRow::setUnit);
                    applyString(measurementPosition::getShortText, printRow::setShortText);

                }

                // Remarks are copied for every type. Like all strings passed through applyString,
                // they are trimmed and null becomes "".
                applyString(measurementPosition::getRemarks, printRow::setRemarks);

                return Optional.of(printRow);

            }

        }

        return Optional.empty();

    }

    /**
     * Builds one row per distinct measurement number, and returns an empty list when
     * anyZero(product) holds or there are no positions.
     */
    @Nonnull
    private Iterable<MeasurementCumulativePrintRow> cumulativePrintRows(@NonNull final Iterable<MeasurementPosition> measurementPositions,
                                                                        @NonNull final BigDecimal product) {

        if (!anyZero(product)) {

            final ImmutableList.Builder<MeasurementCumulativePrintRow> measurementCumulativePrintRowBuilder = ImmutableList.builder();

            // The key function reads the measurement without a null check. printGroups only passes
            // positions whose measurement is set.
            final Multimap<String, BigDecimal> amountPerMNR = MapsHelper.map(measurementPositions,
                                                                             (item) -> item.getMeasurement().getMeasurementNumber(),
                                                                             MeasurementHelper.FN_JUMBO_PROD);

            // ImmutableSortedSet orders the measurement numbers in natural String order and throws
            // NullPointerException on a null number.
            final Set<String> measurementNumbersSorted = ImmutableSortedSet.copyOf(amountPerMNR.keySet());

            // The iterator is advanced only once, so every row below reads its texts from the
            // first position in the group. That position need not carry the first sorted
            // measurement number.
            final Iterator<MeasurementPosition> iterator = measurementPositions.iterator();

            if (iterator.hasNext()) {

                MeasurementPosition measurementPosition = iterator.next();

                int i = 0;

                boolean first = true;

                for (final String measurementNumber : measurementNumbersSorted) {

                    // Each row's product is the sum of the values collected under its measurement
                    // number. Amount and factors are never set on cumulative rows. For example, if
                    // M2 holds 3 and 1 and M1 holds 2, the rows are M1 with 2 at index 0 and M2
                    // with 4 at index 1.
                    final BigDecimal amount = amountPerMNR.get(measurementNumber)
                            .stream()
                            .reduce(ZERO, BigDecimal::add);

                    final MeasurementCumulativePrintRow printRow = new MeasurementCumulativePrintRow();

                    printRow.setIndex(i++);

                    printRow.setMeasurementNumber(measurementNumber);
                    printRow.setProduct(amount);

                    // Only the first row carries the surrogate position number, unit and short
                    // text, chosen by the first position's type in the same way as in
                    // standardPrintRow.
                    if (first) {

                        final EPositionType positionType = measurementPosition.getPositionType();

                        if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) {

                            applyString(measurementPosition::getJumboPositionSurrogatePositionNumber, printRow::setSurrogatePositionNumber);
                            applyString(measurementPosition::getJumboPositionUnit, printRow::setUnit);
                            applyString(measurementPosition::getJumboPositionShortText, printRow::setShortText);

                        } else if (EPositionType.JUMBO_INTERNAL_TYPE_B == positionType) {

                            applyString(measurementPosition::getJumboPositionSurrogatePositionNumber, printRow::setSurrogatePositionNumber);
                            applyString(measurementPosition::getUnit, printRow::setUnit);
                            applyString(measurementPosition::getShortText, printRow::setShortText);

                        } else {

                            applyString(measurementPosition::getSurrogatePositionNumber, printRow::setSurrogatePositionNumber);
                            applyString(measurementPosition::getUnit, printRow::setUnit);
                            applyString(measurementPosition::getShortText, printRow::setShortText);

                        }

                        applyString(measurementPosition::getRemarks, printRow::setRemarks);

                    } else {

                        printRow.setSurrogatePositionNumber("");
                        printRow.setUnit("");
                        printRow.setShortText("");
                        applyString(measurementPosition::getRemarks, printRow::setRemarks);

                    }

                    measurementCumulativePrintRowBuilder.add(printRow);

                    first = false;

                }
            }

            return measurementCumulativePrintRowBuilder.build();

        }

        return ImmutableList.of();

    }

    /**
     * Maps the configured company onto the customer fields of CompanyPrintInfo, with each string
     * trimmed and null turned into "".
     */
    @Nonnull
    private CompanyPrintInfo sender(@NonNull final ConfigurationCompany configurationCompany) {

        final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();

        applyString(configurationCompany::getCompanyName1, companyPrintInfo::setCustomerName1);
        applyString(configurationCompany::getCompanyName2, companyPrintInfo::setCustomerName2);

        applyString(configurationCompany::getCompanyStreet, companyPrintInfo::setCustomerStreet);
        applyString(configurationCompany::getCompanyStreetNo, companyPrintInfo::setCustomerStreetNo);
        applyString(configurationCompany::getCompanyCity, companyPrintInfo::setCustomerCity);
        applyString(configurationCompany::getCompanyZipCode, companyPrintInfo::setCustomerZipCode);
        applyString(configurationCompany::getCompanyEmail, companyPrintInfo::setCustomerEmail);
        return companyPrintInfo;

    }

    /**
     * The invoice's own address becomes the recipient, with the address suffix in the second name
     * line. No street number or email is set.
     */
    @Nonnull
    private CompanyPrintInfo recipient(@NonNull final Invoice invoice) {

        final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();

        applyString(invoice::getInvoiceName, companyPrintInfo::setCustomerName1);
        applyString(invoice::getInvoiceAddressSuffix, companyPrintInfo::setCustomerName2);
        applyString(invoice::getInvoiceStreet, companyPrintInfo::setCustomerStreet);
        applyString(invoice::getInvoiceCity, companyPrintInfo::setCustomerCity);
        applyString(invoice::getInvoiceZip, companyPrintInfo::setCustomerZipCode);
        return companyPrintInfo;

    }

    /**
     * Reads the supplier once and always passes a trimmed, non-null string to the consumer.
     */
    private void applyString(@NonNull final Supplier<String> supplier, @NonNull final Consumer<String> consumer) {

        consumer.accept(StringUtils.trimToEmpty(supplier.get()));

    }

    /**
     * Passes the value unchanged, including null, which is how the internal jumbo row type that
     * uses the aggregated price sets its factors to null.
     */
    private void applyBigDecimal(@NonNull final Supplier<BigDecimal> supplier, @NonNull final Consumer<BigDecimal> consumer) {

        consumer.accept(supplier.get());

    }

}
