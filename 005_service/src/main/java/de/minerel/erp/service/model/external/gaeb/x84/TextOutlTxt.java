/*
 * Holds the paragraphs of a TextOutlTxt XML element, mapped by XStream through the annotations
 * below.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import lombok.Data;

import java.util.List;

@Data
@XStreamAlias("TextOutlTxt")
public class TextOutlTxt {

    /**
     * Implicit list: each repeated p child becomes one Paragraph, with no wrapping element.
     */
    @XStreamImplicit(itemFieldName = "p")
    private List<Paragraph> paragraphs;

}
