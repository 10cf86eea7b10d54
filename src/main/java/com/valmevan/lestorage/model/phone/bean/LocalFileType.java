package com.valmevan.lestorage.model.phone.bean;

/**
 * Kind of phone files to pick for upload: a folder browse (PRIVATE) or one media type.
 */
public enum LocalFileType {
    PRIVATE,
    PICTURE,
    VIDEO,
    AUDIO,
    DOC
}
