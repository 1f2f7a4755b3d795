/*
 * Creates PDF documents with author, title, subject and creation metadata already set, and merges
 * serialized PDFs into one such document. The two-argument document takes the author from the
 * authenticated user, while the three-argument form takes it as given. merge builds its target
 * through the three-argument form before appending each input.
 */
package de.minerel.erp.service.service.service.print;

import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.security.UserService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PDFHelperService {

    private final UserService userService;

    @Nonnull
    public PDDocument document(@NonNull final String title, @NonNull final String subject) {
        // The author is the logged-in user's full name, trimmed; a null name becomes an empty
        // author.
        final User user = this.userService.authenticatedUser();
        return PDFHelperService.this.document(title, subject, StringUtils.trimToEmpty(user.getFullName()));
    }

    @Nonnull
    public PDDocument document(@NonNull final String title, @NonNull final String subject, @NonNull final String fullName) {

        final PDDocumentInformation info = new PDDocumentInformation();

        info.setAuthor(fullName);
        // Creation time is the current moment, in a calendar for the German locale.
        info.setCreationDate(Calendar.getInstance(Locale.GERMAN));
        info.setCreator("AppQ");
        info.setProducer("AppQ - eine QFM Anwendung");

        // The returned document has no pages; the caller owns it and must close it.
        final PDDocument document = new PDDocument();

        info.setKeywords("TODO");
        info.setTitle(title);
        info.setSubject(subject);

        document.setDocumentInformation(info);

        return document;
    }

    public byte[] merge(@NonNull final String title, @NonNull final String subject, @NonNull final String fullName, @NonNull final Iterable<byte[]> documents) throws IOException {
        final PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
        // AcroForm errors in an input file do not abort the merge.
        pdfMergerUtility.setIgnoreAcroFormErrors(true);

        try (final PDDocument mergeDocuement = document(title, subject, fullName)) {
            // merge all documents
            for (byte[] document : documents) {
                // try loading pdf
                try (final PDDocument memPdfBox = Loader.loadPDF(document)) {
                    pdfMergerUtility.appendDocument(mergeDocuement, memPdfBox);
                }
            }

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            mergeDocuement.save(outputStream);

            return outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
