/*
 * Declares an enum with no constants, so it has no values.
 */
package de.minerel.erp.service.model.jpa.history.type;

public enum EHistoryItemMessageKey {
    ;
}
