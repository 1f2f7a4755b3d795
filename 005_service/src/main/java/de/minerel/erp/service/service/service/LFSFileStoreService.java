/*
 * Writes invoice PDFs from a bucket into a folder on the local file system and reports the outcome
 * as a result object. The push method first checks that the file store is enabled and that the
 * configured folder exists, then writes the bucket's bytes under a file name built from the
 * bucket's data. The silent variant wraps push and turns an IOException into a failed result
 * instead of throwing. The file name combines an optional cancel prefix, an optional credit
 * voucher infix, the invoice number, the date, the cost unit and the year, and any character
 * outside letters, digits, underscore and dot becomes an underscore.
 */
package de.minerel.erp.service.service.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;

import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.configuration.FileStoreConfig;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreResult;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LFSFileStoreService implements FileStoreService {

  private final static Logger log = LogManager.getLogger( LFSFileStoreService.class );

  /**
   * Allowed file name characters are ASCII letters, digits, underscore and dot; the matcher is
   * precomputed once because it is reused on every name.
   */
  private final static CharMatcher FILE_NAME = CharMatcher.inRange( 'a', 'z' )
      .or( CharMatcher.inRange( 'A', 'Z' ) )
      .or( CharMatcher.inRange( '0', '9' ) )
      .or( CharMatcher.anyOf( "_." ) )
      .precomputed();

  private final static DateTimeFormatter FILE_NAME_DATE = DateTimeFormatter.ofPattern( "yyyyMMdd" );

  private final CompanyConfig companyConfig;
  private final FileStoreConfig fileStoreConfig;


  @Override
  @Nonnull
  public InvoiceFileStoreResult pushSilent( @NonNull final InvoiceFileStoreBucket bucket )
  {
    try {
      return push( bucket );
    } catch ( final IOException e ) {
      log.error( "Error writing LFS File: {}, Error: {}", bucket, e.getMessage(), e );
      // A failed write gives a result with no timestamp and empty path and name, carrying only the
      // exception message.
      return InvoiceFileStoreResult.of( false, null, "", "", e.getMessage() );
    }
  }


  @Nonnull
  @Override
  public InvoiceFileStoreResult push( @NonNull final InvoiceFileStoreBucket bucket ) throws IOException
  {
    log.info( "Processing Invoice Bucket: {}", bucket );
    if ( fileStoreConfig.isInvoiceFileStoreEnabled() ) {
      final String fileName = fileName( bucket, "pdf" );
      final byte[] originalFileContent = bucket.getBuffer();
      final Path folderPath = fileStoreConfig.getFileStoreInvoicePath();
      // A missing folder yields a failed result that still carries the computed file name, while a
      // disabled store yields empty path and name.
      if ( folderPath.toFile().exists() ) {
        final Path filePath = Path.of( folderPath.toString(), fileName );
        // Files.write with default options creates the file or truncates an existing one, so a
        // bucket with a name already present replaces that file.
        Files.write( filePath, originalFileContent );
        final String fullPath = filePath.toString();
        return InvoiceFileStoreResult.of( true, LocalDateTime.now(), fullPath, fileName, "" );
      }
      final String msg = String.format( "Cannot write File as Folder does not Exist: %s", folderPath );
      log.error( msg );
      return InvoiceFileStoreResult.of( false, LocalDateTime.now(), "", fileName, msg );
    }
    final String msg = "LFS Output NOT enabled";
    log.error( "LFS Output NOT enabled" );
    return InvoiceFileStoreResult.of( false, LocalDateTime.now(), "", "", "LFS Output NOT enabled" );
  }


  /**
   * Will return the sanitized file name for the given bucket
   *
   * @param bucket invoice bucket
   * @param suffix file extension
   *
   * @return file name
   */
  @VisibleForTesting
  static String fileName( @NonNull final InvoiceFileStoreBucket bucket, @NonNull final String suffix )
  {

    final EInvoiceType invoiceType = bucket.getInvoiceType();
    final EInvoiceState invoiceState = bucket.getInvoiceState();

    final String creditVoucherInfix = EInvoiceType.CREDIT_VOUCHER == invoiceType ? "GUN_" : "";
    final String cancelPrefix = EInvoiceState.CANCELLED == invoiceState ? "Storno_" : "";
    final String invoiceNumber = bucket.getInvoiceNumber();
    final LocalDate invoiceDate = bucket.getInvoiceDate();
    final String fileNameDate = FILE_NAME_DATE.format( invoiceDate );
    final String costUnit = bucket.getCostUnit();
    final String yearAsString = Integer.toString( invoiceDate.getYear() );
    // The bucket's parts are formatted as-is, so a null invoice number or cost unit appears as the
    // text null in the name.
    final String fileName = StringUtils.trimToEmpty( String.format( "%s%s%s_%s_%s_%s.%s",
        cancelPrefix, creditVoucherInfix, invoiceNumber, fileNameDate, costUnit, yearAsString, suffix ) );
    // Each disallowed character is replaced by one underscore: a cancelled credit voucher with
    // number "AB 12/3", date 2024-03-05 and cost unit "K-1" becomes
    // Storno_GUN_AB_12_3_20240305_K_1_2024.pdf.
    return FILE_NAME.negate().replaceFrom( fileName, "_" );
  }


  @Autowired
  public LFSFileStoreService( final CompanyConfig companyConfig, final FileStoreConfig fileStoreConfig ) {

    this.companyConfig = companyConfig;
    this.fileStoreConfig = fileStoreConfig;
  }
}
