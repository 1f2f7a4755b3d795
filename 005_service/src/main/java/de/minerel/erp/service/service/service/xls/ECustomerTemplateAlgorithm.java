package de.minerel.erp.service.service.service.xls;

/**
 * The algorithm that defines which strategy is used to handle a XLS worksheet.
 * <p>
 * A strategy must be unique per template therefor this enum holds the details of the supported types.
 * <br>
 * Notice: therefor in your template the properties name must be unique!
 */
public enum ECustomerTemplateAlgorithm {

    /**
     * Each template must map to exactly one of these algorithms.
     */
    UNKNOWN,
    AEB,
    GENERAL

}
