/*
 * Turns a map of request parameters into the set of enabled print options, once for measurement
 * options and once for stage print features, using the same rules. Each enum constant supplies its
 * own parameter name. A missing parameter falls back to the constant's default. A present
 * parameter enables the option only when it equals "true", ignoring case.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;

import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public final class PrintOptionHelper {

  @NonNull
  public static Iterable<EBooleanPrintOption> measurementPrintOptions(
      @NonNull final Map<String, String> allRequestParams) {
    final ImmutableSet.Builder<EBooleanPrintOption> printOptionBuilder = ImmutableSet.builder();
    for (EBooleanPrintOption printOption : EBooleanPrintOption.values()) {
      final String parameter = printOption.getParameter();
      final String value = allRequestParams.get(parameter);
      // A missing parameter with a false default falls to the else branch, where
      // equalsIgnoreCase(null, "true") is false, so the option stays off.
      if (null == value && printOption.isDefaultValue()) {
        printOptionBuilder.add(printOption);
      } else {
        // Any present value other than "true" in any case, such as "1", "yes" or an empty string,
        // disables the option even when its default is true.
        if (StringUtils.equalsIgnoreCase(value, Boolean.TRUE.toString())) {
          printOptionBuilder.add(printOption);
        }
      }
    }
    return printOptionBuilder.build();
  }

  @NonNull
  public static Iterable<EStagePrintFeature> stagePrintOptions(
      @NonNull final Map<String, String> allRequestParams) {
    // Same rules as measurementPrintOptions, applied to the stage print feature constants.
    final ImmutableSet.Builder<EStagePrintFeature> printOptionBuilder = ImmutableSet.builder();
    for (EStagePrintFeature printOption : EStagePrintFeature.values()) {
      final String parameter = printOption.getParameter();
      final String value = allRequestParams.get(parameter);
      if (null == value && printOption.isDefaultValue()) {
        printOptionBuilder.add(printOption);
      } else {
        if (StringUtils.equalsIgnoreCase(value, Boolean.TRUE.toString())) {
          printOptionBuilder.add(printOption);
        }
      }
    }
    return printOptionBuilder.build();
  }

}
