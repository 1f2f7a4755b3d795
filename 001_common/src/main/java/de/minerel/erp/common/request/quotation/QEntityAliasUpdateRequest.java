/*
 * Concrete alias update type inheriting every field from QEntityAliasModificationRequest and
 * adding none.
 */
package de.minerel.erp.common.request.quotation;

public class QEntityAliasUpdateRequest extends QEntityAliasModificationRequest {

}
