package de.minerel.erp.common.request.user;

/**
 * Request body for a squad update.
 */
public class SquadUpdateRequest extends SquadModificationRequest
{

}
