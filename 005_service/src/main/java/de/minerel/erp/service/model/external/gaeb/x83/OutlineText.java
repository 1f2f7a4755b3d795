/*
 * Maps an OutlineText element by reading its OutlTxt children, each of which holds TextOutlTxt
 * entries, into a list in document order.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@XStreamAlias("OutlineText")
@Data
public class OutlineText {

  @XStreamImplicit(itemFieldName = "OutlTxt")
  private List<OutlTxt> outlTxts;
}
