/*
 * Wraps one customer hit: the Lucene Document, its score and the decoded CustomerIndexEntry, all
 * passed to the SearchResultItem base.
 */
package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.lucene.document.Document;

/**
 * Adds no fields of its own, so equality and hash code rest entirely on the superclass state.
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class CustomerSearchResultItem extends SearchResultItem<CustomerIndexEntry> {

  private CustomerSearchResultItem() {
    super();
  }

  protected CustomerSearchResultItem(@NonNull final Document document,
                                     @NonNull final Float score,
                                     @NonNull final CustomerIndexEntry indexEntry) {
    super(document, score, indexEntry);
  }

  /**
   * Lombok's NonNull makes a null document, score or entry throw NullPointerException.
   */
  public static @Nonnull CustomerSearchResultItem of(@NonNull final Document document,
                                                     @NonNull final Float score,
                                                     @NonNull final CustomerIndexEntry customerIndexEntry) {
    return new CustomerSearchResultItem(document, score, customerIndexEntry);
  }

}
