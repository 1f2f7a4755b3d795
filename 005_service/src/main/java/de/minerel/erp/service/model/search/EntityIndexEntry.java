/*
 * Flat, mutable record describing one indexed entity together with its primary stage and customer.
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString. The generated
 * getIndexEntryType getter is what fulfils the IndexEntry contract.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class EntityIndexEntry implements IndexEntry {

	private EIndexEntryType indexEntryType;

	private Long id;

	private LocalDateTime createdOn;

	private String createdBy;

	private LocalDateTime updatedOn;

	private String updatedBy;

	private EntityState entityState;

	private String entityNumber;

	private String entityAlias;

	private EQEntityState qEntityState;

	/**
	 * This is a primitive long, so a value that was never set reads as 0 rather than null;
	 * customerId behaves the same way.
	 */
	private long primaryStageId;

	private String primaryStageNumber;

	private String primaryStageAlias;

	private String primaryStageQuotationNumber;

	private EQStageType primaryStageType;

	private EQStageState primaryStageState;

	private long customerId;

	private String customerName;
}
