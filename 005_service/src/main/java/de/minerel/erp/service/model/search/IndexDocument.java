package de.minerel.erp.service.model.search;

import lombok.Data;
import lombok.NonNull;

import org.apache.lucene.document.Document;

/**
 * A Lucene document ready to be written, with its unique document id and entry type.
 */
@Data
public class IndexDocument
{

    @NonNull
    private final String id;
    @NonNull
    private final String type;
    @NonNull
    private final Document document;

    /**
     * Lombok checks each argument, so a null id, type or document throws NullPointerException.
     */
    public static IndexDocument of(
            @NonNull final String id,
            @NonNull final String type,
            @NonNull final Document document
    )
    {
        return new IndexDocument(id, type, document);
    }

}
