/*
 * Pairs a bill of quantities' info block with its body, the root of the nested BoQBody and BoQCtgy
 * tree.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@Data
@XStreamAlias("BoQ")
public class BoQ {

    @XStreamAlias("BoQInfo")
    private BoQInfo boQInfo;

    @XStreamAlias("BoQBody")
    private BoQBody boQBody;

}
