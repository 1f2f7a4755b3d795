/*
 * A mutable bean for one position, with Lombok getters, setters and toString, plus equals and
 * hashCode computed over every field, including l1 to l5.
 */
package de.minerel.erp.service.model.internal.gaeb;

import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Since equals and hashCode cover all mutable fields, changing a position after adding it to a
 * HashSet or using it as a HashMap key makes it unfindable there.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class GaebPosition {

    private boolean structureLvl;
    private Pair<String, String> l1;
    private Pair<String, String> l2;
    private Pair<String, String> l3;
    private Pair<String, String> l4;
    private Pair<String, String> l5;

    @Nullable
    private EGaebPositionType positionType;

    @Nullable
    private String id;

    @Nullable
    private String rno;

    @Nullable
    private String shortText;

    @Nullable
    private String longText;

    @Nullable
    private String unit;

    /**
     * Lombok's setter throws NullPointerException on null here, while the other object fields
     * accept null.
     */
    @NonNull
    private EAlternativePositionType alternativePositionType;

    @Nullable
    private BigDecimal amount;

    @Nullable
    private BigDecimal pricePerUnit;

    @Nullable
    private BigDecimal priceOverall;

    private boolean hasBidderComplement;

    @Nullable
    private String bidderComplement;

}
