/*
 * A bill of quantities category read from a BoQCtgy element, carrying its row number part, label
 * text, totals and nested bodies.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import lombok.Data;

import java.util.List;

@Data
@XStreamAlias("BoQCtgy")
public class BoQCtgy {

    /**
     * Read from an attribute on the BoQCtgy tag, not from a child element.
     */
    @XStreamAlias("RNoPart")
    @XStreamAsAttribute
    private String rowNumberPart;

    @XStreamAlias("LblTx")
    private LblTx lblTx;

    @XStreamAlias("Totals")
    private Totals totals;

    /**
     * Each BoQBody repeats directly under the category, which lets bodies and categories alternate
     * level by level.
     */
    @XStreamImplicit(itemFieldName = "BoQBody")
    private List<BoQBody> bodies;

}
