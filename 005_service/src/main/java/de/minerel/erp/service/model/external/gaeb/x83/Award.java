/*
 * Maps an XStream Award element to an object holding its DP value, award info, contractor and bill
 * of quantities, with Lombok generating the accessors.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import lombok.Data;

import java.util.List;

@Data
@XStreamAlias("Award")
public class Award {

    @XStreamAlias("DP")
    private String dp;

    @XStreamAlias("AwardInfo")
    private AwardInfo awardInfo;

    @XStreamAlias("CTR")
    private Contractor contractor;

    @XStreamAlias("BoQ")
    private BoQ boQ;

    /**
     * Implicit, so each AddText element sits directly under Award with no wrapping list element.
     */
    @XStreamImplicit(itemFieldName = "AddText")
    private List<AddText> textList;

}
