/*
 * Spring service for InvoiceAttachment entities on BaseHandler, whose update and delete hooks pass
 * items through unchanged. Its one addition fetches attachments for a group of ids and throws when
 * any requested id has no row.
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
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.repository.InvoiceAttachmentRepository;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InvoiceAttachmentHandler extends BaseHandler<InvoiceAttachment> {

    @Autowired
    public InvoiceAttachmentHandler(
            @NonNull final StandardPersistenceHelper standardPersistenceHelper,
            @NonNull final InvoiceAttachmentRepository repository
    ) {
        super(standardPersistenceHelper, repository);
    }

    @Override
    protected Class<InvoiceAttachment> clazz() {
        return InvoiceAttachment.class;
    }

    @Nonnull
    @Override
    protected InvoiceAttachment beforeUpdate(@NonNull final InvoiceAttachment item) {
        return item;
    }

    @Nonnull
    @Override
    protected InvoiceAttachment beforeDelete(@NonNull final InvoiceAttachment item) {
        return item;
    }

    @Nonnull
    @Override
    protected InvoiceAttachment afterUpdate(@NonNull final InvoiceAttachment item) {
        return item;
    }

    @Nonnull
    @Override
    protected InvoiceAttachment afterDelete(@NonNull final InvoiceAttachment item) {
        return item;
    }

    @Nonnull
    public Iterable<InvoiceAttachment> byIdsFailing(@NonNull final Iterable<Long> idsRequested) {
        final Iterable<InvoiceAttachment> items = this.allByIds(idsRequested);
        // Keys the loaded items by id to get the set of ids that exist; Collectors.toMap throws
        // IllegalStateException if two loaded items share an id.
        final Map<Long, InvoiceAttachment> itemsExistingById = Streams.stream(items).collect(Collectors.toMap(InvoiceAttachment::getId, item -> item));
        final Set<Long> idsExisting = itemsExistingById.keySet();

        // Duplicates in the request collapse in the ImmutableSet before the difference. For
        // example, a request of 1, 2, 2 and 5 with rows for 1 and 2 leaves 5 missing and throws.
        final Set<Long> idsMissing = Sets.difference(ImmutableSet.copyOf(idsRequested), idsExisting);
        if (!idsMissing.isEmpty()) {
            // All missing ids are reported together, joined by the inherited ID_JOINER, rather
            // than only the first one found.
            final String idsMissingMsg = ID_JOINER.join(idsMissing);
            throw ResourceNotFoundException.of(Invoice.class.getSimpleName(), FieldNamesFactory.simpleFieldName(EField.ID), idsMissingMsg);
        }

        // The loaded items are copied into an immutable list, so callers cannot modify the result;
        // items is walked a second time here, after the map was built from it.
        return ImmutableList.copyOf(items);
    }
}
