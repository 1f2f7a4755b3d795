/*
 * Response model describing a role: its name, its remarks and the set of privilege names granted
 * to it, on top of the shared entity base fields. The constraints require a non-blank name of up
 * to 100 characters, non-null remarks of up to 250 characters that may be empty, and a non-null
 * privilege set. They only take effect when Bean Validation runs, because the plain setters do no
 * checking.
 */
package de.minerel.erp.common.response.role;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Set;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Schema(description = "All Role Details")
public class RoleCommon extends EntityBaseCommon {

  @Schema(accessMode = READ_ONLY, description = "Name of the Role")
  @Size(max = 100)
  @NotBlank
  private String name;

  @Schema(accessMode = READ_ONLY, description = "Remarks of the Role")
  @Size(max = 250)
  @NotNull
  private String remarks;

  @Schema(accessMode = READ_ONLY, description = "Privileges of the Role")
  @NotNull
  private Set<String> privileges;

  public String getName() {
    return name;
  }

  public String getRemarks() {
    return remarks;
  }

  public Set<String> getPrivileges() {
    return privileges;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setRemarks(final String remarks) {
    this.remarks = remarks;
  }

  /**
   * Stores the caller's set reference as is, so later changes to that set show through
   * getPrivileges.
   */
  public void setPrivileges(final Set<String> privileges) {
    this.privileges = privileges;
  }

}
