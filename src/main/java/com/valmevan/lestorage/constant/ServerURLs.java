/*
 * Holds web addresses for documents and services: fixed page links, plus two settings read from
 * system properties with defaults.
 */
package com.valmevan.lestorage.constant;

public class ServerURLs {
    /**
     * The document links are full literals, so changing SERVICE_DEFAULT_URL does not move them.
     */
    public static final String ALLOWANCE_URL = "https://app-service.example/doc/agreement.html";
    public static final String COLLECTION_URL = "https://app-service.example/doc/collection.html";
    public static final String COPYRIGHT_URL = "https://beian.miit.gov.cn/";
    public static final String HELP_URL = "https://app-service.example/doc/help/index.html";
    public static final String PRIVACY_URL = "https://app-service.example/doc/privacy.html";
    public static final String SERVICE_DEFAULT_URL = "https://app-service.example";

    /**
     * Settings (system properties, read at each use): the cloud server's address and the LAN scan's
     * broadcast address.
     */
    public static String cloudUrl() {
        return System.getProperty("lestorage.cloud.url", "https://api.cloud.example");
    }

    public static String scanBroadcast() {
        // The default is the limited broadcast address, which reaches every host on the local
        // segment.
        return System.getProperty("lestorage.scan.broadcast", "255.255.255.255");
    }
}
