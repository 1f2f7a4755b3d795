/*
 * Named dashboard features; HIDE_ASSIGNED_USER_COLUMNS is the only constant.
 */
package de.minerel.erp.common.response.dashboard;

public enum EDashboardFeature {
  HIDE_ASSIGNED_USER_COLUMNS
}
