/*
 * Merges incoming order-number update buckets into a quotation's order-number collection and maps
 * order-number entities to response objects. merge keeps only the buckets of origin APPX and hands
 * them to BaseMapper.merge together with the stage's getter and setter, the id extractors, the
 * entity factory, mergeOrderNumber as the per-item step, the back-reference setter and the current
 * user name supplier. It then logs the result. The map methods convert entities one by one, always
 * reporting origin APPX.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.quotation.StageOrderNumberUpdateItem;
import de.minerel.erp.common.response.quotation.StageOrderNumberCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.quotation.StageOrderNumberBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.jpa.quotation.EOrderNumberOrigin;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageOrderNumber;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Maps {@link StageOrderNumber} to/from {@link StageOrderNumberCommon}
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class StageOrderNumberMapper {

  /**
   * Callback that ignores both its arguments; merge passes it as the last argument to
   * BaseMapper.merge.
   */
  public static final BiConsumer<StageOrderNumber, StageOrderNumberBucket> NOOP = (entity, updateItem) -> {
  };
  @Nonnull
  private final AuthenticationHelper authenticationHelper;
  @Nonnull
  private final EntityFactory        entityFactory;

  /**
   * Merge bucket into existing stage entity.
   *
   * @param stageUpdateBucket wrapping bucket with update information and a reference to the concerned entity
   * @return result bundle of all merge actions executed
   */
  @SuppressWarnings("UnstableApiUsage")
  @Nonnull
  public MergedBucket<StageOrderNumber> merge(@NonNull final StageUpdateBucket stageUpdateBucket) {

    final Quotation                  stage              = stageUpdateBucket.getEntity();
    final Iterable<StageOrderNumberBucket> allBuckets         = stageUpdateBucket.getOrderNumberBuckets();
    // Only buckets whose origin is APPX are merged; for example, of three buckets where one has
    // another origin, just two reach BaseMapper.merge.
    final Iterable<StageOrderNumberBucket> buckets            = Streams.stream(allBuckets)
        .filter(item -> EOrderNumberOrigin.APPX == item.getOrigin())
        .collect(ImmutableList.toImmutableList());

    // Bucket ids and entity ids are the two keys handed over; mergeOrderNumber copies the item
    // fields and setQuotation links an entity back to the stage.
    final MergedBucket<StageOrderNumber> mergedBucket = BaseMapper.merge(stage,
        Quotation::getOrderNumbers,
        stage::setOrderNumbers,
        buckets,
        StageOrderNumberBucket::getId,
        StageOrderNumber::getId,
        entityFactory::stageOrderNumber,
        this::mergeOrderNumber,
        StageOrderNumber::setQuotation,
        authenticationHelper::currentUserName,
        NOOP);
    // Logs the merge outcome for this stage before the same bucket is returned to the caller.
    MergedBucket.printMergeBucket(stage, StageOrderNumber.class, mergedBucket);
    return mergedBucket;
  }

  @Nonnull
  public StageOrderNumber mergeOrderNumber(@NonNull final StageOrderNumber stageOrderNumber,
                                           @NonNull final StageOrderNumberBucket updateBucket) {
    final StageOrderNumberUpdateItem updateItem = updateBucket.getUpdateItem();
    // trimToEmpty turns null into an empty string and strips surrounding whitespace, so "  A-17 "
    // is stored as "A-17"; remarks get the same treatment, and the passed instance itself is
    // changed and returned.
    stageOrderNumber.setOrderNumber(StringUtils.trimToEmpty(updateItem.getOrderNumber()));
    stageOrderNumber.setRemarks(StringUtils.trimToEmpty(updateItem.getRemarks()));
    return stageOrderNumber;
  }

  @Nonnull
  public List<StageOrderNumberCommon> map(@NonNull final Iterable<StageOrderNumber> entities) {
    // Produces an immutable list in the iteration order of the input.
    return Streams.stream(entities)
        .map(this::map)
        .collect(ImmutableList.toImmutableList());
  }

  @Nonnull
  public StageOrderNumberCommon map(@NonNull final StageOrderNumber entity) {
    final StageOrderNumberCommon common = new StageOrderNumberCommon();
    BaseMapper.map(entity, common);
    common.setId(entity.getId());
    // Origin is fixed to APPX rather than read from the entity, matching the filter in merge.
    common.setOrigin(EOrderNumberOrigin.APPX.name());
    common.setOrderNumber(entity.getOrderNumber());
    common.setRemarks(entity.getRemarks());
    return common;
  }
}
