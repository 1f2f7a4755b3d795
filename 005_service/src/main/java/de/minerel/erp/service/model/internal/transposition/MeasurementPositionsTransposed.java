/*
 * Immutable result of a transposition: columns, rows keyed by column id, and remarks with their
 * row indexes, built through of.
 */
package de.minerel.erp.service.model.internal.transposition;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementPositionsTransposed {

    Iterable<Column>                      columns;
    Iterable<Row>                         rows;
    Iterable<MeasurementTransposedRemark> measurementTransposedRemarks;

}
