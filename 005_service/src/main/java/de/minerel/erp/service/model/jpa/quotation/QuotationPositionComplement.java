/*
 * Maps a row of QUOTATION_POSITION_COMPLEMENT: short text parts (kind, label, caption, body)
 * attached to one QuotationPosition. Lombok's @Data supplies accessors, while the hand-written
 * equals and hashCode take the place of Lombok's, so identity rests on the database id and holds
 * across Hibernate proxies.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Type: Entity
 * Description: additional text for a position
 */

@NoArgsConstructor
@Data
@ToString(callSuper = true)
@Entity(name = "QuotationPositionComplement")
@Table(name = "QUOTATION_POSITION_COMPLEMENT")
public class QuotationPositionComplement extends EntityBase {

    /**
     * No allocationSize is set, so the JPA default of 50 applies and ids may be reserved in blocks
     * of 50, unlike the other sequences shown, which use 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "QUOTATION_POSITION_COMPLEMENT_SEQ")
    @SequenceGenerator(
            sequenceName = "QUOTATION_POSITION_COMPLEMENT_SEQ",
            name = "QUOTATION_POSITION_COMPLEMENT_SEQ"
    )
    private Long id;

    /**
     * kind of the complement
     */
    @Column(name = "kind",
            length = 100)
    @Convert(converter = NullStringConverter.class)
    private String kind;

    /**
     * Label text, translateable
     */
    @Column(name = "mark_label",
            length = 100)
    @Convert(converter = NullStringConverter.class)
    private String markLabel;

    /**
     * some summary text
     */
    @Column(name = "caption",
            length = 500)
    @Convert(converter = NullStringConverter.class)
    private String caption;

    /**
     * additional text
     */
    @Column(name = "body",
            length = 1_000)
    @Convert(converter = NullStringConverter.class)
    private String body;

    /**
     * Excluded from toString so printing does not load the lazy position.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "quotation_position_id")
    @ToString.Exclude
    private QuotationPosition quotationPosition;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps proxies, so a proxy and a loaded instance of the same row
        // compare equal. Two unsaved instances with null ids are unequal unless they are the same
        // object.
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            QuotationPositionComplement that = (QuotationPositionComplement) o;
            return id != null && Objects.equals(id, that.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Constant per class, so the hash does not change when persist assigns the id and a stored
        // entity stays findable in a HashSet.
        return Hibernate.getClass(this).hashCode();
    }

}
