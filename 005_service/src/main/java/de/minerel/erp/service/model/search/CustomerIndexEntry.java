/*
 * Holds a customer's flat fields as a search index entry: audit timestamps and users, entity
 * state, customer state and type, name, debtor account number and a list of address strings.
 * Lombok generates accessors, equals, hashCode and toString.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class CustomerIndexEntry implements IndexEntry {

	private EIndexEntryType indexEntryType;

	private Long id;

	private LocalDateTime createdOn;

	private String createdBy;

	private LocalDateTime updatedOn;

	private String updatedBy;

	private EntityState entityState;

	private ECustomerState customerState;

	private ECustomerType customerType;

	private String name;

	private String debtorAccountNumber;

	private List<String> addresses;
}
