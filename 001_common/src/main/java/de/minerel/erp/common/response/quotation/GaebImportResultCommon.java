/*
 * Reports one GAEB import outcome: file name, stage id, position ids and error messages, with
 * Lombok accessors.
 */
package de.minerel.erp.common.response.quotation;

import lombok.Data;

import java.util.List;
import java.util.Set;

@Data
public class GaebImportResultCommon {

    private String       multipartFileName;
    private Long         stageId;
    private Set<Long>    positionIds;
    private List<String> errors;

}
