/*
 * Binds a Description element, holding the WICNo value and the CompleteText children that XStream
 * gathers from directly under it.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias(value = "Description")
public class Description
{
    @XStreamAlias(value = "WICNo")
    private String                 wicNo;
    @XStreamImplicit(itemFieldName = "CompleteText")
    private List<CompleteText>     completeTexts;
}
