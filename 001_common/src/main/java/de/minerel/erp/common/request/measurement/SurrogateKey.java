/*
 * Lets implementers expose a surrogate position number that is marked never null.
 */
package de.minerel.erp.common.request.measurement;

import javax.annotation.Nonnull;

public interface SurrogateKey
{

    @Nonnull
    String surrogatePositionNumber();

}
