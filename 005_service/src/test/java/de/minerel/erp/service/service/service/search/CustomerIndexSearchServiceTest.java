/*
 * Tests customer search over a real Lucene index in a temporary folder, wired by hand.
 * LuceneConfiguration supplies the analyzer and the IndexWriter, a SearcherManager opens searchers
 * on that writer, IndexServiceImpl stores entries through one serializer per entry type, and
 * CustomerIndexSearchService indexes and queries customers. Three customers are indexed: two share
 * a name start and one of those is archived. The queries check prefix matching, accent and case
 * folding, that every term must match, and that archived customers are left out.
 */
package de.minerel.erp.service.service.service.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.configuration.search.LuceneConfiguration;
import de.minerel.erp.service.configuration.search.SearchConfiguration;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;
import de.minerel.erp.service.model.search.CustomerIndexEntry;
import de.minerel.erp.service.model.search.CustomerIndexSearchResult;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.service.mapper.CustomerSearchMapper;
import de.minerel.erp.service.service.mapper.search.CustomerIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.DomainQueryHelper;
import de.minerel.erp.service.service.mapper.search.EntityIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.InvoiceIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.MeasurementIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.StageIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.SubProjectIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.UserIndexEntrySerializer;

import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CustomerIndexSearchServiceTest {

    @Test
    void customerIsFoundByFoldedNamePrefixOnly(@TempDir final Path folder) throws Exception {
        final SearchConfiguration searchConfiguration = new SearchConfiguration();
        searchConfiguration.setLocalFileStorageFolder(folder.toString());
        // Immediate commit and blocking refresh let a search issued right after index() see the
        // new entries, which the assertions below depend on.
        searchConfiguration.setSearchIndexerImmediateCommitEnabled(true);
        searchConfiguration.setBlockingRefresh(true);

        final LuceneConfiguration luceneConfiguration = new LuceneConfiguration(searchConfiguration);
        final Analyzer analyzer = luceneConfiguration.indexAnalyzer();
        // findAndRegisterModules registers the modules found on the classpath, such as Java time
        // support for the LocalDateTime in each entry.
        final ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();

        // try-with-resources closes the writer when the block ends; the SearcherManager is closed
        // inside the block, before that.
        try (IndexWriter indexWriter = luceneConfiguration.indexWriter()) {
            // A SearcherManager built on the writer gives near-real-time searchers that see its
            // changes after each refresh.
            final SearcherManager searcherManager = new SearcherManager(indexWriter, new SearcherFactory());
            // IndexServiceImpl takes a serializer for every entry type, although only customers
            // are indexed here.
            final IndexServiceImpl indexService = new IndexServiceImpl(searchConfiguration, indexWriter, searcherManager,
                    new CustomerIndexEntrySerializer(objectMapper), new EntityIndexEntrySerializer(objectMapper),
                    new InvoiceIndexEntrySerializer(objectMapper), new MeasurementIndexEntrySerializer(objectMapper),
                    new StageIndexEntrySerializer(objectMapper), new UserIndexEntrySerializer(objectMapper),
                    new SubProjectIndexEntrySerializer(objectMapper));
            // The same analyzer serves queries and indexing, so query words are folded exactly as
            // the names were.
            final CustomerIndexSearchService service = new CustomerIndexSearchService(new DomainQueryHelper(analyzer), indexService,
                    new CustomerSearchMapper(new CustomerIndexEntrySerializer(objectMapper), analyzer));

            service.index(customer(42L, "Müller Tiefbau GmbH", ECustomerState.ACTIVE));
            service.index(customer(43L, "Müller Hochbau GmbH", ECustomerState.ARCHIVED));
            service.index(customer(44L, "Schmidt Bau AG", ECustomerState.ACTIVE));

            // "mül" and "MUL" both reach the folded, lower-cased "muller" as a prefix; the archived customer is left out
            final CustomerIndexSearchResult result = service.search("mül tief", 0, 10);
            // Both terms must match; only the active company with both words in its name
            // qualifies.
            assertEquals(1, result.getTotalHits());
            assertEquals("Müller Tiefbau GmbH", result.getItems().get(0).getIndexEntry().getName());
            // MUL matches both Müller names, yet only one hit is counted because the archived
            // customer is excluded.
            assertEquals(1, service.search("MUL", 0, 10).getTotalHits());
            // Every term is required, and no customer name contains both words.
            assertEquals(0, service.search("mül schmidt", 0, 10).getTotalHits());
            searcherManager.close();
        }
    }

    private static CustomerIndexEntry customer(final long id, final String name, final ECustomerState state) {
        final CustomerIndexEntry entry = new CustomerIndexEntry();
        entry.setId(id);
        entry.setIndexEntryType(EIndexEntryType.CUSTOMER);
        // Creation times are offset by the id in seconds, so the three entries get distinct,
        // ordered timestamps.
        entry.setCreatedOn(LocalDateTime.now().plusSeconds(id));
        entry.setEntityState(EntityState.VALID);
        entry.setCustomerState(state);
        entry.setCustomerType(ECustomerType.UNKNOWN);
        entry.setName(name);
        // The debtor account number is built from the id, so each entry gets its own.
        entry.setDebtorAccountNumber("100" + id);
        entry.setAddresses(ImmutableList.of("Hauptstraße 1, 10115 Berlin"));
        return entry;
    }
}
