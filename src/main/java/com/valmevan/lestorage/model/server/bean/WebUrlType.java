/*
 * Lists six web URL kinds, each written by name when serialized.
 */
package com.valmevan.lestorage.model.server.bean;

import java.io.Serializable;

public enum WebUrlType implements Serializable {
    DEFAULT,
    APP_PRIVACY,
    APP_ALLOWANCE,
    APP_HELP,
    APP_COPYRIGHT,
    APP_COLLECTION;
}
