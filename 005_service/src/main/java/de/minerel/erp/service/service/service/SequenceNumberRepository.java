/*
 * Draws the next values from two database sequences through JdbcTemplate, one for measurement
 * numbers and one for user ids.
 */
package de.minerel.erp.service.service.service;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SequenceNumberRepository {

  @Autowired public JdbcTemplate jdbcTemplate;

  /**
   * Every call advances the sequence, so a value that is fetched but never used is skipped.
   */
  public @Nullable Integer nextMeasurementNumber() {
    return jdbcTemplate.queryForObject("SELECT MEASUREMENT_NUMBER_SEQ.nextval FROM dual", Integer.class); //$NON-NLS-1$
  }

  public @Nullable Integer nextUserId() {
    return jdbcTemplate.queryForObject("SELECT SYS_USER_SEQ.nextval FROM dual", Integer.class); //$NON-NLS-1$
  }
}
