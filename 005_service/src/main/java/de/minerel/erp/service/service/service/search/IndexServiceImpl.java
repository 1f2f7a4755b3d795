/*
 * Serves a Lucene index that holds customers, entities, invoices, stages, sub-projects, users and
 * measurements: it writes documents into the index, deletes them, and runs paged, sorted searches
 * against it. Writes go through the shared IndexWriter, and reads go through searchers borrowed
 * from the SearcherManager. Each search borrows one searcher, runs the query twice (once for the
 * top hits and once for the exact total), reads the stored documents for the requested page, and
 * turns each document's stored source into a typed result item with its serializer. Searchers see
 * new writes only after a commit and refresh, which commitAndRefreshIndex does either right after
 * each update or when a caller asks for it.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.search.SearchConfiguration;
import de.minerel.erp.service.helper.search.IndexAccessHelper;
import de.minerel.erp.service.model.exception.search.IndexNotAccessibleException;
import de.minerel.erp.service.model.search.CustomerIndexEntry;
import de.minerel.erp.service.model.search.CustomerIndexSearchResult;
import de.minerel.erp.service.model.search.CustomerSearchResultItem;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EEntityIndexField;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.ESubProjectIndexField;
import de.minerel.erp.service.model.search.EUserIndexField;
import de.minerel.erp.service.model.search.EntityIndexEntry;
import de.minerel.erp.service.model.search.EntityIndexSearchResult;
import de.minerel.erp.service.model.search.EntitySearchResultItem;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.InvoiceIndexEntry;
import de.minerel.erp.service.model.search.InvoiceIndexSearchResult;
import de.minerel.erp.service.model.search.InvoiceSearchResultItem;
import de.minerel.erp.service.model.search.MeasurementIndexEntry;
import de.minerel.erp.service.model.search.MeasurementIndexSearchResult;
import de.minerel.erp.service.model.search.MeasurementSearchResultItem;
import de.minerel.erp.service.model.search.StageIndexEntry;
import de.minerel.erp.service.model.search.StageIndexSearchResult;
import de.minerel.erp.service.model.search.StageSearchResultItem;
import de.minerel.erp.service.model.search.SubProjectIndexEntry;
import de.minerel.erp.service.model.search.SubProjectIndexSearchResult;
import de.minerel.erp.service.model.search.SubProjectSearchResultItem;
import de.minerel.erp.service.model.search.UserIndexEntry;
import de.minerel.erp.service.model.search.UserIndexSearchResult;
import de.minerel.erp.service.model.search.UserSearchResultItem;
import de.minerel.erp.service.model.search.timing.Timing;
import de.minerel.erp.service.model.search.timing.TimingResult;
import de.minerel.erp.service.service.mapper.search.CustomerIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.EntityIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;
import de.minerel.erp.service.service.mapper.search.InvoiceIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.MeasurementIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.StageIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.SubProjectIndexEntrySerializer;
import de.minerel.erp.service.service.mapper.search.UserIndexEntrySerializer;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A Spring component, so one instance is shared by every caller. All of its state is the final
 * collaborators passed to the constructor, so concurrent calls share only the writer and the
 * searcher manager.
 */
@Component
public class IndexServiceImpl implements IndexService
{

    private static final Logger log = LogManager.getLogger(IndexServiceImpl.class);

    /**
     * Holds the switches this class reads: whether an update commits and refreshes at once, and
     * whether a refresh blocks.
     */
    private final SearchConfiguration searchConfiguration;

    /**
     * The writer for every add, delete and commit made here. Changes stay invisible to searchers
     * until a commit or refresh opens a new reader.
     */
    private final IndexWriter indexWriter;

    /**
     * Hands out reference-counted searchers. Each acquire must be matched by exactly one release,
     * or the old readers stay open.
     */
    private final SearcherManager searcherManager;

    /**
     * One serializer per entity kind turns the stored source text of a hit back into its typed
     * index entry. The matching result-item converter below picks which one to use.
     */
    private final CustomerIndexEntrySerializer customerIndexEntrySerializer;

