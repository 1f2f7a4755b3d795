/*
 * Holds a BoQ body with an Itemlist child and repeated BoQCtgy children; each category again holds
 * BoQBody elements, so the two classes nest recursively to any depth.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * The category list is implicit, so BoQCtgy elements sit directly inside BoQBody.
 */
@SuppressWarnings({"DeclarationOrder", "FinalParameters", "JavadocVariable", "MissingJavadocMethod", "PublicMethodNotExposedInInterface", "PublicConstructorInNonPublicClass", "RedundantModifier", "MissingJavadocType"})
@Data
@XStreamAlias(value = "BoQBody")
public class BoQBody {

    /**
     * Itemlist
     */
    @XStreamAlias(value = "Itemlist")
    private Itemlist itemlist;

    /**
     * BoQ-Category
     */
    @XStreamImplicit(itemFieldName = "BoQCtgy")
    private List<BoQCtgy> categories;
}
