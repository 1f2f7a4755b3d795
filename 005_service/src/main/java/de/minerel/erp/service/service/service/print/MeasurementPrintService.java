/*
 * Builds the shared PDF metadata, page header tables and signature footer for measurement
 * printouts, and leaves the page body to subclasses. apply copies the quotation, construction site
 * and measurement number into the document information. header returns two tables, top to bottom:
 * a logo, title and measurement number block, and a six-column detail grid whose optional cells
 * are blanked by the wage, value and squad flags and the remarks option. footer builds a
 * three-row, seven-column signature block whose checkboxes and contractor name come from the
 * boolean print options, the configuration and the authenticated user. Table builders, cell
 * factories, border constants and formatting helpers are inherited.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintInfo;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

/**
 * T supplies the measurement data read by header and apply; V is the configuration type accepted
 * by apply.
 */
public abstract class MeasurementPrintService<T extends MeasurementPrintInfo, V extends PrintConfiguration> extends AbstractPrintService<T, V>
{

    /**
     * Dotted blank printed in the client's date and signature columns of the second footer row, to
     * be filled in by hand.
     */
    public static final String PLACE_HOLDER = "...............";

    protected MeasurementPrintService(@NonNull final UserService userService,
                                      @NonNull final DateTimeHelperService dateTimeHelperService,
                                      @NonNull final PrintHelper printHelper)
    {
        super(userService, dateTimeHelperService, printHelper);
    }

    /**
     * String.format turns a null quotation number, site or measurement number into the text "null"
     * in title and subject, while keywords receive the raw value.
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(@NonNull final PDDocumentInformation documentInformation, @NonNull final T printInfo, @NonNull final V printConfiguration)
    {
        final String quotationNumber = printInfo.getQuotationNumber();
        final String constructionSite = printInfo.getConstructionSite();
        final String measurementNumber = printInfo.getMeasurementNumber();

        documentInformation.setKeywords(quotationNumber);
        documentInformation.setTitle(String.format("Angebot: %s", quotationNumber));
        documentInformation.setSubject(String.format("Baustelle: %s, Aufmass: %s", constructionSite, measurementNumber));

        return documentInformation;
    }



    /**
     * Returns exactly two tables, in the order they are meant to be stacked: the title block
     * first, then the detail grid with four or five rows.
     */
    @Nonnull
    protected List<Table> header(@NonNull final T measurementPrintInfo,
                                 @NonNull final PrintConfiguration printConfiguration,
                                 @NonNull final PDDocument document,
                                 @NonNull final PDRectangle mediaBox,
                                 @NonNull final PrintSetup printSetup) throws IOException
    {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final byte[] logoBuffer = printSetup.getLogoBuffer();

        // The flags are derived once from the configuration by inherited helpers and then decide,
        // per cell, whether a label and its value are printed or left as empty strings.
        final boolean isWageToBePrinted = isWageToBePrinted(printConfiguration);
        final boolean isValueToBePrinted = isValueToBePrinted(printConfiguration);
        final boolean isSquadToBePrinted = isSquadToBePrinted(printConfiguration);

        // The logo bytes are decoded into an image owned by the given document, so the header must
        // be built for the same document it is drawn into; undecodable bytes surface as the
        // declared IOException.
        final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, StringUtils.EMPTY);
        final String name = headerName(isWageToBePrinted);
        // Three columns: logo 15 percent, title 70 percent, measurement number 15 percent of the
        // table width.
        final Table.TableBuilder header1Builder = table(mediaBox, ImmutableList.of(0.15F, 0.7F, 0.15F));

        final boolean printMeasurementTypeEnabled = Iterables.contains(printConfiguration.getBooleanPrintOptions(),EBooleanPrintOption.PRINT_MEASUREMENT_TYPE_ENABLED);

