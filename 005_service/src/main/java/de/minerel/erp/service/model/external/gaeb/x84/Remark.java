package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.util.List;

/**
 * Sind in einer Kategorie (Leistungsbereich, Position Loser Grundtext,)
 * Anmerkungen enthalten, wird für jede Anmerkung ein Satz angelegt, der als Separator in
 * Eingabeprogrammen eine horizontale Linie ziehen sollte.
 */

@Data
@EqualsAndHashCode(callSuper = true)
@XStreamAlias("Remark")
public class Remark extends WrappedItem {

    /**
     * ID and RNoPart are read from XML attributes of the Remark element; all other fields are read
     * from child elements.
     */
    @XStreamAlias("ID")
    @XStreamAsAttribute
    private String id;

    @XStreamAlias("RNoPart")
    @XStreamAsAttribute
    private String RNoPart;

    @XStreamAlias("Provis")
    private String provisional;

    @XStreamAlias("UPBkdn")
    private String upBkdn;

    @XStreamAlias("Qty")
    private BigDecimal amount;

    @XStreamAlias("QU")
    private String unit;

    /**
     * Unit price, item total and quantity stay BigDecimal, so the parsed decimal values keep their
     * exact scale.
     */
    @XStreamAlias("UP")
    private BigDecimal pricePerUnit;

    @XStreamAlias("IT")
    private BigDecimal priceOverall;

    /**
     * Implicit list: each repeated Description child element becomes one entry, with no wrapping
     * list element.
     */
    @XStreamImplicit(itemFieldName = "Description")
    private List<Description> descriptions;

}
