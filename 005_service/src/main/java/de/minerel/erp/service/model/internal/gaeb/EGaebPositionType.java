/*
 * Names the two kinds a GaebPosition can be marked with: ITEM or REMARK.
 */
package de.minerel.erp.service.model.internal.gaeb;

public enum EGaebPositionType {
    ITEM, REMARK
}
