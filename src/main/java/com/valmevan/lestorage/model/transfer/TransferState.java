package com.valmevan.lestorage.model.transfer;

/**
 * State of a transfer. getName() is the text stored in TransferHistory.state.
 */
public enum TransferState {
    WAIT, START, CHECKING, PAUSE, FAILED, COMPLETE;

    public String getName() {
        return name();
    }

    /**
     * Unknown or missing names give WAIT.
     */
    public static TransferState fromName(String name) {
        for (TransferState state : values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return WAIT;
    }
}
