/*
 * Wraps one uploaded image in a single-page A4 PDF and returns the saved bytes. convertToPdf reads
 * the upload and the authenticated user's full name. document() builds a PDDocument whose metadata
 * names that user and the upload, and page() adds an A4 page turned to match the image's
 * orientation. The image is then drawn at the bottom-left margin and scaled down only when it
 * would not fit, and each call builds and closes its own document.
 */
package de.minerel.erp.service.service.service.pdf;

import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.security.UserService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImageToPdfConverter {

    private static final float POINTS_PER_INCH = 72;
    private static final float MARGIN = 25;

    private final UserService userService;

    public ImageToPdfConverter(final UserService userService) {
        this.userService = userService;
    }

    @Nullable
    public byte[] convertToPdf(@NonNull final MultipartFile file) throws IOException {

        final String fileName = file.getName ();
        final byte[] jpegBytes = file.getBytes ();
        // UserService supplies the author name from the authenticated user at the moment of the
        // call.
        final User authenticatedUser = this.userService.authenticatedUser ();
        final String fullName = authenticatedUser.getFullName ();

        // Both resources are closed when the block ends, on failure as well, so the document is
        // released once its bytes are saved.
        try ( final PDDocument document = this.document ( fileName, fullName ) ;
              final ByteArrayOutputStream outputStream = new ByteArrayOutputStream () ) {

            // PDFBox detects the image type from the bytes, so the input is not limited to JPEG;
            // content it cannot decode raises an exception.
            final PDImageXObject pdImage = PDImageXObject.createFromByteArray ( document, jpegBytes, fileName );

            final int height = pdImage.getHeight ();
            final int width = pdImage.getWidth ();

            final PDRectangle mediaBox;
            // Only a strictly taller image gets a portrait page, so a square image falls into the
            // landscape branch.
            if ( height > width ) {

                // portrait
                mediaBox = new PDRectangle ( PDRectangle.A4.getWidth (), PDRectangle.A4.getHeight () );

            } else {

                // landscape
                mediaBox = new PDRectangle ( PDRectangle.A4.getHeight (), PDRectangle.A4.getWidth () );
            }

            final PDPage pdPage = page ( document, mediaBox );

            // The printable area is the page minus a 25-point margin on every side; portrait A4,
            // about 595 by 842 points, leaves about 545 by 792.
            final float supposedHeight = mediaBox.getHeight () - 2f * MARGIN;
            final float supposedWidth = mediaBox.getWidth () - 2f * MARGIN;

            final float printHeight;
            final float printWidth;

            // Pixel counts are compared directly with points, one pixel per point. If either side
            // is too big, the larger ratio scales both sides and keeps the aspect ratio: a 3000 by
            // 4000 image on portrait A4 gives ratios of about 5.05 and 5.50, so it prints at about
            // 545 by 727 points.
            if ( height > supposedHeight || width > supposedWidth ) {

                final float heightRatio = height / supposedHeight;
                final float widthRatio = width / supposedWidth;

                final float ratio = Math.max ( heightRatio, widthRatio );
                printHeight = height / ratio;
                printWidth = width / ratio;

            } else {

                final float heightFactor;
                final float widthFactor;

                if ( height > width ) {

                    // portrait
                    heightFactor = height / supposedHeight;
                    widthFactor = width / supposedWidth;

                } else {

                    // landscape or square
                    heightFactor = height / supposedHeight;
                    widthFactor = width / supposedWidth;
                }

                // Multiplying back by the factor just computed gives the pixel size again, so an
                // image that fits is drawn unscaled: 400 by 300 pixels print as 400 by 300 points.
                printHeight = supposedHeight * heightFactor;
                printWidth = supposedWidth * widthFactor;
            }

            final PDPageContentStream contentStream = new PDPageContentStream ( document, pdPage );
            // The offset puts the lower-left corner of the image at the margin, so any leftover
            // space stays at the top and right instead of being centred.
            contentStream.drawImage ( pdImage, MARGIN, MARGIN, printWidth, printHeight );
            // The content stream has to be closed before the save so that its drawing operators
            // are written into the page.
            contentStream.close ();

            document.save ( outputStream );

            return outputStream.toByteArray ();
        }

    }

    @Nonnull
    protected PDDocument document(@NonNull final String fileName,
                                  @NonNull final String fullName) {

        final PDDocumentInformation documentInformation = new PDDocumentInformation ();
        documentInformation.setAuthor ( fullName );
        // The creation date is the current instant in the default time zone; the German locale
        // only affects the calendar's week rules, not the stored time.
        documentInformation.setCreationDate ( Calendar.getInstance ( Locale.GERMAN ) );
        documentInformation.setCreator ( "AppQ - PDF/Druck" );
        documentInformation.setProducer ( "AppQ - eine Muster Anwendung" );

        final PDDocument document = new PDDocument ();
        // apply sets the title, subject and keywords on the same information object, on top of the
        // author, creator and producer set above.
        document.setDocumentInformation ( this.apply ( documentInformation, fileName, fullName ) );

        return document;
    }

    @Nonnull
    private PDDocumentInformation apply(@NonNull final PDDocumentInformation documentInformation,
                                        @NonNull final String fileName,
                                        @NonNull final String fullName) {

        documentInformation.setKeywords ( "" );
        documentInformation.setTitle ( String.format ( "INVOICE Attachment: %s", fileName ) );
        documentInformation.setSubject ( String.format ( "EMPLOYEE: %s", fullName ) );

        return documentInformation;

    }


    @Nonnull
    protected static PDPage page(@NonNull final PDDocument document,
                                 @NonNull final PDRectangle mediaBox) {

        // The page is appended to the document, so each call adds one more page at the end.
        final PDPage pdPage = new PDPage ( mediaBox );
        document.addPage ( pdPage );

        return pdPage;
    }

}
