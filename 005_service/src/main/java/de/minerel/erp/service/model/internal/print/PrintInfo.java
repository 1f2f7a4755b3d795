/*
 * Empty abstract base class with no state or behaviour of its own.
 */
package de.minerel.erp.service.model.internal.print;

@SuppressWarnings("WeakerAccess")
public abstract class PrintInfo {

}
