/*
 * Merges the incoming notify, responsible and signature user buckets into a quotation's matching
 * user collections. Each public merge method hands BaseMapper.merge the collection getter and
 * setter, the buckets, id functions for buckets and entities, an EntityFactory creator and a
 * per-item update. It also passes the back-reference setter to the quotation, the current user
 * name supplier and a no-op hook. Each result is logged with printMergeBucket and returned. The
 * three mergeStateNotifyUser overloads copy only the user from a bucket onto an entity.
 */
package de.minerel.erp.service.service.mapper;

import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.quotation.StageNotifyBucket;
import de.minerel.erp.service.model.internal.quotation.StageResponsibleBucket;
import de.minerel.erp.service.model.internal.quotation.StageSignatureBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class StageUserMapper {

    /**
     * Supplies the current user name passed to every merge.
     */
    private final AuthenticationHelper authenticationHelper;
    private final EntityFactory entityFactory;

    @Nonnull
    public MergedBucket<StageNotifyUser> mergeNotifyUsers(@NonNull final StageUpdateBucket stageUpdateBucket) {
        final Quotation quotation = stageUpdateBucket.getEntity();
        final Iterable<StageNotifyBucket> notifyUsers = stageUpdateBucket.getNotifyUsers();

        // The two id functions give BaseMapper.merge its keys for incoming buckets and existing
        // users. Each quotation setter is bound to this quotation instance.
        final MergedBucket<StageNotifyUser> mergedBucket =
                BaseMapper.merge(
                        quotation,
                        Quotation::getStageNotifyUsers,
                        quotation::setStageNotifyUsers,
                        notifyUsers,
                        StageNotifyBucket::getId,
                        StageNotifyUser::getId,
                        entityFactory::stageNotifyUser,
                        this::mergeStateNotifyUser,
                        StageNotifyUser::setQuotation,
                        authenticationHelper::currentUserName,
                        NOOP_QSNU);

        // Logs the merge result for this quotation and user type before returning it.
        MergedBucket.printMergeBucket(quotation, StageNotifyUser.class, mergedBucket);
        return mergedBucket;
    }

    /**
     * A no-op hook passed as the last merge argument. It ignores both the entity and the bucket.
     */
    @NonNull
    public static final BiConsumer<StageNotifyUser, StageNotifyBucket> NOOP_QSNU // NOSONAR: ok
            = (entity, updateItem) -> { /* NOOP */ };

    /**
     * Copies only the user from the bucket and returns the same instance. The overload used in
     * each merge is chosen by the method reference's target type.
     */
    @Nonnull
    public StageNotifyUser mergeStateNotifyUser(@NonNull final StageNotifyUser stageNotifyUser, @NonNull final StageNotifyBucket updateBucket) {
        stageNotifyUser.setUser(updateBucket.getUser());
        return stageNotifyUser;
    }


    /**
     * Unlike the other two merges, this one takes the quotation and buckets directly instead of a
     * StageUpdateBucket.
     */
    @Nonnull
    public MergedBucket<StageResponsibleUser> mergeResponsibleUsers(@NonNull final Quotation quotation, final Iterable<StageResponsibleBucket> responsibleBuckets) {
        final MergedBucket<StageResponsibleUser> mergedBucket =
                BaseMapper.merge(
                        quotation,
                        Quotation::getStageResponsibleUsers,
                        quotation::setStageResponsibleUsers,
                        responsibleBuckets,
                        StageResponsibleBucket::getId,
                        StageResponsibleUser::getId,
                        entityFactory::stageResponsibleUser,
                        this::mergeStateNotifyUser,
                        StageResponsibleUser::setQuotation,
                        authenticationHelper::currentUserName,
                        NOOP_QSRU);

        MergedBucket.printMergeBucket(quotation, StageResponsibleUser.class, mergedBucket);
        return mergedBucket;
    }

    @NonNull
    public static final BiConsumer<StageResponsibleUser, StageResponsibleBucket> NOOP_QSRU // NOSONAR: ok
            = (entity, updateItem) -> { /* NOOP */ };

    /**
     * The overload for responsible users, chosen by the merge in mergeResponsibleUsers.
     */
    @Nonnull
    public StageResponsibleUser mergeStateNotifyUser(@NonNull final StageResponsibleUser stageNotifyUser, @NonNull final StageResponsibleBucket updateBucket) {
        stageNotifyUser.setUser(updateBucket.getUser());
        return stageNotifyUser;
    }

    @Nonnull
    public MergedBucket<StageSignatureUser> mergeStageSignatureUsers(@NonNull final StageUpdateBucket stageUpdateBucket) {
        final Quotation quotation = stageUpdateBucket.getEntity();
        final Iterable<StageSignatureBucket> buckets = stageUpdateBucket.getSignatureUsers();

        final MergedBucket<StageSignatureUser> mergedBucket =
                BaseMapper.merge(
                        quotation,
                        Quotation::getStageSignatureUsers,
                        quotation::setStageSignatureUsers,
                        buckets,
                        StageSignatureBucket::getId,
                        StageSignatureUser::getId,
                        entityFactory::stageSignatureUser,
                        this::mergeStateNotifyUser,
                        StageSignatureUser::setQuotation,
                        authenticationHelper::currentUserName,
                        NOOP_QSSU);

        MergedBucket.printMergeBucket(quotation, StageSignatureUser.class, mergedBucket);
        return mergedBucket;
    }

    @NonNull
    public static final BiConsumer<StageSignatureUser, StageSignatureBucket> NOOP_QSSU // NOSONAR: ok
            = (entity, updateItem) -> { /* NOOP */ };

    /**
     * The overload for signature users, chosen by the merge in mergeStageSignatureUsers.
     */
    @Nonnull
    public StageSignatureUser mergeStateNotifyUser(@NonNull final StageSignatureUser stageNotifyUser, @NonNull final StageSignatureBucket updateBucket) {
        stageNotifyUser.setUser(updateBucket.getUser());
        return stageNotifyUser;
    }

}
