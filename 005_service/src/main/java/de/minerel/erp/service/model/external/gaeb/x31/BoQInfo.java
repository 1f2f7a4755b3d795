package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * XStream binding for BoQInfo. NoUPComps states how many of the five LblUPComp labels are used.
 * Labels beyond that count may be absent and stay null.
 */
@SuppressWarnings({"DeclarationOrder", "FinalParameters", "JavadocVariable", "MissingJavadocMethod", "PublicMethodNotExposedInInterface", "PublicConstructorInNonPublicClass", "RedundantModifier", "MissingJavadocType"})
@Data
@XStreamAlias(value = "BoQInfo")
public class BoQInfo {

    /**
     * Name of the BoQ
     */
    @XStreamAlias(value = "Name")
    private String name;

    /**
     * Date of the BoQ
     */
    @XStreamAlias(value = "Date")
    @XStreamConverter(NullableLocalDateConverter.class)
    @Nullable
    private LocalDate date;

    /**
     * Label of the BoQ
     */
    @XStreamAlias(value = "LblBoQ")
    private String label;

    /**
     * TODO: Warum ist dies hier?
     */
    @XStreamAlias(value = "OutlCompl")
    private String outlCompl;

    /**
     * Number of unit-price components
     */
    @XStreamAlias(value = "NoUPComps")
    private Integer noUPComps;

    /**
     * Label for first Unit-Price-Component
     * i.e. "Mat.-Preis"
     */
    @XStreamAlias(value = "LblUPComp1")
    private String lblUPComp1;

    /**
     * Label for second Unit-Price-Component
     * i.e. "Lohn"
     */
    @XStreamAlias(value = "LblUPComp2")
    private String lblUPComp2;

    /**
     * Label for third Unit-Price-Component
     * i.e. "Geräte"
     */
    @XStreamAlias(value = "LblUPComp3")
    private String lblUPComp3;

    /**
     * Label for fourth Unit-Price-Component
     * i.e. none
     */
    @XStreamAlias(value = "LblUPComp4")
    private String lblUPComp4;

    /**
     * Label for fifth Unit-Price-Component
     * i.e. none
     */
    @XStreamAlias(value = "LblUPComp5")
    private String lblUPComp5;

    /**
     * Breakdown of the BoQ
     */
    @XStreamImplicit(itemFieldName = "BoQBkdn")
    private List<BoQBkdn> bkdn;
}
