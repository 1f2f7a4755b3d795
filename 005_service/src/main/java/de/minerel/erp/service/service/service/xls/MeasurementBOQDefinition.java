/*
 * Constants for a measurement bill-of-quantities Excel template: its path, the names of its
 * measurement and position sheets, the header text that marks position rows, a start and a maximum
 * position index, and the A1-style addresses of single cells for the company, measurement and
 * stage fields.
 */
package de.minerel.erp.service.service.service.xls;

public interface MeasurementBOQDefinition {

    String BOQ_TEMPLATE_PATH = "/xls/BillOfQuantities_Measurement_XLS_Template.xlsx";

    String BOQ_MEASUREMENT_SHEET_NAME = "Aufmass";

    String BOQ_POSITION_SHEET_NAME = "Positionen";

    String POSITION_HEADER_INDICATOR = "Position";

    int POS_START_INDEX = 19;

    int POS_MAX_INDEX = 600;

    String COMPANY_NAME = "A2";

    String MEASUREMENT__CONSTRUCTION_SITE_CELL = "C6";

    String MEASUREMENT__PRJ_START_CELL = "C10";

    String MEASUREMENT__PRJ_END_CELL = "G10";

    String MEASUREMENT__RELEASE_ORDER_CELL = "C5";

    String MEASUREMENT__REMARKS_CELL="C13";

    String MEASUREMENT__USER__PERSONAL_NUMBER_CELL = "R5";

    String MEASUREMENT__USER__FULL_NAME_CELL = "U5";

    String STAGE__QUOTATION_NUMBER_CELL = "R6";

    String STAGE__VERSION_CELL = "R9";

    String STAGE__STAGE_ALIAS_CELL = "R8";

}
