/*
 * Pairs a remarks string with an Iterable of TransposedItem values to form one group.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * With staticName set, Lombok makes the all-args constructor private and exposes it as of(remarks,
 * values) in field order, so reordering the fields changes that parameter order.
 */
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class MeasurementPositionTransposedPrintGroup {

    //<editor-fold defaultstate="collapsed" desc="generated getter">
    public String getRemarks() {
        return this.remarks;
    }

    public Iterable<TransposedItem> getValues() {
        // Returns the stored Iterable itself, not a copy, so changes to the caller's collection
        // show through here.
        return this.values;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="generated setter">

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    public void setValues(final Iterable<TransposedItem> values) {
        this.values = values;
    }
    //</editor-fold>

    private String                   remarks;
    private Iterable<TransposedItem> values;
}
