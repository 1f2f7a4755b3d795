package de.minerel.erp.service.model.jpa.quotation;

/**
 * a state or status of the EER2 export
 * <ul>
 *     <li>UNKNOWN - unknown state</li>
 *     <li>NOT_EXPORTED - no export has been created (yet)</li>
 *     <li>EXPORTED - the export has been made</li>
 * </ul>
 */
public enum EER2ExportState
{
    /**
     * Not exported yet.
     */
    UNKNOWN,
    NOT_EXPORTED,
    EXPORTED
}
