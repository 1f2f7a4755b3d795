/*
 * Exposes a processing queue under /api/v1/erp/queue. GET lists items, limited by size (100 by
 * default), and POST /_trigger/ asks the injected QueueRoute to process the next item. No OpenAPI
 * tag or response annotations are declared here.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.queue.QueueItemListCommon;
import de.minerel.erp.service.service.route.QueueRoute;

import io.swagger.v3.oas.annotations.Operation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/erp/queue")
public class QueueResource
{
    private static final Logger log = LogManager.getLogger(QueueResource.class);

    private final QueueRoute queueRoute;

    @Operation(summary = "Queue List")
    @GetMapping("/")
    public QueueItemListCommon list(@RequestParam(value = "size", defaultValue = "100") final int size)
    {
        return queueRoute.list(size);
    }


    /**
     * Only POST is mapped, so a GET to /_trigger/ does not reach this handler. The response body
     * is the boolean returned by processNextItem.
     */
    @Operation(summary = "Queue Process Next")
    @PostMapping("/_trigger/")
    public boolean trigger()
    {
        return queueRoute.processNextItem();
    }

    public QueueResource(final QueueRoute queueRoute)
    {
        this.queueRoute = queueRoute;
    }

}
