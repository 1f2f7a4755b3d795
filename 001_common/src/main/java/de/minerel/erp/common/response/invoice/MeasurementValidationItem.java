/*
 * Lombok data holder for one finding on a measurement position, with its ids, display numbers, a
 * message and flag strings.
 */
package de.minerel.erp.common.response.invoice;

import lombok.Data;

import java.util.List;

@SuppressWarnings("unused")
@Data
public class MeasurementValidationItem {

    private Long         measurementId;
    private String       measurementNumber;
    private Long         measurementPositionId;
    private String       surrogatePositionNumber;
    private String       message;
    private List<String> flags;
}
