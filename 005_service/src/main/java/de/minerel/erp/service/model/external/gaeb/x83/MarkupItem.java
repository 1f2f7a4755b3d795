/*
 * Binds a MarkupItem element whose ID, RNoPart and MarkupType come from attributes and whose
 * repeated Description children fill one list. Equals and hashCode also cover the state inherited
 * from WrappedItem.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XStreamAlias("MarkupItem")
public class MarkupItem extends WrappedItem {

  @XStreamAlias("ID")
  @XStreamAsAttribute
  private String id;

  /**
   * The RNoPart attribute binds to the camel-case field rnoPart, so the Lombok accessors are
   * getRnoPart and setRnoPart.
   */
  @XStreamAlias("RNoPart")
  @XStreamAsAttribute
  private String rnoPart;

  @XStreamAlias("MarkupType")
  @XStreamAsAttribute
  private String markupType;

  @XStreamImplicit(itemFieldName = "Description")
  private List<Description> descriptions;

}
