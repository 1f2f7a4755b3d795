/*
 * Websocket response message carrying a stage id as a long and the stage's row version as an int.
 */
package de.minerel.erp.common.websocket.response;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class StageResponseMessage extends ResponseMessage {
    private long stageId;
    private int rowVersion;

    /**
     * Prints only the two own fields. The Lombok-generated equals and hashCode, by contrast,
     * include inherited ResponseMessage state through callSuper.
     */
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public String toString() {
        return "StageResponseMessage(stageId=" + getStageId() + ", rowVersion=" + getRowVersion() + ")";
    }

    public long getStageId() {
        return this.stageId;
    }

    public int getRowVersion() {
        return this.rowVersion;
    }

    public void setStageId(final long stageId) {
        this.stageId = stageId;
    }

    public void setRowVersion(final int rowVersion) {
        this.rowVersion = rowVersion;
    }
}
