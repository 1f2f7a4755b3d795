/*
 * JPA entity for an entry in a dictionary table, holding a name, a description, an optional
 * sequence number and a hidden flag, and tied to an entity class and, optionally, to the id of a
 * row of that class. The entity class is stored by its enum name, and entityId may be null, which
 * leaves an entry attached only to a class. Ids come from the DICTIONARY_ITEM_SEQ sequence.
 * Equality and hashing follow the same rule as the other generic entities: equal only when the
 * Hibernate-resolved classes match and the id is set and the same, with a hash that is constant
 * per class.
 */
package de.minerel.erp.service.model.jpa.generic;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import jakarta.persistence.Column;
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

@Entity(name = "DictionaryItem")
@Table(name = "DICTIONARY_ITEM")
@Getter
@Setter
@ToString(callSuper = true)
public class DictionaryItem extends EntityBase {

  /**
   * allocationSize 1 makes every insert fetch its id from DICTIONARY_ITEM_SEQ, so the ids match
   * the sequence values one for one.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DICTIONARY_ITEM_SEQ")
  @SequenceGenerator(sequenceName = "DICTIONARY_ITEM_SEQ", allocationSize = 1, name = "DICTIONARY_ITEM_SEQ")
  private Long id;

  /**
   * <p>ID of the correspondent entity</p>
   */
  @Column(name = "entity_id")
  private Long entityId;

  /**
   * <p>Class of the correspondent entity</p>
   */
  @Column(name = "entity_class", nullable = false, length = 50)
  @Enumerated(EnumType.STRING)
  private EEntityClass entityClass;

  /**
   * <p>name</p>
   */
  @Column(name = "name", nullable = false, length = 250)
  private String name;

  /**
   * <p>description</p>
   */
  @Column(name = "description", nullable = false, length = 250)
  private String description;

  /**
   * <p>sequential number</p>
   */
  @Column(name = "sequential_number")
  private Integer sequentialNumber;

  /**
   * <p>flag hidden</p>
   */
  @Column(name = "flag_hidden")
  private Boolean flagHidden;

  // entities are equal only when both are persisted with the same id
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Comparing Hibernate-resolved classes instead of getClass() lets a lazy proxy equal the real
    // instance of the same row.
    if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
      return false;
    }
    final DictionaryItem that = (DictionaryItem) o;
    // An unsaved item with a null id never equals a different object, so two new items with
    // identical fields stay distinct in sets.
    return id != null && Objects.equals(id, that.getId());
  }

  @Override
  public int hashCode() {
    // The class-only hash stays stable when the id is assigned on persist, which keeps hash-based
    // collections consistent with equals.
    return getClass().hashCode();
  }

}
