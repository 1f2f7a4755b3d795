/*
 * Declares an empty helper class with no fields or methods.
 */
package de.minerel.erp.service.helper.jwt;

public class JwtTokenHelper
{
}
