package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * Maps one BoQBkdn element: a breakdown level of the position numbers (BoQLevel, Item or Index).
 */
@Data
@XStreamAlias("BoQBkdn")
public class BoQBkdn {

    @XStreamAlias("Type")
    private String type;

    @XStreamAlias("LblBoQBkdn")
    private String lblBoQBkdn;

    /**
     * Integer, not int, so a missing Length element stays null instead of 0.
     */
    @XStreamAlias("Length")
    private Integer length;

    @XStreamAlias("Num")
    private String num;

    @XStreamAlias("Alignment")
    private String alignment;
}
