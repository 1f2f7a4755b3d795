/*
 * Carries one contact person inside a customer update as plain fields. String lengths are capped
 * with @Size, and three LocalDate fields give the birthday and the validity period; it extends
 * UpdateItem.
 */
package de.minerel.erp.common.request.customer.v2;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

/**
 * Nested contact person entry of a customer update; a null id marks a new contact person.
 */
@Getter
@Setter
public class ContactPersonUpdateItem extends UpdateItem {

    @Schema(accessMode = AccessMode.READ_WRITE, description = "contact person id, if present")
    @Nullable
    private Long id;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "salutation of the contact person")
    @Size(max = 50)
    private String salutation;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "title of the contact person")
    @Size(max = 50)
    private String title;

    /**
     * The 250 limit holds for first name, last name, department, position, email and remarks
     * alike; phone and cellular allow 100.
     */
    @Schema(accessMode = AccessMode.READ_WRITE, description = "first name of the contact person")
    @Size(max = 250)
    private String firstName;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "last name of the contact person")
    @Size(max = 250)
    private String lastName;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "department of the contact person")
    @Size(max = 250)
    private String department;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "position of the contact person")
    @Size(max = 250)
    private String position;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "phone of the contact person")
    @Size(max = 100)
    private String phone;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "cellular of the contact person")
    @Size(max = 100)
    private String cellular;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "email of the contact person")
    @Size(max = 250)
    private String email;

    @Schema(accessMode = AccessMode.READ_WRITE, description = "remarks of the contact person")
    @Size(max = 250)
    private String remarks;

    @Schema(accessMode = AccessMode.READ_WRITE, type = "ISO DATE (YYYY-MM-DD)", description = "birthday of the contact person")
    @Nullable
    private LocalDate birthDayDate;

    @Schema(accessMode = AccessMode.READ_WRITE, type = "ISO DATE (YYYY-MM-DD)", description = "valid begin date of the contact person")
    private LocalDate validBegin;

    /**
     * A null end leaves the validity open; nothing here checks that it lies on or after
     * validBegin.
     */
    @Schema(accessMode = AccessMode.READ_WRITE, type = "ISO DATE (YYYY-MM-DD)", description = "valid end date of the contact person")
    @Nullable
    private LocalDate validEnd;
}
