/*
 * Holds the indexed fields of one sub project as a mutable bean, and SubProjectSearchResultItem
 * pairs it with its Lucene document and score.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field below.
 */
@Data
public class SubProjectIndexEntry implements IndexEntry {
    private EIndexEntryType indexEntryType;
    private Long            id;
    private LocalDateTime   createdOn;
    private String          createdBy;
    private LocalDateTime   updatedOn;
    private String          updatedBy;
    private EntityState     entityState;
    private String          name;
    private Long            primaryStageId;
    private String          primaryStageNumber;
    private Long            entityId;
    private String          entityNumber;

}
