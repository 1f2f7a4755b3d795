package de.minerel.erp.common.request;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Base of the requests an outside system sends to create or update data through the sync API.
 */
@ToString
@EqualsAndHashCode
public abstract class SyncRequest {
}
