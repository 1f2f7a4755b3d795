/*
 * Declares the measurement operations of the service layer: lookups by id, measurement number or
 * reference id, filtered paging, search and exports, create, update and state changes, duplicate
 * and move, delete, printing, file import, validation and two single-field patches. The interface
 * declares no state and no required order of calls. Each export and print returns a Pair of a
 * String and a byte array, except the customer template, which returns a Triple. For the two BoQ
 * exports, the Javadoc names these parts a suggested file name and the file bytes.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.invoice.MeasurementValidationRequest;
import de.minerel.erp.common.request.measurement.MeasurementPatchRequest;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.common.response.invoice.MeasurementValidationResponse;
import de.minerel.erp.common.response.measurement.MeasurementAvailableStatesCommon;
import de.minerel.erp.common.response.measurement.MeasurementCommon;
import de.minerel.erp.common.response.measurement.MeasurementDuplicateCheckResponse;
import de.minerel.erp.common.response.measurement.MeasurementImportResultListCommon;
import de.minerel.erp.common.response.measurement.MeasurementNumberExistsResponse;
import de.minerel.erp.common.response.measurement.MeasurementPageCommon;
import de.minerel.erp.common.response.measurement.MeasurementPatchResponse;
import de.minerel.erp.common.response.measurement.MeasurementSearchResultCommon;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.web.multipart.MultipartFile;

public interface MeasurementRoute {

    @Nonnull
    MeasurementCommon byId(final long id);

    @Nonnull
    MeasurementCommon byMeasurementNumber(@NonNull final String measurementNumber);

    /**
     * Paged listing: page and size select the slice and sortField the order. The nullable project
     * and customer ids and the three dates may be left null. The Boolean flags must be non-null
     * and cover deleted, archived, cancelled and closed measurements. A single state String and an
     * Iterable of states are both taken.
     */
    @Nonnull
    MeasurementPageCommon page(
            final int page,
            final int size,
            @NonNull final String sortField,
            @Nullable final Long projectId,
            @NonNull final String state,
            @NonNull final String searchText,
            @Nullable final Long customerId,
            @Nullable final LocalDate dateFrom,
            @Nullable final LocalDate dateTo,
            @Nullable final LocalDate dateOfDocument,
            @NonNull final Iterable<String> types,
            @NonNull final Iterable<String> states,
            @NonNull final Boolean includeDeleted,
            @NonNull final Boolean includeArchived,
            @NonNull final Boolean includeCancelled,
            @NonNull final Boolean includeClosed
    ) throws IOException;

    /**
     * Takes a different filter set from page: one type instead of a types list, plus stageId,
     * employeeId and includeDrafts. Also, searchText comes before state here while page takes
     * state first; both are Strings, so swapping them at a call site still compiles.
     */
    @Nonnull
    Pair<String, byte[]> exportToXLS(
            final int page,
            final int size,
            @NonNull final String sortField,
            @NonNull final String searchText,
            @NonNull final String state,
            @NonNull final String type,
            @Nullable final Long projectId,
            @Nullable final Long customerId,
            @Nullable final Long stageId,
            @Nullable final Long employeeId,
            @Nullable final LocalDate dateFrom,
            @Nullable final LocalDate dateTo,
            @Nullable final LocalDate dateOfDocument,
            @NonNull final Boolean includeDeleted,
            @NonNull final Boolean includeArchived,
            @NonNull final Boolean includeCancelled,
            @NonNull final Boolean includeClosed,
            @NonNull final Boolean includeDrafts
    ) throws IOException;

    @Nonnull
    Pair<String, byte[]> exportToD11(final long measurementId) throws IOException;

    @Nonnull
    Pair<String, byte[]> exportToX31(final long measurementId) throws IOException;

    /**
     * A lighter lookup than page: only search text, page, limit and one primitive includeInactive
     * flag.
     */
    @Nonnull
    MeasurementSearchResultCommon search(
            final int page,
            final int limit,
            @NonNull final String searchText,
            final boolean includeInactive
    );

    @Nonnull
    MeasurementCommon create(@NonNull final MeasurementUpdateRequest request);

    @Nonnull
    MeasurementCommon update(
            final long id,
            @NonNull final MeasurementUpdateRequest request
    );

    /**
     * State changes exist keyed by measurement number and by id, and both take the target state as
     * a String.
     */
    @Nonnull
    MeasurementCommon updateStateForMeasurementNumber(
            @NonNull final String measurementNumber,
            @NonNull final String state
    );

    @Nonnull
    MeasurementCommon updateStateForId(
            long measurementId,
            @NonNull final String state
    );

    @Nonnull
    MeasurementNumberExistsResponse existsCheck(@NonNull final String measurementNumber);

    MeasurementDuplicateCheckResponse duplicateCheck(
            final long measurementId,
            @Nullable final Long targetProjectId
    );

    /**
     * duplicate and move share one parameter shape that ends in four primitive booleans, so a
     * transposed flag compiles silently. The last flag is appendCopyTag here and appendMoveTag in
     * move.
     */
    @Nonnull
    MeasurementCommon duplicate(
            final long measurementId,
            @Nullable final Long targetProjectId,
            final boolean includeItems,
            final boolean includeAttachments,
            final boolean includeTexts,
            final boolean appendCopyTag
    );

    @Nonnull
    MeasurementCommon move(
            final long measurementId,
            @Nullable final Long targetProjectId,
            final boolean includeItems,
            final boolean includeAttachments,
            final boolean includeTexts,
            final boolean appendMoveTag
    );

    /**
     * delete is overloaded: a String argument selects by measurement number and a long selects by
     * id.
     */
    @Nonnull
    MeasurementCommon delete(@NonNull final String deleteForMeasurementNumber);

    @Nonnull
    MeasurementCommon delete(long measurementId);

    @Nonnull
    MeasurementCommon byReferenceId(@NonNull final String referenceId);

    @Nonnull
    Pair<String, byte[]> csv(
            long measurementId,
            @NonNull
            String csvVersion
    );

    /**
     * Single print: the configuration uuid and font size are Strings, and attachmentSelection maps
     * Strings to Strings. pageFrom and pageTo are primitive ints, so they must always be supplied,
     * while recipientCopyDate and copies may be null. The batch overload below takes only ids,
     * configuration and copies.
     */
    @Nonnull
    Pair<String, byte[]> print(
            final long measurementId,
            @NonNull final String printConfigUuid,
            @NonNull final String fontSize,
            @NonNull final Map<String, String> attachmentSelection,
            @Nullable final LocalDate recipientCopyDate,
            final int pageFrom,
            final int pageTo,
            @Nullable final Long copies
    );

    @Nonnull
    Pair<String, byte[]> print(
            final Iterable<Long> measurementIds,
            @NonNull final String printConfigUuid,
            @Nullable final Long copies
    );

    /**
     * Returns two Strings with the bytes, one String more than the Pair-returning exports.
     */
    @Nonnull
    Triple<String, String, byte[]> exportCustomerTemplate(
            final Iterable<Long> measurementIds
    ) throws IOException;

    /**
     * Takes a release order id as a boxed Long, as PssRoute.handleUpdated does, and reports its
     * outcome only as a boolean.
     */
    boolean handlePssReleaseOrderUpdate(@NonNull final Long releaseOrderId);

    /**
     * Accepts several uploaded Spring MultipartFile objects in one call and returns one result
     * list for them.
     */
    @Nonnull
    MeasurementImportResultListCommon fromFile(@NonNull final MultipartFile[] files);

    @Nonnull
    MeasurementAvailableStatesCommon availableStates(final long id);

    @Nonnull
    MeasurementValidationResponse validate(@NonNull final MeasurementValidationRequest request);

    /**
     * Exports a specific measurement to the cluster35 BoQ Excel format
     *
     * @param measurementId the id of the to be exported measurement
     * @return Returns an exported Excel file as a byte array and a suggested file name
     * @throws IOException If an IO exception occurs during the execution
     */
    @Nonnull
    Pair<String, byte[]> boqXLSCluster35(final long measurementId) throws IOException;

    /**
     * Exports a specific measurement to the subcontractor BoQ Excel format
     *
     * @param measurementId the id of the to be exported measurement
     * @return Returns an exported Excel file as a byte array and a suggested file name
     * @throws IOException If an IO exception occurs during the execution
     */
    @Nonnull
    Pair<String, byte[]> boqXLSSubContractor(final long measurementId) throws IOException;

    /**
     * Both patch methods take the same MeasurementPatchRequest type and return
     * MeasurementPatchResponse, so the method called decides which field is patched, not the
     * request type.
     */
    @Nonnull
    MeasurementPatchResponse patchAccountingMonthPlanned(@NonNull final MeasurementPatchRequest request);

    @Nonnull
    MeasurementPatchResponse patchRemarksInternal(@NonNull final MeasurementPatchRequest request);

}
