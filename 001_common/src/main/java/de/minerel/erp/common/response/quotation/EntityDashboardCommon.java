/*
 * Carries one dashboard row for a quotation entity as an API response object, adding identifiers,
 * customer and project data, price sums, planning dates and responsible users to the fields
 * inherited from EntityBaseCommon. Lombok generates all accessors and the equality and text
 * methods. The Schema annotations only shape the generated OpenAPI description, and the Size
 * limits apply only when Bean Validation is run on an instance.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Every field gets a public getter and setter, and the fields become private. Equality and hash
 * code combine the superclass result with all fields here, so two rows differing only in one field
 * are unequal.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class EntityDashboardCommon extends EntityBaseCommon {

    /**
     * Read-only tells API clients the value appears in responses and need not be sent. Nothing in
     * this class stops a caller from setting it.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The database generated Id for this Entity"
    )
    Long entityId;

    /**
     * Size counts characters and accepts null, so a missing number passes this check; required
     * mode is documentation only.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Number of the QEntity"
    )
    @Size(max = 50)
    String qentityNumber;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the calculated state of the Q/Entity"
    )
    @Size(max = 250)
    String state;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Alias of the QEntity/Stage"
    )
    @Size(max = 250)
    String alias;

    @Schema(
            description = "the id of the primary stage"
    )
    Long primaryStageId;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Customer Id"
    )
    Long customerId;
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Customer Name"
    )
    String customerName;
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Customer Text"
    )
    String customerText;

    @Schema(
            description = "the project id"
    )
    Long projectId;
    @Schema(
            description = "the project name"
    )
    String projectName;
    @Schema(
            description = "the project reference Id"
    )
    String projectReferenceId;
    @Schema(
            description = "the external / customer order description"
    )
    String orderDescriptionCustomer;
    @Schema(
            description = "the internal order description"
    )
    String orderDescriptionInternal;

    /**
     * BigDecimal equals compares scale too, so sums of 2.0 and 2.00 make otherwise identical rows
     * unequal under the generated equals.
     */
    @Schema(
            description = "Calculated Price without Discounts SUM"
    )
    BigDecimal priceWithoutDiscountSum;
    @Schema(
            description = "Calculated Price with Discounts SUM"
    )
    BigDecimal priceWithDiscountSum;
    /**
     * As a Boolean wrapper this can still hold null, even though the schema marks it as required.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Flag: is a measurement without commission number allowed "
    )
    Boolean flagMeasurementWithoutCommissionNumberAllowed;
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the total Value of the Stage"
    )
    BigDecimal orderValueEstimate;
    /**
     * The type text is a label shown in the API description; the wire format comes from the JSON
     * mapper, not from this annotation.
     */
    @Schema(
            type = "String (ISO-DATE, YYYY-MM-DD)",
            description = "Planned Submission Date"
    )
    LocalDate plannedSubmissionDate;
    @Schema(
            type = "String (ISO-DATE/TIME, YYYY-MM-DDTHH:MI:SS)",
            description = "Submission Date / Time"
    )
    LocalDateTime submissionDateTime;
    @Schema(
            type = "String (ISO-DATE, YYYY-MM-DD)",
            description = "Planned Submission of Bid Date"
    )
    LocalDate submissionOfBidDate;
    @Schema(
            type = "String (ISO-DATE, YYYY-MM-DD)",
            description = "Binding Period Date"
    )
    LocalDate bindingPeriodDate;
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Procurement Number"
    )
    String procurementNumber;

    @Schema(
            description = "the actual project execution start date"
    )
    LocalDate projectExecutionStartDate;

    @Schema(
            description = "the actual project execution end date"
    )
    LocalDate projectExecutionEndDate;

    /**
     * Only this field carries Nullable, yet the other unvalidated fields can be null as well.
     */
    @Nullable
    @Schema(
            description = "responsible Users as Text comma separated"
    )
    String responsibleUsersText;

}
