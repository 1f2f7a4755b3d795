/*
 * Wraps the QDetermItem element, whose only mapped child, QTakeoff, is read into a
 * QuantityTakeoff.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@XStreamAlias("QDetermItem")
@Data
public class QuantityDeterminationItem {

  @XStreamAlias("QTakeoff")
  private QuantityTakeoff quantityTakeoff;
}
