package de.minerel.erp.service.model.internal.xlsx;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * The type Cell styles.
 */
@AllArgsConstructor (access = AccessLevel.PUBLIC, staticName = "create")
@Value
@NonFinal
public class CellStyles
{

    // Lombok makes the create factory throw a NullPointerException if any of these five
    // styles is null.
    @NonNull
    private final CellStyle header;

    @NonNull
    private final CellStyle text;

    @NonNull
    private final CellStyle decimal0;

    @NonNull
    private final CellStyle decimal2;

    @NonNull
    private final CellStyle formula;

    // A built-in format index, looked up once when the class loads and shared by every style
    // created here.
    private static final short HSSF_DECIMAL2_FORMAT = HSSFDataFormat.getBuiltinFormat ("#,##0.00");

    private static final short HSSF_DECIMAL0_FORMAT = HSSFDataFormat.getBuiltinFormat ("0");

    // This is the same pattern as HSSF_DECIMAL2_FORMAT, so formula results display like
    // two-decimal cells.
    private static final short CELL_STYLE_FORMULA_NUMBER_FORMAT = HSSFDataFormat.getBuiltinFormat ("#,##0.00");


    /**
     * Decimal 0 cell style cell style.
     *
     * @param sheet the SXSSF sheet
     * @param origin the origin
     *
     * @return the cell style
     */
    @Nonnull
    public static CellStyle decimal0CellStyle ( @NonNull final SXSSFSheet sheet, @NonNull final CellStyle origin )
    {

        // Each call adds a new style to the workbook, so build it once and reuse it across cells.
        final CellStyle cellStyle = sheet.getWorkbook ()
                                         .createCellStyle ();
        // Cloning must come before setDataFormat, because cloneStyleFrom also copies the origin's
        // data format and would overwrite it.
        cellStyle.cloneStyleFrom ( origin );
        cellStyle.setDataFormat ( CellStyles.HSSF_DECIMAL0_FORMAT );

        return cellStyle;

    }

    /**
     * Decimal 2 cell style cell style.
     *
     * @param sheet the SXSSF sheet
     * @param origin the origin
     *
     * @return the cell style
     */
    @Nonnull
    public static CellStyle decimal2CellStyle ( @NonNull final SXSSFSheet sheet, @NonNull final CellStyle origin )
    {

        // This creates a separate style so that the origin keeps its own format.
        final CellStyle cellStyle = sheet.getWorkbook ()
                                         .createCellStyle ();
        cellStyle.cloneStyleFrom ( origin );
        cellStyle.setDataFormat ( CellStyles.HSSF_DECIMAL2_FORMAT );

        return cellStyle;

    }

    /**
     * Create formula cell style.
     *
     * @param sheet the SXSSF sheet
     * @param origin the origin
     *
     * @return the cell style
     */
    @Nonnull
    public static CellStyle formulaCellStyle ( @NonNull final SXSSFSheet sheet, @NonNull final CellStyle origin )
    {

        final CellStyle cellStyle = sheet.getWorkbook ()
                                         .createCellStyle ();
        // The origin supplies fonts, borders and fill, and only the number format is replaced
        // afterwards.
        cellStyle.cloneStyleFrom ( origin );
        cellStyle.setDataFormat ( CellStyles.CELL_STYLE_FORMULA_NUMBER_FORMAT );

        return cellStyle;

    }

}
