/*
 * Immutable description of one segment of an item number: its kind, name, level, length, alignment
 * and whether it is numeric. Each of the three static factories fixes the kind. Position and index
 * formats get level -1, so only level formats carry a real level. Lombok @Data on final fields
 * gives getters, equals, hashCode and toString but no setters.
 */
package de.minerel.erp.service.model.internal.gaeb;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.NonNull;

@Data
public class ItemFormat {

    /**
     * Default level format
     */
    public static ItemFormat DEFAULT_LEVEL_FORMAT = ItemFormat.level(0, "", 2, "", true);

    /**
     * Default pos format
     */
    public static ItemFormat DEFAULT_POS_FORMAT = ItemFormat.level(0, "", 4, "", true);

    @NonNull
    private final EItemFormatType itemFormatType;
    @NonNull
    private final String name;
    /**
     * Holds -1 for the POSITION and INDEX kinds, which marks them as having no level.
     */
    private final int level;
    private final int length;
    /**
     * The factories reject a null align, but the public constructor does not check it.
     */
    private final String align;
    private final boolean numeric;

    @Nonnull
    public static ItemFormat level(final int level, @NonNull final String name, final int length, @NonNull final String align, final boolean numeric) {
        return new ItemFormat(EItemFormatType.LEVEL, name, level, length, align, numeric);
    }

    @Nonnull
    public static ItemFormat position(@NonNull final String name, final int length, @NonNull final String align, final boolean numeric) {
        return new ItemFormat(EItemFormatType.POSITION, name, -1, length, align, numeric);
    }

    @Nonnull
    public static ItemFormat index(@NonNull final String name, final int length, @NonNull final String align, final boolean numeric) {
        return new ItemFormat(EItemFormatType.INDEX, name, -1, length, align, numeric);
    }

    public ItemFormat(@NonNull final EItemFormatType itemFormatType, @NonNull final String name, final int level, final int length, final String align, final boolean numeric) {
        this.itemFormatType = itemFormatType;
        this.name = name;
        this.level = level;
        this.length = length;
        this.align = align;
        this.numeric = numeric;
    }
}
