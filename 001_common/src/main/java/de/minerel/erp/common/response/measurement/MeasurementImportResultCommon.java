/*
 * Result of importing one uploaded file: the file name, the id of the resulting measurement, and a
 * list of error strings. Lombok's Data generates the accessors, equals, hashCode and toString.
 */
package de.minerel.erp.common.response.measurement;

import java.util.List;

import lombok.Data;

@Data
public class MeasurementImportResultCommon {

    private String multipartFileName;
    private Long          measurementId;
    private List<String>  errors;

    private MeasurementImportResultCommon() {
    }

    private MeasurementImportResultCommon(
            final String multipartFileName,
            final Long measurementId,
            final List<String> errors) {
        this.multipartFileName = multipartFileName;
        this.measurementId = measurementId;
        this.errors = errors;
    }

    /**
     * Passes all three values through unchecked, so null and the caller's own list reference are
     * stored as given.
     */
    public static MeasurementImportResultCommon of(
            final String multipartFileName,
            final Long measurementId,
            final List<String> errors
                                                  ) {
        return new MeasurementImportResultCommon(multipartFileName, measurementId, errors);
    }


}
