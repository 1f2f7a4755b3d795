package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * Maps QTakeoff: one quantity takeoff row in REB 23.003 form.
 */
@Data
@XStreamAlias("QTakeoff")
public class QuantityTakeoff {

    @XStreamAlias("Row")
    private String row;
}
