/*
 * Binds a CompleteText element: one ComplTSB string, plus any number of DetailTxt and OutlineText
 * children, with each kind gathered into its own list.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("CompleteText")
public class CompleteText {

    @XStreamAlias("ComplTSB")
    private String complTSB;

    @XStreamImplicit(itemFieldName = "DetailTxt")
    private List<DetailTxt> detailTxts;

    @XStreamImplicit(itemFieldName = "OutlineText")
    private List<OutlineText> outlineText;
}
