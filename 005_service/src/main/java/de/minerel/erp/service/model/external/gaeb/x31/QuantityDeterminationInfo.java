/*
 * Maps the QtyDetermInfo element: two descriptive texts kept as strings, plus nested Creator and
 * Profiler objects filled from their own child elements.
 */
package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@XStreamAlias("QtyDetermInfo")
@Data
public class QuantityDeterminationInfo {

  @XStreamAlias("MethodDescription")
  private String methodDescription;

  @XStreamAlias("ProjDescr")
  private String projectDescription;

  @XStreamAlias("Creator")
  private Creator creator;

  @XStreamAlias("Profiler")
  private Profiler profiler;
}
