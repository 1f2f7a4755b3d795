/*
 * Maps an OutlTxt element by collecting each TextOutlTxt child straight into a list, in document
 * order, with no enclosing wrapper element.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@XStreamAlias("OutlTxt")
@Data
public class OutlTxt {

  @XStreamImplicit(itemFieldName = "TextOutlTxt")
  private List<TextOutlTxt> textOutlTxts;

}
