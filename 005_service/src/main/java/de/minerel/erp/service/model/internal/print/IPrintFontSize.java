/*
 * Contract supplying an integer font size for each section of a printed document.
 */
package de.minerel.erp.service.model.internal.print;

public interface IPrintFontSize {
    int titleFontSize();

    int headerFontSize();

    int detailsFontSize();

    int aggregationFontSize();

    int footerFontSize();

    int metaFontSize();

}
