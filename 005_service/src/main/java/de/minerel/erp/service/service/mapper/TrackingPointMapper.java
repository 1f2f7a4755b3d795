/*
 * Maps tracking points to responses, and writes bucket and request data onto tracking point and
 * payload entities. Each merged payload item is linked back to its owning point.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.Lists;

import de.minerel.erp.common.request.tracking.TrackingPointPayloadItem;
import de.minerel.erp.common.response.tracking.TrackingPointCommon;
import de.minerel.erp.service.model.internal.tracking.TrackingPointBucket;
import de.minerel.erp.service.model.jpa.tracking.ETrackingCategory;
import de.minerel.erp.service.model.jpa.tracking.TrackingPoint;
import de.minerel.erp.service.model.jpa.tracking.TrackingPointPayload;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class TrackingPointMapper
{
	@Nonnull
	public TrackingPointCommon map(@NonNull final TrackingPoint trackingPoint)
	{
		final TrackingPointCommon common = new TrackingPointCommon();
		common.setCategory(trackingPoint.getCategory()
		                                .name());
		common.setKey(trackingPoint.getKey());
		return common;
	}

	@Nonnull
	public TrackingPoint merge(@NonNull final TrackingPointBucket trackingPointBucket)
	{
		final TrackingPoint trackingPoint = trackingPointBucket.getTrackingPoint();
		final String key = trackingPointBucket.getKey();
		final ETrackingCategory category = trackingPointBucket.getCategory();
		final Iterable<TrackingPointPayload> payload = trackingPointBucket.getPayload();

		trackingPoint.setKey(key);
		trackingPoint.setCategory(category);

		// A point without a payload list gets an empty one, so the items below can be appended.
		if (null == trackingPoint.getPayload())
		{
			trackingPoint.setPayload(Lists.newArrayList());
		}

		// Items are linked to the point before they are appended, and existing payload entries are
		// kept. Merging the same bucket twice therefore adds its items twice. The payload iterable
		// is walked twice, so it must allow repeated iteration.
		payload.forEach(item -> item.setTrackingPoint(trackingPoint));
		payload.forEach(item -> trackingPoint.getPayload()
		                                     .add(item));

		return trackingPoint;
	}

	@Nonnull
	public TrackingPointPayload merge(
			@NonNull
			final TrackingPointPayload entity,
			@NonNull
			final TrackingPointPayloadItem request)
	{
		// Key and value are copied exactly as given, with no trimming.
		entity.setKey(request.getKey());
		entity.setValue(request.getValue());

		return entity;
	}
}
