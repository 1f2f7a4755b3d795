/*
 * JPA entity that stores one text value for a pair of boiler plate key and stage type, mapped to
 * table BOILER_PLATE with an id taken from a database sequence. Both enums are stored by their
 * names, and the value passes through NullStringConverter on its way to and from the column.
 * Equality depends on the persisted id and the class that Hibernate resolves, while the hash code
 * is fixed per class, so an instance keeps the same hash before and after it is saved.
 */
package de.minerel.erp.service.model.jpa.generic;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Entity(name = "BoilerPlateItem")
@Table(name = "BOILER_PLATE")
@Getter
@Setter
@ToString(callSuper = true)
public class BoilerPlate extends EntityBase {

  /**
   * With allocationSize 1, each new row takes its id straight from BOILER_PLATE_SEQ, one value at
   * a time, so the in-memory allocation size matches the sequence step.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "BOILER_PLATE_SEQ")
  @SequenceGenerator(sequenceName = "BOILER_PLATE_SEQ", allocationSize = 1, name = "BOILER_PLATE_SEQ")
  private Long id;

  /**
   * <p>boiler plate item key</p>
   */
  @Column(name = "boiler_plate_key", nullable = false, length = 50)
  @Enumerated(EnumType.STRING)
  private EBoilerPlateKey boilerPlateKey;

  /**
   * <p>stage type</p>
   */
  @Column(name = "stage_type", nullable = false, length = 50)
  @Enumerated(EnumType.STRING)
  private EQStageType stageType;

  /**
   * <p>value</p>
   */
  @Convert(converter = NullStringConverter.class)
  @Column(name = "value", nullable = false, length = 4000)
  private String value;

  // entities are equal only when both are persisted with the same id
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Hibernate.getClass resolves a lazy proxy to the entity class, so a proxy and a loaded
    // instance of the same row can compare equal.
    if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
      return false;
    }
    final BoilerPlate that = (BoilerPlate) o;
    // A transient instance (null id) is equal only to itself, through the reference check above,
    // even when the other object also has a null id.
    return id != null && Objects.equals(id, that.getId());
  }

  @Override
  public int hashCode() {
    // The hash ignores the id, so it does not change when persisting assigns one, and an entity
    // already placed in a HashSet stays findable; in exchange, all instances share one bucket.
    return getClass().hashCode();
  }
}
