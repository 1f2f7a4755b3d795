package de.minerel.erp.service.model.jpa.generic;

/**
 * <p>Unique keys for static (hard-coded) boiler plate entries</p>
 */
public enum EBoilerPlateKey {
  /**
   * Stored by name in boiler_plate_key (max 50 chars); renaming a constant orphans existing rows.
   */
  STAGE__COVER_LETTER_TITLE_SEX_MALE,
  STAGE__COVER_LETTER_TITLE_SEX_FEMALE,
  STAGE__COVER_LETTER_TITLE_SEX_UNKNOWN,
  STAGE__COVER_LETTER_TITLE_NO_CONTACT_PERSON,
  STAGE__COVER_LETTER_BODY_1,
  STAGE__COVER_LETTER_BODY_2,
  STAGE__COVER_LETTER_BODY_3
}
