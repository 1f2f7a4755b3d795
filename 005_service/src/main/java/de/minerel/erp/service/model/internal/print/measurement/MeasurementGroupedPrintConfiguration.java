/*
 * Print settings for a grouped measurement printout: MeasurementPrintConfiguration plus a stored
 * header background color that getHeaderBgColor returns. Instances come only from the of factory,
 * which copies the boolean print options into an ImmutableSet before passing everything to the
 * private constructor.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.jpa.user.User;

import java.awt.Color;
import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class MeasurementGroupedPrintConfiguration
  extends MeasurementPrintConfiguration
{

  /**
   * Public constant that callers can pass as a default; of never applies it by itself, so a color
   * must always be given.
   */
  public static final Color DEFAULT_HEADER_BG_COLOR = Color.LIGHT_GRAY;

  private final Color headerBgColor;

  private MeasurementGroupedPrintConfiguration(
    final Color                          headerBgColor,
    @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
    @NonNull final LocalDate printDate,
    @Nullable final LocalDate            transferOfPerilsDate,
    @Nullable final User contractor)
  {
    super(headerBgColor, booleanPrintOptions, printDate, transferOfPerilsDate,
          contractor);
    this.headerBgColor = headerBgColor;
  }

  @Nonnull
  public static MeasurementGroupedPrintConfiguration of(
    @NonNull final Color                          color,
    @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
    @NonNull final LocalDate printDate,
    @Nullable final LocalDate            transferOfPerilsDate,
    @Nullable final User contractor)
  {
    // ImmutableSet.copyOf drops duplicate options and rejects null elements. It also detaches the
    // options from the caller's iterable, so later changes there do not reach this configuration.
    return new MeasurementGroupedPrintConfiguration(color,
                                                    ImmutableSet.copyOf(
                                                                    booleanPrintOptions),
                                                    printDate,
                                                    transferOfPerilsDate,
                                                    contractor);
  }

  @Override
  public Color getHeaderBgColor()
  {
    return this.headerBgColor;
  }

}
