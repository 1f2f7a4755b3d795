/*
 * Describes the outcome of importing one uploaded file as a credit voucher: a result type, the
 * file, the resulting invoice, the error messages and the PDF extract type. Instances come only
 * from the two factories. success picks INFO or WARN depending on whether errors is empty, and
 * error fixes ERROR with a shared placeholder invoice. Both copy the errors into an immutable
 * list, so later changes to the caller's iterable do not show through.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.invoice.Invoice;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.springframework.web.multipart.MultipartFile;

@Getter
public class CreditVoucherImportResult {

    @NonNull
    private final EImportResultType importResultType;

    @NonNull
    private final MultipartFile multipartFile;

    @NonNull
    private final Invoice invoice;

    @NonNull
    private final Iterable<String> errors;

    @NonNull
    private final EPdfExtractType pdfExtractType;

    /**
     * One Invoice created at class load and handed to every error result, so the invoice field is
     * never null even when no invoice was produced.
     */
    private static final Invoice NO_INVOICE = new Invoice();

    private CreditVoucherImportResult(@NonNull final EImportResultType importResultType,
                                      @NonNull final MultipartFile multipartFile,
                                      @NonNull final Invoice invoice,
                                      @NonNull final Iterable<String> errors,
                                      @NonNull final EPdfExtractType pdfExtractType) {
        this.importResultType = importResultType;
        this.multipartFile = multipartFile;
        this.invoice = invoice;
        this.errors = errors;
        this.pdfExtractType = pdfExtractType;
    }

    @Nonnull
    public static CreditVoucherImportResult success(@NonNull final MultipartFile multipartFile,
                                                    @NonNull final Invoice invoice,
                                                    @NonNull final Iterable<String> errors,
                                                    @NonNull final EPdfExtractType pdfExtractType) {

        // An empty error list gives INFO; two extraction messages, for example, give WARN, and
        // this factory never yields ERROR.
        EImportResultType importResultType = Iterables.isEmpty(errors) ? EImportResultType.INFO : EImportResultType.WARN;
        return new CreditVoucherImportResult(importResultType, multipartFile, invoice, ImmutableList.copyOf(errors), pdfExtractType);
    }

    @Nonnull
    public static CreditVoucherImportResult error(@NonNull final MultipartFile multipartFile,
                                                   @NonNull final Iterable<String> errors,
                                                   @NonNull final EPdfExtractType pdfExtractType) {
        return new CreditVoucherImportResult(EImportResultType.ERROR, multipartFile, NO_INVOICE, ImmutableList.copyOf(errors), pdfExtractType);
    }
}
