/*
 * Root binding for a GAEB document, mapping its GAEBInfo child and its QtyDeterm child to two
 * fields; either field stays null if its element is absent.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@SuppressWarnings({"DeclarationOrder", "FinalParameters", "JavadocVariable", "MissingJavadocMethod", "PublicMethodNotExposedInInterface", "PublicConstructorInNonPublicClass", "RedundantModifier", "MissingJavadocType"})
@Data
@XStreamAlias(value = "GAEB")
public class GAEB {

    @XStreamAlias(value = "GAEBInfo")
    private GAEBInfo gaebInfo;

    @XStreamAlias(value = "QtyDeterm")
    private QuantityDetermination quantityDetermination;

}
