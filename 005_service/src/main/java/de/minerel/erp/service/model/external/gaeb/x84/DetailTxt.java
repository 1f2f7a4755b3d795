/*
 * Binds a DetailTxt element, whose Text and TextComplement children XStream sorts into two
 * separate lists by element name, so the order in which the two kinds alternate is not kept.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Text;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias(value = "DetailTxt")
public class DetailTxt
{
    @XStreamImplicit(itemFieldName = "Text")
    private List<Text>               txts;
    @XStreamImplicit(itemFieldName = "TextComplement")
    private List<TextComplement>     textComplements;
}
