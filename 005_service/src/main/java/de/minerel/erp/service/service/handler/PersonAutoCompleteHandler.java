package de.minerel.erp.service.service.handler;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Both methods take a quotation id and a filter text and return matching person names as strings.
 */
public interface PersonAutoCompleteHandler {

    /**
     * <p>quotationContactPerson.</p>
     *
     * @param quotationId a long
     * @param filterText a {@link String} object
     * @return a {@link List} object
     */
    @Nonnull
    List<String> quotationContactPerson(final long quotationId, @NonNull final String filterText);

    /**
     * <p>personResponsibleAtClientInMeasurementWithQuotation.</p>
     *
     * @param quotationId a long
     * @param filterText a {@link String} object
     * @return a {@link List} object
     */
    @Nonnull
    List<String> personResponsibleAtClientInMeasurementWithQuotation(final long quotationId, @NonNull final String filterText);

}
