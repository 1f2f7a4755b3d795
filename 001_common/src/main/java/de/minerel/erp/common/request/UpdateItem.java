package de.minerel.erp.common.request;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

// to be used always for nested 1:n data than, but not top level
public abstract class UpdateItem {

  @Schema(accessMode = AccessMode.READ_ONLY, description = "The current Version of this Entity; Used for (safe) Update Operations")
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
