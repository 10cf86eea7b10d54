/*
 * Gson-mapped list of recognised people or scenes; it starts empty, so a reply without it reads as
 * none.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SmartRespData {
    @SerializedName("list")
    private ArrayList<SmartPersonalBean> list = new ArrayList<>();

    public ArrayList<SmartPersonalBean> getList() {
        return list;
    }
}
