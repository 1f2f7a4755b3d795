package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * Maps the CTR element of the award: the contractor's address.
 */
@Data
@XStreamAlias("CTR")
public class Contractor {

    /**
     * Stays null if the CTR element has no Address child.
     */
    @XStreamAlias("Address")
    private Address address;
}
