/*
 * Declares the generate contract that turns a quotation stage into rows of column strings, along
 * with the shared character matchers that subclasses use to filter column values.
 */
package de.minerel.erp.service.service.service.er2;

import com.google.common.base.CharMatcher;

import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nonnull;

import lombok.NonNull;

public abstract class StageER2ExportService {

    /**
     * STR keeps ASCII plus a fixed set of seven extra characters and then excludes commas, so
     * "a,b" becomes "ab".
     */
    @SuppressWarnings({"UnstableApiUsage", "NonConstantFieldWithUpperCaseName"})
    protected static final CharMatcher STR = CharMatcher.ascii().or(CharMatcher.anyOf("\u00e4\u00f6\u00fc\u00df\u00c4\u00d6\u00dc")).and(CharMatcher.anyOf(",").negate()).precomputed();
    @SuppressWarnings({"UnstableApiUsage", "NonConstantFieldWithUpperCaseName"})
    protected static final CharMatcher INT = CharMatcher.inRange('0', '9').precomputed();
    /**
     * DEC adds the dot to the digits that INT allows, so "1.5" survives DEC unchanged but becomes
     * 15 under INT.
     */
    @SuppressWarnings({"UnstableApiUsage", "NonConstantFieldWithUpperCaseName"})
    protected static final CharMatcher DEC = CharMatcher.inRange('0', '9').or(CharMatcher.anyOf(".")).precomputed();

    @Nonnull
    public abstract Iterable<Iterable<String>> generate(@NonNull final Quotation stage);
}
