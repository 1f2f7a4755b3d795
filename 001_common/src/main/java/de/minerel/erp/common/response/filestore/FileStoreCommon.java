/*
 * Response model describing one stored upload: its assigned UUID and name, detected content type,
 * original client filename, size and creating user. Lombok @Data generates accessors, and equals
 * and hashCode also compare superclass fields, while the generated toString covers only the fields
 * declared here.
 */
package de.minerel.erp.common.response.filestore;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.user.UserCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FileStoreCommon extends EntityBaseCommon {

    /**
     * Each of the four String fields rejects null and anything longer than 100 characters when
     * Bean Validation runs; READ_ONLY marks them as output-only in the OpenAPI schema.
     */
    @NotNull
    @Size(max = 100)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "assigned UUID of the file")
    private String          uuid;
    @NotNull
    @Size(max = 100)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "assigned name of the file")
    private String          uploadName;
    @NotNull
    @Size(max = 100)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "content type detected")
    private String          uploadContentType;
    @NotNull
    @Size(max = 100)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "the file name during upload")
    private String          uploadOriginalFilename;
    @NotNull
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "File Size")
    private Long            uploadSize;
    @NotNull
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "created by User")
    private UserCommon createdByUser;
}
