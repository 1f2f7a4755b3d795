/*
 * Empty abstract base type that Remark extends; it adds no fields or behaviour.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

@SuppressWarnings("squid:S1610")
public abstract class WrappedItem {

}
