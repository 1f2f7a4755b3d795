package de.minerel.erp.common.websocket.request;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Message a client sends over the websocket: the action and its bearer token ("Bearer ...").
 */
@Getter
@Setter
@ToString(exclude = "authorization")
@EqualsAndHashCode
public abstract class RequestMessage {

    private String action;

    /**
     * Left out of toString so the bearer token does not end up in log lines that print the
     * message.
     */
    private String authorization;
}
