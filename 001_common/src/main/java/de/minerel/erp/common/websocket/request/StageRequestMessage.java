/*
 * Websocket request message that names a single stage by its numeric id.
 */
package de.minerel.erp.common.websocket.request;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class StageRequestMessage extends RequestMessage {
    private long stageId;

    /**
     * Shows only stageId, while the Lombok equals and hashCode also compare inherited
     * RequestMessage state.
     */
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public String toString() {
        return "StageRequestMessage(stageId=" + getStageId() + ")";
    }

    public long getStageId() {
        return this.stageId;
    }

    public void setStageId(final long stageId) {
        this.stageId = stageId;
    }
}
