/*
 * Value formats that a dashboard table column or cell can be tagged with.
 */
package de.minerel.erp.common.response.dashboard;

public enum ECellType {
  STRING,
  DATE,
  DATE__MONTH_YEAR,
  DATE_TIME,
  LONG,
  DECIMAL,
  CURRENCY,
  PERCENTAGE,
}
