/*
 * Declares the Retrofit endpoints of the cloud service for accounts and tokens, devices, sharing,
 * binding and avatars. Each method returns an RxJava Single that emits a BaseResponse wrapping the
 * named payload type, or Object where no typed bean is read. Most requests take a Map body or
 * query map that the caller builds, so the key names are not set here. Each path starts with a
 * slash, so Retrofit resolves it against the host of the base URL and drops any path the base URL
 * has.
 */
package com.valmevan.lestorage.model.server.api;

import com.valmevan.lestorage.model.server.bean.AvatarOssRespData;
import com.valmevan.lestorage.model.server.bean.DeviceBindInfo;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.model.server.bean.RespDataUser;
import com.valmevan.lestorage.model.server.bean.SmsRespData;
import com.valmevan.lestorage.model.server.bean.UserRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ServiceApi {

    /* user */
    @POST("/api/v1/user/sms/code")
    Single<BaseResponse<SmsRespData>> sendSms(@Body Map<String, Object> map);

    @POST("/api/v1/user/register")
    Single<BaseResponse<Object>> register(@Body Map<String, Object> map);

    @POST("/api/v1/user/login")
    Single<BaseResponse<LoginRespData>> login(@Body Map<String, Object> map);

    /**
     * Returns the same LoginRespData shape as login, so the caller gets new tokens and expiry
     * times.
     */
    @POST("/api/v1/user/refresh/token")
    Single<BaseResponse<LoginRespData>> refreshToken(@Body Map<String, Object> map);

    /**
     * Sends no body; any session identity must come from headers added outside this interface.
     */
    @POST("/api/v1/user/logout")
    Single<BaseResponse<Object>> logout();

    @POST("/api/v1/user/modify/psd")
    Single<BaseResponse<Object>> modifyPsd(@Body Map<String, Object> map);

    /* oauth */
    @POST("/api/v1/user/oauth/lenovo")
    Single<BaseResponse<LoginRespData>> oauthLenovo(@Body Map<String, Object> map);

    /* service api */
    @GET("/api/v1/user/info")
    Single<BaseResponse<RespDataUser>> getUserInfo(@QueryMap Map<String, Object> map);

    /**
     * Same path as getUserInfo, but a POST whose body carries the changed fields.
     */
    @POST("/api/v1/user/info")
    Single<BaseResponse<RespDataUser>> modifyUserInfo(@Body Map<String, Object> map);

    /**
     * The device SN goes in the query string as sn.
     */
    @GET("/api/v1/user/device/status")
    Single<BaseResponse<Object>> getDeviceStatus(@Query("sn") String sn);

    @GET("/api/v1/user/device/info")
    Single<BaseResponse<DeviceRespData>> getDeviceInfo(@Query("sn") String sn);

    /**
     * A POST with no body whose reply is the list of devices.
     */
    @POST("/api/v1/user/devices")
    Single<BaseResponse<ArrayList<DeviceRespData>>> listDevices();

    /**
     * Lives under /device rather than /user, unlike the device reads above.
     */
    @POST("/api/v1/device/info")
    Single<BaseResponse<Object>> modifyDeviceInfo(@Body Map<String, Object> map);

    @GET("/api/v1/device/users")
    Single<BaseResponse<ArrayList<UserRespData>>> listDeviceUsers(@Query("sn") String sn);

    @POST("/api/v1/device/share/code")
    Single<BaseResponse<Object>> shareDeviceCode(@Body Map<String, Object> map);

    @POST("/api/v1/device/share/join")
    Single<BaseResponse<Object>> joinDevice(@Body Map<String, Object> map);

    @POST("/api/v1/user/bind/device")
    Single<BaseResponse<Object>> bindDevice(@Body Map<String, Object> map);

    /**
     * ext and cloud go as query parameters, and the reply is an AvatarOssRespData bean.
     */
    @GET("/api/v1/user/avatar/upload")
    Single<BaseResponse<AvatarOssRespData>> respUploadAvatar(@Query("ext") String ext, @Query("cloud") String cloud);

    @POST("/api/v1/user/avatar")
    Single<BaseResponse<Object>> uploadAvatar(@Body Map<String, Object> map);

    /**
     * The body is a Map, and the reply holds one DeviceBindInfo per entry returned.
     */
    @POST("/api/v1/device/bind/info")
    Single<BaseResponse<ArrayList<DeviceBindInfo>>> getBindInfo(@Body Map<String, Object> map);
}
