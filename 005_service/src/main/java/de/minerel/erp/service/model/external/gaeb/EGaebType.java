package de.minerel.erp.service.model.external.gaeb;

/**
 * Enum containing known GAEB subtypes
 */
public enum EGaebType {

  /**
   * Fallback for files whose subtype matches none of the listed ones.
   */
  UNKNOWN,
  X81,
  X83,
  X84
}
