/*
 * A single-method contract that tells whether an item is a header row.
 */
package com.valmevan.lestorage.model.device.bean;

public interface AdapterItemInterface {
    boolean isHeader();
}
