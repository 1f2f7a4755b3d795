package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The measurement created from one uploaded sheet, with the problems found on the way.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementXlsImportResult {

    String                      multipartFileName;
    MeasurementXlsExtractResult extractResult;
    Measurement                 measurement;
    Quotation                   stage;
    User                        user;
    /**
     * These errors sit beside those of extractResult, which keeps its own list from reading the
     * sheet.
     */
    Iterable<String>            errors;

}
