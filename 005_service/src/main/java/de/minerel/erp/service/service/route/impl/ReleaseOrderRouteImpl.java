/*
 * Serves release orders to callers: paged lists filtered by quotation, squad user, both or
 * neither, a lookup by reference id, and sync writes from requests sent by the outside system.
 * Reads turn each given id into its entity through the stage and user handlers, then pass the
 * handler's page or entity to the mapper for the V1 response. Create and update both resolve a
 * measurement and then share merge. Merge resolves the quotation and the optional PSS release
 * order, picks the origin, copies the current PSX fields, and has the mapper fold everything into
 * the entity before the handler stores it.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.request.releaseorder.ReleaseOrderSyncRequest;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV1;
import de.minerel.erp.common.response.measurement.ReleaseOrdersCommonV1;
import de.minerel.erp.service.model.internal.ReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.internal.psx.PsxBucket;
import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.PssHandler;
import de.minerel.erp.service.service.handler.ReleaseOrderHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.ReleaseOrderMapper;
import de.minerel.erp.service.service.route.ReleaseOrderRoute;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReleaseOrderRouteImpl implements ReleaseOrderRoute
{

    private final StageHandler          stageHandler;
    /**
     * Despite its name this is the UserHandler; it is used only to turn a squad user id into a
     * User for the listing filters.
     */
    private final UserHandler           userService;
    private final ReleaseOrderHandler   releaseOrderHandler;
    private final ReleaseOrderMapper    releaseOrderMapper;
    private final MeasurementHandler    measurementHandler;
    private final PssHandler            pssHandler;
    private final EntityFactory         entityFactory;

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public ReleaseOrdersCommonV1 listByQuotationAndSquad( @Nullable final Long quotationId, @Nullable final Long userId, final int page, final int size )
    {
        final Page<ReleaseOrder> releaseOrders;
        // The four branches cover every combination of the two optional filters; each non-null id
        // is turned into its entity before the matching handler listing runs, and with both null
        // the unfiltered list is used.
        if ( null == quotationId && null == userId )
        {
            releaseOrders = this.releaseOrderHandler.list( page, size );
        }
        else if ( null != quotationId && null == userId )
        {
            final Quotation quotation = this.stageHandler.byIdFailing( quotationId );
            releaseOrders = this.releaseOrderHandler.listByQuotation( quotation, page, size );
        }
        else if ( null == quotationId && null != userId )
        {
            final User user = this.userService.byIdFailing( userId );
            releaseOrders = this.releaseOrderHandler.listBySquad( user, page, size );
        }
        else
        {

            // With both filters set, the quotation is resolved first, then the user, and the
            // listing is narrowed by both.
            final Quotation quotation = this.stageHandler.byIdFailing( quotationId );
            final User      user      = this.userService.byIdFailing( userId );

            releaseOrders = this.releaseOrderHandler.listByQuotationAndSquad(quotation, user, page, size);
        }
        return this.releaseOrderMapper.mapV1( releaseOrders );
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public ReleaseOrderCommonV1 byReferenceId( @NonNull final String refId )
    {
        // The entity is looked up by its reference id and mapped directly; no other entities are
        // loaded.
        return this.releaseOrderMapper.mapV1( this.releaseOrderHandler.byReferenceIdFailing( refId ) );
    }

    /**
     * Sync from the outside system: the release order of the named measurement, created when it has none.
     */
    @Nonnull
    @Override
    @Transactional
    public ReleaseOrderCommonV1 create( @NonNull final ReleaseOrderSyncRequest request )
    {
        final Measurement  measurement  = this.measurementHandler.byReferenceIdFailing( request.getMeasurementReferenceId() );
        // A measurement that already has a release order gets that one reused, so syncing the same
        // measurement again updates it rather than adding a second one; a new order starts with
        // origin PSS, which merge may still replace.
        final ReleaseOrder releaseOrder = null != measurement.getReleaseOrder() ? measurement.getReleaseOrder()
                                                                                : this.entityFactory.releaseOrder( EReleaseOrderOrigin.PSS );
        return this.merge( releaseOrder, measurement, request );
    }

    @Nonnull
    @Override
    @Transactional
    public ReleaseOrderCommonV1 update( @NonNull final String refId, @NonNull final ReleaseOrderSyncRequest request )
    {
        // The order comes from the path reference id, but the measurement comes from the request,
        // so merge links the order to whatever measurement the request names.
        final ReleaseOrder releaseOrder = this.releaseOrderHandler.byReferenceIdFailing( refId );
        return this.merge( releaseOrder, this.measurementHandler.byReferenceIdFailing( request.getMeasurementReferenceId() ), request );
    }

    @Nonnull
    private ReleaseOrderCommonV1 merge( final ReleaseOrder releaseOrder, final Measurement measurement, final ReleaseOrderSyncRequest request )
    {
        final Quotation       stage           = this.stageHandler.byReferenceIdFailing( request.getQuotationReferenceId() );
        final String          pssReferenceId  = request.getPssReleaseOrderReferenceId();
        // isNotBlank treats null, "" and whitespace such as "  " alike, so any of these gives no
        // PSS release order instead of a lookup.
        final PssReleaseOrder pssReleaseOrder = StringUtils.isNotBlank( pssReferenceId ) ? this.pssHandler.byReferenceIdFailing( pssReferenceId ) : null;
        // Without a PSS release order a PSX release order stays PSX; its PSX fields are kept as the release order holds them.
        final EReleaseOrderOrigin origin      = null != pssReleaseOrder ? EReleaseOrderOrigin.PSS
                                                : EReleaseOrderOrigin.PSX == releaseOrder.getOrigin() ? EReleaseOrderOrigin.PSX : EReleaseOrderOrigin.UNKNOWN;
        // The PSX fields are rebuilt from the release order's own current values and never from
        // the request, so a sync leaves them as they were; each string is trimmed and null becomes
        // "", while the entity id is passed through unchanged.
        final PsxBucket psxBucket = PsxBucket.of( releaseOrder.getPsxEntityId(), StringUtils.trimToEmpty( releaseOrder.getPsxEntityType() ),
                                                  StringUtils.trimToEmpty( releaseOrder.getPsxNumber() ), StringUtils.trimToEmpty( releaseOrder.getPsxConstructionSitePsxNumber() ),
                                                  StringUtils.trimToEmpty( releaseOrder.getPsxReleaseOrderPsxNumber() ), StringUtils.trimToEmpty( releaseOrder.getPsxConstructionSiteReferenceId() ),
                                                  StringUtils.trimToEmpty( releaseOrder.getPsxReleaseOrderReferenceId() ), StringUtils.trimToEmpty( releaseOrder.getPsxProjectNumber() ),
                                                  StringUtils.trimToEmpty( releaseOrder.getPsxConstructionSiteProjectNumber() ), StringUtils.trimToEmpty( releaseOrder.getPsxReleaseOrderOrderNumber() ),
                                                  StringUtils.trimToEmpty( releaseOrder.getPsxConstructionSiteLocation() ), StringUtils.trimToEmpty( releaseOrder.getPsxConstructionSiteStateName() ),
                                                  StringUtils.trimToEmpty( releaseOrder.getPsxReleaseOrderStateName() ) );

        // Name and order number come from the request, while the reference id is kept from the
        // existing release order, so a sync never changes an order's reference id.
        final ReleaseOrderUpdateBucket bucket = ReleaseOrderUpdateBucket.of( request.getName(), request.getOrderNumber(), releaseOrder.getReferenceId(),
                                                                             measurement, stage, releaseOrder, origin, pssReleaseOrder, psxBucket );
        // The mapper merges the bucket into the entity, the handler stores the merged entity, and
        // the stored result is mapped back for the response.
        return this.releaseOrderMapper.mapV1( this.releaseOrderHandler.update( this.releaseOrderMapper.merge( bucket ) ) );
    }

    /**
     * All seven collaborators arrive through constructor injection and are stored in final fields
     * that are not reassigned afterwards.
     */
    public ReleaseOrderRouteImpl( final StageHandler stageHandler,
                                  final UserHandler userService,
                                  final ReleaseOrderHandler releaseOrderHandler,
                                  final ReleaseOrderMapper releaseOrderMapper,
                                  final MeasurementHandler measurementHandler,
                                  final PssHandler pssHandler,
                                  final EntityFactory entityFactory )
    {
        this.stageHandler = stageHandler;
        this.userService = userService;
        this.releaseOrderHandler = releaseOrderHandler;
        this.releaseOrderMapper = releaseOrderMapper;
        this.measurementHandler = measurementHandler;
        this.pssHandler = pssHandler;
        this.entityFactory = entityFactory;
    }
}
