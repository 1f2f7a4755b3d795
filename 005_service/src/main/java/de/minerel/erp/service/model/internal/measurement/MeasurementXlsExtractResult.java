/*
 * Immutable result of reading one measurement sheet: the sheet's head fields, its position rows
 * and the errors met while reading, all passed at once to the generated of() factory.
 */
package de.minerel.erp.service.model.internal.measurement;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The head values and position rows read from an uploaded measurement sheet.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementXlsExtractResult {

    String                            quotationNumber;
    @Nullable
    Integer                           stageVersion;
    @Nullable
    Integer                           personalNumber;
    String                            releaseOrder;
    String                            constructionSite;
    LocalDate                         projectExecutionStart;
    LocalDate                         projectExecutionEnd;
    String                            remarks;
    /**
     * Kept as passed and not copied, so later changes to the caller's collection show through
     * here.
     */
    Iterable<MeasurementXLSImportRow> positions;
    Iterable<String>                  errors;

}
