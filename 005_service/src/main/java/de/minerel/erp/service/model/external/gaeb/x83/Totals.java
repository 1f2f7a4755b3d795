/*
 * Maps the Total, VAT and TotalGross children of a Totals element to BigDecimal fields, stored as
 * read with no arithmetic between them.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

import java.math.BigDecimal;

@XStreamAlias(value = "Totals")
@SuppressWarnings({"squid:S1171", "squid:S1700"})
@Data
public class Totals {

    @XStreamAlias(value = "Total")
    private BigDecimal total;

    @XStreamAlias(value = "VAT")
    private BigDecimal vat;

    @XStreamAlias(value = "TotalGross")
    private BigDecimal totalGross;
}
