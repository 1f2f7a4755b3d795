/*
 * Holds a user's flat fields as a search index entry: audit data, entity state, full name, email,
 * and the personal number both as an Integer and as text.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class UserIndexEntry implements IndexEntry {

	private EIndexEntryType indexEntryType;

	private Long id;

	private LocalDateTime createdOn;

	private String createdBy;

	private LocalDateTime updatedOn;

	private String updatedBy;

	private EntityState entityState;

	private String fullName;

	private Integer personalNumber;

	private String personalNumberTxt;

	private String email;
}
