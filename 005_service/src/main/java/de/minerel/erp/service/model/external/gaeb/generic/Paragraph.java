package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import lombok.Data;

/**
 * Maps the GAEB p element; GaebParagraphConverter fills the objects with span strings,
 * TextComplements and lists in document order.
 */
@Data
@XStreamAlias("p")
public class Paragraph {

    /**
     * Entries differ in type, so readers must test each entry's type.
     */
    private List<Object> objects;
}
