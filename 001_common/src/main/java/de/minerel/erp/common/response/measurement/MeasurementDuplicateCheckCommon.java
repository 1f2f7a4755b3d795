/*
 * A read-only response for a duplicate check on one measurement. It pairs the measurement id and
 * number with flags for whether a standard or only a partial copy is possible, and two warning
 * hints about another main measurement. It also holds a list of detailed error messages. The
 * validation annotations are metadata: they take effect only when a Bean Validation validator
 * runs, never in the constructor or setters. Subclasses can build instances through the protected
 * path of the seven-argument constructor.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@Schema(description = "Measurement Duplication Check Details")
public class MeasurementDuplicateCheckCommon implements IMeasurementAPIDocumentation {

    /**
     * NotNull here is only checked by a validator; an instance built with the no-argument
     * constructor holds null until set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = MEASUREMENT_ID__DESCRIPTION)
    @NotNull
    private Long id;

    /**
     * When validated, the number must contain a non-whitespace character and be at most 50
     * characters long, so a 51-character number fails.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = MEASUREMENT_NUMBER__DESCRIPTION)
    @Size(max = 50)
    @NotNull
    @NotBlank
    private String measurementNumber;

    /**
     * A boxed Boolean can be null. Unboxing an unset value, for example in an if condition, throws
     * NullPointerException.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Standard Copy is possible")
    @NotNull
    private Boolean standardPossible;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Only partial is possible, due to Quotation Changes")
    @NotNull
    private Boolean partialPossible;

    /**
     * Both hint flags are informational; nothing in this class links them to standardPossible or
     * partialPossible.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Hint to show warning before copying, if there is another main measurement")
    @NotNull
    private Boolean anotherMainMeasurementWithSamePssRO;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Hint to show warning before copying, if there is another main measurement in validated or later state")
    @NotNull
    private Boolean anotherMainMeasurementWithInvalidStateStateWithSamePssRO;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "detail Error Messages")
    @NotNull
    private List<String> errorMessages;

    /**
     * Leaves every field null, including errorMessages.
     */
    public MeasurementDuplicateCheckCommon() {
    }

    /**
     * Four Boolean parameters sit next to each other, so swapping two arguments still compiles and
     * silently sets the wrong flags; keep call sites in this exact order.
     */
    public MeasurementDuplicateCheckCommon(final Long id, final String measurementNumber, final Boolean standardPossible, final Boolean partialPossible, final Boolean anotherMainMeasurementWithSamePssRO, final Boolean anotherMainMeasurementWithInvalidStateStateWithSamePssRO, final List<String> errorMessages) {
        this.id = id;
        this.measurementNumber = measurementNumber;
        this.standardPossible = standardPossible;
        this.partialPossible = partialPossible;
        this.anotherMainMeasurementWithSamePssRO = anotherMainMeasurementWithSamePssRO;
        this.anotherMainMeasurementWithInvalidStateStateWithSamePssRO = anotherMainMeasurementWithInvalidStateStateWithSamePssRO;
        this.errorMessages = errorMessages;
    }

    public Long getId() {return id;}

    public String getMeasurementNumber() {return measurementNumber;}

    public Boolean getStandardPossible() {return standardPossible;}

    public Boolean getPartialPossible() {return partialPossible;}

    public Boolean getAnotherMainMeasurementWithSamePssRO() {return anotherMainMeasurementWithSamePssRO;}

    public Boolean getAnotherMainMeasurementWithInvalidStateStateWithSamePssRO() {return anotherMainMeasurementWithInvalidStateStateWithSamePssRO;}

    public List<String> getErrorMessages() {return errorMessages;}

    public void setId(final Long id) {this.id = id;}

    public void setMeasurementNumber(final String measurementNumber) {this.measurementNumber = measurementNumber;}

    public void setStandardPossible(final Boolean standardPossible) {this.standardPossible = standardPossible;}

    public void setPartialPossible(final Boolean partialPossible) {this.partialPossible = partialPossible;}

    public void setAnotherMainMeasurementWithSamePssRO(final Boolean anotherMainMeasurementWithSamePssRO) {this.anotherMainMeasurementWithSamePssRO = anotherMainMeasurementWithSamePssRO;}

    public void setAnotherMainMeasurementWithInvalidStateStateWithSamePssRO(final Boolean anotherMainMeasurementWithInvalidStateStateWithSamePssRO) {this.anotherMainMeasurementWithInvalidStateStateWithSamePssRO = anotherMainMeasurementWithInvalidStateStateWithSamePssRO;}

    /**
     * Stores the given list reference without copying it.
     */
    public void setErrorMessages(final List<String> errorMessages) {this.errorMessages = errorMessages;}
}
