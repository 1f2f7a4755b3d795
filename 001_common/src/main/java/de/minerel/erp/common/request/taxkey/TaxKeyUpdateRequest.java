/*
 * Concrete tax key update payload inheriting all fields and constraints unchanged.
 */
package de.minerel.erp.common.request.taxkey;

public class TaxKeyUpdateRequest extends TaxKeyModificationRequest {

}
