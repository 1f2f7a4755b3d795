package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps the StLNo (standard description number) element of a description; its content is not read.
 */
@XStreamAlias("StLNo")
public class StLNo {
}
