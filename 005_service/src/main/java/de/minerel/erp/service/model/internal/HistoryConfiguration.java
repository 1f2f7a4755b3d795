/*
 * Immutable pair of a field name and a name key, built only through the of factory; neither value
 * is checked, so either may be null.
 */
package de.minerel.erp.service.model.internal;

public class HistoryConfiguration {

    private String field;

    private String nameKey;

    private HistoryConfiguration() {
        super();
    }

    private HistoryConfiguration(final String field, final String nameKey) {
        super();
        this.field = field;
        this.nameKey = nameKey;
    }

    public static HistoryConfiguration of(final String field, final String nameKey) {
        return new HistoryConfiguration(field, nameKey);
    }

    public String getField() {
        return this.field;
    }

    public String getNameKey() {
        return this.nameKey;
    }

}
