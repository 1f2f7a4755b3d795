/*
 * XStream bean for a BoQ element whose ID is read from an XML attribute, with info and body child
 * elements.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@Data
@XStreamAlias("BoQ")
public class BoQ {

  @XStreamAlias("ID")
  @XStreamAsAttribute
  private String id;

  @XStreamAlias("BoQInfo")
  private BoQInfo boQInfo;

  @XStreamAlias("BoQBody")
  private BoQBody boQBody;
}
