package de.minerel.erp.common.request;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

// Must be used top level for all elements, when doing a PUT / Update Resource
public abstract class UpdateRequest {

  /**
   * Unlike UpdateItem this is read-write, since a top-level PUT must carry the version the client
   * last read.
   */
  @Schema(accessMode = AccessMode.READ_WRITE, description = "The current Version of this Entity; Used for (safe) Update Operations")
  @NotNull
  @Min(0)
  private int rowVersion;

  public int getRowVersion() {
    return rowVersion;
  }

  public void setRowVersion(int rowVersion) {
    this.rowVersion = rowVersion;
  }
}
