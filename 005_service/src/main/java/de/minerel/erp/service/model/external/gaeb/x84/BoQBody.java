/*
 * XStream bean for a BoQ body: loose wrapped items, a wrapped Itemlist, and nested categories.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("BoQBody")
public class BoQBody {

  /**
   * With no item field name, XStream matches child elements by the alias of WrappedItem.
   */
  @XStreamImplicit
  private List<WrappedItem> remarksOnly;

  @XStreamAlias("Itemlist")
  private List<WrappedItem> itemlist;

  @XStreamImplicit(itemFieldName = "BoQCtgy")
  private List<BoQCtgy> categories;
}
