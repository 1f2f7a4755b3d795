/*
 * Holds the STLBBauCtlg entries found directly under an STLBBau element, which XStream collects
 * into a single list without a wrapper element.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import lombok.Data;

import java.util.List;

@XStreamAlias("STLBBau")
@SuppressWarnings({"squid:S1171", "squid:S1700"})
@Data
public class STLBBau {

    @XStreamImplicit(itemFieldName = "STLBBauCtlg")
    private List<STLBBauCtlg> stlbBauCtlgList;

}
