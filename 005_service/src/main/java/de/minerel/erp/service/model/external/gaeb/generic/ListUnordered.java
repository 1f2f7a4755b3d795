/*
 * Maps a ul XML element for XStream; its li children are collected as ListItem objects from the
 * x83 package.
 */
package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.x83.ListItem;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("ul")
public class ListUnordered {

  /**
   * list items.
   */
  @XStreamImplicit(itemFieldName = "li")
  private List<ListItem> listItems;
}
