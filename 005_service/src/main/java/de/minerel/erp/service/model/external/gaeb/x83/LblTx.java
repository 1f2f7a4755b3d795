/*
 * Maps an LblTx element to the list of its p children, which sit directly under it without a
 * wrapping element and keep document order.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import java.util.List;

import lombok.Data;

@XStreamAlias("LblTx")
@Data
public class LblTx {

  @XStreamImplicit(itemFieldName = "p")
  private List<Paragraph> paragraphs;
}
