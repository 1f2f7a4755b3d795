/*
 * Maps one row of BANKING_HOLIDAY: a named date, optionally bound to a federal state, that may
 * repeat yearly and may count as a half day. Lombok generates accessors, plus equals, hashCode and
 * toString that also cover the base entity's part.
 */
package de.minerel.erp.service.model.jpa.generic;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A banking holiday of a federal state (null: everywhere), on a fixed date or, with flagEachYear,
 * on the same day and month of every year.
 */
@Entity(name = "BankingHoliday")
@Table(name = "BANKING_HOLIDAY")
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BankingHoliday extends EntityBase {

  /**
   * Ids are drawn from BANKING_HOLIDAY_SEQ one value per insert, because allocationSize 1 reserves
   * no block of ids in memory.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "BANKING_HOLIDAY_SEQ")
  @SequenceGenerator(sequenceName = "BANKING_HOLIDAY_SEQ", allocationSize = 1, name = "BANKING_HOLIDAY_SEQ")
  private Long id;

  @Column(name = "name", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String name;

  /**
   * Stored by constant name within 50 characters, so renaming a constant leaves existing rows
   * unreadable, while reordering constants does no harm.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "federal_state", length = 50)
  private EFederalState federalState;

  /**
   * Day, month and year are boxed, so each column may be null, and this class checks no range.
   */
  @Column(name = "day_of_month")
  private Integer dayOfMonth;

  @Column(name = "month")
  private Integer month;

  @Column(name = "year")
  private Integer year;

  @Column(name = "flag_each_year")
  private Boolean flagEachYear;

  @Column(name = "flag_half_day")
  private Boolean flagHalfDay;
}
