package de.minerel.erp.service.model.internal.print;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Layout of one printed document: column widths, font sizes, company footer, fonts and logo.
 * The fonts are loaded into one document, so a setup belongs to that document only.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class PrintSetup {

    /**
     * All sizes and widths are boxed and may be null; nothing here checks them.
     */
    private final Float headerColumn1Width;
    private final Float headerColumn2Width;
    private final Float headerColumn3Width;
    private final Float headerColumn4Width;

    private final Integer footerFontSize;
    private final Integer titleFontSize;
    private final Integer headerFontSize;
    private final Integer detailsFontSize;
    private final Integer aggregationFontSize;
    private final Integer metaFontSize;

    private final String companyBankName;
    private final String footerColumn1;
    private final String footerColumn2;
    private final String footerColumn3;
    private final String footerColumn4;
    private final String footerColumn5;

    /**
     * Each footer width pairs with the footerColumn of the same number.
     */
    private final Float footerColumn1Width;
    private final Float footerColumn2Width;
    private final Float footerColumn3Width;
    private final Float footerColumn4Width;
    private final Float footerColumn5Width;

    private final PrintFonts printFonts;

    private final Float logoPaddingLeft;

    /**
     * The Lombok getter hands out this same array, so callers must not modify it.
     */
    private final byte[] logoBuffer;

    private final Integer logoHeight;
}
