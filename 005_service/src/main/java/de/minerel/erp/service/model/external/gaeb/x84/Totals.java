/*
 * Maps a Totals XML element through XStream, reading the net total, VAT and gross total from their
 * child elements as BigDecimal.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

import java.math.BigDecimal;

@Data
@XStreamAlias("Totals")
public class Totals {

    @XStreamAlias("Total")
    private BigDecimal total;

    @XStreamAlias("VAT")
    private BigDecimal vat;

    @XStreamAlias("TotalGross")
    private BigDecimal totalGross;

}
