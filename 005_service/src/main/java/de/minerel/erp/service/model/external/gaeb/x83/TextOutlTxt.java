/*
 * Maps a TextOutlTxt element whose p children are read as generic Paragraph objects and gathered,
 * in document order, into one list with no wrapper element.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import lombok.Data;

import java.util.List;

@XStreamAlias("TextOutlTxt")
@SuppressWarnings({"squid:S1171", "squid:S1700"})
@Data
public class TextOutlTxt {

    @XStreamImplicit(itemFieldName = "p")
    private List<Paragraph> paragraphs;

}
