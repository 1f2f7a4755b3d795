/*
 * Project update request that inherits every field from QStageProjectModificationRequest and adds
 * none.
 */
package de.minerel.erp.common.request.quotation;

public class StageProjectUpdateRequest extends QStageProjectModificationRequest {

}
