/*
 * String identifiers for hashing algorithms, plus a key strength constant.
 */
package de.minerel.erp.service.configuration;

/**
 * All algorithms used.
 */
public interface Algorithms {

    String BCRYPT_12 = "bcrypt_12";

    String SHA_256 = "sha256";

    int KEY_STRENGTH = 12;
}
