/*
 * Data holder that XStream fills from award info: category, currency code and label as text, plus
 * construction start and end dates. The class has no alias of its own, so its element name comes
 * from the field alias in Award.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class AwardInfo {

  @XStreamAlias("Cat")
  private String category;

  @XStreamAlias("Cur")
  private String currency;

  @XStreamAlias("CurLbl")
  private String currencyLabel;

  /**
   * Both dates go through NullableLocalDateConverter, and each field is marked Nullable, so
   * callers may get null here.
   */
  @XStreamAlias("CnstStart")
  @XStreamConverter(NullableLocalDateConverter.class)
  private @Nullable LocalDate cnstStart;

  @XStreamAlias("CnstEnd")
  @XStreamConverter(NullableLocalDateConverter.class)
  private @Nullable LocalDate cnstEnd;
}
