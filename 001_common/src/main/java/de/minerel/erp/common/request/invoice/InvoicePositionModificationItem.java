/*
 * Abstract base that carries the quantities, prices and texts shared by invoice position
 * modifications, with Bean Validation limits and OpenAPI schema metadata on each field. Subclasses
 * such as InvoicePositionUpdateItem inherit these fields and add identity and type information.
 * State lives in plain fields behind getters and setters. Only setSequenceNumber checks its
 * argument at call time; the range and size limits take effect only when a validator runs over a
 * built object.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

@Schema( description = "Modification Superclass for Measurement Position Updates" )
public abstract class InvoicePositionModificationItem {

    @Nonnull
    @Schema( accessMode = Schema.AccessMode.READ_ONLY,
             description = "the sequential number for ordering invoice positions",
             example = "123456" )
    private Integer sequenceNumber;

    /**
     * The only required quantity that may be negative. The bounds are inclusive and compare the
     * value, not its scale: 99999.999 passes, 100000 fails, and 0.0001 also passes.
     */
    @DecimalMin( value = "-99999.999" )
    @DecimalMax( value = "99999.999" )
    @NotNull
    @Schema( example = "12345.678",
             required = true,
             allowableValues = "range[-99999.9999, 99999.999]",
             description = "Amount of the Position" )
    private BigDecimal amount;

    /**
     * Required and non-negative, so 0.000 is accepted but -0.001 fails.
     */
    @DecimalMin( value = "0.000" )
    @DecimalMax( value = "99999.999" )
    @NotNull
    @Schema( example = "12345.678",
             required = true,
             allowableValues = "range[0.000, 99999.999]",
             description = "a factor / F1, e.g. length" )
    private BigDecimal factor1;

    @DecimalMin( value = "0.000" )
    @DecimalMax( value = "99999.999" )
    @Schema( example = "12345.678",
             allowableValues = "range[0.000, 99999.999]",
             description = "a factor / F2, e.g. width" )
    private BigDecimal factor2;

    /**
     * Optional in the same way as factor2, with the same non-negative bounds.
     */
    @DecimalMin( value = "0.000" )
    @DecimalMax( value = "99999.999" )
    @Schema( example = "12345.678",
             allowableValues = "range[0.000, 99999.999]",
             description = "a factor / F3, e.g. height" )
    private BigDecimal factor3;

    /**
     * Bounded to -99999.999 through 99999.999 like the amount, so a product of larger inputs fails
     * validation. Example: 10 x 100 x 100 x 100 = 10000000, which is above the maximum.
     */
    @DecimalMin( value = "-99999.999" )
    @DecimalMax( value = "99999.999" )
    @Schema( example = "12345.678",
             allowableValues = "range[-99999.999, 99999.999]",
             description = "the product of amount,f1,f2,f3" )
    private BigDecimal product;

    @Schema( description = "Comment / Freetext Remarks" )
    @Size( max = 3000 )
    private String remarks;

    /**
     * Limited to 20 characters, so a unit such as "m²" fits easily.
     */
    @Schema( description = "per Unit Amount Unit (e.g. kg)",
             example = "kg, meter, m\u00b2" )
    @Size( max = 20 )
    private String unit;
    @Schema( description = "Short Text",
             example = "replace plug sockets",
             required = true )
    @Size( max = 500 )
    private String shortText;

    /**
     * The material price and factor fields carry no validation constraints, so any value,
     * including null or a negative one, passes validation.
     */
    @Schema( description = "Short Text",
             example = "replace plug sockets",
             required = true )
    private BigDecimal materialPurchasePricePerUnit;

    @Schema( description = "Short Text",
             example = "replace plug sockets",
             required = true )
    private BigDecimal materialSellingPricePerUnit;

    @Schema( description = "Short Text",
             example = "replace plug sockets",
             required = true )
    private BigDecimal materialFactor;

    /**
     * Neither price field is range-checked, so validation does not limit their value or their
     * sign.
     */
    @Schema( description = "the Price per Unit",
             example = "123.45",
             required = true )
    private BigDecimal pricePerUnit;

    @Schema( description = "the Price Aggregated",
             example = "123.45",
             required = true )
    private BigDecimal priceAggregated;

    @Nonnull
    public Integer getSequenceNumber () {

        return this.sequenceNumber;
    }

    public BigDecimal getAmount () {

        return this.amount;
    }

    public BigDecimal getFactor1 () {

        return this.factor1;
    }

    public BigDecimal getFactor2 () {

        return this.factor2;
    }

    public BigDecimal getFactor3 () {

        return this.factor3;
    }

    public BigDecimal getProduct () {

        return this.product;
    }

    public String getRemarks () {

        return this.remarks;
    }

    public String getUnit () {

        return this.unit;
    }

    public String getShortText () {

        return this.shortText;
    }

    public BigDecimal getMaterialPurchasePricePerUnit () {

        return this.materialPurchasePricePerUnit;
    }

    public BigDecimal getMaterialSellingPricePerUnit () {

        return this.materialSellingPricePerUnit;
    }

    public BigDecimal getMaterialFactor () {

        return this.materialFactor;
    }

    public BigDecimal getPricePerUnit () {

        return this.pricePerUnit;
    }

    public BigDecimal getPriceAggregated () {

        return this.priceAggregated;
    }

    /**
     * Fails fast with a NullPointerException, so a null never reaches the field through this
     * setter.
     */
    public void setSequenceNumber ( @Nonnull final Integer sequenceNumber ) {

        if ( sequenceNumber == null ) {
            throw new NullPointerException( "sequenceNumber is marked non-null but is null" );
        }
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * This setter and the remaining ones store the argument as given; limits such as the amount
     * range are checked only later by validation.
     */
    public void setAmount ( final BigDecimal amount ) {

        this.amount = amount;
    }

    public void setFactor1 ( final BigDecimal factor1 ) {

        this.factor1 = factor1;
    }

    public void setFactor2 ( final BigDecimal factor2 ) {

        this.factor2 = factor2;
    }

    public void setFactor3 ( final BigDecimal factor3 ) {

        this.factor3 = factor3;
    }

    public void setProduct ( final BigDecimal product ) {

        this.product = product;
    }

    public void setRemarks ( final String remarks ) {

        this.remarks = remarks;
    }

    public void setUnit ( final String unit ) {

        this.unit = unit;
    }

    public void setShortText ( final String shortText ) {

        this.shortText = shortText;
    }

    public void setMaterialPurchasePricePerUnit ( final BigDecimal materialPurchasePricePerUnit ) {

        this.materialPurchasePricePerUnit = materialPurchasePricePerUnit;
    }

    public void setMaterialSellingPricePerUnit ( final BigDecimal materialSellingPricePerUnit ) {

        this.materialSellingPricePerUnit = materialSellingPricePerUnit;
    }

    public void setMaterialFactor ( final BigDecimal materialFactor ) {

        this.materialFactor = materialFactor;
    }

    public void setPricePerUnit ( final BigDecimal pricePerUnit ) {

        this.pricePerUnit = pricePerUnit;
    }

    public void setPriceAggregated ( final BigDecimal priceAggregated ) {

        this.priceAggregated = priceAggregated;
    }
}
