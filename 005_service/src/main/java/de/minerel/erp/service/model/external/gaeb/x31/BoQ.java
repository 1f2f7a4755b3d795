/*
 * Binds a BoQ XML element: an optional RefBoQName child's text, any number of BoQBkdn children
 * gathered into one list, and a single BoQBody child that holds the actual content.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * The BoQBkdn list is implicit, so repeated BoQBkdn elements appear directly under BoQ without a
 * wrapper element.
 */
@SuppressWarnings({"DeclarationOrder", "FinalParameters", "JavadocVariable", "MissingJavadocMethod", "PublicMethodNotExposedInInterface", "PublicConstructorInNonPublicClass", "RedundantModifier", "MissingJavadocType"})
@Data
@XStreamAlias(value = "BoQ")
public class BoQ {

    /**
     * Reference to the BoQ-Name
     */
    @XStreamAlias(value = "RefBoQName")
    private String refBoQName;

    /**
     * BoQ- Breakdown
     */
    @XStreamImplicit(itemFieldName = "BoQBkdn")
    private List<BoQBkdn> bkdn;

    /**
     * The Body of this Bill of Quantity. Contains Itemlist
     */
    @XStreamAlias(value = "BoQBody")
    private BoQBody boQBody;


}
