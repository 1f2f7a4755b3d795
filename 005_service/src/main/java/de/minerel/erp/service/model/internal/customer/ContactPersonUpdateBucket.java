package de.minerel.erp.service.model.internal.customer;

import de.minerel.erp.service.model.jpa.customer.ContactPerson;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Value;

/**
 * The values one contact person of a customer update is merged with; a null id stands for a new
 * contact person.
 */
@Value(staticConstructor = "of")
public class ContactPersonUpdateBucket {

    @Nullable
    Long id;
    /**
     * Required even when id is null, so a new contact person also arrives as an entity to merge
     * into.
     */
    @NonNull
    ContactPerson contactPerson;
    @Nullable
    ContactPerson referenceContactPerson;
    String salutation;
    String title;
    String firstName;
    String lastName;
    String department;
    String position;
    String phone;
    String cellular;
    String email;
    String remarks;
    /**
     * Only the ids, the reference person and this date are marked nullable; the other values are
     * not checked.
     */
    @Nullable
    LocalDate birthDayDate;
    LocalDate validBegin;
    LocalDate validEnd;
}
