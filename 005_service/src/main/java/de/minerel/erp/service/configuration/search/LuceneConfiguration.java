/*
 * Builds the Lucene setup as Spring beans: two file-system directories under the configured
 * storage folder, one for the main index and one for spellcheck, each with its own per-field
 * analyzer, IndexWriter and SearcherManager. Each writer is made from its analyzer bean, the
 * shared open mode and its directory. Each searcher manager wraps its writer, so searches can see
 * changes the writer has not committed yet. The nested analyzers are built by chaining
 * EAnalyzerOption filters, so changing an option changes every analyzer that uses it. The recreate
 * flag decides through openMode whether existing files of both indexes are kept at startup.
 */
package de.minerel.erp.service.configuration.search;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EEntityIndexField;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.EUserIndexField;
import de.minerel.erp.service.model.search.IndexField;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizerFactory;
import org.apache.lucene.analysis.core.UpperCaseFilter;
import org.apache.lucene.analysis.core.UpperCaseFilterFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.de.GermanStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.ngram.EdgeNGramTokenFilter;
import org.apache.lucene.analysis.phonetic.PhoneticFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneConfiguration implements InitializingBean
{

    private static final Logger log = LogManager.getLogger(LuceneConfiguration.class);
    /**
     * Supplies the storage folder, the recreate flag and the stemming flag; it is set once through
     * the constructor.
     */
    private final SearchConfiguration searchConfiguration;

    /**
     * Runs once after construction and only logs the settings the beans below read, so the path
     * and recreate mode show up at startup.
     */
    @Override
    public void afterPropertiesSet()
    {
        log.info("Using Stemming: {}", searchConfiguration.isEnabledStem());
        log.info("Using Lucene Path: {} with ReCreate: {}", searchConfiguration.getLocalFileStorageFolder(), searchConfiguration.isLuceneIndexRecreate());
    }

    /**
     * Index files live in the subfolder "index" of the configured folder, e.g. /data/lucene gives
     * /data/lucene/index; the folder is created when missing.
     */
    @Bean(value = "indexDirectory")
    public Directory directory() throws IOException
    {
        final File localDirectory = new File(this.searchConfiguration.getLocalFileStorageFolder());
        final File localAutoCompleteDirectory = new File(localDirectory, "index");

        final Path path = validateAndCreatePath(localAutoCompleteDirectory);

        log.info("Index Directory: {}", path.toAbsolutePath());

        return FSDirectory.open(path);
    }

    /**
     * Same as directory() but under the subfolder "spellcheck", which keeps spellcheck terms in an
     * index apart from the main documents.
     */
    @Bean(value = "spellcheckDirectory")
    public Directory spellcheckDirectory() throws IOException
    {
        final File localDirectory = new File(this.searchConfiguration.getLocalFileStorageFolder());
        final File localAutoCompleteDirectory = new File(localDirectory, "spellcheck");

        final Path path = validateAndCreatePath(localAutoCompleteDirectory);

        log.info("Spellcheck Directory: {}", path.toAbsolutePath());

        return FSDirectory.open(path);
    }

    /**
     * Shared by both writers: CREATE discards any existing index when the writer opens, while
     * CREATE_OR_APPEND opens the existing index or makes a new one when none is there.
     */
    @Bean
    public IndexWriterConfig.OpenMode openMode()
    {
        final IndexWriterConfig.OpenMode openMode = this.searchConfiguration.isLuceneIndexRecreate()
                                                    ? IndexWriterConfig.OpenMode.CREATE
                                                    : IndexWriterConfig.OpenMode.CREATE_OR_APPEND;

        log.info("Opening Index in: {}", openMode);

        return openMode;
    }


    /**
     * Numeric fields get edge n-grams, the no-analyzer fields are kept whole and upper-cased, the
     * entry type field uses KeyAnalyzer, and every field not in the map falls back to
     * TextAnalyzer.
     */
    @Bean(value = "indexAnalyzer")
    public Analyzer indexAnalyzer() throws IOException
    {
        final ImmutableMap.Builder<String, Analyzer> analyzerBuilder = ImmutableMap.builder();

        // ImmutableSet drops a field that appears in more than one entity's set, so each numeric
        // field name is put into the map once.
        final ImmutableSet<IndexField> allNumericFields = ImmutableSet.<IndexField>builder()
                .addAll(ECustomerIndexField.NUMERIC_FIELDS)
                .addAll(EInvoiceIndexField.NUMERIC_FIELDS)
                .addAll(EMeasurementIndexField.NUMERIC_FIELDS)
                .addAll(EStageIndexField.NUMERIC_FIELDS)
                .addAll(EUserIndexField.NUMERIC_FIELDS)
                .build();

        allNumericFields.forEach(item -> analyzerBuilder.put(item.fieldName(), new EdgeNgramAnalyzer()));

        final ImmutableSet<IndexField> allNoAnalyzer = ImmutableSet.<IndexField>builder()
                .addAll(EMeasurementIndexField.ALL_NO_ANALYZER_FIELDS)
                .addAll(EInvoiceIndexField.ALL_NO_ANALYZER_FIELDS)
                .addAll(EStageIndexField.ALL_NO_ANALYZER_FIELDS)
                .addAll(EEntityIndexField.ALL_NO_ANALYZER_FIELDS)
                .build();

        // Keeps the whole value as one token and upper-cases it, e.g. "ab-12 x" becomes the single
        // term "AB-12 X", so matching is exact except for case; one instance serves all these
        // fields.
        final Analyzer keyUCaseAnalyzer = CustomAnalyzer
                .builder()
                .withTokenizer(KeywordTokenizerFactory.class)
                .addTokenFilter(UpperCaseFilterFactory.class)
                .build();

        allNoAnalyzer.forEach(item -> analyzerBuilder.put(item.fieldName(), keyUCaseAnalyzer));
        // ENTRY_TYPE gets the same keyword-then-upper-case behaviour through its own KeyAnalyzer
        // instance.
        analyzerBuilder.put(EMeasurementIndexField.ENTRY_TYPE.fieldName(), new KeyAnalyzer());

        // Guava's builder rejects duplicate keys, so if a field name is in both the numeric and
        // no-analyzer sets, or ENTRY_TYPE is also in a no-analyzer set, build() throws and the
        // bean cannot be created.
        final Map<String, Analyzer> perFieldAnalyzer = analyzerBuilder.build();

        return new PerFieldAnalyzerWrapper(new TextAnalyzer(), perFieldAnalyzer);
    }

    /**
     * Every document this writer adds is analysed with the per-field rules from indexAnalyzer();
     * the writer holds the lock on the index directory while it is open.
     */
    @Bean(value = "indexWriter")
    public IndexWriter indexWriter() throws IOException
    {
        final IndexWriterConfig config = new IndexWriterConfig(indexAnalyzer());
        config.setOpenMode(openMode());

        return new IndexWriter(directory(), config);
    }

    /**
     * The three spellcheck text fields use StandardAnalyzer, the phonetic field stores sound
     * codes, and any other field falls back to TextAnalyzer.
     */
    @Bean(name = "spellcheckAnalyzer")
    public Analyzer spellcheckAnalyzer()
    {
        final ImmutableMap.Builder<String, Analyzer> analyzerBuilder = ImmutableMap.builder();

        analyzerBuilder.put(EMeasurementIndexField.SPELLCHECK__CLAZZ.fieldName(), new StandardAnalyzer());
        analyzerBuilder.put(EMeasurementIndexField.SPELLCHECK__FIELD.fieldName(), new StandardAnalyzer());
        analyzerBuilder.put(EMeasurementIndexField.SPELLCHECK__VALUE.fieldName(), new StandardAnalyzer());
        analyzerBuilder.put(EMeasurementIndexField.SPELLCHECK__PHONETIC.fieldName(), new PhoneticAnalyzer());

        final Map<String, Analyzer> perFieldAnalyzer = analyzerBuilder.build();

        return new PerFieldAnalyzerWrapper(new TextAnalyzer(), perFieldAnalyzer);
    }

    /**
     * Writes into the spellcheck directory with the spellcheck analyzer and the same open mode as
     * the main index.
     */
    @Bean("spellcheckWriter")
    public IndexWriter spellcheckWriter() throws IOException
    {
        final IndexWriterConfig config = new IndexWriterConfig(spellcheckAnalyzer());
        config.setOpenMode(openMode());

        return new IndexWriter(spellcheckDirectory(), config);
    }


    /**
     * Built on the writer rather than the directory, so each refresh opens a reader that includes
     * uncommitted changes; the reopen thread in LuceneRealTimeThreadConfiguration drives these
     * refreshes.
     */
    @Bean(value = "searcherManager")
    public SearcherManager searcherManager() throws IOException
    {
        final SearcherManager searcherManager = new SearcherManager(indexWriter(), new SearcherFactory());
        // The added listener logs every refresh of this manager under the label "Index Add".
        searcherManager.addListener(refreshListener("Index Add"));
        searcherManager.removeListener(refreshListener("Index Remove"));

        return searcherManager;
    }

    @Bean(value = "searcherSpellcheckManager")
    public SearcherManager searcherSpellcheckManager() throws IOException
    {
        final SearcherManager searcherManager = new SearcherManager(spellcheckWriter(), new SearcherFactory());

        searcherManager.addListener(refreshListener("Spellcheck Add"));
        searcherManager.removeListener(refreshListener("Spellcheck Remove"));

        return searcherManager;
    }


    /**
     * The listener only logs at debug level before and after a refresh, tagged with the source
     * label; didRefresh is false when there was nothing new to open.
     */
    @Nonnull
    private static ReferenceManager.RefreshListener refreshListener(@NonNull final String source)
    {
        return new ReferenceManager.RefreshListener()
        {
            @Override
            public void beforeRefresh() throws IOException
            {
                log.debug(source + " - LuceneConfig.beforeRefresh");
            }

            @Override
            public void afterRefresh(final boolean didRefresh) throws IOException
            {
                log.debug(source + " - LuceneConfig.afterRefresh / didRefresh:" + didRefresh);
            }
        };
    }

    /**
     * Creates the folder with any missing parents, rejects a path that exists as a plain file and
     * passes an existing directory unchanged; a null argument fails through Lombok's check with a
     * NullPointerException.
     */
    @Nonnull
    private Path validateAndCreatePath(@NonNull final File localAutoCompleteDirectory)
    {
        if (!localAutoCompleteDirectory.exists())
        {
            final boolean directoryCreated = localAutoCompleteDirectory.mkdirs();
            // mkdirs reports any failure only as false, so every false result stops bean creation.
            if (!directoryCreated)
            {
                throw new IllegalStateException(String.format("Supposed Path: %s could not be created, check permissions", this.searchConfiguration.getLocalFileStorageFolder()));
            }
        }
        else if (localAutoCompleteDirectory.isFile())
        {
            throw new IllegalArgumentException(String.format("Supposed Path: %s is a File instead of a directory", this.searchConfiguration.getLocalFileStorageFolder()));
        }

        return localAutoCompleteDirectory.toPath();
    }

    public LuceneConfiguration(final SearchConfiguration searchConfiguration)
    {
        this.searchConfiguration = searchConfiguration;
    }

    /**
     * Indexes the whole field value as one upper-cased term, e.g. "Type a" becomes "TYPE A".
     */
    private static class KeyAnalyzer extends Analyzer
    {
        @Override
        protected TokenStreamComponents createComponents(final String fieldName)
        {
            final Tokenizer tokenizer = new KeywordTokenizer();

            return new TokenStreamComponents(tokenizer,
                    EAnalyzerOption.UPPER_CASE.apply(tokenizer));
        }
    }

    /**
     * Emits prefixes of the whole value from 3 to 25 characters so a search for the start of a
     * number matches, e.g. "12345" yields "123", "1234" and "12345".
     */
    private static class EdgeNgramAnalyzer extends Analyzer
    {
        @Override
        protected TokenStreamComponents createComponents(final String fieldName)
        {
            final Tokenizer tokenizer = new KeywordTokenizer();

            return new TokenStreamComponents(tokenizer,
                    EAnalyzerOption.EDGE_NGRAM_3_25.apply(tokenizer));
        }
    }

    /**
     * Splits on whitespace, then at delimiters inside each word, then lower-cases and folds
     * accents; filters run innermost first, so the word delimiter still sees the original case.
     */
    public static class TextAnalyzer extends Analyzer
    {
        @Override
        protected TokenStreamComponents createComponents(final String fieldName)
        {
            final Tokenizer tokenizer = new WhitespaceTokenizer();

            // E.g. "Müller-Bau" gives "Müller-Bau", "Müller", "Bau" and "MüllerBau", which
            // lower-casing and folding turn into "muller-bau", "muller", "bau" and "mullerbau".
            final TokenFilter tokenFilter =
                    EAnalyzerOption.ASCII_FOLDING.apply
                            (EAnalyzerOption.LOWER_CASE.apply
                                    (EAnalyzerOption.WORD_DELIMITER_FILTER.apply
                                            (tokenizer)));

            return new TokenStreamComponents(tokenizer, tokenFilter);
        }

        /**
         * Used for terms that skip tokenizing, such as prefix or wildcard query terms; only lower
         * case and folding apply, so "Mü*" becomes "mu*" and matches indexed terms starting with
         * "mu".
         */
        @Override
        protected TokenStream normalize(final String fieldName,
                final TokenStream in)
        {
            final TokenFilter tokenFilter =
                    EAnalyzerOption.ASCII_FOLDING.apply
                            (EAnalyzerOption.LOWER_CASE.apply
                                    (in));

            return super.normalize(fieldName, tokenFilter);
        }
    }

    /**
     * Replaces each whitespace-separated word with its Double Metaphone code, so words that sound
     * alike share one term; normalize applies the same encoding to terms that skip tokenizing.
     */
    public static class PhoneticAnalyzer extends Analyzer
    {
        @Override
        protected TokenStreamComponents createComponents(final String fieldName)
        {
            final Tokenizer tokenizer = new WhitespaceTokenizer();

            final TokenFilter tokenFilter =
                    EAnalyzerOption.PHONETIC_DOUBLE_META_PHONE.apply
                            (tokenizer);

            return new TokenStreamComponents(tokenizer, tokenFilter);
        }

        @Override
        protected TokenStream normalize(final String fieldName,
                final TokenStream in)
        {
            final TokenFilter tokenFilter =
                    EAnalyzerOption.PHONETIC_DOUBLE_META_PHONE.apply
                            (in);

            return super.normalize(fieldName, tokenFilter);
        }
    }

    /**
     * One step of an analysis chain: it wraps the given stream in one more filter, so nested calls
     * build the pipeline from the inside out.
     */
    public interface AnalyzerOption
    {
        @Nonnull
        TokenFilter apply(@NonNull TokenStream tokenStream);
    }

    /**
     * Each constant builds a new filter on every call, so the same constant can be used in several
     * analyzers and fields.
     */
    public enum EAnalyzerOption implements AnalyzerOption
    {
        GERMAN_STEMMING
                {
                    @Override
                    @Nonnull
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        return new GermanStemFilter(tokenStream);
                    }
                },
        ASCII_FOLDING
                {
                    @Override
                    @Nonnull
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        return new ASCIIFoldingFilter(tokenStream);
                    }
                },
        LOWER_CASE
                {
                    @Override
                    @Nonnull
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        return new LowerCaseFilter(tokenStream);
                    }
                },
        UPPER_CASE
                {
                    @Override
                    @Nonnull
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        return new UpperCaseFilter(tokenStream);
                    }
                },
        EDGE_NGRAM_3_25
                {
                    @Override
                    @Nonnull
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        // minGram 3, maxGram 25, preserveOriginal true: a value shorter than 3 or
                        // longer than 25 characters, such as "12", is still emitted whole.
                        return new EdgeNGramTokenFilter(tokenStream, 3, 25, true);
                    }
                },
        PHONETIC_DOUBLE_META_PHONE
                {
                    @Override
                    @Nonnull
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        final DoubleMetaphone encoder = new DoubleMetaphone();
                        // Allows codes of up to 10 characters instead of the encoder's default of
                        // 4, which keeps longer words with a similar start apart.
                        encoder.setMaxCodeLen(10);
                        // false makes the code replace the word instead of being added next to it.
                        return new PhoneticFilter(tokenStream, encoder, false);
                    }
                },
        WORD_DELIMITER_FILTER
                {
                    @Nonnull
                    @Override
                    public TokenFilter apply(@NonNull final TokenStream tokenStream)
                    {
                        // Emits word parts, number parts, joined numbers, all parts joined and the
                        // original, e.g. "12-34" gives "12-34", "12", "34" and "1234"; without
                        // SPLIT_ON_CASE_CHANGE or SPLIT_ON_NUMERICS, "FooBar" and "AB12" stay
                        // whole, and the empty set protects no word from splitting.
                        return new WordDelimiterGraphFilter(tokenStream,
                                WordDelimiterGraphFilter.GENERATE_WORD_PARTS
                                        | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
                                        | WordDelimiterGraphFilter.CATENATE_NUMBERS
                                        | WordDelimiterGraphFilter.CATENATE_ALL
                                        | WordDelimiterGraphFilter.PRESERVE_ORIGINAL,
                                CharArraySet.EMPTY_SET
                        );
                    }
                }
    }
}
