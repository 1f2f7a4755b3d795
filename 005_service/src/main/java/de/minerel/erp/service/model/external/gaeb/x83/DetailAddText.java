/*
 * Holds the paragraphs of a DetailAddText element as a list of generic Paragraph objects.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import java.util.List;

import lombok.Data;

@XStreamAlias("DetailAddText")
@Data
public class DetailAddText {
    /**
     * Each p child adds one entry, in document order.
     */
    @XStreamImplicit(itemFieldName = "p")
    private List<Paragraph> paragraphs;
}
