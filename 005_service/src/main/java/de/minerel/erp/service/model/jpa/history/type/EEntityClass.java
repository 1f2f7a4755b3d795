/*
 * Lists the kinds of entity a history row can refer to, each with a lowercase value, and resolves
 * strings to constants by that value. At class load every value is trimmed and lowercased into an
 * immutable map kept in declaration order. The lookup methods normalize the candidate the same
 * way, and allowedKeys exposes the map's keys. messageCode builds a translation key from the
 * constant name.
 */
package de.minerel.erp.service.model.jpa.history.type;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EEntityClass implements Translatable {

    NONE("none"),
    CONSTRUCTION_SITE("construction_site"),
    CUSTOMER("customer"),
    INVOICE("invoice"),
    MEASUREMENT("measurement"),
    MEASUREMENT_REMARKS_TEMPLATE("measurement_remarks_template"),
    QUOTATION("quotation"),
    PAYROLL_MONTH("payroll_month"),
    PAYROLL_ITEM_TYPE("payroll_item_type"),
    SALUTATION("salutation"),
    SUB_PROJECT("sub_project"),
    USER("user"),
    AUTHORITY_TO_SIGN("authority_to_sign"),
    INVOICE_ATTACHMENT("invoice_attachment"),
    ARCHIVE_REASON("archive_reason"),
    STAGE("stage"),
    ENTITY("entity"),
    PSX_CONSTRUCTION_SITE("psx_construction_site"),
    PSX_RELEASE_ORDER("psx_release_order");

    /**
     * If two constants shared a normalized value, the later put would silently replace the earlier
     * one in the map; the combiner only runs for parallel streams.
     */
    private static final Map<String, EEntityClass> LOOKUP = ImmutableMap.copyOf((Map<String, EEntityClass>) Stream.of(values())
            .collect(() -> new LinkedHashMap<String, EEntityClass>(),
                    (map, eEntityClass) -> map.put(key(eEntityClass), eEntityClass), Map::putAll));

    @Getter
    private final String value;

    EEntityClass(final String value) {
        this.value = value;
    }

    public static @Nonnull Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    /**
     * Lombok's NonNull inserts null checks, so a null candidate throws NullPointerException here
     * instead of being treated as empty by key.
     */
    public static @NonNull EEntityClass lookup(@NonNull final String candidate, @NonNull final EEntityClass defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    /**
     * Matching ignores case and surrounding spaces: " Customer " becomes "customer" and returns
     * CUSTOMER, while an unknown string gives an empty Optional.
     */
    public static @NonNull Optional<EEntityClass> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        final EEntityClass eEntityClass = LOOKUP.get(key);
        return Optional.ofNullable(eEntityClass);
    }

    private static @Nonnull String key(@NonNull final EEntityClass eEntityClass) {
        return key(eEntityClass.getValue());
    }

    private static @Nonnull String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    public @Nonnull String messageCode() {
        // Uses the constant name, not the value: SUB_PROJECT gives
        // "enum.entity_clazz.sub_project".
        return "enum.entity_clazz." + StringUtils.lowerCase(name());
    }
}
