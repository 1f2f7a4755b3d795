package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import lombok.Data;

/**
 * Maps DetailTxt; GaebDetailTextConverter fills the objects with Text and TextComplement entries
 * in document order.
 */
@Data
@XStreamAlias("DetailTxt")
public class DetailTxt {

    /**
     * Entries are Text or TextComplement; readers must test each entry's type.
     */
    private List<Object> objects;
}
