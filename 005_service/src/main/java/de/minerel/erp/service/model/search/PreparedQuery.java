/*
 * Pairs a Lucene Query with the plain terms passed in alongside it, as a value object created
 * through of. Lombok @Data adds getters, equals, hashCode and toString, but no setters for the
 * final fields.
 */
package de.minerel.erp.service.model.search;

import lombok.Data;
import lombok.NonNull;

import org.apache.lucene.search.Query;

@Data
public class PreparedQuery
{

    @NonNull
    private final Iterable<String> standardTerms;
    @NonNull
    private final Query query;

    private PreparedQuery(
            @NonNull final Iterable<String> standardTerms,
            @NonNull final Query query
    )
    {
        this.standardTerms = standardTerms;
        this.query = query;
    }

    public static PreparedQuery of(
            @NonNull final Iterable<String> standardTerms,
            @NonNull final Query query
    )
    {
        return new PreparedQuery(standardTerms, query);
    }

}
