package de.minerel.erp.common.websocket.response;

import de.minerel.erp.common.response.user.UserCommon;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Message the server sends over the websocket: the action and the user who caused it.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class ResponseMessage {

    private String action;

    /**
     * The user who caused the action; it takes part in equals, hashCode and toString.
     */
    private UserCommon sender;
}
