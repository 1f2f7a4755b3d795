/*
 * Turns free-form cost center input into an immutable filter made of a match type and a cleaned
 * cost center code. from picks exact or prefix matching by a trailing star, children builds a
 * prefix filter by dropping trailing zeros, and asFileName renders the code for a file name. With
 * staticConstructor, Lombok's @Data makes the constructor private and generates the of factory,
 * getters, equals and hashCode.
 */
package de.minerel.erp.service.model.internal.costcenter;

import com.google.common.base.CharMatcher;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Data(staticConstructor = "of")
public class CostCenterFilter
{

    /**
     * Shared ALL filter with an empty code, which from returns whenever no valid character
     * remains.
     */
    @Nonnull
    public static final CostCenterFilter EMPTY = CostCenterFilter.of(ECostCenterFilterType.ALL, StringUtils.EMPTY);

    @NonNull
    private final ECostCenterFilterType costCenterFilterType;
    @NonNull
    private final String costCenter;

    private static final String ALLOWED_SUFFIX = "*";

    // digits, latin letters and dashes are kept, everything else is dropped
    private static final CharMatcher VALID_CC_CHARS = CharMatcher.inRange('0', '9')
        .or(CharMatcher.inRange('a', 'z'))
        .or(CharMatcher.inRange('A', 'Z'))
        .or(CharMatcher.anyOf("-"));

    @Nonnull
    public static CostCenterFilter from(@NonNull final String costCenterFilterCandidate)
    {
        // The suffix is checked on the trimmed input because the star is stripped by VALID_CC_CHARS
        // below.
        final boolean hasSuffix = StringUtils.endsWith(StringUtils.trimToEmpty(costCenterFilterCandidate), ALLOWED_SUFFIX);
        final String costCenter = CostCenterFilter.VALID_CC_CHARS
                                      .retainFrom(StringUtils.trimToEmpty(costCenterFilterCandidate));

        // Retained text holds only letters, digits and dashes, so it is blank only when empty.
        // Example: " 4711* " trims to "4711*", has the suffix and keeps "4711", giving STARTS_WITH
        // "4711"; "#*" keeps nothing and yields EMPTY.
        if (StringUtils.isNotBlank(costCenter))
        {
            if (hasSuffix)
            {
                return CostCenterFilter.of(ECostCenterFilterType.STARTS_WITH, costCenter);
            }
            else
            {
                return CostCenterFilter.of(ECostCenterFilterType.EQ, costCenter);
            }
        }
        else
        {
            return CostCenterFilter.EMPTY;
        }
    }

    @Nonnull
    public static CostCenterFilter children(@NonNull final String costCenterFilterCandidate)
    {
        // The input is used as given, without trimming or character cleanup. Example: "4100"
        // becomes "41", giving a STARTS_WITH filter on "41".
        final String costCenterWithoutZero = StringUtils.stripEnd(costCenterFilterCandidate, "0");
        return CostCenterFilter.of(ECostCenterFilterType.STARTS_WITH, costCenterWithoutZero);
    }

    @Nonnull
    public String asFileName()
    {
        // Codes built by from never contain a star because VALID_CC_CHARS drops it, so this
        // replacement only changes codes passed to children or of.
        return StringUtils.replace(this.costCenter, "*", "x");
    }
}
