/*
 * Abstract update item for one invoice position, extending the shared modification fields with an
 * id, a position type, a surrogate position number and a position id. During JSON reading, Jackson
 * takes the subclass from the invoicePositionType value already present in the payload. "CUSTOM"
 * selects InvoicePositionCustomUpdateItem and "MEASUREMENT_POSITION" selects
 * InvoicePositionMeasurementUpdateItem. Through SurrogateKey, the surrogate number is exposed by
 * surrogatePositionNumber().
 */
package de.minerel.erp.common.request.invoice;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.minerel.erp.common.request.measurement.SurrogateKey;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Schema( description = "Invoice Position Update Attributes" )
@SuppressWarnings( "ClassCanBeRecord" )
@JsonTypeInfo( use = JsonTypeInfo.Id.NAME,
               property = "invoicePositionType",
               include = JsonTypeInfo.As.EXISTING_PROPERTY )
@JsonSubTypes( { @JsonSubTypes.Type( value = InvoicePositionCustomUpdateItem.class, name = InvoicePositionUpdateItem.TYPE__CUSTOM_POSITION ),
                 @JsonSubTypes.Type( value = InvoicePositionMeasurementUpdateItem.class,
                                     name = InvoicePositionUpdateItem.TYPE__MEASUREMENT_POSITION ) } )
public abstract class InvoicePositionUpdateItem extends InvoicePositionModificationItem implements SurrogateKey {

    // These two values serve as the Jackson subtype names and as the schema's allowable values, so
    // a renamed constant changes the accepted JSON.
    public static final String TYPE__MEASUREMENT_POSITION = "MEASUREMENT_POSITION";
    public static final String TYPE__CUSTOM_POSITION = "CUSTOM";

    // May be null.
    @Schema( description = "the id of the invoice position",
             accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private Long id;

    @Schema( description = "the position type",
             accessMode = Schema.AccessMode.READ_WRITE,
             allowableValues = "MEASUREMENT_POSITION, CUSTOM" )
    @Nonnull
    @Size( max = 50 )
    private String invoicePositionType;

    @Schema( description = "The Surrogate Position Number, *RPQP", required = true )
    @Nullable
    private String surrogatePositionNumber;

    @Schema( description = "The Position Id, *RPQP",
             required = true )
    @Nullable
    private Long positionId;

    // Private, so subclasses cannot call it and must use the protected constructor that sets the
    // type.
    private InvoicePositionUpdateItem () {

        super();
    }

    // Subclasses supply the type name here, so an instance built in code carries its type without
    // a separate setter call.
    protected InvoicePositionUpdateItem ( @Nonnull final String invoicePositionType ) {

        this.invoicePositionType = invoicePositionType;
    }

    // Returns the same field as getSurrogatePositionNumber and is the accessor that SurrogateKey
    // callers use.
    @Override
    @Nonnull
    public String surrogatePositionNumber () {

        return this.surrogatePositionNumber;
    }

    @Nullable
    public Long getId () {

        return this.id;
    }

    @Nonnull
    public String getInvoicePositionType () {

        return this.invoicePositionType;
    }

    @Nullable
    public String getSurrogatePositionNumber () {

        return this.surrogatePositionNumber;
    }

    @Nullable
    public Long getPositionId () {

        return this.positionId;
    }

    public void setId ( @Nullable final Long id ) {

        this.id = id;
    }

    // Rejects null with a NullPointerException before assigning, so only a non-null type can be
    // stored through this path.
    public void setInvoicePositionType ( @Nonnull final String invoicePositionType ) {

        if ( invoicePositionType == null ) {
            throw new NullPointerException( "invoicePositionType is marked non-null but is null" );
        }
        this.invoicePositionType = invoicePositionType;
    }

    public void setSurrogatePositionNumber ( @Nullable final String surrogatePositionNumber ) {

        this.surrogatePositionNumber = surrogatePositionNumber;
    }

    public void setPositionId ( @Nullable final Long positionId ) {

        this.positionId = positionId;
    }
}
