/*
 * Maps the GAEBInfo header element of the XML, read or written with XStream, with Lombok's @Data
 * adding accessors, equals, hashCode and toString.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.Data;

@XStreamAlias("GAEBInfo")
@Data
public class GAEBInfo {

  @XStreamAlias("Version")
  private String version;

  @XStreamAlias("VersDate")
  private String versionDate;

  /**
   * Only this date goes through a custom converter and may be null, while the version date stays a
   * raw string.
   */
  @XStreamAlias("Date")
  @XStreamConverter(NullableLocalDateConverter.class)
  @Nullable
  private LocalDate date;

  @XStreamAlias("Time")
  private LocalTime time;

  @XStreamAlias("ProgSystem")
  private String progSystem;

  @XStreamAlias("ProgName")
  private String progName;
}
