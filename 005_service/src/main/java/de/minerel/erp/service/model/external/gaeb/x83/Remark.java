/*
 * Maps a Remark XML element with XStream: ID and RNoPart are read from attributes, the remaining
 * scalar fields from child elements, and repeated Description children into one list.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.util.List;

@XStreamAlias(value = "Remark")
@SuppressWarnings({"squid:S1171", "squid:S1700"})
@Data
@EqualsAndHashCode(callSuper = true)
public class Remark extends WrappedItem {
    @XStreamAlias(value = "ID")
    @XStreamAsAttribute
    private String id;

    @XStreamAlias(value = "RNoPart")
    @XStreamAsAttribute
    private String RNoPart;

    @XStreamAlias(value = "Provis")
    private String provisional;

    @XStreamAlias(value = "UPBkdn")
    private String upBkdn;

    // Qty, UP and IT are BigDecimal, so decimal text keeps its exact digits.
    @XStreamAlias(value = "Qty")
    private BigDecimal amount;

    @XStreamAlias(value = "QU")
    private String unit;

    @XStreamAlias(value = "UP")
    private BigDecimal pricePerUnit;

    @XStreamAlias(value = "IT")
    private BigDecimal priceOverall;

    // Description elements sit directly under Remark with no wrapper element, and each one is
    // added here in document order.
    @XStreamImplicit(itemFieldName = "Description")
    private List<Description> descriptions;

}
