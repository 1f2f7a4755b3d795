package de.minerel.erp.common.request.quotation;

/**
 * The CU-Request-Object for updating / creating a QStage-Alias<br/>
 *
 * @see QStageAliasModificationRequest
 */
public class StageAliasUpdateRequest extends QStageAliasModificationRequest {
}
