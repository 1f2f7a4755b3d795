/*
 * Merges a quotation's stage invoice supplements from update buckets and maps supplement entities
 * to StageInvoiceSupplementCommon responses. The merge hands BaseMapper.merge the quotation's
 * supplement getter and setter, the buckets, id getters for bucket and entity, a factory for new
 * entities, mergeStateNotifyUser for copying fields, the quotation back-reference setter, the
 * current user name supplier, and a no-op callback. The resulting MergedBucket is logged against
 * the quotation and returned.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.quotation.StageInvoiceSupplementUpdateItem;
import de.minerel.erp.common.response.quotation.StageInvoiceSupplementCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.quotation.StageInvoiceSupplementBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageInvoiceSupplement;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class StageInvoiceSupplementMapper {

	private static final Logger log = LogManager.getLogger(StageInvoiceSupplementMapper.class);

	@Nonnull
	public MergedBucket<StageInvoiceSupplement> merge(@NonNull final StageUpdateBucket stageUpdateBucket) {

		final Quotation quotation = stageUpdateBucket.getEntity();
		final Iterable<StageInvoiceSupplementBucket> invoiceSupplementBuckets = stageUpdateBucket.getInvoiceSupplementBuckets();

		// The two id getters are passed side by side, bucket first, then entity. The setter is
		// bound to this quotation instance, while the getter is unbound.
		final MergedBucket<StageInvoiceSupplement> mergedBucket = BaseMapper.merge(
				quotation,
				Quotation::getInvoiceSupplements,
				quotation::setInvoiceSupplements,
				invoiceSupplementBuckets,
				StageInvoiceSupplementBucket::getId,
				StageInvoiceSupplement::getId,
				this.entityFactory::stageInvoiceSupplement,
				this::mergeStateNotifyUser,
				StageInvoiceSupplement::setQuotation,
				this.authenticationHelper::currentUserName,
				NOOP
		);

		// Logging happens after the merge, so it shows the final add, update and remove lists.
		MergedBucket.printMergeBucket(quotation, StageInvoiceSupplement.class, mergedBucket);
		return mergedBucket;
	}

	@Nonnull
	public StageInvoiceSupplement mergeStateNotifyUser(@NonNull final StageInvoiceSupplement stageInvoiceSupplement,
													   @NonNull final StageInvoiceSupplementBucket updateBucket) {

		// Only name and percent are copied from the update item, and the same entity instance is
		// returned changed.
		final StageInvoiceSupplementUpdateItem updateItem = updateBucket.getUpdateItem();

		stageInvoiceSupplement.setName(StringUtils.trimToEmpty(updateItem.getName()));
		// A missing percent is stored as BigDecimal.ZERO. A request without a percent therefore
		// resets an existing percent, say 5, to 0 instead of keeping it.
		stageInvoiceSupplement.setPercent(MoreObjects.firstNonNull(updateItem.getPercent(), BigDecimal.ZERO));

		return stageInvoiceSupplement;
	}

	@Nonnull
	public List<StageInvoiceSupplementCommon> map(@NonNull final Iterable<StageInvoiceSupplement> stageInvoiceSupplements) {

		// Keeps the iteration order of the input and returns an immutable list, so an empty input
		// gives an empty list.
		return Streams.stream(stageInvoiceSupplements)
				.map(this::map)
				.collect(ImmutableList.toImmutableList());
	}

	@Nonnull
	public StageInvoiceSupplementCommon map(@NonNull final StageInvoiceSupplement stageInvoiceSupplement) {

		StageInvoiceSupplementCommon stageInvoiceSupplementCommon = new StageInvoiceSupplementCommon();

		BaseMapper.map(stageInvoiceSupplement, stageInvoiceSupplementCommon);

		stageInvoiceSupplementCommon.setId(stageInvoiceSupplement.getId());
		// Name and percent are copied as stored, without the trimming or null defaults that
		// mergeStateNotifyUser applies.
		stageInvoiceSupplementCommon.setName(stageInvoiceSupplement.getName());
		stageInvoiceSupplementCommon.setPercent(stageInvoiceSupplement.getPercent());

		return stageInvoiceSupplementCommon;
	}

	// @formatter off
	private final AuthenticationHelper authenticationHelper;
	/**
	 * Supplies the new StageInvoiceSupplement instances that merge passes to BaseMapper.
	 */
	private final EntityFactory entityFactory;

	public StageInvoiceSupplementMapper(final AuthenticationHelper authenticationHelper,
										final EntityFactory entityFactory) {
		this.authenticationHelper = authenticationHelper;
		this.entityFactory = entityFactory;
	}

	/**
	 * Passed as the last callback of BaseMapper.merge, and ignores both its entity and bucket
	 * arguments.
	 */
	public static final BiConsumer<StageInvoiceSupplement, StageInvoiceSupplementBucket> NOOP = (entity, updateItem) -> {
	};

}
