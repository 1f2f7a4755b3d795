/*
 * Fixed lookup table from PSS state names to PSX state names, used when PSS release orders become
 * entries; keys missing from it are handled by the caller.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public interface PsxPssStateMapping {

  Map<String, String> PSS_TO_PSX_STATE_MAPPING =
      ImmutableMap.<String, String>builder()
                  .put("NEU", "NEW")
                  .put("VERSENDET",        "SENT")
                  .put("IN_BEARBEITUNG",   "IN_PROGRESS")
                  .put("ARCHIV",           "ARCHIVED")
                  .put("RBU",           "RBU")
                  .put("FERTIG",           "FINISHED")
                  .put("STORNO",           "CANCELLED")
                      .build();

}
