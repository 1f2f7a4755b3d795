/*
 * Plain XStream mapping of four address child elements to strings, filled by element name through
 * the aliases.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * Maps the Address element of the contractor.
 */
@Data
@XStreamAlias("Address")
public class Address {

    @XStreamAlias("Name1")
    private String name1;

    @XStreamAlias("Street")
    private String street;

    /**
     * PCode is read into zipCode.
     */
    @XStreamAlias("PCode")
    private String zipCode;

    @XStreamAlias("City")
    private String city;
}
