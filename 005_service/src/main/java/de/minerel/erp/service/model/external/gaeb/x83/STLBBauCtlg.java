/*
 * Maps the four child elements of an STLBBauCtlg element to string fields, so XStream keeps each
 * text value as written, including VersDate, without parsing it.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@XStreamAlias(value = "STLBBauCtlg")
@SuppressWarnings({"squid:S1171", "squid:S1700"})
@Data
public class STLBBauCtlg {

    @XStreamAlias(value = "CtlgName")
    private String catalogName;

    @XStreamAlias(value = "VersDate")
    private String versDate;

    @XStreamAlias(value = "WCtg")
    private String wctg;

    @XStreamAlias(value = "Group")
    private String group;

}
