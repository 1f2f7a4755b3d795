/*
 * Describes one file or directory entry of a QEntity as an API response, adding file metadata to
 * the fields inherited from EntityBaseCommon. Lombok generates a getter and setter for each field.
 * The 250-character @Size limits take effect only where Bean Validation is run on the object.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.List;

@Schema(allOf = EntityBaseCommon.class, description = "All details about the QEntity File.")
@Getter
@Setter
public class QEntityFileCommon extends EntityBaseCommon {

    @Schema(required = true, description = "Name of the File")
    @Size(max = 250)
    private String name;

    @Schema(required = true, description = "Suffix / Type of the File")
    @Size(max = 250)
    private String suffix;

    @Schema(required = true, description = "Local Path (Debug)")
    @Size(max = 250)
    private String localPath;

    @Schema(required = true, description = "Modified Date/Time")
    private LocalDateTime fileModifiedOn;

    /**
     * flagDirectory and flagFile are independent primitives that default to false, and nothing
     * here keeps exactly one of them true.
     */
    @Schema(required = true, description = "if its a directory, its true otherwise false")
    private boolean flagDirectory;

    @Schema(required = true, description = "if its a file, its true otherwise false")
    private boolean flagFile;

    /**
     * Because this is a primitive long, an unset size reads as 0 rather than null.
     */
    @Schema(required = true, description = "Size of the File")
    private long fileSize;

    @Schema(required = true, description = "technical attribute of the ReferencePath to be passed around")
    private String referencePath;

    /**
     * path is a list of segments, while referencePath holds a single string meant to be passed
     * back as is.
     */
    @Schema(required = true, description = "Path of the File")
    private List<String> path;


}
