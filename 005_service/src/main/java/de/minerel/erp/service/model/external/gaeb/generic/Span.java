package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import lombok.Data;

/**
 * Maps the GAEB span element: its text is the content, style is an attribute.
 */
@Data
@XStreamAlias("span")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = {"content"})
public class Span {

    @XStreamAsAttribute
    private String style;

    // Named in the converter's strings, so it takes the element text; renaming this field needs
    // that entry changed too.
    private String content;
}
