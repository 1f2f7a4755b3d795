/*
 * One level of a bill of quantities body holding items, totals and categories; each category can
 * hold further bodies, so the tree nests to any depth.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import lombok.Data;

import java.util.List;

@Data
@XStreamAlias("BoQBody")
public class BoQBody {

    /**
     * Implicit with no item name, so these items repeat directly inside BoQBody, while Itemlist
     * items sit inside one wrapper element.
     */
    @XStreamImplicit
    private List<WrappedItem> remarksOnly;

    @XStreamAlias("Itemlist")
    private List<WrappedItem> wrappedItems;

    @XStreamImplicit(itemFieldName = "Totals")
    private List<Total> totals;

    @XStreamImplicit(itemFieldName = "BoQCtgy")
    private List<BoQCtgy> categories;

}
