/*
 * Wraps a list of strings together with its size in ListCommon; the private no-args constructor is
 * not called in code.
 */
package de.minerel.erp.common.response;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of strings")
public class StringListResponse extends ListCommon<String> {

    @SuppressWarnings("unused")
    private StringListResponse() {
    }

    public StringListResponse(final int size, final List<String> items) {
        super(size, items);
    }
}
