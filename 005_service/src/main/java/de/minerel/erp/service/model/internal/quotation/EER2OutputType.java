/*
 * Two output variants, NORMAL and COMPANY_GROUP, for an invoice output bucket.
 */
package de.minerel.erp.service.model.internal.quotation;

public enum EER2OutputType {
    NORMAL,
    COMPANY_GROUP
}
