/*
 * Turns Lucene search hits into stored documents paired with their scores, maps measurement result
 * items back to their documents, formats documents as readable type and id labels, and computes
 * page counts. Every method is static and shares no state, and the lists it returns are immutable.
 */
package de.minerel.erp.service.helper.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.MeasurementSearchResultItem;
import de.minerel.erp.service.model.search.SearchResultItem;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public final class IndexAccessHelper
{
  public static int totalPages(final int pageSize, final long totalElements)
  {
    // This is ceiling division in integer maths: a pageSize of 10 and 25 elements gives (25+9)/10
    // = 3, and 0 elements gives 0. A pageSize of 0 throws ArithmeticException.
    return (int) ((totalElements + pageSize - 1L) / pageSize);
  }

  public static @Nonnull List<Pair<Document, Float>> documents(@NonNull final IndexReader indexReader,
                                                               @NonNull final TopDocs topDocs) throws IOException
  {
    return documents(indexReader, topDocs, 0);
  }

  public static @Nonnull List<Pair<Document, Float>> documents(@NonNull final IndexReader indexReader,
                                                               @NonNull final TopDocs topDocs,
                                                               final int skip) throws IOException
  {
    ImmutableList.Builder<Pair<Document, Float>> documentBuilder = ImmutableList.builder();
    // Hits before index skip are dropped, and a skip at or past the hit count returns an empty
    // list.
    for (int i = skip; i < topDocs.scoreDocs.length; i++)
    {
      ScoreDoc scoreDoc = topDocs.scoreDocs[i];
      int docId = scoreDoc.doc;
      float score = scoreDoc.score;
      // Each hit's stored fields are loaded by document id, so the hit order and score are kept.
      Document document = indexReader.storedFields().document(docId);
      documentBuilder.add(Pair.of(document, score));
    }
    return documentBuilder.build();
  }

  public static @Nonnull List<Document> documents(@NonNull final List<MeasurementSearchResultItem> scoreDocuments)
  {
    return scoreDocuments.stream().map(SearchResultItem::getDocument).collect(ImmutableList.toImmutableList());
  }

  public static @Nonnull Iterable<String> documentIds(@NonNull final Iterable<Document> scoreDocuments)
  {
    return Streams.stream(scoreDocuments).map(item -> {
      String id = item.get(EMeasurementIndexField._ID.fieldName());
      String type = item.get(EMeasurementIndexField._TYPE.fieldName());
      // A missing _ID or _TYPE field prints as null in the label.
      return String.format("Type: %s, Id: %s", type, id);
    }).collect(ImmutableList.toImmutableList());
  }

}
