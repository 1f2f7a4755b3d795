/*
 * Fixes the generic PSX page type to workspace entries, giving deserialization a concrete class
 * with a known element type.
 */
package de.minerel.erp.service.model.external.psx;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
public class ExtPsxWorkSpacePageCommon extends ExtPsxPageCommon<ExtPsxWorkSpaceCommon> {

  /**
   * Needed for deserialization.
   */
  public ExtPsxWorkSpacePageCommon() {
    super();
  }

}