    private final EntityIndexEntrySerializer entityIndexEntrySerializer;

    private final InvoiceIndexEntrySerializer invoiceIndexEntrySerializer;

    private final MeasurementIndexEntrySerializer measurementIndexEntrySerializer;

    private final StageIndexEntrySerializer stageIndexEntrySerializer;

    private final UserIndexEntrySerializer userIndexEntrySerializer;

    private final SubProjectIndexEntrySerializer subProjectIndexEntrySerializer;


    /**
     * The qualifiers choose the writer and searcher manager beans by name, so both refer to the
     * same configured index.
     */
    public IndexServiceImpl(
            final SearchConfiguration searchConfiguration,
            @Qualifier("indexWriter") final IndexWriter indexWriter,
            @Qualifier("searcherManager") final SearcherManager searcherManager,
            final CustomerIndexEntrySerializer customerIndexEntrySerializer,
            final EntityIndexEntrySerializer entityIndexEntrySerializer,
            final InvoiceIndexEntrySerializer invoiceIndexEntrySerializer,
            final MeasurementIndexEntrySerializer measurementIndexEntrySerializer,
            final StageIndexEntrySerializer stageIndexEntrySerializer,
            final UserIndexEntrySerializer userIndexEntrySerializer,
            final SubProjectIndexEntrySerializer subProjectIndexEntrySerializer
                     )
    {
        this.searchConfiguration = searchConfiguration;
        this.indexWriter = indexWriter;
        this.searcherManager = searcherManager;
        this.customerIndexEntrySerializer = customerIndexEntrySerializer;
        this.entityIndexEntrySerializer = entityIndexEntrySerializer;
        this.invoiceIndexEntrySerializer = invoiceIndexEntrySerializer;
        this.measurementIndexEntrySerializer = measurementIndexEntrySerializer;
        this.stageIndexEntrySerializer = stageIndexEntrySerializer;
        this.userIndexEntrySerializer = userIndexEntrySerializer;
        this.subProjectIndexEntrySerializer = subProjectIndexEntrySerializer;
    }


    /**
     * Single-document form of the batch update: it wraps the document in a one-element list and
     * reuses the batch path, so deleting the old copy, adding the new one and the optional commit
     * all behave the same.
     */
    @Override
    @Nonnull
    public IndexResult updateIndex(@NonNull final IndexDocument indexDocument) throws IOException
    {

        // ImmutableList.of rejects a null element, but the Lombok check on the parameter already
        // throws before this point.
        final Iterable<IndexResult> indexResults = updateIndex(ImmutableList.of(indexDocument));

        // Falls back to IndexResult.EMPTY when the batch call returns nothing, so the method never
        // returns null despite its @Nonnull contract.
        return Iterables.getFirst(indexResults, IndexResult.EMPTY);
    }


