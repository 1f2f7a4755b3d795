/*
 * Binds a Description element: a WICNo string, nested STLBBau and StLNo objects, and repeated
 * CompleteText children.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("Description")
public class Description {
    @XStreamAlias("WICNo")
    private String wicNo;

    @XStreamAlias("STLBBau")
    private STLBBau stlbBau;

    @XStreamAlias("StLNo")
    private StLNo stLNo;

    /**
     * The children appear unwrapped, and each CompleteText adds one list entry.
     */
    @XStreamImplicit(itemFieldName = "CompleteText")
    private List<CompleteText> completeTexts;


}
