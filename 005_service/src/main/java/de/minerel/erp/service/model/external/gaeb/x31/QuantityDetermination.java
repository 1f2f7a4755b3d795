/*
 * Maps the QtyDeterm element, grouping project info, quantity determination info, the DP string, a
 * BoQ and a QDetermItem, each filled from its child element.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@XStreamAlias("QtyDeterm")
@Data
public class QuantityDetermination {

  @XStreamAlias("PrjInfo")
  private ProjectInfo projectInfo;

  @XStreamAlias("QtyDetermInfo")
  private QuantityDeterminationInfo quantityDeterminationInfo;

  @XStreamAlias("DP")
  private String dp;

  @XStreamAlias("BoQ")
  private BoQ boQ;

  /**
   * A single field rather than a list, so it holds one QDetermItem child.
   */
  @XStreamAlias("QDetermItem")
  private QuantityDeterminationItem quantityDeterminationItem;
}
