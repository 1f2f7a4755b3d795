/*
 * List response carrying StagePropagationCommon items through ListCommon, extended with queue
 * figures: the unprocessed count, an estimate in seconds, the next propagation, and lists of
 * recently processed and still unprocessed propagations.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Setter
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class StagePropagationListCommon extends ListCommon<StagePropagationCommon> {

  /**
   * A primitive long, so this field and etaInSec read 0 rather than null when never set.
   */
  private long unprocessedAmount;

  private long etaInSec;

  private String nextPropagation;

  private List<String> recentPropagationsProcessed;

  private List<String> propagationsUnprocessed;

  public StagePropagationListCommon() {
    super();
  }

  public StagePropagationListCommon(final int size, final List<StagePropagationCommon> items) {
    super(size, items);
  }

}
