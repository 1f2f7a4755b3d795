/*
 * Maps an li element by gathering its span and p children into two separate lists, so the object
 * does not keep how spans and paragraphs were interleaved.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;
import de.minerel.erp.service.model.external.gaeb.generic.Span;

import java.util.List;

import lombok.Data;

@XStreamAlias("li")
@Data
public class ListItem {

  @XStreamImplicit(itemFieldName = "span")
  private List<Span> spans;

  @XStreamImplicit(itemFieldName = "p")
  private List<Paragraph> paragraphs;
}
