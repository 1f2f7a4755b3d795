package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import lombok.Data;

/**
 * Maps Itemlist; XStreamConfig registers items as implicit collection, so each item sits directly
 * inside it.
 */
@Data
@XStreamAlias("Itemlist")
public class Itemlist {

    /**
     * Entries are WrappedItem here, unlike the Item entries of the X31 list.
     */
    private List<WrappedItem> items;
}
