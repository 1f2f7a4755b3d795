/*
 * Maps an Item element whose ID and RNoPart come from XML attributes and whose QtyDeterm child
 * becomes a nested QuantityDetermination.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@XStreamAlias("Item")
@Data
public class Item {

  @XStreamAlias("ID")
  @XStreamAsAttribute
  private String                             id;
  /**
   * The field keeps the XML spelling, so Lombok generates getRNoPart and setRNoPart.
   */
  @XStreamAlias("RNoPart")
  @XStreamAsAttribute
  private String                             RNoPart;
  @XStreamAlias("QtyDeterm")
  private QuantityDetermination quantityDetermination;
}
