/*
 * Category node of the bill of quantities: it has ID and RNoPart attributes, a label, totals and
 * nested bodies. Because BoQBody holds BoQCtgy lists in turn, categories form a tree.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("BoQCtgy")
public class BoQCtgy {

  @XStreamAlias("ID")
  @XStreamAsAttribute
  private String id;

  @XStreamAlias("RNoPart")
  @XStreamAsAttribute
  private String rowNumberPart;

  @XStreamAlias("LblTx")
  private LblTx lblTx;

  /**
   * Repeated BoQBody elements directly under the category each become one list entry.
   */
  @XStreamImplicit(itemFieldName = "BoQBody")
  private List<BoQBody> bodies;

  @XStreamAlias("Totals")
  private Totals totals;
}
