package de.minerel.erp.service.model.jpa.measurement;

/**
 * Origin of a release order.
 */
public enum EReleaseOrderOrigin {
	/**
	 * Ordinal order may matter if the column is mapped by ordinal, so new values belong at the
	 * end.
	 */
	UNKNOWN,
	PSS,
	PSX

}
