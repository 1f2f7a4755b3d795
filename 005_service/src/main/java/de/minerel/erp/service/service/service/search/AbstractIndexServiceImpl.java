/*
 * Keeps a Lucene index in step with a batch of IndexDocuments, matching each one by the
 * EMeasurementIndexField _ID term, so an existing document with that id is replaced and a new id
 * is added. update writes through the shared IndexWriter, commits as it goes, and always finishes
 * with a commit and a searcher refresh. Delete by query refreshes without committing. Delete by id
 * only queues the deletion on the writer.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;

public abstract class AbstractIndexServiceImpl<T> {

  private final IndexWriter    indexWriter;
  private final SearcherManager searcherManager;

  @Nonnull
  public Map<String, IndexDocument> update(final @NonNull IndexDocument document) throws IOException {
    return this.update(ImmutableSet.of(document));
  }

  @Nonnull
  public Map<String, IndexDocument> update(final @NonNull Iterable<IndexDocument> documents) throws IOException {
    // Insertion order follows the input. A repeated id overwrites the earlier map value but keeps
    // its first position, and the later document wins in the index.
    final Map<String, IndexDocument> map = new LinkedHashMap<>();
    try {
      int count = 0;
      for (final IndexDocument entry : documents) {
        final String id = entry.getId();
        final Document document = entry.getDocument();
        this.indexWriter.updateDocument(new Term(EMeasurementIndexField._ID.fieldName(), id), document);
        map.put(id, entry);
        count++;
        // With 120 documents this commits after the 50th and the 100th, then once more in finally.
        if (count % 50 == 0) {
          this.indexWriter.commit();
        }
      }
    } finally {
      this.indexWriter.commit(); // always commit index
      this.searcherManager.maybeRefresh();
    }
    return ImmutableMap.copyOf(map);
  }

  public long delete(final @NonNull Query query) throws IOException {
    // delete query from index
    long seqNo = this.indexWriter.deleteDocuments(query);
    this.searcherManager.maybeRefresh();
    return seqNo;
  }

  public long delete(final @NonNull String documentId) throws IOException {
    return this.indexWriter.deleteDocuments(InternalQueryHelper.termQuery(EMeasurementIndexField._ID, documentId));
  }

  protected AbstractIndexServiceImpl(final IndexWriter indexWriter, final SearcherManager searcherManager) {
    this.indexWriter = indexWriter;
    this.searcherManager = searcherManager;
  }

}
