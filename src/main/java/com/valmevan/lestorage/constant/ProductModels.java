/*
 * Holds product model strings; PRODUCT_PSSD is passed to FileLogger.init at startup.
 */
package com.valmevan.lestorage.constant;

public class ProductModels {
    public static final String MODEL_LEST_HD = "LEST-HD";
    public static final String MODEL_LEST_ND = "LEST-ND";
    public static final String PRODUCT_PSSD = "PSSD";
}
