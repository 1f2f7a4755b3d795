/*
 * XStream fills this Lombok data bean from a BoQInfo element by element name. Plain children
 * become fields, Totals becomes a nested object, and repeated BoQBkdn children are gathered into
 * one list.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;

@Data
@XStreamAlias("BoQInfo")
public class BoQInfo {
    @XStreamAlias("Name")
    private String name;
    @XStreamAlias("Date")
    @XStreamConverter(NullableLocalDateConverter.class)
    @Nullable
    private LocalDate date;
    /**
     * The field name differs from the element name LblBoQ, so only the alias links the two.
     */
    @XStreamAlias("LblBoQ")
    private String label;


    @XStreamAlias("OutlCompl")
    private String outlCompl;
    /**
     * This is a boxed Integer, so a missing element leaves it null rather than zero.
     */
    @XStreamAlias("NoUPComps")
    private Integer noUPComps;

    @XStreamAlias("LblUPComp1")
    private String lblUPComp1;
    @XStreamAlias("LblUPComp2")
    private String lblUPComp2;
    @XStreamAlias("LblUPComp3")
    private String lblUPComp3;
    @XStreamAlias("LblUPComp4")
    private String lblUPComp4;
    @XStreamAlias("LblUPComp5")
    private String lblUPComp5;

    @XStreamAlias("Totals")
    private Totals totals;

    /**
     * The list is implicit: BoQBkdn elements sit directly under BoQInfo with no wrapper element.
     */
    @XStreamImplicit(itemFieldName = "BoQBkdn")
    private List<BoQBkdn> bkdn;
}
