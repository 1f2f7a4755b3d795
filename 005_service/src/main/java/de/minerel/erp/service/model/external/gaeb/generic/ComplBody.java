/*
 * Maps a ComplBody XML element for XStream, gathering its repeated p, span and br children into
 * three separate lists.
 */
package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("ComplBody")
public class ComplBody {

    /**
     * ps.
     */
    @XStreamImplicit(itemFieldName = "p")
    private List<Paragraph> paragraphs;

    /**
     * spans.
     */
    @XStreamImplicit(itemFieldName = "span")
    private List<Span> spans;


    /**
     * br.
     */
    @XStreamImplicit(itemFieldName = "br")
    private List<Break> br;
}
