/*
 * Description texts for invoice-related API fields, as interface constants. They are implicitly
 * public static final compile-time constants, so implementing classes can use them in annotation
 * attributes.
 */
package de.minerel.erp.common.response.measurement;

public interface IInvoiceAPIDocumentation {

    /**
     * Both deprecated entries name their replacement field, stageId or qentityNumber, in the text.
     */
    String QUOTATION_ID__description = "DEPRECATED - use stageId, Quotation Id";
    String QUOTATION_NUMBER__description = "DEPRECATED - use qentityNumber, Quotation Number";

    String STAGE_ID__description = "Stage Id of the Measurement";
    String STAGE_NUMBER__description = "Stage qentityNumber of the Measurement";
    String STAGE_ALIAS__description = "Stage Alias of the Measurement";

    String MEASUREMENT_ID__description = "The database Id for this Entity";

    String MEASUREMENT_NUMBER__description = "Measurement Number (Text)";

    String TEXT__description = "The text to be shown";

}
