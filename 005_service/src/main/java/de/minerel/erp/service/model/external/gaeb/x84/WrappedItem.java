/*
 * Empty abstract supertype with no members, which Remark extends.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

public abstract class WrappedItem {

}
