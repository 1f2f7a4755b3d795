/*
 * Maps a GAEB XML BoQInfo element to a Lombok data bean, with each field bound by XStream to the
 * child element named in its alias. Repeated BoQBkdn children are gathered into one list, and the
 * nested Totals element is bound to its own object.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;

@Data
@XStreamAlias(value = "BoQInfo")
public class BoQInfo
{
    @XStreamAlias(value = "Name")
    private String                name;
    /**
     * Read and written through a custom converter instead of the default one, and may be null, so
     * callers must check it before use.
     */
    @XStreamAlias(value = "Date")
    @XStreamConverter(value = NullableLocalDateConverter.class)
    @Nullable
    private LocalDate             date;
    @XStreamAlias(value = "LblBoQ")
    private String                label;
    @XStreamAlias(value = "OutlCompl")
    private String                outlCompl;
    /**
     * Kept as Integer rather than int, so a missing NoUPComps element leaves it null instead of
     * zero.
     */
    @XStreamAlias(value = "NoUPComps")
    private Integer               noUPComps;
    @XStreamAlias(value = "LblUPComp1")
    private String                lblUPComp1;
    @XStreamAlias(value = "LblUPComp2")
    private String                lblUPComp2;
    @XStreamAlias(value = "LblUPComp3")
    private String                lblUPComp3;
    @XStreamAlias(value = "LblUPComp4")
    private String                lblUPComp4;
    @XStreamAlias(value = "LblUPComp5")
    private String                lblUPComp5;
    /**
     * Implicit collection: BoQBkdn elements sit directly under BoQInfo with no wrapper element,
     * and XStream collects them here in document order.
     */
    @XStreamImplicit(itemFieldName = "BoQBkdn")
    private List<BoQBkdn>         bkdn;
    @XStreamAlias(value = "Totals")
    private Totals                totals;
}
