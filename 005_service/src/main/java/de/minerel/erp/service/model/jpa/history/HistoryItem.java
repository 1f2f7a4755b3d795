/*
 * Maps one row of the HISTORY_ITEM table, which records a single change to another entity: that
 * entity's id and kind, the operation and action, the affected field, and old and new values with
 * surrounding text. The three enum fields take constants from the type package, and Lombok
 * supplies the accessors.
 */
package de.minerel.erp.service.model.jpa.history;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.history.type.EHistoryEntityAction;
import de.minerel.erp.service.model.jpa.history.type.EHistoryOperation;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality, hash code and string form cover the fields inherited from EntityBase as well as those
 * declared here.
 */
@Entity(name = "History_Item")
@Table(name = "HISTORY_ITEM")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HistoryItem extends EntityBase {

    /**
     * With an allocation size of 50 the provider can reserve ids in blocks, so ids need not be
     * consecutive in insert order.
     */
    @Id
    @SequenceGenerator(name = "HISTORY_ITEM_SEQ", allocationSize = 50, sequenceName = "HISTORY_ITEM_SEQ")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "HISTORY_ITEM_SEQ")
    private Long id;

    @Column(name = "entity_id", nullable = false)
    private Long entityId;

    /**
     * Enum columns store the constant's name, such as MEASUREMENT_REMARKS_TEMPLATE, not its
     * lowercase value, so renaming a constant leaves existing rows matching no constant.
     */
    @Column(name = "entity_class", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EEntityClass entityClass;

    @Column(name = "operation", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EHistoryOperation operation;

    @Column(name = "entity_action", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EHistoryEntityAction entityAction;

    @Column(name = "field", length = 100, nullable = false)
    @Convert(converter = NullStringConverter.class)
    private String field;

    @Column(name = "details", nullable = false, length = 250)
    @Convert(converter = NullStringConverter.class)
    private String details;

    /**
     * Unlike field, details and the reference text, the two value columns have no converter and
     * are written as given, within a 250 character column.
     */
    @Column(name = "value_old", nullable = false, length = 250)
    private String valueOld;

    @Column(name = "value_new", nullable = false, length = 250)
    private String valueNew;

    @Column(name = "reference_clear_text", nullable = false, length = 250)
    @Convert(converter = NullStringConverter.class)
    private String referenceClearText;

}
