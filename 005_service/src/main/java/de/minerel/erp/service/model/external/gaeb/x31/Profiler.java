package de.minerel.erp.service.model.external.gaeb.x31;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * Maps the Profiler element of the quantity determination info: name and address.
 */
@Data
@XStreamAlias("Profiler")
public class Profiler {

    @XStreamAlias("Name1")
    private String name1;

    @XStreamAlias("Street")
    private String street;

    /**
     * The XML element PCode maps to zipCode; the field name differs from the element.
     */
    @XStreamAlias("PCode")
    private String zipCode;

    @XStreamAlias("City")
    private String city;
}
