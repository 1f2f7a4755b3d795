package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * Maps PrjInfo; all values are kept as raw strings.
 */
@Data
@XStreamAlias("PrjInfo")
public class ProjectInfo {

    @XStreamAlias("NamePrj")
    private String name;

    @XStreamAlias("LblPrj")
    private String label;

    /**
     * The currency stays a raw code string; no parsing happens here.
     */
    @XStreamAlias("Cur")
    private String currency;

    @XStreamAlias("CurLbl")
    private String currencyLabel;
}
