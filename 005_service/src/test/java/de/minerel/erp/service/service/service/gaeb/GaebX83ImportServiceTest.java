/*
 * Imports a GAEB X83 file. The service gets the mapper and the X83 XStream instance from
 * XStreamConfig, and handleX83 turns the raw bytes of a test resource into project data and a flat
 * list of positions.
 */
package de.minerel.erp.service.service.service.gaeb;

import de.minerel.erp.service.configuration.XStreamConfig;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.service.mapper.GaebX83Mapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GaebX83ImportServiceTest {

    @Test
    void x83FileBecomesCategoryAndItemPositions() throws IOException {
        // The third constructor argument is null, and handleX83 runs without it in this test.
        final GaebX83ImportService service = new GaebX83ImportService(new GaebX83Mapper(), new XStreamConfig().xStreamX83(), null);

        // The file comes from the test classpath; if it were missing, getResourceAsStream would
        // return null and the call would fail here.
        final GaebExtractResult result = service.handleX83(getClass().getResourceAsStream("/gaeb/small.x83").readAllBytes());

        assertEquals("Hall", result.getProjectName());
        assertEquals("EUR", result.getAwardInfoCurrency());
        final List<GaebPosition> positions = result.getGaebPositions();
        // Categories and items share one flat list, with the category placed before the items
        // under it.
        assertEquals(3, positions.size());

        final GaebPosition category = positions.get(0);
        assertTrue(category.isStructureLvl());
        assertEquals("Earthworks", category.getShortText());

        final GaebPosition item = positions.get(1);
        assertFalse(item.isStructureLvl());
        // Each item records its top-level category as a pair of that category's short text and
        // code.
        assertEquals(Pair.of("Earthworks", "01"), item.getL1());
        assertEquals("0010", item.getRno());
        // compareTo ignores scale, so 12.5 matches however many decimals the import keeps.
        assertEquals(0, new BigDecimal("12.5").compareTo(item.getAmount()));
        assertEquals("m3", item.getUnit());
        assertEquals("Excavation", item.getShortText());
        assertEquals("Dig out the soil", item.getLongText());
    }
}
