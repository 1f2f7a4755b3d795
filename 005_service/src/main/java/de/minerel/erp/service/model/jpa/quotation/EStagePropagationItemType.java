/*
 * Declares the kinds of change a stage propagation item can carry: add, update or remove, with
 * UNKNOWN as a fallback.
 */
package de.minerel.erp.service.model.jpa.quotation;

public enum EStagePropagationItemType
{
    UNKNOWN,
    ADD,
    UPDATE,
    REMOVE;

}
