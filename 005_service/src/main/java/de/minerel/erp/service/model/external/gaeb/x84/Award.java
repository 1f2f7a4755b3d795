/*
 * XStream-mapped data bean for an Award XML element, holding a DP string, award info, contractor,
 * bill of quantities and repeated AddText entries; Lombok generates its accessors.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("Award")
public class Award {

  @XStreamAlias("DP")
  private String dp;

  @XStreamAlias("AwardInfo")
  private AwardInfo awardInfo;

  @XStreamAlias("CTR")
  private Contractor contractor;

  @XStreamAlias("BoQ")
  private BoQ boQ;

  /**
   * AddText elements sit directly under Award with no wrapper, and each one becomes one list
   * entry.
   */
  @XStreamImplicit(itemFieldName = "AddText")
  private List<AddText> textList;
}
