package de.minerel.erp.service.service.service.gaeb;

import de.minerel.erp.service.configuration.XStreamConfig;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.service.mapper.GaebX83Mapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GaebX83ImportServiceTest {

    private static final String X83 = """
            <?xml version="1.0" encoding="UTF-8"?>
            <GAEB xmlns="http://www.gaeb.de/GAEB_DA_XML/DA83/3.2">
              <PrjInfo><NamePrj>Hall</NamePrj><LblPrj>Hall A</LblPrj><Cur>EUR</Cur><CurLbl>Euro</CurLbl></PrjInfo>
              <Award>
                <DP>83</DP>
                <AwardInfo><Cur>EUR</Cur><CurLbl>Euro</CurLbl></AwardInfo>
                <BoQ>
                  <BoQInfo>
                    <Name>LV</Name>
                    <BoQBkdn><Type>BoQLevel</Type><LblBoQBkdn>Titel</LblBoQBkdn><Length>2</Length><Num>Yes</Num></BoQBkdn>
                    <BoQBkdn><Type>Item</Type><LblBoQBkdn>Position</LblBoQBkdn><Length>4</Length><Num>Yes</Num></BoQBkdn>
                  </BoQInfo>
                  <BoQBody>
                    <BoQCtgy ID="C1" RNoPart="01">
                      <LblTx><p><span>Earthworks</span></p></LblTx>
                      <BoQBody>
                        <Itemlist>
                          <Item ID="I1" RNoPart="0010">
                            <Qty>12.500</Qty>
                            <QU>m3</QU>
                            <Description>
                              <CompleteText>
                                <DetailTxt><Text><p><span>Dig out the soil</span></p></Text></DetailTxt>
                                <OutlineText><OutlTxt><TextOutlTxt><p><span>Excavation</span></p></TextOutlTxt></OutlTxt></OutlineText>
                              </CompleteText>
                            </Description>
                          </Item>
                        </Itemlist>
                      </BoQBody>
                    </BoQCtgy>
                  </BoQBody>
                </BoQ>
              </Award>
            </GAEB>
            """;

    @Test
    void x83FileBecomesCategoryAndItemPositions() {
        final GaebX83ImportService service = new GaebX83ImportService(new GaebX83Mapper(), new XStreamConfig().xStreamX83(), null);

        final GaebExtractResult result = service.handleX83(X83.strip().getBytes(StandardCharsets.UTF_8));

        assertEquals("Hall", result.getProjectName());
        assertEquals("EUR", result.getAwardInfoCurrency());
        final List<GaebPosition> positions = result.getGaebPositions();
        assertEquals(2, positions.size());

        final GaebPosition category = positions.get(0);
        assertTrue(category.isStructureLvl());
        assertEquals("Earthworks", category.getShortText());

        final GaebPosition item = positions.get(1);
        assertFalse(item.isStructureLvl());
        assertEquals(Pair.of("Earthworks", "01"), item.getL1());
        assertEquals("0010", item.getRno());
        assertEquals(0, new BigDecimal("12.5").compareTo(item.getAmount()));
        assertEquals("m3", item.getUnit());
        assertEquals("Excavation", item.getShortText());
        assertEquals("Dig out the soil", item.getLongText());
    }
}
