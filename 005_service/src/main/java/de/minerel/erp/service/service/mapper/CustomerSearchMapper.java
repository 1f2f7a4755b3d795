/*
 * Turns customer entities into Lucene index documents for the customer search. A customer is first
 * flattened into a CustomerIndexEntry: a null state or type becomes UNKNOWN, and blank or repeated
 * address texts are removed. That entry is then serialized for the stored source and split into
 * typed Lucene fields. The document id combines the entry type and the customer id. A catch-all
 * field is built last from the values of the fields already in the document.
 */
package de.minerel.erp.service.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.helper.search.LuceneHelper;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;
import de.minerel.erp.service.model.search.CustomerIndexEntry;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.service.mapper.search.CustomerIndexEntrySerializer;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

/**
 * Mapper class to build the index document for the customer.
 *
 */
@Service
@RequiredArgsConstructor
public class CustomerSearchMapper {

    private static final Logger log = LogManager.getLogger(CustomerSearchMapper.class);

    /**
     * Joins the catch-all values with single spaces and skips nulls.
     */
    private static final Joiner ALL_JOINER = Joiner
            .on(' ')
            .skipNulls();

    /**
     * Joins the entry type and the id with an underscore, writing "x" for a null part.
     */
    private static final Joiner ID_JOINER = Joiner
            .on('_')
            .useForNull("x");

    private static final Splitter NAME_SPLITTER = Splitter
            .on(CharMatcher.anyOf("-,"))
            .trimResults();


    private final CustomerIndexEntrySerializer customerIndexEntrySerializer;

    private final Analyzer indexAnalyzer;

    /**
     * Builds the index entry and converts it to a document in one step.
     */
    @Nonnull
    public IndexDocument mapToDocument(
            @NonNull final Customer customer,
            @NonNull final EIndexEntryType indexEntryType
    ) {
        return mapToDocument(mapToIndexEntry(customer, indexEntryType));
    }


    /**
     * Mapping is eager: each customer is converted into an immutable list in iteration order.
     */
    @Nonnull
    public Iterable<IndexDocument> mapToDocument(
            @NonNull final Iterable<Customer> customers,
            @NonNull final EIndexEntryType indexEntryType
    ) {
        return Streams.stream(customers)
                .map(item -> mapToIndexEntry(item, indexEntryType))
                .map(this::mapToDocument)
                .collect(ImmutableList.toImmutableList());
    }


    @Nonnull
    public CustomerIndexEntry mapToIndexEntry(
            @NonNull final Customer customer,
            @NonNull final EIndexEntryType indexEntryType
    ) {
        CustomerIndexEntry indexEntry = new CustomerIndexEntry();

        indexEntry.setId(customer.getId());
        indexEntry.setIndexEntryType(indexEntryType);

        indexEntry.setCreatedOn(customer.getCreatedOn());
        indexEntry.setCreatedBy(customer.getCreatedBy());
        indexEntry.setUpdatedOn(customer.getUpdatedOn());
        indexEntry.setUpdatedBy(customer.getUpdatedBy());

        indexEntry.setName(customer.getName());
        indexEntry.setDebtorAccountNumber(customer.getDebtorAccountNumber());

        indexEntry.setEntityState(customer.getEntityState());

        // A missing state or type is stored as UNKNOWN, so both enum values are always set on the
        // entry.
        ECustomerState customerState = MoreObjects.firstNonNull(customer.getCustomerState(), ECustomerState.UNKNOWN);
        indexEntry.setCustomerState(customerState);

        ECustomerType customerType = MoreObjects.firstNonNull(customer.getCustomerType(), ECustomerType.UNKNOWN);
        indexEntry.setCustomerType(customerType);

        // A linked set keeps the first-seen order of the address texts and drops duplicates. For
        // example, texts "A", "", "A", "B" end up as ["A", "B"] once the blank one is skipped.
        Set<String> addresses = Sets.newLinkedHashSet();


        for (Address address : customer.getAddresses()) {
            String addressTxt = CustomerHelper.addressText(address);

            if (StringUtils.isNotBlank(addressTxt)) {
                addresses.add(addressTxt);
            }
        }

        indexEntry.setAddresses(ImmutableList.copyOf(addresses));

        return indexEntry;
    }


    /**
     * Map document to lucene document.
     *
     * @param customerIndexEntry customerIndexEntry
     * @return IndexDocument
     */
    @Nonnull
    public IndexDocument mapToDocument(
            @Nonnull final CustomerIndexEntry customerIndexEntry
    ) {
        // Fields are added in a fixed order: metadata, then entry fields, then the catch-all
        // derived from them, then sort fields. The catch-all only sees fields that were added
        // before it.
        Document document = new Document();

        String documentId = documentId(customerIndexEntry);
        String type = customerIndexEntry.getIndexEntryType().name();

        // If serialization throws, the stored source is an empty string and the document is still
        // built with all its other fields.
        String source;
        try {
            source = customerIndexEntrySerializer.serialize(customerIndexEntry);
        } catch (JsonProcessingException e) {
            source = "";
        }

        // fixed meta data
        LuceneHelper.notTokenized(ECustomerIndexField._ID, documentId)
                .ifPresent(document::add);

        // The type name is indexed both as _TYPE here and as ENTRY_TYPE below, from the same
        // value.
        LuceneHelper.notTokenized(ECustomerIndexField._TYPE, type)
                .ifPresent(document::add);

        // Added directly rather than through ifPresent, so every document carries a _SOURCE field,
        // even an empty one.
        document.add(LuceneHelper.store(ECustomerIndexField._SOURCE, source));


        // meta data depending on index-entry-type

        LuceneHelper.notTokenized(ECustomerIndexField.ENTRY_TYPE, type)
                .ifPresent(document::add);

        // Each helper returns a result whose ifPresent adds the field only when one was produced,
        // so an absent value simply leaves its field out.
        LuceneHelper.numeric(ECustomerIndexField.CUSTOMER__ID, customerIndexEntry.getId())
                .ifPresent(document::add);

        LuceneHelper.dateTimeStr(ECustomerIndexField.CUSTOMER__CREATED_ON, customerIndexEntry.getCreatedOn())
                .ifPresent(document::add);

        LuceneHelper.dateTimeStr(ECustomerIndexField.CUSTOMER__UPDATED_ON, customerIndexEntry.getUpdatedOn())
                .ifPresent(document::add);

        LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__CREATED_BY, customerIndexEntry.getCreatedBy())
                .ifPresent(document::add);

        LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__UPDATED_BY, customerIndexEntry.getUpdatedBy())
                .ifPresent(document::add);

        // Entity state falls back to INVALID, while customer state and type fall back to UNKNOWN.
        // mapToIndexEntry already defaults the latter two, so these fallbacks only matter for
        // entries passed in directly.
        EntityState entityState = MoreObjects.firstNonNull(customerIndexEntry.getEntityState(), EntityState.INVALID);
        LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__ENTITY_STATE, entityState.name())
                .ifPresent(document::add);

        ECustomerState customerState = MoreObjects.firstNonNull(customerIndexEntry.getCustomerState(), ECustomerState.UNKNOWN);
        LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__CUSTOMER_STATE, customerState.name())
                .ifPresent(document::add);

        ECustomerType customerType = MoreObjects.firstNonNull(customerIndexEntry.getCustomerType(), ECustomerType.UNKNOWN);
        LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__CUSTOMER_TYPE, customerType.name())
                .ifPresent(document::add);

        // The name goes through the tokenized helper, while the other entry values use
        // notTokenized.
        LuceneHelper.tokenized(ECustomerIndexField.CUSTOMER__NAME, customerIndexEntry.getName())
                .ifPresent(document::add);

        LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__DEBTOR_ACCOUNT_NUMBER, customerIndexEntry.getDebtorAccountNumber())
                .ifPresent(document::add);

        // A null address list is treated as empty, and each address becomes its own repeated
        // CUSTOMER__ADDRESS field.
        List<String> customerAddresses = MoreObjects.firstNonNull(customerIndexEntry.getAddresses(), ImmutableList.of());
        customerAddresses.forEach(item -> LuceneHelper.notTokenized(ECustomerIndexField.CUSTOMER__ADDRESS, item).ifPresent(document::add));


        // This call must come after all searchable fields are added, since it reads their values
        // back from the document.
        String allFromDocument = allFromDocument(document);
        LuceneHelper.tokenized(ECustomerIndexField._ALL, allFromDocument)
                .ifPresent(document::add);


        // Sort fields are added after the catch-all, so they never feed into it.
        LuceneHelper.sort(ECustomerIndexField.SORT_CUSTOMER__CREATED_ON, customerIndexEntry.getCreatedOn())
                .ifPresent(document::add);

        LuceneHelper.sort(ECustomerIndexField.SORT_CUSTOMER__UPDATED_ON, customerIndexEntry.getUpdatedOn())
                .ifPresent(document::add);

        return IndexDocument
                .of(
                        documentId,
                        type,
                        document
                );
    }


    /**
     * Determine id for document.
     * <p>
     * Id is unique by combining indexEntryType and id
     *
     * @param customerIndexEntry - customerIndexEntry
     * @return the created id String
     */
    @Nonnull
    @VisibleForTesting
    public static String documentId(
            @NonNull final CustomerIndexEntry customerIndexEntry
    ) {
        // Delegates to the two-argument form, whose Lombok null checks reject a null type or id.
        return documentId(customerIndexEntry.getIndexEntryType(), customerIndexEntry.getId());
    }


    /**
     * Determine id for document.
     * <p>
     * Id is unique by combining indexEntryType and id
     *
     * @param indexEntryType indexEntryType
     * @param id  id
     * @return the created id String
     */
    @Nonnull
    @VisibleForTesting
    public static String documentId(
            @NonNull final EIndexEntryType indexEntryType,
            @NonNull final Long id
    ) {
        // For example, an entry type whose string form is T and id 42 give "T_42", and the same id
        // under two entry types yields two distinct document ids.
        return ID_JOINER.join(
                indexEntryType,
                id
        );
    }


    /**
     * merge all fields from given document which are configured as {@link ECustomerIndexField} to one big string value, to use in the search as a catch all.
     *
     * @param document - document
     * @return a String containing the concat values of the catch all fields
     */
    @Nonnull
    private static String allFromDocument(
            @NonNull final Document document
    ) {
        // A linked set keeps the field order of CATCH_ALL_FIELDS and drops repeated values, e.g. a
        // name "Acme" and an address "Acme" appear as "Acme" only once.
        Set<String> allFieldValuesCollector = Sets.newLinkedHashSet();

        ECustomerIndexField.CATCH_ALL_FIELDS
                .forEach(
                        indexField -> {
                            String fieldName = indexField.fieldName();
                            // Document.get returns the first string value under that name, or null
                            // when there is none. So a repeated field contributes only its first
                            // value, and a missing field becomes "" and is skipped.
                            String value = StringUtils.trimToEmpty(document.get(fieldName));

                            if (StringUtils.isNotBlank(value)) {
                                allFieldValuesCollector.add(value);
                            }
                        }
                );

        // Values are joined with single spaces, and with no non-blank values the result is "".
        return ALL_JOINER.join(allFieldValuesCollector);
    }
}
