/*
 * Turns a search term with optional leading and trailing asterisks into a match type plus the bare
 * text to match. from() reads the stars, strips them and picks CONTAINS, STARTS_WITH, ENDS_WITH or
 * EQ, and returns the shared EMPTY filter of type ALL when no text is left.
 */
package de.minerel.erp.service.model.internal;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Data
public class StringSearchFilter {

  @Nonnull
  public static final StringSearchFilter EMPTY = StringSearchFilter.of(EStringSearchFilterType.ALL, "");
  @NonNull
  private final EStringSearchFilterType stringSearchFilterType;
  @NonNull
  private final String value;
  private static final String ALLOWED_SUFFIX_PREFIX = "*";

  @Nonnull
  public static StringSearchFilter from(@NonNull final String stringSearchFilterCandidate) {
    // Both star tests look at the untrimmed input, while the value below is cut from the trimmed
    // input.
    final boolean endsWithStar = StringUtils.endsWith(stringSearchFilterCandidate, ALLOWED_SUFFIX_PREFIX);
    final boolean beginsWithStar = StringUtils.startsWith(stringSearchFilterCandidate, ALLOWED_SUFFIX_PREFIX);
    // Trims, then removes at most one star from each end: "**a**" leaves "*a*", and "* ab *"
    // leaves " ab " with its inner spaces kept.
    final String value = StringUtils.removeStart(
      StringUtils.removeEnd(
        StringUtils.trimToEmpty(stringSearchFilterCandidate),
        ALLOWED_SUFFIX_PREFIX
      ),
      ALLOWED_SUFFIX_PREFIX
    );
    // Input such as "*", "**" or only spaces leaves blank text, so EMPTY is returned instead of a
    // filter on nothing.
    if (StringUtils.isNotBlank(value)) {
      // For example "*ab*" gives CONTAINS "ab", "ab*" gives STARTS_WITH, "*ab" gives ENDS_WITH and
      // plain "ab" gives EQ.
      if (endsWithStar && beginsWithStar) {
        return StringSearchFilter.of(EStringSearchFilterType.CONTAINS, value);
      } else if (endsWithStar && !beginsWithStar) {
        return StringSearchFilter.of(EStringSearchFilterType.STARTS_WITH, value);
      } else if (!endsWithStar && beginsWithStar) {
        return StringSearchFilter.of(EStringSearchFilterType.ENDS_WITH, value);
      } else {
        return StringSearchFilter.of(EStringSearchFilterType.EQ, value);
      }
    } else {
      return StringSearchFilter.EMPTY;
    }
  }

  private StringSearchFilter(@NonNull final EStringSearchFilterType stringSearchFilterType,
                             @NonNull final String value) {

    this.stringSearchFilterType = stringSearchFilterType;
    this.value = value;
  }

  public static StringSearchFilter of(@NonNull final EStringSearchFilterType stringSearchFilterType,
                                      @NonNull final String value) {

    return new StringSearchFilter(
      stringSearchFilterType,
      value
    );
  }
}
