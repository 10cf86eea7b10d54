/*
 * Enumerates device event kinds: reboot, power, unbind, user delete, upgrade reboot and modify.
 */
package com.valmevan.lestorage.model.device.bean;

public enum EventMsgType {
    REBOOT,
    POWER,
    UNBIND,
    USER_DELETE,
    UPGRADE_REBOOT,
    MODIFY
}
