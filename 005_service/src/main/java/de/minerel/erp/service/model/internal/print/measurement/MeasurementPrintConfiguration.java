/*
 * Extends PrintConfiguration with two optional values, a transfer date and a contractor, both
 * final and read through Lombok getters. The constructor first passes the color, options and print
 * date to the superclass, as Java requires, and then stores the two extra values.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;
import de.minerel.erp.service.model.jpa.user.User;

import java.awt.Color;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public abstract class MeasurementPrintConfiguration extends PrintConfiguration {

    @Nullable
    private final LocalDate transferOfPerilsDate;
    @Nullable
    private final User contractor;

    public MeasurementPrintConfiguration(@NonNull final Color headerBgColor,
                                         @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                         @NonNull final LocalDate printDate,
                                         @Nullable final LocalDate transferOfPerilsDate,
                                         @Nullable final User contractor) {
        super(headerBgColor, booleanPrintOptions, printDate);
        this.transferOfPerilsDate = transferOfPerilsDate;
        this.contractor = contractor;
    }
}
