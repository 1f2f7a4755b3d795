package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A Totals element directly inside a BoQ body; only its total is kept.
 */
@Data
public class Total {

    /**
     * Stays null if the element has no Total child.
     */
    @XStreamAlias("Total")
    private BigDecimal total;
}
