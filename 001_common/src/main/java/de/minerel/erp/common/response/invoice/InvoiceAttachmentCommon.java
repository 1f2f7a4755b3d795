/*
 * Response describing a file attached to an invoice: its type, name and expiry time, optional
 * links to an invoice and to file store entries, and a print flag. The generated equality includes
 * the superclass fields.
 */
package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.annotations.ApiModelProperty;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@Data
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class InvoiceAttachmentCommon extends EntityBaseCommon
{

    @NotNull
    @Size(max = 50)
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "Attachment Type", allowableValues = "PDF_VOUCHER_UPLOAD, ATTACHMENT")
    String attachmentType;

    @NotNull
    @Size(max = 250)
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the assigned Name")
    String name;

    @NotNull
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the supposed TTL of the attached file")
    LocalDateTime ttl;

    @Nullable
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the supposed TTL of the attached file, null if not assigned to invoice, otherwise the invoice.id")
    Long invoiceId;

    @Nullable
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the FileStore.id of the attached file")
    Long fileStoreId;

    /**
     * A separate nullable link to a PDF file store entry, and nothing in this class ties it to
     * fileStoreId.
     */
    @Nullable
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the FileStorePDF.id of the attached file")
    Long fileStorePDFId;

    /**
     * A primitive boolean, so it defaults to false and can never be null, unlike the boxed ids.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "whether its enabled for print")
    boolean optionPrint;

}
