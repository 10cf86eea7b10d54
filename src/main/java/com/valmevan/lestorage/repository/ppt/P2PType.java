/*
 * Declares four named connection modes that carry no extra data.
 */
package com.valmevan.lestorage.repository.ppt;

public enum P2PType {
    LAN,
    P2P_TCP,
    P2P_UDP,
    REPLAY_MODE;
}
