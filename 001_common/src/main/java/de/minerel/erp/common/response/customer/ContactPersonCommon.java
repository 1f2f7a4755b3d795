/*
 * Lombok generates getters, setters and a toString that includes the EntityBaseCommon part. No
 * equals or hashCode is generated here, so comparison is whatever the superclass provides. Every
 * field is documented as read-only in the API schema.
 */
package de.minerel.erp.common.response.customer;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Response view of a contact person of a customer.
 */
@Setter
@Getter
@ToString(callSuper = true)
public class ContactPersonCommon extends EntityBaseCommon {

    /**
     * A prepared display text held apart from the separate name fields below; nothing here builds
     * it from them.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Text of the contact person")
    private String text;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "salutation of the contact person")
    private String salutation;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "title of the contact person")
    private String title;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "first name of the contact person")
    private String firstName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "last name of the contact person")
    private String lastName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "department of the contact person")
    private String department;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "position of the contact person")
    private String position;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "phone of the contact person")
    private String phone;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "cellular of the contact person")
    private String cellular;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "email of the contact person")
    private String email;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "remarks of the contact person")
    private String remarks;

    /**
     * The schema type is set to this free text, so the docs show the expected format while the
     * field itself is a LocalDate.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, type = "ISO DATE (YYYY-MM-DD)", description = "birthday of the contact person")
    private LocalDate birthDayDate;

    /**
     * The validity window is two separate dates; nothing here checks that begin precedes end, and
     * either may be null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, type = "ISO DATE (YYYY-MM-DD)", description = "valid begin date of the contact person")
    private LocalDate validBegin;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, type = "ISO DATE (YYYY-MM-DD)", description = "valid end date of the contact person")
    private LocalDate validEnd;

    /**
     * Refers to the owning customer by id only; the customer itself is not embedded.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "customer id of the contact person")
    private Long customerId;
}
