/*
 * Carries one stage supplement row inside an update request, adding an optional id, a name and a
 * percentage to the fields inherited from UpdateItem. Name and percent carry NotNull, which takes
 * effect only where Bean Validation is run on the object; the setters accept null freely.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

@Schema ( allOf = UpdateItem.class, description = "All details about the Stage Supplement." )
public class StageInvoiceSupplementUpdateItem extends UpdateItem {

  // The id may be null, as the schema marks it not required, and this class treats a null id no
  // differently from a set one.
  @Schema ( requiredMode = Schema.RequiredMode.NOT_REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the id (if present) of the stage supplement" )
  private Long id;

  @Schema ( requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the name of the stage supplement" )
  @NotNull
  private String name;

  // The percent is kept as BigDecimal with whatever scale the caller supplies, and no range is
  // enforced here.
  @Schema ( requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the amount in percent of the stage supplement" )
  @NotNull
  private BigDecimal percent;

  public Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public BigDecimal getPercent() {
    return this.percent;
  }

  public void setId( final Long id ) {
    this.id = id;
  }

  public void setName( final String name ) {
    this.name = name;
  }

  public void setPercent( final BigDecimal percent ) {
    this.percent = percent;
  }

}
