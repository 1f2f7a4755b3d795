/*
 * Maps an OutlineAddText element to the list of its p paragraphs, which sit directly under it
 * rather than inside a container element.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import java.util.List;

import lombok.Data;

@XStreamAlias("OutlineAddText")
@Data
public class OutlineAddText {

  @XStreamImplicit(itemFieldName = "p")
  private List<Paragraph> paragraphs;
}
