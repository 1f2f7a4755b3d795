/*
 * Turns a GAEB X84 XML byte buffer into a GaebExtractResult. XMLHelper first reformats the buffer,
 * and the injected XStream then deserializes it into the GAEB object tree, which is read in one
 * pass. The mapper supplies the descriptions and positions from the award. The BoQ breakdown
 * entries become level and item formats, and the project, award and BoQ header values are copied
 * across. Elapsed milliseconds are logged at four stages, labelled "GAEB 0" to "GAEB 3", and the
 * service keeps no state between calls apart from its injected collaborators.
 */
package de.minerel.erp.service.service.service.gaeb;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.thoughtworks.xstream.XStream;

import de.minerel.erp.service.helper.XMLHelper;
import de.minerel.erp.service.model.external.gaeb.x84.Award;
import de.minerel.erp.service.model.external.gaeb.x84.AwardInfo;
import de.minerel.erp.service.model.external.gaeb.x84.BoQ;
import de.minerel.erp.service.model.external.gaeb.x84.BoQBkdn;
import de.minerel.erp.service.model.external.gaeb.x84.BoQBody;
import de.minerel.erp.service.model.external.gaeb.x84.BoQInfo;
import de.minerel.erp.service.model.external.gaeb.x84.GAEB;
import de.minerel.erp.service.model.external.gaeb.x84.ProjectInfo;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.internal.gaeb.ItemFormat;
import de.minerel.erp.service.repository.FileStoreRepository;
import de.minerel.erp.service.service.mapper.GaebX84Mapper;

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
public class GaebX84ImportService {

    private static final Logger log = LogManager.getLogger ( GaebX84ImportService.class );
    private final GaebX84Mapper gaebX84Mapper;
    private final XStream xStream;

    /**
     * The qualifier picks the XStream bean named xStreamX84 from any other XStream beans in the
     * context.
     */
    @Autowired
    public GaebX84ImportService(final GaebX84Mapper gaebX84Mapper,
                                @Qualifier ( "xStreamX84" ) final XStream xStream,
                                final FileStoreRepository fileStoreRepository) {
        this.gaebX84Mapper = gaebX84Mapper;
        this.xStream = xStream;
    }

    @NonNull
    public GaebExtractResult handleX84(final byte[] buffer) {

        // One stopwatch runs for the whole call, so each log line shows the total time since the
        // start, not the time of that stage alone.
        final Stopwatch sw = Stopwatch.createStarted ();

        log.info ( "GAEB 0: {}", sw.elapsed ( TimeUnit.MILLISECONDS ) );

        final byte[] bufferFormatted = XMLHelper.prettyPrintByTransformer ( buffer, false );
        // The cast only succeeds when the configured XStream maps the document root to GAEB;
        // another root ends in a ClassCastException, and XStream's own exception for unparsable
        // XML reaches the caller unchanged.
        final GAEB gaeb = (GAEB) this.xStream.fromXML ( new ByteArrayInputStream ( bufferFormatted ) );

        log.info ( "GAEB 1: {}", sw.elapsed ( TimeUnit.MILLISECONDS ) );

        // The award, its BoQ, BoQBody, BoQInfo and AwardInfo are dereferenced without checks, so a
        // document lacking any of them stops with a NullPointerException; only ProjectInfo is
        // treated as optional below.
        final Award award = gaeb.getAward ();
        final BoQBody boQBody = award.getBoQ ().getBoQBody ();

        log.info ( "GAEB 2: {}", sw.elapsed ( TimeUnit.MILLISECONDS ) );

        final Iterable<Pair<String, String>> descriptions = this.gaebX84Mapper.descriptions ( award );

        final BoQ boQ = gaeb.getAward ().getBoQ ();
        final BoQInfo boQInfo = boQ.getBoQInfo ();

        final List<BoQBkdn> bkdn = boQInfo.getBkdn ();

        final ImmutableList.Builder<ItemFormat> itemFormatBuilder = ImmutableList.builder ();
        final ImmutableList.Builder<ItemFormat> levelsFormatBuilder = ImmutableList.builder ();
        final AtomicInteger index = new AtomicInteger ( 1 ); // levels start at 1 ...

        // Entries are added in document order, so both format lists keep the order of the
        // breakdown.
        for ( final BoQBkdn boQBkdn : bkdn ) {

            // A missing length becomes -1 instead of null, so ItemFormat always gets an int.
            final int length = MoreObjects.firstNonNull ( boQBkdn.getLength (), -1 );
            final String label = StringUtils.trimToEmpty ( boQBkdn.getLblBoQBkdn () );
            // Only the text "yes", in any case, marks the segment as numeric; null, "no" or any
            // other value gives false.
            final boolean numeric = StringUtils.equalsIgnoreCase ( boQBkdn.getNum (), "yes" );
            final String align = StringUtils.trimToEmpty ( boQBkdn.getAlignment () );

            // The type test ignores case, and an entry that is neither BoQLevel nor Item is
            // skipped without error. The index counts only BoQLevel entries, so a breakdown of
            // Level, Level, Item numbers its levels 1 and 2.
            if ( StringUtils.equalsIgnoreCase ( "BoQLevel", boQBkdn.getType () ) ) {

                levelsFormatBuilder.add ( ItemFormat.level ( index.getAndIncrement (), label, length, align, numeric ) );

            } else if ( StringUtils.equalsIgnoreCase ( "Item", boQBkdn.getType () ) ) {

                itemFormatBuilder.add ( ItemFormat.position ( label, length, align, numeric ) );
            }
        }

        final ImmutableList<ItemFormat> levelFormats = levelsFormatBuilder.build ();
        final ImmutableList<ItemFormat> itemFormats = itemFormatBuilder.build ();

        // Unlike the formats above, the positions are read from BoQBody, not from BoQInfo, and the
        // mapper gets an empty list as its second argument.
        final List<GaebPosition> positions = this.gaebX84Mapper.positions ( boQBody, ImmutableList.of () );

        log.info ( "GAEB 3: {}", sw.elapsed ( TimeUnit.MILLISECONDS ) );

        final ProjectInfo projectInfo = gaeb.getProjectInfo ();

        // ProjectInfo may be absent, and each project field then becomes an empty string; values
        // that are present are trimmed with null mapped to empty, so these four values are never
        // null.
        final String projectName = null != projectInfo ? StringUtils.trimToEmpty ( projectInfo.getName () ) : "";
        final String projectLabel = null != projectInfo ? StringUtils.trimToEmpty ( projectInfo.getLabel () ) : "";
        final String projectCurrency = null != projectInfo ? StringUtils.trimToEmpty ( projectInfo.getCurrency () ) : "";
        final String projectCurrencyLabel = null != projectInfo ? StringUtils.trimToEmpty ( projectInfo.getCurrencyLabel () ) : "";

        final AwardInfo awardInfo = award.getAwardInfo ();
        // The award currency values are passed on as read, untrimmed and possibly null, unlike the
        // project values above.
        final String awardCurrency = awardInfo.getCurrency ();
        final String awardCurrencyLabel = awardInfo.getCurrencyLabel ();

        final LocalDate boQInfoDate = boQInfo.getDate ();

        // The argument order differs from the order the locals were declared in: the label comes
        // before the name, and the item formats come before the level formats.
        return GaebExtractResult.of ( projectLabel,
                                      projectName,
                                      projectCurrency,
                                      projectCurrencyLabel,
                                      boQInfoDate,
                                      awardCurrency,
                                      awardCurrencyLabel,
                                      itemFormats,
                                      levelFormats,
                                      descriptions,
                                      positions );
    }
}
