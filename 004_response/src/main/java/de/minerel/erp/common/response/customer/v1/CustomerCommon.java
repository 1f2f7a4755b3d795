/*
 * Customer data returned by the API: name and address, a separate invoice address, an engineering
 * office address, phone, fax, remarks and a supplier number, all held as strings on top of the
 * fields inherited from EntityBaseCommon. Lombok generates the accessors, and equality and the
 * string form include the inherited fields. Every field is marked read-only in the OpenAPI schema
 * and has a Bean Validation length limit.
 */
package de.minerel.erp.common.response.customer.v1;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

/**
 * Setters exist alongside getters so the object can be filled field by field. READ_ONLY only
 * shapes the documented schema and does not stop code from calling these setters.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CustomerCommon extends EntityBaseCommon {

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Short Name of a Customer")
    @Size(max = 5)
    private String shortName;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Name 1 of a Customer")
    @Size(max = 30)
    private String customerName1;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Name 2 of a Customer")
    @Size(max = 30)
    private String customerName2;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Address / Street")
    @Size(max = 30)
    private String customerStreet;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Address / Street No")
    @Size(max = 10)
    private String customerStreetNo;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Address / City")
    @Size(max = 30)
    private String customerCity;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Address / ZIP Code")
    @Size(max = 5)
    private String customerZipCode;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Email Address")
    @Size(max = 250)
    private String customerEmail;


    /**
     * The invoice fields mirror the customer address fields with the same limits, so a value
     * copied across always fits.
     */
    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Invoice Name 1 of a Customer")
    @Size(max = 30)
    private String invoiceName1;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Invoice Name 2 of a Customer")
    @Size(max = 30)
    private String invoiceName2;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Invoice Address / Street")
    @Size(max = 30)
    private String invoiceStreet;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Invoice Address / Street No")
    @Size(max = 10)
    private String invoiceStreetNo;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Invoice Address / City")
    @Size(max = 30)
    private String invoiceCity;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Invoice Address / ZIP Code")
    @Size(max = 5)
    private String invoiceZipCode;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Email Address")
    @Size(max = 250)
    private String invoiceEmail;


    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Engineering Office Name")
    @Size(max = 30)
    private String engineeringOfficeName;


    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Engineering Office Address / Street")
    @Size(max = 30)
    private String engineeringOfficeStreet;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Engineering Office Address / Street No")
    @Size(max = 10)
    private String engineeringOfficeStreetNo;

    /**
     * This zip code allows 10 characters, while the customer and invoice zip codes allow 5. A
     * value longer than 5 copied from here into customerZipCode fails that field's check.
     */
    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Engineering Office Address / ZIP Code")
    @Size(max = 10)
    private String engineeringOfficeZipCode;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Engineering Office Address / City")
    @Size(max = 30)
    private String engineeringOfficeCity;


    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Phone 1")
    @Size(max = 30)
    private String phone1;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Phone 2")
    @Size(max = 30)
    private String phone2;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Fax")
    @Size(max = 30)
    private String fax;

    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Remarks")
    @Size(max = 250)
    private String remarks;

    /**
     * This field, the remarks and both email fields allow up to 250 characters, the largest limit
     * in the class.
     */
    @Nonnull
    @Schema(accessMode = READ_ONLY,
            description = "Supplier Number")
    @Size(max = 250)
    private String supplierNumberQFM;
}
