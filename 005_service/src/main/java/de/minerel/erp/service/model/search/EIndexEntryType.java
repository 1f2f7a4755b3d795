/*
 * Names seven index entry kinds, from CUSTOMER through USER.
 */
package de.minerel.erp.service.model.search;

public enum EIndexEntryType {

  CUSTOMER,

  ENTITY,

  INVOICE,

  MEASUREMENT,

  STAGE,

  SUB_PROJECT,

  USER
}
