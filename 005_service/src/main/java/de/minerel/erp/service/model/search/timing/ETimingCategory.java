package de.minerel.erp.service.model.search.timing;

/**
 * Timing phases in the order a search usually runs them; Timing only records which were finished,
 * so the order of entries follows the calls, not this enum.
 */
public enum ETimingCategory {

    // initial analysis of the query (enum keywords etc.)
    QUERY_ANALYSIS,

    // generate/build the query object and query builder
    QUERY_GENERATION,

    // hibernate query time for fetching ids
    QUERY_INDEX,

    // prepare the result and index fetch queries
    INDEX_PREPARE,

    // lucene search
    INDEX_SEARCH,

    // hibernate query time or fetching documents entities
    INDEX_DOCUMENT_FETCH,

    // lucene facet fetch
    INDEX_FACET_FETCH,

    // highlight annotation of the result data
    HIGHLIGHT,

    // spell check
    SPELLCHECK,

    // alternative query result (if spell check has enough confidence)
    ALTERNATIVE,

}
