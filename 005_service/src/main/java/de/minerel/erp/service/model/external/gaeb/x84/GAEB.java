/*
 * Root of the GAEB XML document, which XStream maps to the GAEB element before descending into its
 * GAEBInfo, PrjInfo and Award children.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
@XStreamAlias(value = "GAEB")
public class GAEB
{
    /**
     * Fixed namespace written as an xmlns attribute on the root element; because the field is
     * final, Lombok gives it a getter but no setter.
     */
    @XStreamAsAttribute
    final String   xmlns         = "http://www.gaeb.de/GAEB_DA_XML/DA84/3.2";
    @XStreamAlias(value = "GAEBInfo")
    private GAEBInfo       gaebInfo;
    @XStreamAlias(value = "PrjInfo")
    private ProjectInfo    projectInfo;
    @XStreamAlias(value = "Award")
    private Award          award;
}
