package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps the CTR element of the award; none of its content is read.
 */
@XStreamAlias("CTR")
public class Contractor {
}
