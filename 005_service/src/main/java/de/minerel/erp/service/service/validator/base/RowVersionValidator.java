/*
 * Guards against lost updates before a change is applied by comparing the row version on the
 * stored entity with the one sent in the request. A mismatch becomes an exception carrying both
 * versions. Its entity label is looked up through MessageService, so the message names the kind of
 * object that was changed in between.
 */
package de.minerel.erp.service.service.validator.base;

import de.minerel.erp.common.request.UpdateRequest;
import de.minerel.erp.service.model.exception.request.RowVersionDoNotMatchException;
import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.service.MessageService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * validate update requests used
 * to omit race conditions and multiple
 * overriding changes
 */
@Service
@RequiredArgsConstructor
public class RowVersionValidator extends BaseValidator
{
	/**
	 * Source of the label text; injected through the constructor Lombok generates for final
	 * fields.
	 */
	private final MessageService messageService;

	/**
	 * @param updateBucket bucket containing entity and update request
	 * @return true if validation succeeded
	 */
	@Override
	public boolean validate(final @NonNull UpdateBucket updateBucket)
	{
		final UpdateRequest updateRequest = updateBucket.getRequest();
		final EntityBase entity = updateBucket.getEntity();
		// Any difference, higher or lower, is a conflict; for example, stored 4 against request 3
		// means another save happened after the client read the entity.
		final int rowVersionExisting = entity.getRowVersion();
		final int rowVersionRequest = updateRequest.getRowVersion();
		if (rowVersionExisting != rowVersionRequest)
		{
			final String className;
			final Class<? extends EntityBase> entityClass = entity.getClass();
			// Compares the exact runtime class rather than using instanceof, so only a class that
			// is exactly Measurement or Quotation gets a specific label; every other class gets
			// NONE.
			if (entityClass == Measurement.class)
			{
				className = this.messageService.get(EEntityClass.MEASUREMENT);
			}
			else if (entityClass == Quotation.class)
			{
				// Quotations are labelled by their stage type rather than by a fixed entity
				// constant.
				final Quotation quotation = (Quotation) entity;
				final EQStageType stageType = quotation.getStageType();
				className = this.messageService.get(stageType);
			}
			else
			{
				className = this.messageService.get(EEntityClass.NONE);
			}

			throw new RowVersionDoNotMatchException(rowVersionRequest, rowVersionExisting, className,
			                                        String.format("Row Versions do not match; Existing: %s, Request: %s",
			                                                      rowVersionExisting,
			                                                      rowVersionRequest));
		}

		// Reached only when the versions are equal; a mismatch has already thrown.
		return true;
	}
}
