/*
 * Maps the PrjInfo element, keeping its currency, currency label and AlterBidPerm children as
 * plain strings.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@XStreamAlias("PrjInfo")
@Data
public class ProjectInfo {

  @XStreamAlias("Cur")
  private String currency;

  @XStreamAlias("CurLbl")
  private String currencyLabel;

  @XStreamAlias("AlterBidPerm")
  private String alterBidPerm;
}
