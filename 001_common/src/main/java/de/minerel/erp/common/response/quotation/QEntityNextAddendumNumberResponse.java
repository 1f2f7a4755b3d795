/*
 * Response holding one available addendum number, built through the static of() factory.
 */
package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class QEntityNextAddendumNumberResponse {

    @Schema(required = true, description = "Available 'Key' for an Addendum (Several Offers with the same Offer Number)")
    private Long availableAddendumNumber;

    private QEntityNextAddendumNumberResponse() {
    }

    private QEntityNextAddendumNumberResponse(final Long availableAddendumNumber) {
        this.availableAddendumNumber = availableAddendumNumber;
    }

    /**
     * of(null) is accepted, since nothing checks the argument.
     */
    public static QEntityNextAddendumNumberResponse of(final Long availableAddendumNumber) {
        return new QEntityNextAddendumNumberResponse(availableAddendumNumber);
    }

}
