/*
 * Response model pairing a privilege name with two language descriptions. Both constructors are
 * private, so code outside the class creates instances through the static factory. Bean Validation
 * constraints limit each value to 100 characters and forbid blanks, but they apply only where
 * validation runs.
 */
package de.minerel.erp.common.response.role;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.NonNull;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Schema(description = "All Privileges with Translation")
public class PrivilegeCommon {

  @Schema(accessMode = READ_ONLY, description = "Name of the Privilege")
  @Size(max = 100)
  @NotBlank
  @NonNull
  private String privilege;

  @Schema(accessMode = READ_ONLY, description = "German Description of the Privilege")
  @Size(max = 100)
  @NotBlank
  @NonNull
  private String de;

  @Schema(accessMode = READ_ONLY, description = "German Description of the Privilege")
  @Size(max = 100)
  @NotBlank
  @NonNull
  private String en;


  /**
   * Leaves all three fields null until the setters fill them.
   */
  private PrivilegeCommon() {
    super();
  }

  private PrivilegeCommon(@NonNull String privilege, @NonNull String de, @NonNull String en) {
    this.privilege = privilege;
    this.de = de;
    this.en = en;
  }

  /**
   * Lombok inserts a null check for each annotated parameter, so passing null for any of the three
   * throws NullPointerException before an object is built. Blank or overlong strings still pass
   * here.
   */
  public static PrivilegeCommon of(@NonNull String privilege, @NonNull String de, @NonNull String en) {
    return new PrivilegeCommon(privilege, de, en);
  }

  @NonNull
  public String getPrivilege() {
    return privilege;
  }

  @NonNull
  public String getDe() {
    return de;
  }

  @NonNull
  public String getEn() {
    return en;
  }

  /**
   * Lombok's parameter check also applies to each of these setters. A null argument throws
   * NullPointerException and leaves the field unchanged.
   */
  public void setPrivilege(@NonNull String privilege) {
    this.privilege = privilege;
  }

  public void setDe(@NonNull String de) {
    this.de = de;
  }

  public void setEn(@NonNull String en) {
    this.en = en;
  }

}
