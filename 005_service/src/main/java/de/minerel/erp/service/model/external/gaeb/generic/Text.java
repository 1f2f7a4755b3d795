package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import lombok.Data;

/**
 * Maps the GAEB Text element; GaebTextConverter fills the objects with span strings, paragraphs,
 * TextComplements and lists in document order.
 */
@Data
@XStreamAlias("Text")
public class Text {

    private List<Object> objects;
}
