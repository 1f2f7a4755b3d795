package de.minerel.erp.service.service.service;

import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceFileStoreResult;

import java.io.IOException;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface FileStoreService {

  /**
   * Will push Invoice PDFs to the file store ensuring that no IOException gets thrown
   *
   * @param bucket working item
   *
   * @return result with success flag true if all went smooth, false if anything went wrong
   */
  @Nonnull
  InvoiceFileStoreResult pushSilent( @NonNull final InvoiceFileStoreBucket bucket );

  /**
   * Unlike pushSilent, write failures surface as IOException to the caller.
   */
  @Nonnull
  InvoiceFileStoreResult push( @NonNull final InvoiceFileStoreBucket bucket ) throws IOException;

}
