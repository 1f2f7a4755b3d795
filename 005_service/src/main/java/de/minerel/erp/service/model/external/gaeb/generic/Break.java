package de.minerel.erp.service.model.external.gaeb.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps the empty GAEB line break element br.
 */
@XStreamAlias("br")
public class Break {
}
