/*
 * Declares what every customer template exporter provides: an algorithm key, the media type of its
 * output, and a detailXLS method that reads a template from one stream and writes the filled
 * result to another.
 */
package de.minerel.erp.service.service.service.xls;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public abstract class CustomerTemplateExportService extends AbstractXlsExportService {

  private static final Logger log = LogManager.getLogger(CustomerTemplateExportService.class);

  /**
   * Key identifying which template variant a subclass fills.
   */
  @Nonnull
  public abstract ECustomerTemplateAlgorithm algorithm();

  @Nonnull
  public abstract String mediaType();

  /**
   * Reads the template from bis and writes the filled workbook to bos for the given quotation
   * stage and positions.
   */
  public abstract boolean detailXLS(
      @NonNull final InputStream bis,
      @NonNull final OutputStream bos,
      @NonNull final Quotation stage,
      @NonNull final String projectNumber,
      @NonNull final String orderNumber,
      @NonNull final String orderText,
      @NonNull final Iterable<MeasurementPosition> measurementPositions) throws IOException;
}