    /**
     * Replaces documents by id: every id in the batch is deleted first, then all new documents are
     * added. This works as an upsert, so the same id can be indexed twice without leaving
     * duplicates behind.
     */
    @Override
    @Nonnull
    public Iterable<IndexResult> updateIndex(@NonNull final Iterable<IndexDocument> indexDocuments) throws IOException
    {

        final ImmutableList.Builder<IndexResult> indexResultBuilder = ImmutableList.builder();

        // The input is streamed three separate times, so the Iterable must support repeated
        // iteration; a one-shot Iterable would give empty lists on the second and third pass.
        final Iterable<String> documentIDsToAdd = Streams.stream(indexDocuments)
                .map(IndexDocument::getId)
                .collect(ImmutableList.toImmutableList());

        // The stored Lucene documents are taken as they are; the id used for deletion comes from
        // IndexDocument.getId, not from a field inside the document.
        final Iterable<Document> documentsToAdd = Streams.stream(indexDocuments)
                .map(IndexDocument::getDocument)
                .collect(ImmutableList.toImmutableList());

        // Builds one exact-match Term per input on the _ID field name. For inputs with ids a and
        // b, any indexed document whose _ID equals a or b is deleted.
        final ImmutableList<Term> termsToDelete = Streams.stream(indexDocuments)
                                                .map(item -> new Term(EMeasurementIndexField._ID.fieldName(), item.getId()))
                                                .collect(ImmutableList.toImmutableList());

        log.info("Adding Document IDs: {}", documentIDsToAdd);

        final ImmutableList<IndexResult> indexResults = indexResultBuilder.build();

        // The deletes must run before the adds: deleteDocuments removes every matching document
        // present when it is applied, so running it after addDocuments would also remove the
        // documents just added.
        this.indexWriter.deleteDocuments(termsToDelete.toArray(new Term[0]));
        // addDocuments adds the whole batch as one block. Without a commit the batch is not
        // durable and is not yet seen by searchers.
        this.indexWriter.addDocuments(documentsToAdd);

        // When immediate commit is off, the new documents stay unsearchable until some caller runs
        // commitAndRefreshIndex. A failed commit is only logged there and its boolean result is
        // ignored here, so this method still returns normally.
        if (this.searchConfiguration.isSearchIndexerImmediateCommitEnabled())
        {
            commitAndRefreshIndex();
        }

        return indexResults;
    }