        // With the type option on, the logo spans two rows and the second row supplies only one
        // cell, the translated measurement type, centred under the measurement number, so the
        // other columns there must be covered by spans from the first row.
        if (printMeasurementTypeEnabled) {
            final Row header1Row1 = Row.builder()
                    // first row
                    .add(ImageCell.builder()
                            .horizontalAlignment(HorizontalAlignment.CENTER)
                            .padding(0)
                            .paddingLeft(printSetup.getLogoPaddingLeft())
                            .verticalAlignment(VerticalAlignment.MIDDLE)
                            .image(pdImageXObject)
                            .maxHeight(printSetup.getLogoHeight())
                            .borderWidth(NORMAL_BORDER_WIDTH)
                            .rowSpan(2)
                            .build())
                    .add(titleCell(printSetup, printFonts.getRegular(), name, defaultBorder(ALL),2))
                    .add(titleCell(printSetup, printFonts.getRegular(), measurementPrintInfo.getMeasurementNumber(), defaultBorder(TR), 1))
                    .build();
            header1Builder.addRow(header1Row1);

            final Row header1Row2 = Row.builder()
                    // second row
                    .add(headerCell(printSetup, printSetup.getPrintFonts().getRegular(),measurementPrintInfo.getMeasurementTypeTranslated(), RB, 1 , 1, HorizontalAlignment.CENTER, VerticalAlignment.TOP))
                    .build();
            header1Builder.addRow(header1Row2);
        } else {
            // Without the type option the title block is a single row with no spans and no
            // measurement type.
            final Row header1Row1 = Row.builder()
                    // first row
                    .add(ImageCell.builder()
                            .horizontalAlignment(HorizontalAlignment.CENTER)
                            .padding(0.0f)
                            .paddingLeft(printSetup.getLogoPaddingLeft())
                            .verticalAlignment(VerticalAlignment.MIDDLE)
                            .image(pdImageXObject)
                            .maxHeight(printSetup.getLogoHeight())
                            .borderWidth(NORMAL_BORDER_WIDTH).build())
                    .add(titleCell(printSetup, printFonts.getRegular(), name))
                    .add(titleCell(printSetup, printFonts.getRegular(), measurementPrintInfo.getMeasurementNumber()))
                    .build();
            header1Builder.addRow(header1Row1);
        }


        // trimToEmpty maps null to "" before the comparison, so two missing values, or values
        // differing only in case or surrounding blanks, count as equal.
        final String releaseOrderName = StringUtils.trimToEmpty(measurementPrintInfo.getReleaseOrderName());
        final String constructionSite = StringUtils.trimToEmpty(measurementPrintInfo.getConstructionSite());
        final String personResponsibleAtCustomer = measurementPrintInfo.getPersonResponsibleAtCustomer();
        // When equal and HIDE_NOT_RELEVANT_INFORMATION is set, the construction site row leaves
        // its label and value blank, because the release order row already shows the same name.
        final boolean releaseOrderEqualsConstructionSite = StringUtils.equalsIgnoreCase(releaseOrderName, constructionSite);
        final boolean personResponsibleIsEmpty = StringUtils.isBlank(personResponsibleAtCustomer);

        // Six columns whose fractions add up to 1.0: label, value, then value/wage label and
        // amount, then the squad/cost-bearer label and value.
        final Table.TableBuilder header2Builder = table(mediaBox, ImmutableList.of(0.125f, 0.3f, 0.1f, 0.125f, 0.15f, 0.2f));

        final String orderDescriptionCustomer = measurementPrintInfo.getOrderDescriptionCustomer();
        final String orderNumber = measurementPrintInfo.getOrderNumber();
        final boolean orderDescriptionSet= StringUtils.isNotBlank(orderDescriptionCustomer);
        final boolean orderNumberSet= StringUtils.isNotBlank(orderNumber);

        // Labels and values are collected under the same conditions, so the nth label belongs to
        // the nth value; with both set this prints "Auftrag; Bestellnummer:" next to "description;
        // number", with neither only ":" and an empty value.
        final List<String> labels = Lists.newArrayList();
        if (orderDescriptionSet) {labels.add("Auftrag");}
        if (orderNumberSet) {labels.add("Bestellnummer");}
        final String orderLabel = StringUtils.join(labels, "; ");

        final List<String> values = Lists.newArrayList();
        if (orderDescriptionSet) {values.add(orderDescriptionCustomer);}
        if (orderNumberSet) {values.add(orderNumber);}
        final String orderValue = StringUtils.join(values, "; ");

