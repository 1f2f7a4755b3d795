/*
 * Builds a fixed-width text export of a measurement: one header row, then the item rows from
 * GaebD11Helper, joined by newlines. headerRows fills columns 1–80 from fixed literals plus the
 * construction site and measurement number, and position numbers are rendered in the item rows.
 */
package de.minerel.erp.service.service.service.gaeb;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.measurement.Measurement;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class GaebD11ExportService {

    private static final Logger log = LogManager.getLogger(GaebD11ExportService.class);

    /**
     * Rows are joined without a trailing line break, so a measurement without positions yields
     * just the header row.
     */
    public static final Joiner ROW_JOINER = Joiner.on("\n");

    /**
     * True makes item rows carry the "11" marker plus the grouping and position columns 1–11
     * instead of blanks.
     */
    public static final boolean RENDER_POS_NUMBER_DEFAULT = true;

    public GaebD11ExportService() {
    }

    public @NonNull
    String generateD11(@NonNull final Measurement measurement) {
        final ImmutableList.Builder<String> rowsBuilder = ImmutableList.builder();
        // The header must come first; item rows follow in the helper's sorted order.
        rowsBuilder.addAll(headerRows(measurement));
        rowsBuilder.addAll(GaebD11Helper.itemRows(measurement, RENDER_POS_NUMBER_DEFAULT));
        final ImmutableList<String> rows = rowsBuilder.build();
        return ROW_JOINER.join(rows);
    }

    private @Nonnull
    Iterable<String> headerRows(@NonNull final Measurement measurement) {
        final List<String> parts = Lists.newArrayList();

        parts.add("11"); // data-row type; 1-2
        parts.add("        "); // 3-10
        parts.add("23.003"); // pricelist-number; REB 23.003; 11-16
        parts.add("2009"); // year; 17-20

        // Cutting the site to 40 characters leaves, after the separating space, 10 columns for the
        // measurement number inside the 51-column field.
        final String constructionSite40     = StringUtils.left(measurement.getConstructionSite(), 40);
        final String measurementNumber      = measurement.getMeasurementNumber();
        // rightPad only pads and never truncates, so the 80-column layout holds only while site,
        // space and number together fit 51 characters.
        final String constructionSiteAndNumber = StringUtils.rightPad(constructionSite40 + " " + measurementNumber, 51, ' ');

        parts.add(constructionSiteAndNumber); // 21-71; construction site and measurement number

        parts.add("1122PPPPI"); // 72-80

        final String row = StringUtils.join(parts, "");

        return ImmutableList.of(row);
    }

}
