/*
 * Serves PssReleaseOrder entities through BaseHandler, built with an
 * InternalAuthPersistenceHelper, and provides a filtered, paged search plus lookups by PSS id and
 * reference id. The search builds a list of JPA Specifications from the optional quotation's two
 * numbers and from the filter text. It ANDs them together and passes the result to
 * repository.findAll with a PageRequest. Each "Failing" lookup calls its "NotFailing" Optional
 * variant and turns an empty result into a ResourceNotFoundException. All four lifecycle overrides
 * return their argument unchanged.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.repository.PssReleaseOrderRepository;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.primitives.Longs.tryParse;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.repository.PssReleaseOrderRepository.pssIdMatches;
import static de.minerel.erp.service.repository.PssReleaseOrderRepository.textMatches;
import static java.lang.Long.MIN_VALUE;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNumeric;
import static org.apache.commons.lang3.StringUtils.left;
import static org.apache.commons.lang3.StringUtils.length;

/**
 * <p>PssHandler class.</p>
 */
@Service
public class PssHandler
    extends BaseHandler<PssReleaseOrder> {

    /**
     * Kept with its concrete type for findByPssId, findByReferenceId and findAll with a
     * Specification.
     */
    private final PssReleaseOrderRepository repository;

    /**
     * <p>Constructor for PssHandler.</p>
     *
     * @param persistenceHelper a {@link InternalAuthPersistenceHelper} object
     * @param repository a {@link PssReleaseOrderRepository} object
     */
    @Autowired
    public PssHandler(final InternalAuthPersistenceHelper persistenceHelper, final PssReleaseOrderRepository repository) {
        // Uses InternalAuthPersistenceHelper instead of the StandardPersistenceHelper that the
        // project and payroll handlers use.
        super(persistenceHelper, repository);
        this.repository = repository;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<PssReleaseOrder> clazz() {
        return PssReleaseOrder.class;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PssReleaseOrder beforeUpdate(@NonNull final PssReleaseOrder item) {
        return item;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PssReleaseOrder beforeDelete(@NonNull final PssReleaseOrder item) {
        return item;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PssReleaseOrder afterUpdate(@NonNull final PssReleaseOrder item) {
        return item;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PssReleaseOrder afterDelete(@NonNull final PssReleaseOrder item) {
        return item;
    }

    /**
     * <p>pssReleaseOrders.</p>
     *
     * @param stage a {@link Quotation} object
     * @param filterText a {@link String} object
     * @param page a int
     * @param size a int
     * @return a {@link Page} object
     */
    @Nonnull
    public Page<PssReleaseOrder> pssReleaseOrders(@Nullable final Quotation stage,
                                                  @NonNull final String filterText,
                                                  final int page,
                                                  final int size) {
        // A null stage leaves both numbers as empty strings, and the isNotBlank checks below then
        // drop them, so no stage-number restriction is built.
        final String quotationNumber = (null != stage)
            ? stage.getQuotationNumber()
            : "";
        final String stageNumber = (null != stage)
            ? stage.getQNumber()
            : "";

        // A set builder removes duplicates: if the quotation number and the QNumber are equal,
        // only one entry is kept.
        final ImmutableSet.Builder<String> stageNumbersBuilder = ImmutableSet.builder();

        if (isNotBlank(quotationNumber)) {
            stageNumbersBuilder.add(quotationNumber);
        }

        if (isNotBlank(stageNumber)) {
            stageNumbersBuilder.add(stageNumber);
        }

        final Iterable<String> stageNumbersForSelection = stageNumbersBuilder.build();
        // Only the first 250 characters of the filter are used. Shorter text is kept as it is.
        final String filterTextCleaned = left(filterText,
            250);

        // Spring's PageRequest.of rejects a negative page or a size below 1 with
        // IllegalArgumentException.
        final PageRequest pageRequest = PageRequest.of(page,
            size);

        final ImmutableList.Builder<Specification<PssReleaseOrder>> allSpecsBuilder = ImmutableList.builder();

        Optional<Specification<PssReleaseOrder>> byStageNumberSpec;

        // by some given stage numbers
        byStageNumberSpec = PssReleaseOrderRepository.quotationNumberIn(stageNumbersForSelection);
        // The stage-number spec is added only when quotationNumberIn returns one.
        byStageNumberSpec.ifPresent(allSpecsBuilder::add);

        if (isNotBlank(filterTextCleaned)) {

            // check for pss id matching
            if (isNumeric(filterTextCleaned) && length(filterTextCleaned) <= 19) {

                // A 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, makes
                // tryParse return null. Long.MIN_VALUE is then used as the PSS id candidate.
                final Long pssIdCandidate = firstNonNull(tryParse(filterTextCleaned),
                    MIN_VALUE);
                // Numeric text matches either the text fields or the PSS id, combined with OR, so
                // a number can find a record by id or by its text.
                allSpecsBuilder.add(textMatches(filterTextCleaned)
                    .or(pssIdMatches(pssIdCandidate)));
            } else {
                // Non-numeric text is matched against the text spec only.
                allSpecsBuilder.add(textMatches(filterTextCleaned));
            }
        }

        final ImmutableList<Specification<PssReleaseOrder>> allSpecs = allSpecsBuilder.build();
        // When no spec was added, i.e. no stage numbers and a blank filter text, reduce is empty
        // and null is passed on, which where() treats as no restriction.
        final Specification<PssReleaseOrder> reduce = allSpecs.stream()
            .reduce(Specification::and)
            .orElse(null);

        // All collected specs are joined with AND, so the stage-number spec and the text spec must
        // both hold when both are present.
        return this.repository.findAll(Specification.where(reduce),
            pageRequest);
    }

    /**
     * <p>byPssReleaseOrderIdNotFailing.</p>
     *
     * @param pssReleaseOrderId a {@link Long} object
     * @return a {@link Optional} object
     */
    @Nonnull
    public Optional<PssReleaseOrder> byPssReleaseOrderIdNotFailing(@NonNull final Long pssReleaseOrderId) {
        // The argument is compared with the PSS id column, not the entity's primary key.
        return this.repository.findByPssId(pssReleaseOrderId);
    }

    /**
     * <p>byExternalPssReleaseOrderIdFailing.</p>
     *
     * @param pssReleaseOrderId a {@link Long} object
     * @return a {@link PssReleaseOrder} object
     */
    @Nonnull
    public PssReleaseOrder byExternalPssReleaseOrderIdFailing(@NonNull final Long pssReleaseOrderId) {
        // Delegates to the Optional lookup, so both methods use the same query.
        final Optional<PssReleaseOrder> byExternalPssReleaseOrderId = this.byPssReleaseOrderIdNotFailing(pssReleaseOrderId);

        if (byExternalPssReleaseOrderId.isEmpty()) {
            // The exception names the entity class, the PSS_RELEASE_ORDER_EXTERNAL_ID field and
            // the id that was searched for.
            throw ResourceNotFoundException.of(PssReleaseOrder.class.getSimpleName(),
                simpleFieldName(EField.PSS_RELEASE_ORDER_EXTERNAL_ID),
                Long.toString(pssReleaseOrderId));
        } else {
            return byExternalPssReleaseOrderId.get();
        }
    }

    /**
     * <p>byReferenceIdFailing.</p>
     *
     * @param referenceId a {@link String} object
     * @return a {@link PssReleaseOrder} object
     */
    @Nonnull
    public PssReleaseOrder byReferenceIdFailing(@NonNull final String referenceId) {
        // Same pattern as the PSS id lookup, but keyed by reference id.
        final Optional<PssReleaseOrder> byId = this.byReferenceIdNotFailing(referenceId);

        if (byId.isEmpty()) {
            // Reports the REFERENCE_ID field together with the reference id string that was not
            // found.
            throw ResourceNotFoundException.of(PssReleaseOrder.class.getSimpleName(),
                simpleFieldName(EField.REFERENCE_ID),
                referenceId);
        } else {
            return byId.get();
        }
    }

    /**
     * <p>byReferenceIdNotFailing.</p>
     *
     * @param referenceId a {@link String} object
     * @return a {@link Optional} object
     */
    @Nonnull
    public Optional<PssReleaseOrder> byReferenceIdNotFailing(@NonNull final String referenceId) {
        // Returns an Optional, so callers who can handle a missing order use this method instead
        // of the failing one.
        return this.repository.findByReferenceId(referenceId);
    }
}
