/*
 * Hands out consecutive invoice numbers per number group and calendar year and formats them as
 * prefix, two-digit year and five-digit zero-padded counter. Each invoice type is first mapped to
 * a number group, and the group gives the prefix. The stored counter for that group and year is
 * read or newly created, incremented and written back through the handler. A second path asks the
 * invoice handler for a gap in the issued numbers and reports it only when it lies close to the
 * year's last number.
 */
package de.minerel.erp.service.service.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.helper.InvoiceDefinition;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceNumberGroup;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.InvoiceNumber;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.InvoiceNumberHandler;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class InvoiceService {

  public final EntityFactory entityFactory;
  public final InvoiceHandler invoiceHandler;
  public final InvoiceNumberHandler invoiceNumberHandler;


  /**
   * Several external invoice kinds share one counter; any type missing here falls back to the
   * UNKNOWN group in both callers.
   */
  private final static Map< EInvoiceType, EInvoiceNumberGroup > INVOICE_TYPE__TO__INVOICE_NUMBER_GROUP = ImmutableMap
      .< EInvoiceType, EInvoiceNumberGroup >builder()
      .put( EInvoiceType.INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.PARTIAL_INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.PARTIAL_FINAL_INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.FINAL_INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.CUMULATIVE_INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.PARTIAL_CUMULATIVE_INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.FINAL_CUMULATIVE_INVOICE, EInvoiceNumberGroup.EXTERNAL_INVOICE )
      .put( EInvoiceType.INTERNAL_INVOICE, EInvoiceNumberGroup.INTERNAL_INVOICE )
      .put( EInvoiceType.INTERNAL_VOUCHER, EInvoiceNumberGroup.INTERNAL_VOUCHER )
      .put( EInvoiceType.CREDIT_VOUCHER, EInvoiceNumberGroup.SUBCONTRACTOR_CREDIT_VOUCHER )
      .put( EInvoiceType.CUSTOMER_VOUCHER, EInvoiceNumberGroup.SUBCONTRACTOR_CREDIT_VOUCHER )
      .build();


  /**
   * Returns the next invoice number based on current invoice type and year
   *
   * @param invoiceType    Invoice Type
   * @param invoiceDate    Invoice Date
   *
   * @return Invoice Number
   */
  @Nonnull
  public synchronized String determineNextInvoiceNumber(
      @NonNull final EInvoiceType invoiceType,
      @NonNull final LocalDate invoiceDate
      ) {


    // The whole read, increment and update sequence is synchronized on this bean, so two calls
    // within this instance cannot hand out the same number.
    final EInvoiceNumberGroup invoiceNumberGroup = INVOICE_TYPE__TO__INVOICE_NUMBER_GROUP
        .getOrDefault( invoiceType, EInvoiceNumberGroup.UNKNOWN );

    // A group without an entry in the prefix table gets the literal prefix "n/a" rather than
    // failing.
    final String prefix = InvoiceDefinition.INVOICE_NUMBER_GROUP__TO__PREFIX
        .getOrDefault( invoiceNumberGroup, "n/a" );

    final int year = invoiceDate.getYear();

    // The first call for a group in a new year finds no stored counter, so the factory creates one
    // for that group and year.
    final InvoiceNumber invoiceNumber = invoiceNumberHandler
        .byTypeAndYearNotFailing( invoiceNumberGroup, year )
        .orElseGet( () -> entityFactory.invoiceNumber( invoiceNumberGroup, year ) );

    // A null counter counts as 0, so the first number issued is 1.
    final Long currentNumber = MoreObjects.firstNonNull( invoiceNumber.getInvoiceNumber(), 0L );
    final Long nextNumber = 1L + currentNumber;
    invoiceNumber.setInvoiceNumber( nextNumber );

    final InvoiceNumber invoiceNumberUpdated = invoiceNumberHandler.update( invoiceNumber );
    // Formatting uses the year and number of the updated record returned by the handler.
    return yearNumber( prefix, invoiceNumberUpdated );
  }


  /**
   * Will Return a Formatted Invoice Number based on {@link InvoiceNumber}
   *
   * @param prefix        invoice number prefix
   * @param invoiceNumber invoice number holding year and number
   *
   * @return prefix followed by YY/nnnnn
   */
  @Nonnull
  public static String yearNumber( @NonNull final String prefix, @NonNull final InvoiceNumber invoiceNumber )
  {
    final Integer year = invoiceNumber.getInvoiceYear();
    final Long number = invoiceNumber.getInvoiceNumber();
    return yearNumber( prefix, year, number );
  }


  @Nonnull
  public static String yearNumber( @NonNull final String prefix, @NonNull final Integer year, @NonNull final Long number )
  {
    final String numberAsString = Long.toString( number );
    // Padding only adds zeros; a number longer than five digits, such as 123456, is kept whole.
    final String numberAsStringLPad = StringUtils.leftPad( numberAsString, 5, "0" );
    final String yearAsString = Integer.toString( year );
    // Only the last two digits of the year are used: prefix X, year 2024 and number 42 give
    // X24/00042.
    final String yearAsSubbed = StringUtils.right( yearAsString, 2 );
    return String.format( "%s%s/%s", prefix, yearAsSubbed, numberAsStringLPad );
  }


  @Nonnull
  public Optional< String > findHoles(
      @NonNull final EInvoiceType invoiceType,
      @NonNull final LocalDate invoiceDate
      ) {

    final EInvoiceNumberGroup invoiceNumberGroup = INVOICE_TYPE__TO__INVOICE_NUMBER_GROUP
        .getOrDefault( invoiceType, EInvoiceNumberGroup.UNKNOWN );

    final String prefix = InvoiceDefinition.INVOICE_NUMBER_GROUP__TO__PREFIX
        .getOrDefault( invoiceNumberGroup, "n/a" );

    final int year = invoiceDate.getYear();
    final String yearAsString = Integer.toString( year );
    final String yearAsSubbed = StringUtils.right( yearAsString, 2 );
    // The search prefix is the group prefix followed by the two-digit year, for example X24 for
    // year 2024.
    final String invoicePrefix = prefix + yearAsSubbed;

    final int prefixLength = prefix.length();

    // check if invoice number prefix leads to hole discovery
    final ImmutableList.Builder< Long > holesBuilder = ImmutableList.builder();
    // Only prefixes of length one or two get a gap search; any other length leaves the list empty
    // and the method returns empty.
    if ( 1 == prefixLength ) {
      invoiceHandler.findHolesWithPrefixLength1( invoicePrefix ).ifPresent( holesBuilder::add );
    } else if ( 2 == prefixLength ) {
      invoiceHandler.findHolesWithPrefixLength2( invoicePrefix ).ifPresent( holesBuilder::add );
    }

    // get all holes
    final ImmutableList< Long > holes = holesBuilder.build();

    // no holes -> no cry
    if ( holes.isEmpty() ) {
      return Optional.empty();
    }

    // only report the first hole if it lies less than 100 numbers behind the last issued number of the year
    final Optional< InvoiceNumber > invoiceNumberCandidate = invoiceNumberHandler
        .byTypeAndYearNotFailing( invoiceNumberGroup, year );

    // Without a stored counter for the group and year, no gap is reported.
    if ( invoiceNumberCandidate.isPresent() ) {
      final InvoiceNumber invoiceNumber = invoiceNumberCandidate.get();
      final Long lastInvoiceNumber = invoiceNumber.getInvoiceNumber();
      final Long firstHole = holes.iterator().next();
      // With a last number of 250, a gap at 200 (difference 50) is reported and a gap at 120
      // (difference 130) is not.
      if ( lastInvoiceNumber - firstHole < 100L ) {
        return Optional.of( yearNumber( prefix, year, firstHole ) );
      }
    }

    return Optional.empty();
  }


  public InvoiceService( final EntityFactory entityFactory, final InvoiceHandler invoiceHandler, final InvoiceNumberHandler invoiceNumberHandler ) {

    this.entityFactory = entityFactory;
    this.invoiceHandler = invoiceHandler;
    this.invoiceNumberHandler = invoiceNumberHandler;
  }

}
