package com.valmevan.lestorage.model.device.bean;

/**
 * Reply type of a device call whose fields no screen reads.
 */
public class SpaceRespData {
}
