package de.minerel.erp.common.request.quotation;

/**
 * The CU-Request-Object for updating / creating a QEntity<br/>
 */
public class QEntityUpdateRequest extends QEntityModificationRequest {

}
