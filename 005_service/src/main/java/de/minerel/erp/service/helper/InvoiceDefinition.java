/*
 * Constants for building invoice numbers: a padding width of five with the pad text "0", and a
 * fixed prefix for each of four invoice number groups.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceNumberGroup;

import java.util.Map;

import javax.annotation.Nonnull;

public interface InvoiceDefinition {

  int INVOICE_NUMBER_PADDING = 5;
  @SuppressWarnings("SpellCheckingInspection")
  String INVOICE_NUMBER_PAD_WITH = "0";

  /**
   * The builder fails at class initialisation if the same group were added twice.
   */
  @Nonnull
  Map<EInvoiceNumberGroup, String> INVOICE_NUMBER_GROUP__TO__PREFIX = ImmutableMap.<EInvoiceNumberGroup, String>builder()
                                                                                   .put(EInvoiceNumberGroup.EXTERNAL_INVOICE,
                                                                                        "R")
                                                                                   .put(EInvoiceNumberGroup.INTERNAL_INVOICE,
                                                                                        "iR")
                                                                                   .put(EInvoiceNumberGroup.INTERNAL_VOUCHER,
                                                                                        "iB")
                                                                                   .put(EInvoiceNumberGroup.SUBCONTRACTOR_CREDIT_VOUCHER,
                                                                                        "GU")
                                                                                   .build();

  /**
   * Holds the four distinct prefixes in map insertion order, so the order is R, iR, iB, GU.
   */
  @Nonnull
  Iterable<String> INVOICE_NUMBER_PREFIXES = ImmutableSet.copyOf(INVOICE_NUMBER_GROUP__TO__PREFIX.values());

}
