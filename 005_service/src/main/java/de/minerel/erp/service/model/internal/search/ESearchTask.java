/*
 * Lists the kinds of search task and maps entity classes to them. MAPPING is an immutable map
 * built when the class loads. Each listed EEntityClass maps to the task of the same name, except
 * the two PSX classes, which map to the FOREIGN_-prefixed tasks. An entity class missing from the
 * map makes get return null.
 */
package de.minerel.erp.service.model.internal.search;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import java.util.Map;

import javax.annotation.Nonnull;

public enum ESearchTask {
    INVOICE,
    USER,
    MEASUREMENT,
    CUSTOMER,
    ENTITY,
    STAGE,
    SUB_PROJECT,
    FOREIGN_PSX_CONSTRUCTION_SITE,
    FOREIGN_PSX_RELEASE_ORDER;

    /**
     * The builder throws if an entity class is put twice, failing class initialization. The built
     * map rejects put with UnsupportedOperationException, so new entries must be added here.
     */
    public static final @Nonnull
    Map<EEntityClass, ESearchTask> MAPPING =
            ImmutableMap.<EEntityClass, ESearchTask>builder()
                    .put(EEntityClass.USER, ESearchTask.USER)
                    .put(EEntityClass.INVOICE, ESearchTask.INVOICE)
                    .put(EEntityClass.MEASUREMENT, ESearchTask.MEASUREMENT)
                    .put(EEntityClass.CUSTOMER, ESearchTask.CUSTOMER)
                    .put(EEntityClass.STAGE, ESearchTask.STAGE)
                    .put(EEntityClass.SUB_PROJECT, ESearchTask.SUB_PROJECT)
                    .put(EEntityClass.ENTITY, ESearchTask.ENTITY)
                    .put(EEntityClass.PSX_CONSTRUCTION_SITE, ESearchTask.FOREIGN_PSX_CONSTRUCTION_SITE)
                    .put(EEntityClass.PSX_RELEASE_ORDER, ESearchTask.FOREIGN_PSX_RELEASE_ORDER)
                    .build();

}
