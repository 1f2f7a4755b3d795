package de.minerel.erp.common.request.user;

/**
 * Request body for a squad sync.
 */
public class SquadSyncRequest extends SquadModificationRequest
{

}
