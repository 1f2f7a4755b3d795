/*
 * Spring delivers each InvoiceChangeMessage to onApplicationEvent, which appends an UPDATED queue
 * item of reference type INVOICE, keyed by the changed invoice's id, through QueueService.
 */
package de.minerel.erp.service.service.consumer;

import de.minerel.erp.service.model.internal.eventbus.InvoiceChangeMessage;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.service.handler.QueueService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class InvoiceChangeMessageConsumer
        implements ApplicationListener<InvoiceChangeMessage> {

    public final QueueService queueService;

    @Override
    public void onApplicationEvent(@NonNull final InvoiceChangeMessage invoiceChangeMessage)
    {
        // The message must carry an invoice; a null entity fails at getId() with a
        // NullPointerException, and nothing is queued.
        final Invoice entity = invoiceChangeMessage.getEntity();
        final Long id = entity.getId();
        this.queueService.append(EQueueItemType.UPDATED, EReferenceType.INVOICE, id);
    }

}
