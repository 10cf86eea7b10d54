/*
 * Describes a section header: an arbitrary header object, start and end indexes set after
 * construction, and an optional province, city and district. Only the location constructor sets
 * isMap, which makes equals compare the location fields as well as the header.
 */
package com.valmevan.lestorage.model.device.bean;

import java.util.Objects;

public class SectionHeader {
    private Object header;
    /**
     * Both indexes stay 0 until their setters are called.
     */
    private int endIndex;
    private int startIndex;
    private String province;
    private String city;
    private String district;
    private boolean isMap = false;

    public SectionHeader(Object header) {
        this.header = header;
    }

    /**
     * The location fields have no setters, so their values are fixed here.
     */
    public SectionHeader(Object header, String province, String city, String district) {
        isMap = true;
        this.header = header;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public Object getHeader() {
        return header;
    }

    public void setHeader(Object header) {
        this.header = header;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SectionHeader that = (SectionHeader) o;
        // The comparison mode follows this object's isMap flag, and indexes are never compared.
        // Example: two location headers with the same header but different cities are unequal,
        // while two plain headers with the same header are equal whatever their indexes.
        if (isMap)
            return Objects.equals(header, that.header) && Objects.equals(district, that.getDistrict())
                    && Objects.equals(province, that.getProvince())
                    && Objects.equals(city, that.getCity());
        return Objects.equals(header, that.header);
    }
}
