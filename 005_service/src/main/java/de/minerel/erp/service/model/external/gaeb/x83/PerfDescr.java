/*
 * Binds a PerfDescr element whose ID, PerfNo and PerfLbl are XML attributes and whose Description
 * children form one list in document order. As a WrappedItem subclass, its equals and hashCode
 * also compare inherited state.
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
@XStreamAlias("PerfDescr")
public class PerfDescr extends WrappedItem {

  @XStreamAlias("ID")
  @XStreamAsAttribute
  private String id;

  @XStreamAlias("PerfNo")
  @XStreamAsAttribute
  private String perfNo;

  @XStreamAlias("PerfLbl")
  @XStreamAsAttribute
  private String PerfLbl;

  @XStreamImplicit(itemFieldName = "Description")
  private List<Description> descriptions;

}
