/*
 * Carries the outcome of importing one uploaded credit voucher file: the result type, the file
 * name, the resulting invoice id, the PDF extraction type and the error messages.
 */
package de.minerel.erp.common.response.invoice;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CreditVoucherImportResultCommon
{

    String       importResultType;
    String       multipartFileName;
    Long         invoiceId;
    String       pdfExtractType;
    List<String> errors;

    /**
     * The no-argument constructor is private, so outside code must build instances through of().
     */
    private CreditVoucherImportResultCommon()
    {
    }

    private CreditVoucherImportResultCommon(final String importResultType, final String multipartFileName, final Long invoiceId, final String pdfExtractType, final List<String> errors)
    {
        this.importResultType = importResultType;
        this.multipartFileName = multipartFileName;
        this.invoiceId = invoiceId;
        this.pdfExtractType = pdfExtractType;
        // The list is stored as passed and not copied, so later changes by the caller show through
        // here, and null is accepted.
        this.errors = errors;
    }

    public static CreditVoucherImportResultCommon of(final String importResultType, final String multipartFileName, final Long invoiceId, final String pdfExtractType, final List<String> errors)
    {
        return new CreditVoucherImportResultCommon(importResultType, multipartFileName, invoiceId, pdfExtractType, errors);
    }

}
