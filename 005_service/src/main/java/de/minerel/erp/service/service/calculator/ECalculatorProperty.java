/*
 * Flags a Calculator may carry, tested via Calculator.hasProperty.
 */
package de.minerel.erp.service.service.calculator;

public enum ECalculatorProperty {

    STANDARD,
    SYNC,
    POST_UPDATE
}
