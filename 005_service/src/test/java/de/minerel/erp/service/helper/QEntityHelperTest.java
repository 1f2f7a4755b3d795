/*
 * Checks QEntityHelper.determineAvailableAddendumNumber on an entity whose stages are built in
 * memory. The expected results show that the next addendum number follows the highest active
 * addendum, that a commission stage gets its own answer, and that an entity with no stages starts
 * at 1.
 */
package de.minerel.erp.service.helper;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QEntityHelperTest {

    private static Quotation stage(final EQStageType type, final EQStageState state, final Long addendumNumber) {
        final Quotation stage = new Quotation();
        stage.setStageType(type);
        stage.setStageState(state);
        stage.setAddendumNumber(addendumNumber);
        return stage;
    }

    @Test
    void nextAddendumNumberFollowsHighestActiveAddendum() {
        final QEntity entity = new QEntity();
        // The commission is linked back to its entity afterwards, so the helper is also called
        // with this stage and is expected to return 0 for it, not the entity's 4.
        final Quotation commission = stage(EQStageType.COMMISSION, EQStageState.ACTIVE, 0L);
        // Only the ACTIVE addenda 1 and 3 are expected to count. The TEMPORARY 7 and the ARCHIVED
        // 9 are passed over, so the result is 3 + 1 = 4 rather than 8 or 10.
        entity.setStages(Set.of(commission,
                                stage(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACTIVE, 1L),
                                stage(EQStageType.COMMISSION__ADDENDUM, EQStageState.ACTIVE, 3L),
                                stage(EQStageType.COMMISSION__ADDENDUM, EQStageState.TEMPORARY, 7L),
                                stage(EQStageType.COMMISSION__ADDENDUM, EQStageState.ARCHIVED, 9L)));
        commission.setQEntity(entity);

        assertEquals(4L, QEntityHelper.determineAvailableAddendumNumber(entity));
        assertEquals(0L, QEntityHelper.determineAvailableAddendumNumber(commission));
        // A fresh entity with no stages set is expected to give 1.
        assertEquals(1L, QEntityHelper.determineAvailableAddendumNumber(new QEntity()));
    }
}
