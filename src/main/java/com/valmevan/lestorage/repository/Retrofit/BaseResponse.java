package com.valmevan.lestorage.repository.Retrofit;

import com.google.gson.annotations.SerializedName;

/**
 * The {code, msg, data} envelope of every device and cloud reply. msg is never null.
 */
public class BaseResponse<T> {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg = "";
    @SerializedName("data")
    public T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg == null ? "" : msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
