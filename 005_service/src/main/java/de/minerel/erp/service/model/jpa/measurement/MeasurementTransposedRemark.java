/*
 * JPA entity for rows of MEASUREMENT_TRANSPOSED_REMARK. Each row holds a remark text and a row
 * index and belongs to one Measurement through measurement_id. Lombok generates the accessors and
 * a toString that leaves out the measurement, so printing never reaches the lazy association.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullIntegerConverter;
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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.Hibernate;

@Getter
@Setter
@ToString(callSuper = true, exclude = "measurement")
@Entity(name = "MeasurementTransposedRemark")
@Table(name = "MEASUREMENT_TRANSPOSED_REMARK")
public class MeasurementTransposedRemark extends EntityBase {

    /**
     * Ids come from a database sequence with allocationSize 1, so each new row takes its own
     * sequence call and no ids are preallocated in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEASUREMENT_TRANSPOSED_REM_SEQ")
    @SequenceGenerator(name = "MEASUREMENT_TRANSPOSED_REM_SEQ", sequenceName = "MEASUREMENT_TRANSPOSED_REM_SEQ", allocationSize = 1)
    private Long id;

    /**
     * Lazy many-to-one: the Measurement is loaded on first access, which needs an open persistence
     * context.
     */
    @JoinColumn(name = "measurement_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Measurement measurement;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "remark")
    private String remark;

    @Convert(converter = NullIntegerConverter.class)
    @Column(name = "row_index")
    private Integer rowIndex;

    /**
     * Does not support {@link #measurement} comparison!!
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps lazy proxies, so a proxy and a loaded instance of this entity
        // count as the same class here.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        MeasurementTransposedRemark that = (MeasurementTransposedRemark) o;
        // Equality is by id only, so two unsaved remarks with a null id are never equal unless
        // they are the same object.
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // The hash is the same for every instance of a class and does not change when persisting
        // assigns the id, so a remark stays findable in hash sets across save.
        return getClass().hashCode();
    }

}
