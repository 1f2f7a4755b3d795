/*
 * Binds one TextComplement XML element via XStream: Kind and markLabel are read from attributes,
 * and repeated ComplCaption, ComplBody and ComplTail children are gathered into three lists;
 * Lombok supplies accessors, equals, hashCode and toString.
 */
package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * The lists are implicit, so their items sit directly under TextComplement without a wrapper
 * element, and a list stays null when no such child appears.
 */
@SuppressWarnings({"DeclarationOrder", "FinalParameters", "JavadocVariable", "MissingJavadocMethod", "PublicMethodNotExposedInInterface", "PublicConstructorInNonPublicClass", "RedundantModifier", "MissingJavadocType"})
@Data
@XStreamAlias(value = "TextComplement")
public class TextComplement {

    /**
     * Kind-of Complement
     */

    @XStreamAlias(value = "Kind")
    @XStreamAsAttribute
    private String kind;

    /**
     * Mark Label, as defined in the current position
     * i.e.: "Attachment1"
     */

    @XStreamAlias(value = "markLabel")
    @XStreamAsAttribute
    private String markLabel;

    /**
     * Complement Caption
     */

    @XStreamImplicit(itemFieldName = "ComplCaption")
    private List<ComplCaption> captions;

    /**
     * Complement Text (Body)
     */

    @XStreamImplicit(itemFieldName = "ComplBody")
    private List<ComplBody> bodies;

    /**
     * Complement Tail
     */

    @XStreamImplicit(itemFieldName = "ComplTail")
    private List<ComplTail> tails;

}
