/*
 * Turns the bytes of a GAEB X83 XML document into a GaebExtractResult. The bytes are reformatted
 * by XMLHelper and unmarshalled by the injected XStream into a GAEB tree. The award's bill of
 * quantities is then read: its breakdown entries become level and item formats, the mapper builds
 * descriptions from the award and positions from the BoQ body, and project and award header fields
 * are copied. Each call works only on its own buffer and on locals.
 */
package de.minerel.erp.service.service.service.gaeb;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.thoughtworks.xstream.XStream;

import de.minerel.erp.service.helper.XMLHelper;
import de.minerel.erp.service.model.external.gaeb.x83.Award;
import de.minerel.erp.service.model.external.gaeb.x83.AwardInfo;
import de.minerel.erp.service.model.external.gaeb.x83.BoQ;
import de.minerel.erp.service.model.external.gaeb.x83.BoQBkdn;
import de.minerel.erp.service.model.external.gaeb.x83.BoQBody;
import de.minerel.erp.service.model.external.gaeb.x83.BoQInfo;
import de.minerel.erp.service.model.external.gaeb.x83.GAEB;
import de.minerel.erp.service.model.external.gaeb.x83.ProjectInfo;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.internal.gaeb.ItemFormat;
import de.minerel.erp.service.repository.FileStoreRepository;
import de.minerel.erp.service.service.mapper.GaebX83Mapper;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GaebX83ImportService
{
  private static final Logger log = LogManager.getLogger(GaebX83ImportService.class);

  /**
   * Builds the descriptions and positions from the parsed award and BoQ body.
   */
  private final GaebX83Mapper gaebX83Mapper;

  /**
   * The bean qualified as "xStreamX83". Its configuration must map the document root to GAEB, or
   * the cast in handleX83 fails.
   */
  private final XStream xStream;

  @Autowired
  public GaebX83ImportService(
    final GaebX83Mapper gaebX83Mapper,
    @Qualifier("xStreamX83") final XStream xStream,
    final FileStoreRepository fileStoreRepository)
  {
    this.gaebX83Mapper = gaebX83Mapper;
    this.xStream = xStream;
  }

  /**
   * Never returns null. The XML must contain an award with a BoQ, BoQInfo, breakdown list and
   * AwardInfo, because these are dereferenced without checks and a missing one throws
   * NullPointerException. ProjectInfo is the only optional part.
   */
  @NonNull
  public GaebExtractResult handleX83(final byte[] buffer)
  {
    // Times the stages reported as "GAEB 0" to "GAEB 3": reformatting and parsing, reaching the
    // body, and building formats and positions.
    Stopwatch sw = Stopwatch.createStarted();
    log.info("GAEB 0: {}", sw.elapsed(TimeUnit.MILLISECONDS));

    // The reformatted bytes, not the original buffer, are what XStream parses.
    byte[] bufferFormatted = XMLHelper.prettyPrintByTransformer(buffer,
                                                                false);

    GAEB gaeb = ((GAEB) this.xStream.fromXML(new ByteArrayInputStream(bufferFormatted)));

    log.info("GAEB 1: {}", sw.elapsed(TimeUnit.MILLISECONDS));

    final Award award = gaeb.getAward();
    final BoQBody boQBody = award.getBoQ().getBoQBody();

    log.info("GAEB 2: {}", sw.elapsed(TimeUnit.MILLISECONDS));

    Iterable<Pair<String, String>> descriptions = this.gaebX83Mapper.descriptions(award);

    BoQ boQ = gaeb.getAward().getBoQ();
    BoQInfo boQInfo = boQ.getBoQInfo();
    List<BoQBkdn> bkdn = boQInfo.getBkdn();

    ImmutableList.Builder<ItemFormat> itemFormatBuilder = ImmutableList.builder();
    ImmutableList.Builder<ItemFormat> levelsFormatBuilder = ImmutableList.builder();

    // Numbers only BoQLevel entries, starting at 1, in document order. Item entries take no
    // number. For example, a breakdown of BoQLevel, BoQLevel, Item gives levels 1 and 2 and one
    // item format.
    AtomicInteger index = new AtomicInteger(1);

    for (BoQBkdn boQBkdn : bkdn)
    {
      // A missing length becomes -1.
      int length = MoreObjects.firstNonNull(boQBkdn.getLength(), -1);
      String label = StringUtils.trimToEmpty(boQBkdn.getLblBoQBkdn());
      // True only when Num is "yes" in any letter case. Null or any other value gives false.
      boolean numeric = StringUtils.equalsIgnoreCase(boQBkdn.getNum(), "yes");
      String align = StringUtils.trimToEmpty(boQBkdn.getAlignment());

      // Types are matched ignoring case. Entries of any other type are dropped without a format or
      // an index.
      if (StringUtils.equalsIgnoreCase("BoQLevel", boQBkdn.getType()))
      {
        levelsFormatBuilder.add(ItemFormat.level(index.getAndIncrement(),
                                                 label,
                                                 length,
                                                 align,
                                                 numeric));
      }
      else
      if (StringUtils.equalsIgnoreCase("Item", boQBkdn.getType()))
      {
        itemFormatBuilder.add(ItemFormat.position(label,
                                                  length,
                                                  align,
                                                  numeric));
      }
    }

    ImmutableList<ItemFormat> levelFormats = levelsFormatBuilder.build();
    ImmutableList<ItemFormat> itemFormats = itemFormatBuilder.build();

    // Positions come from the body alone, with an empty list as the second argument.
    List<GaebPosition> positions = this.gaebX83Mapper.positions(boQBody, ImmutableList.of());

    log.info("GAEB 3: {}", sw.elapsed(TimeUnit.MILLISECONDS));

    ProjectInfo projectInfo = gaeb.getProjectInfo();
    // Without ProjectInfo all four project fields are empty strings. Null values inside it are
    // also trimmed to empty.
    String projectName = null != projectInfo ? StringUtils.trimToEmpty(projectInfo.getName()) : "";
    String projectLabel = null != projectInfo ? StringUtils.trimToEmpty(projectInfo.getLabel()) : "";
    String projectCurrency = null != projectInfo ? StringUtils.trimToEmpty(projectInfo.getCurrency()) : "";
    String projectCurrencyLabel = null != projectInfo ? StringUtils.trimToEmpty(projectInfo.getCurrencyLabel()) : "";

    AwardInfo awardInfo = award.getAwardInfo();
    // Unlike its label, the award currency is passed on untrimmed and may be null.
    String awardCurrency = awardInfo.getCurrency();
    String awardCurrencyLabel = StringUtils.trimToEmpty(awardInfo.getCurrencyLabel());
    LocalDate boQInfoDate = boQInfo.getDate();

    // The project label comes before the project name here, so keep this order in line with
    // GaebExtractResult.of.
    return GaebExtractResult.of(projectLabel,
                                projectName,
                                projectCurrency,
                                projectCurrencyLabel,
                                boQInfoDate,
                                awardCurrency,
                                awardCurrencyLabel,
                                itemFormats,
                                levelFormats,
                                descriptions,
                                positions);
  }
}
