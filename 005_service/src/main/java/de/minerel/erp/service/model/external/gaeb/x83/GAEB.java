/*
 * Root mapping for a GAEB document: header info, project info and award, each read from a nested
 * element.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@Data
@XStreamAlias("GAEB")
public class GAEB {
    @XStreamAlias("GAEBInfo")
    private GAEBInfo gaebInfo;

    @XStreamAlias("PrjInfo")
    private ProjectInfo projectInfo;

    @XStreamAlias("Award")
    private Award award;


}
