/*
 * Websocket response message that lists a stage's viewers as UserCommon entries.
 */
package de.minerel.erp.common.websocket.response;

import de.minerel.erp.common.response.user.UserCommon;

import lombok.EqualsAndHashCode;

import java.util.List;

@EqualsAndHashCode(callSuper = true)
public class StageStatusResponseMessage extends ResponseMessage {
    private List<UserCommon> viewers;

    /**
     * Relies on the list's own toString, so a null list prints as viewers=null and each UserCommon
     * appears in its own string form.
     */
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public String toString() {
        return "StageStatusResponseMessage(viewers=" + getViewers() + ")";
    }

    public List<UserCommon> getViewers() {
        return this.viewers;
    }

    public void setViewers(final List<UserCommon> viewers) {
        this.viewers = viewers;
    }
}
