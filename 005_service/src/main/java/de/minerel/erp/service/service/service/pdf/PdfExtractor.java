/*
 * Routes an uploaded PDF to the first invoice extractor that accepts it. extract rejects empty or
 * encrypted input, strips the text from the PDF and splits it into trimmed, non-empty rows. It
 * then asks each injected InvoicePdfExtractor in list order whether it can handle the document,
 * and the first one that can produces the result. Exceptions come back as an InvoicePdfExtraction
 * error of type NONE rather than being thrown.
 */
package de.minerel.erp.service.service.service.pdf;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.stereotype.Service;

@Service
public class PdfExtractor {

    protected static final Splitter ROW_SPLITTER = Splitter.on ( CharMatcher.anyOf ( "\n\r" ).precomputed () );

    private final List<InvoicePdfExtractor> pdfExtractors;

    @Nonnull
    public InvoicePdfExtraction extract(final byte[] buffer) throws IOException {

        if ( null == buffer || 0 >= buffer.length ) {

            // no buffer
            return InvoicePdfExtraction.error ( "document is empty", EPdfExtractType.NONE );
        }

        try ( final PDDocument document = Loader.loadPDF ( buffer ) ) {

            if ( document.isEncrypted () ) {

                // encrypted documents are not read
                return InvoicePdfExtraction.error ( "document is encrypted", EPdfExtractType.NONE );
            }

            // The text and rows are rebuilt for each candidate, and the list order decides which
            // extractor wins when several could match.
            for ( final InvoicePdfExtractor pdfExtractor : this.pdfExtractors ) {

                final PDFTextStripper stripper = new PDFTextStripper ();
                final String text = stripper.getText ( document );
                final Iterable<String> rows = PdfExtractor.rows ( text );

                if ( pdfExtractor.canExtract ( document, text, rows ) ) {

                    return pdfExtractor.extract ( text, rows );
                }
            }

        } catch ( Exception e ) {

            // Catches exceptions from loading, text stripping, any extractor and closing the
            // document alike, and reports each one with the same prefix followed by the
            // exception's message.
            return InvoicePdfExtraction.error ( "document is not a PDF: " + e.getMessage (), EPdfExtractType.NONE );
        }

        // no extractor took over
        return InvoicePdfExtraction.error ( "no Extractor for PDF", EPdfExtractType.NONE );
    }

    @Nonnull
    protected static Iterable<String> rows(@NonNull final String text) {

        // Splits on CR and LF separately, so a CRLF line end produces an empty piece that
        // omitEmptyStrings then drops; trimResults returns a new splitter and leaves ROW_SPLITTER
        // unchanged.
        return ROW_SPLITTER.trimResults ().omitEmptyStrings ().splitToList ( text );
    }

    public PdfExtractor(final List<InvoicePdfExtractor> pdfExtractors) {
        this.pdfExtractors = pdfExtractors;
    }

}
