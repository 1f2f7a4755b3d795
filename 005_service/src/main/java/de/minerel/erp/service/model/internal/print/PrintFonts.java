/*
 * Immutable trio of PDFBox fonts in regular, bold and italic styles. It is built through of(),
 * which rejects any null font through Lombok's @NonNull checks.
 */
package de.minerel.erp.service.model.internal.print;

import lombok.NonNull;

import org.apache.pdfbox.pdmodel.font.PDFont;

public class PrintFonts {

    @NonNull
    private final PDFont regular;

    @NonNull
    private final PDFont bold;

    @NonNull
    private final PDFont italic;

    /**
     * Private, so the static factory is the only way to create instances.
     */
    private PrintFonts(@NonNull final PDFont regular, @NonNull final PDFont bold, @NonNull final PDFont italic) {
        this.regular = regular;
        this.bold = bold;
        this.italic = italic;
    }

    public static PrintFonts of(@NonNull final PDFont regular, @NonNull final PDFont bold, @NonNull final PDFont italic) {
        return new PrintFonts(regular, bold, italic);
    }

    @NonNull
    public PDFont getRegular() {
        return this.regular;
    }

    @NonNull
    public PDFont getBold() {
        return this.bold;
    }

    @NonNull
    public PDFont getItalic() {
        return this.italic;
    }
}
