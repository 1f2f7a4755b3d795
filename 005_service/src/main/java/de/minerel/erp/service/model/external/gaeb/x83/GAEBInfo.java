/*
 * Binds the GAEBInfo header: two version strings, a date and a time, and the ProgSystem and
 * ProgName strings.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.Data;

@Data
@XStreamAlias("GAEBInfo")
public class GAEBInfo {
    @XStreamAlias("Version")
    private String version;

    /**
     * Kept as raw text, so unlike Date it is never parsed into a date type.
     */
    @XStreamAlias("VersDate")
    private String versionDate;

    @XStreamAlias("Date")
    @XStreamConverter(NullableLocalDateConverter.class)
    @Nullable
    private LocalDate date;

    /**
     * No converter is set here, so XStream's default handling for LocalTime applies.
     */
    @XStreamAlias("Time")
    private LocalTime time;

    @XStreamAlias("ProgSystem")
    private String progSystem;

    @XStreamAlias("ProgName")
    private String progName;
}
