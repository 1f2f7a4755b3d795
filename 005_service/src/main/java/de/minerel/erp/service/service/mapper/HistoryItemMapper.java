/*
 * Turns stored history entries into response objects with translated labels for the entity class,
 * the changed field and the action details, and, for translatable fields, for the old and new
 * values too. The page overload asks the user service once per page whether the current user holds
 * the all-attributes privilege. If not, it drops entries whose entity class and field match a
 * protected field, then sends each remaining entry through the single-entry overload. The three
 * static tables are built once from both field enums and shared by every call.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.history.v1.HistoryItemCommon;
import de.minerel.erp.common.response.history.v1.HistoryItemPageCommon;
import de.minerel.erp.service.model.internal.history.EMeasurementHistoryField;
import de.minerel.erp.service.model.internal.history.EStageHistoryField;
import de.minerel.erp.service.model.internal.history.HistoryField;
import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.history.type.EHistoryEntityAction;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.MessageService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class HistoryItemMapper {

	private final EntityFactory entityFactory;

	/**
	 * Fields of either enum flagged as needing the all-attributes privilege. The pair set below is
	 * derived from it, and that works only because static fields initialise in textual order.
	 */
	final private static Iterable<HistoryField> PROTECTED_FIELDS = Stream.concat(Arrays.stream(EMeasurementHistoryField.values()),
																				 Arrays.stream(EStageHistoryField.values()))
																		 .filter(HistoryField::isRequireAllAttributesVisible)
																		 .collect(ImmutableSet.toImmutableSet());

	/**
	 * Keyed by field name alone, so a stage field and a measurement field with the same name would
	 * make toImmutableMap throw while the class initialises. A hit here also ignores the entry's
	 * entity class.
	 */
	final private static Map<String, HistoryField> TRANSLATABLE_FIELDS_MAP =
			Stream.concat(Arrays.stream(EMeasurementHistoryField.values()),
						  Arrays.stream(EStageHistoryField.values()))
				  .filter(HistoryField::isTranslatable)
				  .collect(ImmutableMap.toImmutableMap(HistoryField::fieldName,
													   item -> item));

	/**
	 * Pairs each protected field with its entity class, matching the (entity class, field) key
	 * that the page filter builds. The NONE branch is reached only by HistoryField types other
	 * than the two enums streamed above.
	 */
	final private static Iterable<Pair<EEntityClass, String>> PROTECTED_FIELDS_NAME =
			Streams.stream(PROTECTED_FIELDS)
				   .map(item -> {
					   if (item instanceof EStageHistoryField) {
						   return Pair.of(EEntityClass.STAGE, item.fieldName());
					   } else if (item instanceof EMeasurementHistoryField) {
						   return Pair.of(EEntityClass.MEASUREMENT, item.fieldName());
					   } else {
						   return Pair.of(EEntityClass.NONE, item.fieldName());
					   }
				   })
				   .collect(ImmutableSet.toImmutableSet());

	private final MessageService messageService;

	private final de.minerel.erp.service.service.security.UserService userService;

	@NonNull
	@Nonnull
	public HistoryItemCommon map(@NonNull @Nonnull final HistoryItem item) {

		final HistoryItemCommon common = new HistoryItemCommon();

		BaseMapper.map(item, common);

		common.setId(item.getId());

		common.setEntityId(item.getEntityId());

		common.setOperation(item.getOperation()
								.getValue());

		final EHistoryEntityAction entityAction = item.getEntityAction();

		if (null != entityAction) {
			common.setEntityAction(entityAction.getValue());
		}

		final EEntityClass entityClass = item.getEntityClass();
		final String       entityNameTranslated;

		entityNameTranslated = this.messageService.get(entityClass);

		common.setEntityClass(entityNameTranslated);

		final String fieldNameOriginal = item.getField();

		final HistoryField historyField;

		// Only STAGE entries resolve the field through the stage enum; every other entity class,
		// NONE included, is looked up as a measurement field.
		if (entityClass == EEntityClass.STAGE) {
			historyField = EStageHistoryField.lookup(fieldNameOriginal);
		} else {
			historyField = EMeasurementHistoryField.lookup(fieldNameOriginal);
		}

		// Field name translated
		final String fieldNameTranslated = this.messageService.get(historyField);

		common.setAspect(fieldNameOriginal);
		common.setField(fieldNameTranslated);

		// These trimmed copies feed only the details text and the enum translation; the
		// untranslated branch below returns the raw stored values.
		final String valueOld = StringUtils.trimToEmpty(item.getValueOld());
		final String valueNew = StringUtils.trimToEmpty(item.getValueNew());

		// A real action replaces the stored details with a message built from the action and the
		// trimmed values; a missing action or NONE passes the stored details through unchanged.
		if (null != entityAction && entityAction != EHistoryEntityAction.NONE) {
			final String translate;

			translate = this.messageService.get(entityAction, valueOld, valueNew);

			common.setDetails(translate);
		} else {
			common.setDetails(item.getDetails());
		}

		common.setReferenceClearText(StringUtils.trimToEmpty(item.getReferenceClearText()));

		// For example, a translatable field with stored old value " " and new value "X" yields a
		// null old value and the translation of "X" under the field's prefix, because blank values
		// never reach the translator.
		if (TRANSLATABLE_FIELDS_MAP.containsKey(fieldNameOriginal)) {
			final HistoryField field = TRANSLATABLE_FIELDS_MAP.get(fieldNameOriginal);

			final String valueOldTranslated;

			if (StringUtils.isNotBlank(valueOld)) {
				valueOldTranslated = this.messageService.translateEnum(field.translationPrefix(),
																	   valueOld);
			} else {
				valueOldTranslated = null;
			}

			common.setValueOld(valueOldTranslated);

			final String valueNewTranslated;

			if (StringUtils.isNotBlank(valueNew)) {
				valueNewTranslated = this.messageService.translateEnum(field.translationPrefix(),
																	   valueNew);
			} else {
				valueNewTranslated = null;
			}

			common.setValueNew(valueNewTranslated);

		} else {
			common.setValueOld(item.getValueOld());
			common.setValueNew(item.getValueNew());
		}

		return common;
	}

	@NonNull
	@Nonnull
	public HistoryItemPageCommon map(@NonNull @Nonnull final Page<HistoryItem> page) {

		// The measurement privilege also governs stage entries, since the protected set mixes both
		// enums.
		final boolean allAttributesVisible = this.userService.hasPrivilege(EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE);

		// Totals come from the unfiltered page, so hidden entries still count: a page of 20 with 3
		// protected entries returns 17 items but the same totals.
		final long totalElements = page.getTotalElements();
		final int  totalPages    = page.getTotalPages();

		final Pageable pageable   = page.getPageable();
		final int      pageSize   = pageable.getPageSize();
		final int      pageNumber = pageable.getPageNumber();

		final List<HistoryItemCommon> itemsCommon =
				page.getContent()
					.stream()
					.filter(item -> allAttributesVisible || !Iterables.contains(PROTECTED_FIELDS_NAME,
																				Pair.of(item.getEntityClass(),
																						StringUtils.trimToEmpty(item.getField()))))
					.map(this::map)
					.collect(ImmutableList.toImmutableList());

		return new HistoryItemPageCommon(pageNumber, pageSize, totalPages, totalElements, itemsCommon);
	}

	public HistoryItemMapper(final EntityFactory entityFactory,
							 final MessageService messageService,
							 final UserService userService) {
		this.entityFactory   = entityFactory;
		this.messageService  = messageService;
		this.userService = userService;
	}

}
