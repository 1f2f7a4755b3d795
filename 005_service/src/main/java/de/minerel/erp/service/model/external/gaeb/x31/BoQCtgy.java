/*
 * Maps one BoQ category: ID and RNoPart come from XML attributes, while its BoQBody children are
 * collected into a list, so a category can hold further bodies and therefore subcategories.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@SuppressWarnings({"DeclarationOrder", "FinalParameters", "JavadocVariable", "MissingJavadocMethod", "PublicMethodNotExposedInInterface", "PublicConstructorInNonPublicClass", "RedundantModifier", "MissingJavadocType"})
@Data
@XStreamAlias(value = "BoQCtgy")
public class BoQCtgy {

    /**
     * Match Label --> verbindende Kennzeichnung
     */
    @XStreamAlias(value = "ID")
    @XStreamAsAttribute
    private String id;

    // RNoPart is kept as a String, so its text is stored as written, with no numeric parsing.
    @XStreamAlias(value = "RNoPart")
    @XStreamAsAttribute
    private String rowNumberPart;

    @XStreamImplicit(itemFieldName = "BoQBody")
    private List<BoQBody> bodies;

}
