package de.minerel.erp.service.helper;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;

/**
 * Folds accented and other non-ASCII letters to their ASCII form, the same way the search index does
 * ("Müller" gives "Muller", "ß" gives "ss").
 */
public class ASCIIFoldingHelper
{
    @Nonnull
    public static String foldString(@NonNull final String input)
    {
        final char[] chars = input.toCharArray();
        // One char folds to at most four chars.
        final char[] folded = new char[4 * chars.length];
        // Returns how many chars were written, and only that part of the buffer is used; "ß" fills
        // 2 of its 4 slots.
        final int length = ASCIIFoldingFilter.foldToASCII(chars, 0, folded, 0, chars.length);
        return new String(folded, 0, length);
    }

    private ASCIIFoldingHelper()
    {
    }
}
