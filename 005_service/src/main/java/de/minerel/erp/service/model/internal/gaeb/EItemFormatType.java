/*
 * Three format kinds, LEVEL, POSITION and INDEX, with no fields or methods.
 */
package de.minerel.erp.service.model.internal.gaeb;

public enum EItemFormatType {
    LEVEL,
    POSITION,
    INDEX
}
