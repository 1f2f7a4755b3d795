/*
 * Binds a CompleteText element: an optional ComplTSB string plus any number of DetailTxt and
 * OutlineText children, each kind collected into its own list with no wrapping element.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias(value = "CompleteText")
public class CompleteText
{
    @XStreamAlias(value = "ComplTSB")
    private String                       complTSB;
    @XStreamImplicit(itemFieldName = "DetailTxt")
    private List<DetailTxt>              detailTxts;
    @XStreamImplicit(itemFieldName = "OutlineText")
    private List<OutlineText>            outlineText;
}
