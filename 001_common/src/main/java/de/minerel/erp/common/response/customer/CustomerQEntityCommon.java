/*
 * Holds one customer-related entry with its primary stage, commission type, price sums, fulfilment
 * degree and responsible user; Lombok generates its accessors, equality and string form.
 */
package de.minerel.erp.common.response.customer;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Equality and hash code also compare the fields inherited from EntityBaseCommon.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CustomerQEntityCommon extends EntityBaseCommon
{
    @NonNull
    String alias;

    @NonNull
    String qentityNumber;

    @NonNull
    String qentityState;

    @Nullable
    Long primaryStageId;

    @NonNull
    String primaryStageAlias;

    @NonNull
    String primaryStageState;

    @NonNull
    String primaryStageType;

    /**
     * The listed values only document the API schema, and as a plain String the field accepts any
     * text.
     */
    @Schema( type = "String (EQEntityCommissionType)", description = "Commission Type", allowableValues = { "UNKNOWN", "FRAMEWORK_CONTRACT", "ORDER", "INTERNAL", "SUBCONTRACTOR", "RELEASE_ORDER_CONTRACT" } )
    @NonNull
    String commissionType;

    @Nullable
    Long customerId;

    @NonNull
    String customerName;

    @NonNull
    BigDecimal priceWithoutDiscountSum;

    @NonNull
    BigDecimal priceWithDiscountSum;

    @NonNull
    BigDecimal degreeOfFulfilment;

    @Nullable
    Long     responsibleUserId;
    @NonNull
    String   responsibleUserFullName;
}
