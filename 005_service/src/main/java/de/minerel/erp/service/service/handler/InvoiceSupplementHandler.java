/*
 * Spring service that handles InvoiceSupplement entities through the shared handler base and adds
 * a bulk lookup that requires every requested id to exist. The update and delete hooks pass the
 * item through unchanged. The lookup loads what the base finds for the ids and compares the loaded
 * ids with the requested set. It then either throws, listing the missing ids, or returns the found
 * items as an immutable list.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;
import de.minerel.erp.service.repository.InvoiceSupplementRepository;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InvoiceSupplementHandler extends BaseHandler<InvoiceSupplement> {

    @Override
    protected Class<InvoiceSupplement> clazz() {
        return InvoiceSupplement.class;
    }

    @Autowired
    public InvoiceSupplementHandler(
            final @NonNull StandardPersistenceHelper standardPersistenceHelper,
            final @NonNull InvoiceSupplementRepository repository) {
        super(standardPersistenceHelper, repository);
    }

    @Nonnull
    @Override
    protected InvoiceSupplement beforeUpdate(final @NonNull InvoiceSupplement item) {
        return item;
    }

    @Nonnull
    @Override
    protected InvoiceSupplement beforeDelete(final @NonNull InvoiceSupplement item) {
        return item;
    }

    @Nonnull
    @Override
    protected InvoiceSupplement afterUpdate(final @NonNull InvoiceSupplement item) {
        return item;
    }

    @Nonnull
    @Override
    protected InvoiceSupplement afterDelete(final @NonNull InvoiceSupplement item) {
        return item;
    }

    public @Nonnull
    Iterable<InvoiceSupplement> byIdsFailing(final @NonNull Iterable<Long> idsRequested) {
        Iterable<InvoiceSupplement> items = allByIds(idsRequested);

        // Indexes the loaded items by id so their ids can be compared as a set; Collectors.toMap
        // throws IllegalStateException if two loaded items share an id.
        Map<Long, InvoiceSupplement> itemsExistingById = Streams.stream(items)
                .collect(Collectors.toMap(InvoiceSupplement::getId, item -> item));
        Set<Long> idsExisting = itemsExistingById.keySet();

        // Duplicate requested ids collapse in the set copy. Example: requesting 1, 2, 2 and 3
        // while only 1 and 3 load gives a missing set of just 2, so the exception names that one
        // id.
        Set<Long> idsMissing = Sets.difference(ImmutableSet.copyOf(idsRequested), idsExisting);
        if (!idsMissing.isEmpty()) {
            String idsMissingMsg = ID_JOINER.join(idsMissing);
            throw ResourceNotFoundException.of(Invoice.class.getSimpleName(), FieldNamesFactory.simpleFieldName(
                    EField.ID), idsMissingMsg);
        }
        // Reached only when no id is missing; the result is an immutable copy, so callers cannot
        // add or remove entries.
        return ImmutableList.copyOf(items);
    }
}
