/*
 * Binds a GAEB X83 Item element through XStream annotations. ID and RNoPart are read as
 * attributes, and Qty, UP and IT are read as BigDecimal child elements. Every Description child
 * goes into one list in document order, and equality also compares the fields inherited from
 * WrappedItem.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XStreamAlias("Item")
public class Item extends WrappedItem {

  @XStreamAlias("ID")
  @XStreamAsAttribute
  private String id;

  @XStreamAlias("RNoPart")
  @XStreamAsAttribute
  private String RNoPart;

  @XStreamAlias("Provis")
  private String provisional;

  @XStreamAlias("UPBkdn")
  private String upBkdn;

  /**
   * The element text must parse as a decimal number, or the XStream conversion of the element
   * fails.
   */
  @XStreamAlias("Qty")
  private BigDecimal amount;

  @XStreamAlias("QU")
  private String unit;

  @XStreamAlias("UP")
  private BigDecimal pricePerUnit;

  @XStreamAlias("IT")
  private BigDecimal priceOverall;

  @XStreamImplicit(itemFieldName = "Description")
  private List<Description> descriptions;
}