    /**
     * Returns one page of customer hits, sorted by the created-on sort field in descending order.
     * The total hit count and page count are computed over all matches, not just this page.
     */
    @Override
    @Nonnull
    public CustomerIndexSearchResult customers(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {

        // The timer starts before the searcher is acquired, so waiting on the searcher manager
        // counts toward the prepare phase.
        final Timing timing = Timing.createStarted();

        // Acquired outside the try block: if acquire itself throws an IOException, nothing was
        // borrowed, and the finally block must not release anything.
        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            // The query comes ready-made inside the request; this class does no parsing or
            // escaping of user input.
            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            // page is zero-based: page 0 skips nothing. size is the page length and also the
            // divisor for totalPages.
            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            // The timing phases must be finished in this order (prepare, search, document fetch,
            // highlight) before build. The highlight phase here only covers turning documents into
            // result items.
            timing.finishIndexPrepare();

            // The third argument true reverses the sort, so larger long values come first.
            // Documents without this doc-values field take the field's default missing value, so
            // they are not dropped.
            final Sort sort = new Sort(new SortedNumericSortField(ECustomerIndexField.SORT_CUSTOMER__CREATED_ON.fieldName(), SortField.Type.LONG, true));

            // For page 2 with size 20 this is 40. The product and the later sum of 40 + 20 use int
            // arithmetic, so page and size must stay small enough that page * size + size fits in
            // an int.
            final int documentAmountToSkip = page * documentAmountToFetch;
            // Lucene cannot start at an offset, so it collects the top skip + size hits (60 in the
            // example) and the page is cut from the end of that list.
            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);
            // A second pass over the index that gives the exact number of matches. topDocs only
            // holds up to skip + size hits, so it cannot supply this total.
            final int totalHitsCount = searcher.count(query);
            // Derived from the page size and the exact hit count, so it stays correct even when
            // the requested page is past the last one.
            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            timing.finishIndexSearch();

            // The skip count is passed so that only the hits after the first 40 in the example are
            // read as stored documents, each paired with its score. A page past the end gives an
            // empty list.
            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            timing.finishIndexDocumentFetch();


            // The item list can be shorter than the document list, because documents whose source
            // cannot be unserialized are dropped.
            final List<CustomerSearchResultItem> searchResultItems = customerSearchResultItems(documents);

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            // The original request is echoed back, so callers can see which page and size produced
            // this result.
            return CustomerIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                               );
        }
        catch (final IOException ioe)
        {
            // Any IOException during search or document loading becomes an
            // IndexNotAccessibleException; only the original message text is put into the new
            // exception's message.
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            // Runs on success, failure and return alike, so every searcher borrowed above goes
            // back to the manager exactly once.
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Same paged search as customers, but over entity documents sorted by the entity created-on
     * field in descending order.
     */
    @Override
    @Nonnull
    public EntityIndexSearchResult entities(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {

        final Timing timing = Timing.createStarted();

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            timing.finishIndexPrepare();

            // Descending long sort, as for customers; only the field differs. Changing the sort
            // field also changes which documents land on each page.
            final Sort sort = new Sort(new SortedNumericSortField(EEntityIndexField.SORT_ENTITY__CREATED_ON.fieldName(), SortField.Type.LONG, true));

            final int documentAmountToSkip = page * documentAmountToFetch;
            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);
            final int totalHitsCount = searcher.count(query);
            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            timing.finishIndexSearch();

            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            timing.finishIndexDocumentFetch();


            final List<EntitySearchResultItem> searchResultItems = entitySearchResultItems(documents);

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            return EntityIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                               );
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Same paged search flow, over invoices, newest created-on value first.
     */
    @Override
    @Nonnull
    public InvoiceIndexSearchResult invoices(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {

        final Timing timing = Timing.createStarted();

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            timing.finishIndexPrepare();

            // Descending sort on the invoice created-on field. The page cut from these hits
            // follows this order, not relevance.
            final Sort sort = new Sort(new SortedNumericSortField(EInvoiceIndexField.SORT_INVOICE__CREATED_ON.fieldName(), SortField.Type.LONG, true));

            final int documentAmountToSkip = page * documentAmountToFetch;
            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);
            final int totalHitsCount = searcher.count(query);
            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            timing.finishIndexSearch();

            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            timing.finishIndexDocumentFetch();


            final List<InvoiceSearchResultItem> searchResultItems = invoiceSearchResultItems(documents);

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            return InvoiceIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                              );
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Same paged search flow over stages, but ordered by priority instead of creation time.
     */
    @Override
    @Nonnull
    public StageIndexSearchResult stages(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {

        final Timing timing = Timing.createStarted();

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            timing.finishIndexPrepare();

            // false keeps ascending order, so the smallest priority value comes first; for
            // priorities 1, 5 and 3 the page order is 1, 3, 5.
            final Sort sort = new Sort(new SortedNumericSortField(EStageIndexField.SORT_STAGE__PRIORITY.fieldName(), SortField.Type.LONG, false));

            final int documentAmountToSkip = page * documentAmountToFetch;
            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);
            final int totalHitsCount = searcher.count(query);
            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            timing.finishIndexSearch();

            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            timing.finishIndexDocumentFetch();


            final List<StageSearchResultItem> searchResultItems = stageSearchResultItems(documents);

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            return StageIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                            );
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Same paged search flow over sub-projects, ordered by name.
     */
    @Override
    @Nonnull
    public SubProjectIndexSearchResult subProjects(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {

        final Timing timing = Timing.createStarted();

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            timing.finishIndexPrepare();

            // A plain SortField of type STRING needs sorted doc values on the name field; values
            // are compared in ascending order by their indexed bytes, not by locale-aware
            // collation.
            final Sort sort = new Sort(new SortField(ESubProjectIndexField.SORT_SUB_PROJECT__NAME.fieldName(), SortField.Type.STRING, false));

            final int documentAmountToSkip = page * documentAmountToFetch;
            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);
            final int totalHitsCount = searcher.count(query);
            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            timing.finishIndexSearch();

            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            timing.finishIndexDocumentFetch();


            final List<SubProjectSearchResultItem> searchResultItems = subProjectSearchResultItems(documents);

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            return SubProjectIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                            );
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }



    /**
     * Same paged search flow over users, newest created-on value first.
     */
    @Override
    @Nonnull
    public UserIndexSearchResult users(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {

        final Timing timing = Timing.createStarted();

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            timing.finishIndexPrepare();

            // Descending long sort on the user created-on field, as for customers and invoices.
            final Sort sort = new Sort(new SortedNumericSortField(EUserIndexField.SORT_USER__CREATED_ON.fieldName(), SortField.Type.LONG, true));

            final int documentAmountToSkip = page * documentAmountToFetch;
            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);
            final int totalHitsCount = searcher.count(query);
            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            timing.finishIndexSearch();

            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            timing.finishIndexDocumentFetch();


            final List<UserSearchResultItem> searchResultItems = userSearchResultItems(documents);

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            return UserIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                            );
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Same paged search flow over measurements, with extra info logs for the skip count, the
     * fetched hits, the total, the page count and the item count at each stage.
     */
    @Override
    @Nonnull
    public MeasurementIndexSearchResult measurements(@NonNull final InternalSearchRequest internalSearchRequest) throws IOException
    {
        final Timing timing = Timing.createStarted();

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {
            final IndexReader indexReader = searcher.getIndexReader();

            @NonNull final Query query = internalSearchRequest.getPreparedQuery()
                    .getQuery();

            final int page = internalSearchRequest.getPage();
            final int documentAmountToFetch = internalSearchRequest.getSize();

            timing.finishIndexPrepare();

            final Sort sort = new Sort(new SortedNumericSortField(EMeasurementIndexField.SORT_MEASUREMENT__CREATED_ON.fieldName(), SortField.Type.LONG, true));

            final int documentAmountToSkip = page * documentAmountToFetch;

            // With page 3 and size 10 this logs 30, so the search below collects 40 hits.
            log.info("documentAmountToSkip: {}", documentAmountToSkip);

            final TopDocs topDocs = searcher.search(query, documentAmountToSkip + documentAmountToFetch, sort);

            // Counts the hits collected for skip + size, before the skipped part is dropped, so on
            // a full page it is larger than the page.
            log.info("Fetched {} documents", topDocs.scoreDocs.length);

            final int totalHitsCount = searcher.count(query);

            log.info("totalHitsCount: {}", totalHitsCount);

            final int totalPages = IndexAccessHelper.totalPages(documentAmountToFetch, totalHitsCount);

            log.info("totalPages: {}", totalPages);
            timing.finishIndexSearch();

            final List<Pair<Document, Float>> documents = IndexAccessHelper.documents(indexReader, topDocs, documentAmountToSkip);

            // After the skip this is at most size. Comparing it with the next log line shows how
            // many sources failed to unserialize.
            log.info("Fetched {} documents", documents.size());

            timing.finishIndexDocumentFetch();

            final List<MeasurementSearchResultItem> searchResultItems = measurementSearchResultItems(documents);

            log.info("Fetched {} search result items", searchResultItems.size());

            timing.finishHighLight();

            final TimingResult timingResult = timing.build();

            return MeasurementIndexSearchResult.of(
                    internalSearchRequest,
                    totalHitsCount,
                    totalPages,
                    searchResultItems,
                    timingResult
                                                  );
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot execute Search %s, reason: %s", internalSearchRequest, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Turns each (document, score) pair into a customer result item, keeping the hit order, by
     * unserializing the stored source field of the document.
     */
    @Nonnull
    private List<CustomerSearchResultItem> customerSearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<CustomerSearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            // Reads the stored source value. If a document lacks it, null is passed on to the
            // serializer.
            final String source = document.get(ECustomerIndexField._SOURCE.fieldName());

            // An empty Optional means the source could not be turned into a customer entry; that
            // hit is skipped with no error or log.
            final Optional<CustomerIndexEntry> customerIndexEntryCandidate = this.customerIndexEntrySerializer.unSerialize(source);

            // The result item keeps the raw Lucene document and the score next to the typed entry,
            // so callers can still read other stored fields.
            customerIndexEntryCandidate.ifPresent(customerIndexEntry -> {
                final CustomerSearchResultItem customerSearchResultItem = CustomerSearchResultItem.of(document, score, customerIndexEntry);

                scoreDocumentBuilder.add(customerSearchResultItem);
            });
        }

        // Returns an immutable list, so callers cannot add to or reorder the page.
        return scoreDocumentBuilder.build();
    }

    /**
     * Turns entity hits into result items in hit order, dropping any whose source the entity
     * serializer cannot read.
     */
    @Nonnull
    private List<EntitySearchResultItem> entitySearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<EntitySearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            final String source = document.get(EUserIndexField._SOURCE.fieldName());

            final Optional<EntityIndexEntry> indexEntryCandidate = this.entityIndexEntrySerializer.unSerialize(source);

            indexEntryCandidate.ifPresent(indexEntry -> {
                final EntitySearchResultItem indexItem = EntitySearchResultItem.of(document, score, indexEntry);

                scoreDocumentBuilder.add(indexItem);
            });
        }

        return scoreDocumentBuilder.build();
    }


    /**
     * Turns invoice hits into result items in hit order, dropping any whose source the invoice
     * serializer cannot read.
     */
    @Nonnull
    private List<InvoiceSearchResultItem> invoiceSearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<InvoiceSearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            final String source = document.get(EInvoiceIndexField._SOURCE.fieldName());

            final Optional<InvoiceIndexEntry> invoiceIndexEntryCandidate = this.invoiceIndexEntrySerializer.unSerialize(source);

            invoiceIndexEntryCandidate.ifPresent(invoiceIndexEntry -> {
                final InvoiceSearchResultItem invoiceSearchResultItem = InvoiceSearchResultItem.of(document, score, invoiceIndexEntry);

                scoreDocumentBuilder.add(invoiceSearchResultItem);
            });
        }

        return scoreDocumentBuilder.build();
    }


    /**
     * Turns stage hits into result items in hit order, dropping any whose source the stage
     * serializer cannot read.
     */
    @Nonnull
    private List<StageSearchResultItem> stageSearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<StageSearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            final String source = document.get(EStageIndexField._SOURCE.fieldName());

            final Optional<StageIndexEntry> indexEntryCandidate = this.stageIndexEntrySerializer.unSerialize(source);

            indexEntryCandidate.ifPresent(indexEntry -> {
                final StageSearchResultItem indexItem = StageSearchResultItem.of(document, score, indexEntry);

                scoreDocumentBuilder.add(indexItem);
            });
        }

        return scoreDocumentBuilder.build();
    }

    /**
     * Turns sub-project hits into result items in hit order, dropping any whose source the
     * sub-project serializer cannot read.
     */
    @Nonnull
    private List<SubProjectSearchResultItem> subProjectSearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<SubProjectSearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            final String source = document.get(EStageIndexField._SOURCE.fieldName());

            final Optional<SubProjectIndexEntry> indexEntryCandidate = this.subProjectIndexEntrySerializer.unSerialize(source);

            indexEntryCandidate.ifPresent(indexEntry -> {
                final SubProjectSearchResultItem indexItem = SubProjectSearchResultItem.of(document, score, indexEntry);

                scoreDocumentBuilder.add(indexItem);
            });
        }

        return scoreDocumentBuilder.build();
    }


    /**
     * Turns user hits into result items in hit order, dropping any whose source the user
     * serializer cannot read.
     */
    @Nonnull
    private List<UserSearchResultItem> userSearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<UserSearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            final String source = document.get(EUserIndexField._SOURCE.fieldName());

            final Optional<UserIndexEntry> indexEntryCandidate = this.userIndexEntrySerializer.unSerialize(source);

            indexEntryCandidate.ifPresent(invoiceIndexEntry -> {
                final UserSearchResultItem indexItem = UserSearchResultItem.of(document, score, invoiceIndexEntry);

                scoreDocumentBuilder.add(indexItem);
            });
        }

        return scoreDocumentBuilder.build();
    }


    /**
     * Turns measurement hits into result items in hit order, dropping any whose source the
     * measurement serializer cannot read.
     */
    @Nonnull
    private List<MeasurementSearchResultItem> measurementSearchResultItems(@NonNull final List<Pair<Document, Float>> documents)
    {
        final ImmutableList.Builder<MeasurementSearchResultItem> scoreDocumentBuilder = ImmutableList.builder();

        for (final Pair<Document, Float> documentPair : documents)
        {

            final Document document = documentPair.getLeft();
            final Float score = documentPair.getRight();

            final String source = document.get(EMeasurementIndexField._SOURCE.fieldName());

            final Optional<MeasurementIndexEntry> measurementIndexEntryCandidate = this.measurementIndexEntrySerializer.unSerialize(source);

            measurementIndexEntryCandidate.ifPresent(measurementIndexEntry -> {

                final MeasurementSearchResultItem measurementSearchResultItem = MeasurementSearchResultItem.of(document, score, measurementIndexEntry);

                scoreDocumentBuilder.add(measurementSearchResultItem);
            });
        }

        return scoreDocumentBuilder.build();
    }


    /**
     * Deletes every document that matches the query and returns the writer's sequence number for
     * that operation.
     */
    @Override
    public long deleteFromIndex(@NonNull final Query query) throws IOException
    {
        // The returned sequence number orders this delete among all writer operations; it does not
        // count the documents removed.
        final long seqNo = this.indexWriter.deleteDocuments(query);

        // A non-blocking refresh: if another thread is already refreshing, this call returns
        // without waiting. No commit happens here, so the deletion becomes durable only after a
        // later commitAndRefreshIndex.
        this.searcherManager.maybeRefresh();

        return seqNo;
    }


    /**
     * Looks up documents by exact id and returns each with its score. More than one entry can come
     * back if the index holds several documents with that id.
     */
    @Override
    @Nonnull
    public List<Pair<Document, Float>> document(@NonNull final String documentId) throws IOException
    {

        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {

            final IndexReader indexReader = searcher.getIndexReader();

            // An exact term query on the _ID field, the same field that updateIndex deletes on
            // before adding.
            final Query query = InternalQueryHelper.termQuery(EMeasurementIndexField._ID, documentId);

            // Collects at most 10 hits ranked by score; with more than 10 documents sharing the
            // id, the rest are left out.
            final TopDocs topDocs = searcher.search(query, 10);
            return IndexAccessHelper.documents(indexReader, topDocs);
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot extract Document %s, reason: %s", documentId, ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Runs any prepared query and returns at most 10 (document, score) pairs ranked by relevance,
     * with no paging or sorting.
     */
    @Override
    @Nonnull
    public List<Pair<Document, Float>> search(@NonNull final Query query) throws IOException
    {
        final IndexSearcher searcher = this.searcherManager.acquire();

        try
        {
            final IndexReader indexReader = searcher.getIndexReader();

            // The fixed limit of 10 means callers that need more hits or a sort order must use one
            // of the typed search methods.
            final TopDocs topDocs = searcher.search(query, 10);
            return IndexAccessHelper.documents(indexReader, topDocs);
        }
        catch (final IOException ioe)
        {
            throw new IndexNotAccessibleException(String.format("Cannot fetch Document, reason: %s", ioe.getMessage()));
        }
        finally
        {
            if (null != searcher)
            {
                this.searcherManager.release(searcher);
            }
        }
    }


    /**
     * Makes pending writes durable and visible to new searchers. It returns true on success and
     * false on an IOException, which it logs rather than throws.
     */
    @Override
    public boolean commitAndRefreshIndex()
    {
        try
        {
            // Commit comes first, so the refresh that follows opens a reader that already contains
            // the committed changes.
            this.indexWriter.commit();

            // Blocking refresh waits until searchers include the new changes, so a search right
            // after this call sees them. The non-blocking path may skip the refresh when another
            // thread is running one.
            if (this.searchConfiguration.isBlockingRefresh())
            {
                this.searcherManager.maybeRefreshBlocking();
            }
            else
            {
                this.searcherManager.maybeRefresh();
            }

            log.debug("Committing / Refreshing Index finished");

            return true;
        }
        catch (final IOException ioe)
        {
            // The exception is passed as the last argument, so the stack trace is logged along
            // with the message. A failure in the refresh step after a successful commit also ends
            // here and returns false.
            log.error("Error Committing / Refreshing Index: {}", ioe.getMessage(), ioe);

            return false;
        }
    }

}