        // Every detail row adds all six cells, using empty strings for unused ones, so the grid
        // keeps its column alignment and borders.
        final Row header2Row1 = Row.builder()
                // second row
                .add(headerCell(printSetup, printFonts.getRegular(),String.format("%s:", orderLabel), TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),orderValue, TB))
                .add(headerCell(printSetup, printFonts.getRegular(),"", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),"", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),"Kostenträger:", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),measurementPrintInfo.getQuotationNumber(), TBR))
                .build();

        // Formatted with the print's currency through an inherited null-tolerant helper, and only
        // shown when the value flag is on.
        final String valueOverallAsString = nullSafeCurrency(measurementPrintInfo.getValueOverall(), measurementPrintInfo.getCurrency());
        // The squad label and its assigned user name occupy the right-hand pair only when squad
        // printing is enabled.
        final Row header2Row2 = Row.builder()
                // third row
                .add(headerCell(printSetup, printFonts.getRegular(),"Abruf:", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),releaseOrderName, TB))
                .add(headerCell(printSetup, printFonts.getRegular(),isValueToBePrinted ? "Gesamtwert:" : "", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),isValueToBePrinted ? valueOverallAsString : "", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),isSquadToBePrinted ? "Trupp:" : "", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),isSquadToBePrinted ? measurementPrintInfo.getAssignedUserName() : "", TBR))
                .build();

        // Wage total and squad personal number are formatted before the row, but they only appear
        // when their respective flags are set.
        final String wageOverallAsString = nullSafeCurrency(measurementPrintInfo.getSquadWageOverall(), measurementPrintInfo.getCurrency());
        final String assignedSquadPersonalNumberAsString = nullSafeString(measurementPrintInfo.getAssignedSquadPersonalNumber());
        final Row header2Row3 = Row.builder()
                // fourth row
                .add(headerCell(printSetup, printFonts.getRegular(),HIDE_NOT_RELEVANT_INFORMATION && releaseOrderEqualsConstructionSite ? "" : "Bauvorhaben:", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),HIDE_NOT_RELEVANT_INFORMATION && releaseOrderEqualsConstructionSite ? "" : constructionSite, TB))
                .add(headerCell(printSetup, printFonts.getRegular(),isWageToBePrinted ? "Gesamtlohn:" : "", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),isWageToBePrinted ? wageOverallAsString : "", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),isSquadToBePrinted ? "Trupp-Nr:" : "", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),isSquadToBePrinted ? assignedSquadPersonalNumberAsString : "", TBR))
                .build();

        // Guava's Joiner rejects null parts, so both execution dates must be present; each is
        // printed through its toString form, separated by " - ".
        final String projectExecutionRange = Joiner.on(" - ").join(measurementPrintInfo.getProjectExecutionStartDate(), measurementPrintInfo.getProjectExecutionEndDate());
        // The contact person pair is blanked only when HIDE_NOT_RELEVANT_INFORMATION is set and
        // the name is blank.
        final Row header2Row4 = Row.builder()
                // fifth row
                .add(headerCell(printSetup, printFonts.getRegular(),HIDE_NOT_RELEVANT_INFORMATION && personResponsibleIsEmpty ? "" : "Ansprechpartner:", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),HIDE_NOT_RELEVANT_INFORMATION && personResponsibleIsEmpty ? "" : personResponsibleAtCustomer, TB))
                .add(headerCell(printSetup, printFonts.getRegular(),"", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),"", TB))
                .add(headerCell(printSetup, printFonts.getRegular(),"Ausführungszeitraum:", TLB))
                .add(headerCell(printSetup, printFonts.getRegular(),projectExecutionRange, TBR))
                .build();

        header2Builder.addRow(header2Row1);
        header2Builder.addRow(header2Row2);
        header2Builder.addRow(header2Row3);
        header2Builder.addRow(header2Row4);

        // The remarks row is optional and is appended after the four fixed rows, so it always
        // prints last in the grid.
        final boolean printHeaderRemarks = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.PRINT_HEADER_REMARKS_ENABLED);

        if ( printHeaderRemarks ) {
            final String remarks = StringUtils.trimToEmpty(measurementPrintInfo.getRemarks());
            // Only two cells are supplied for six columns, so the trailing 5 lets the trimmed
            // remarks fill the rest of the row after the label.
            final Row header2Row5 = Row.builder()
                    // sixths row
                    .add(headerCell(printSetup, printFonts.getRegular(),"Bemerkungen: ", LB))
                    .add(headerCell(printSetup, printFonts.getRegular(),remarks, RB, 5))
                    .build();
            header2Builder.addRow(header2Row5);
        }

        return ImmutableList.of(
                header1Builder.build(),
                header2Builder.build()
                         );
    }

    /**
     * Example: false gives "Leistungsaufstellung", true gives "Leistungsaufstellung (Lohn)".
     */
    @Nonnull
    @VisibleForTesting
    static String headerName(final boolean printWage)
    {
        return "Leistungsaufstellung" + (printWage ? " (Lohn)" : "");
    }

    /**
     * Convenience overload that renders the footer in the regular font from the print setup.
     */
    @Nonnull
    protected Table footer(@NonNull final MeasurementPrintConfiguration printConfiguration,
                           @NonNull final PrintSetup printSetup,
                           @NonNull final PDRectangle mediaBox)
    {
        final PrintFonts printFonts = printSetup.getPrintFonts();
        return footer(printConfiguration, printSetup, printFonts
                                                              .getRegular(), mediaBox);
    }

    /**
     * Seven columns: the first three, at 12.5 percent each, form the contractor side (creation
     * date and creator); the remaining four, with a 25 percent checkbox column, form the client
     * side. Borders outline the two boxes across the three rows.
     */
    @Nonnull
    protected Table footer(@NonNull final MeasurementPrintConfiguration printConfiguration,
                           @NonNull final PrintSetup printSetup,
                           @NonNull final PDFont font,
                           @NonNull final PDRectangle mediaBox)
    {
        final Table.TableBuilder footerBuilder = table(mediaBox, ImmutableList.of(0.125f, 0.125f, 0.125f, 0.125f, 0.25f, 0.125f, 0.125f));

        final boolean freeFromDefectsChecked = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.FREE_FROM_DEFECTS_CHECKED);
        // Each checkbox option is rendered as the text "[X]" when present among the boolean
        // options, or "[ ]" when absent.
        final String freeFromDefectsCheckBox = freeFromDefectsChecked ? "[X]" : "[ ]";

        final Row footerRow1 = Row.builder()
                                  .add(footerCell(printSetup, font, "Auftragnehmer", TL))
                                  .add(footerCell(printSetup, font, "", T))
                                  .add(footerCell(printSetup, font, "", TR))
                                  .add(footerCell(printSetup, font, "Auftraggeber", T))
                                  .add(footerCell(printSetup, font,freeFromDefectsCheckBox+" Leistung mängelfrei", T))
                                  .add(footerCell(printSetup, font, "", T))
                                  .add(footerCell(printSetup, font, "", TR))
                                  .build();


        // The authenticated user is the default contractor name, so a logged-in user is needed
        // unless an override contractor is configured and selected.
        final User user = userService.authenticatedUser();
        final boolean overrideContractor = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.OPTION_OVERRIDE_CONTRACTOR);
        final User contractor = printConfiguration.getContractor();
        // Trace: override off gives the user's name; override on with no contractor gives the
        // user's name; override on with a contractor gives the contractor's name.
        final String contractorFullName = null == contractor ? user.getFullName() : contractor.getFullName();
        final String contractorText = overrideContractor ? contractorFullName : user.getFullName();

        final boolean workIsAcceptedChecked = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.WORK_IS_ACCEPTED_CHECKED);
        final String workIsAcceptedCheckbox = workIsAcceptedChecked ? "[X]" : "[ ]";

        // Second row carries the print date in DATE_FORMAT and the creator under the contractor
        // box, and the acceptance checkbox plus two blanks on the client side; the print date must
        // be set.
        final Row footerRow2 = Row.builder()
                                  .add(footerCell(printSetup, font, "", L))
                                  .add(footerCell(printSetup, font,printConfiguration.getPrintDate().format(DATE_FORMAT), ImmutableList.of()))
                                  .add(footerCell(printSetup, font, contractorText, R))

                                  .add(footerCell(printSetup, font, "", ImmutableList.of()))
                                  .add(footerCell(printSetup, font, workIsAcceptedCheckbox + " Leistung gilt als abgenommen", ImmutableList.of()))
                                  .add(footerCell(printSetup, font, PLACE_HOLDER, ImmutableList.of()))
                                  .add(footerCell(printSetup, font, PLACE_HOLDER, R))
                                  .build();


        final boolean transferOfPerilsChecked = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.TRANSFER_OF_PERIL_CHECKED);
        final String transferOfPerilsCheckbox = transferOfPerilsChecked ? "[X]" : "[ ]";
        final LocalDate transferOfPerilsDate = printConfiguration.getTransferOfPerilsDate();
        // The date is formatted in German style only when the option is checked and a date exists;
        // otherwise it is empty.
        final String transferOfPerilsDateAsString = transferOfPerilsChecked && null != transferOfPerilsDate ? DateTimeHelperService.germanDate(transferOfPerilsDate) : "";
        // Unchecked leaves the cell blank instead of printing "[ ]", so when shown the box is
        // always "[X]"; checked without a date prints "[X] Gefahrenübergang zum: " with nothing
        // after it.
        final String transferOfPerilsContent = transferOfPerilsChecked ? transferOfPerilsCheckbox + " Gefahrenübergang zum: " + transferOfPerilsDateAsString : "";

        // The bottom row holds the captions "Datum", "Erstellt von" and "Unterschrift" beneath the
        // values and blanks of the row above, and closes both boxes with bottom borders.
        final Row footerRow3 = Row.builder()
                                  .add(footerCell(printSetup, font, "", LB))
                                  .add(footerCell(printSetup, font, "Datum", B))
                                  .add(footerCell(printSetup, font, "Erstellt von", RB))
                                  .add(footerCell(printSetup, font, "", B))
                                  .add(footerCell(printSetup, font,transferOfPerilsContent, B))
                                  .add(footerCell(printSetup, font,"Datum", B))
                                  .add(footerCell(printSetup, font,"Unterschrift", RB))
                                  .build();

        // Rows are added in visual order: headings, values, captions.
        footerBuilder.addRow(footerRow1);
        footerBuilder.addRow(footerRow2);
        footerBuilder.addRow(footerRow3);

        return footerBuilder.build();
    }
}
