/*
 * Declares the storage device's HTTP endpoints as a Retrofit service interface; Retrofit builds
 * the implementation at run time from the verb and path annotations. Most methods yield an RxJava
 * Single that delivers one BaseResponse wrapping the payload type named in the signature.
 * Parameters mostly travel as a Map body serialized by the configured converter, and a few travel
 * as query strings or multipart parts. The download and both upload methods instead return a raw
 * Call of ResponseBody, which the caller executes and reads itself.
 */
package com.valmevan.lestorage.model.device.api;

import com.valmevan.lestorage.model.device.bean.AccessRespData;
import com.valmevan.lestorage.model.device.bean.AudioChatRespData;
import com.valmevan.lestorage.model.device.bean.ChatAudioItem;
import com.valmevan.lestorage.model.device.bean.ChatLimitData;
import com.valmevan.lestorage.model.device.bean.DeviceStatusResp;
import com.valmevan.lestorage.model.device.bean.DeviceVersionInfo;
import com.valmevan.lestorage.model.device.bean.DiskInfo;
import com.valmevan.lestorage.model.device.bean.DiskInfoRespData;
import com.valmevan.lestorage.model.device.bean.DriveInfo;
import com.valmevan.lestorage.model.device.bean.FileAttrResp;
import com.valmevan.lestorage.model.device.bean.FormatStatus;
import com.valmevan.lestorage.model.device.bean.MountInfo;
import com.valmevan.lestorage.model.device.bean.NativeInfo;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileRespData;
import com.valmevan.lestorage.model.device.bean.OtherTransferElement;
import com.valmevan.lestorage.model.device.bean.PlayerInfo;
import com.valmevan.lestorage.model.device.bean.PowerInfo;
import com.valmevan.lestorage.model.device.bean.RecentRespData;
import com.valmevan.lestorage.model.device.bean.RedundantRespData;
import com.valmevan.lestorage.model.device.bean.RedundantTaskResp;
import com.valmevan.lestorage.model.device.bean.SafeBoxInfo;
import com.valmevan.lestorage.model.device.bean.SmartAddressBean;
import com.valmevan.lestorage.model.device.bean.SmartPersonalBean;
import com.valmevan.lestorage.model.device.bean.SmartRespData;
import com.valmevan.lestorage.model.device.bean.SpaceRespData;
import com.valmevan.lestorage.model.device.bean.WifiBean;
import com.valmevan.lestorage.model.device.bean.usbdisk.ExtBackupTask;
import com.valmevan.lestorage.model.device.bean.usbdisk.SpaceInfo;
import com.valmevan.lestorage.model.device.bean.usbdisk.UsbMode;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.model.server.bean.HardwareRespData;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.model.server.bean.PcInfoRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segment the base URL carries.
 */
public interface DeviceAPI {
    /**
     * Body field names come from the keys of the caller's map; the interface fixes none of them,
     * so a misspelled key is sent as given.
     */
    @POST("/api/v1/user/login")
    Single<BaseResponse<LoginRespData>> login(@Body Map<String, Object> body);

    @POST("/api/v1/user/logoff")
    Single<BaseResponse<Object>> logoff(@Body Map<String, Object> body);

    /**
     * Answers with the same LoginRespData shape as login, so a refreshed session can be handled
     * like a fresh one.
     */
    @POST("/api/v1/user/refresh/token")
    Single<BaseResponse<LoginRespData>> refreshToken(@Body Map<String, Object> body);

    @POST("/api/v1/user/access")
    Single<BaseResponse<AccessRespData>> access();

    @POST("/api/v1/user/delete")
    Single<BaseResponse<Object>> deleteUser(@Body Map<String, Object> body);

    @POST("/api/v1/user/native")
    Single<BaseResponse<NativeInfo>> nativeMode(@Body Map<String, Object> body);

    @POST("/api/v1/user/unbind")
    Single<BaseResponse<Object>> unbind();


    /**
     * System group: the reads use GET and, apart from getUsbInfo, take no input, while
     * state-changing calls such as halt, umount, reboot and formatDisk use POST.
     */
    @GET("/api/v1/sys/info")
    Single<BaseResponse<DeviceRespData>> getDeviceInfo();

    @GET("/api/v1/sys/hardware")
    Single<BaseResponse<HardwareRespData>> getDeviceHardware();

    @POST("/api/v1/sys/halt")
    Single<BaseResponse<Object>> halt();

    @GET("/api/v1/sys/disk/info")
    Single<BaseResponse<DiskInfoRespData>> getDiskInfo();

    @GET("/api/v1/sys/power")
    Single<BaseResponse<PowerInfo>> getPower();

    @GET("/api/v1/sys/status")
    Single<BaseResponse<DeviceStatusResp>> getDeviceStatus();

    /**
     * The payload is left untyped as Object, so the caller must inspect whatever structure the
     * converter produced; the same holds for every Object-typed method here.
     */
    @GET("/api/v1/sys/msg/count")
    Single<BaseResponse<Object>> getMsgCount();

    /**
     * List endpoints like this one wrap an ArrayList directly in BaseResponse rather than a
     * dedicated response bean.
     */
    @GET("/api/v1/sys/pssd/drive")
    Single<BaseResponse<ArrayList<DriveInfo>>> getDriveList();

    /**
     * area is sent as a query parameter; Retrofit skips null query values, so a null area drops
     * the parameter from the URL.
     */
    @GET("/api/v1/sys/usb/info")
    Single<BaseResponse<ArrayList<SpaceInfo>>> getUsbInfo(@Query("area") String area);

    @POST("/api/v1/sys/usb/umount")
    Single<BaseResponse<Object>> umount(@Body Map<String, Object> body);

    @GET("/api/v1/sys/disk/mode")
    Single<BaseResponse<DiskInfo>> diskMode();

    @POST("/api/v1/sys/reboot")
    Single<BaseResponse<Object>> reboot();

    @POST("/api/v1/sys/disk/format")
    Single<BaseResponse<Object>> formatDisk(@Body Map<String, Object> body);

    /**
     * Format progress is read here rather than from formatDisk, whose own result is untyped.
     */
    @GET("/api/v1/sys/disk/format/status")
    Single<BaseResponse<FormatStatus>> formatDiskStatus();

    @GET("/api/v1/sys/disk/space")
    Single<BaseResponse<ArrayList<SpaceRespData>>> getDiskSpace();

    @GET("/api/v1/sys/pc")
    Single<BaseResponse<PcInfoRespData>> getPcInfo();

    @GET("/api/v1/sys/disk/mount")
    Single<BaseResponse<ArrayList<MountInfo>>> mountInfo();

    /**
     * getUsbModeState reads the Type-C mode as UsbMode, while confUsbMode and resetUsbMode change
     * it and return untyped results.
     */
    @GET("/api/v1/sys/typec/state")
    Single<BaseResponse<UsbMode>> getUsbModeState();

    @POST("/api/v1/sys/typec/conf")
    Single<BaseResponse<Object>> confUsbMode(@Body Map<String, Object> body);

    @POST("/api/v1/sys/typec/reset")
    Single<BaseResponse<Object>> resetUsbMode();


    /**
     * Although wifiConf is a read, its result is untyped; wifiAp and wifiSta take their settings
     * in the body map, and wifiClose takes none.
     */
    @GET("/api/v1/sys/net/wifi/conf")
    Single<BaseResponse<Object>> wifiConf();

    @POST("/api/v1/sys/net/wifi/close")
    Single<BaseResponse<Object>> wifiClose();

    @POST("/api/v1/sys/net/wifi/ap")
    Single<BaseResponse<Object>> wifiAp(@Body Map<String, Object> body);

    @POST("/api/v1/sys/net/wifi/sta")
    Single<BaseResponse<Object>> wifiSta(@Body Map<String, Object> body);

    @GET("/api/v1/sys/net/wifi/scan")
    Single<BaseResponse<ArrayList<WifiBean>>> wifiScan();


    /**
     * listFile and listDb share the OneOSFileRespData result and differ only in path, as do the
     * person, scene, address and search image listings further down.
     */
    @POST("/api/v1/file/list/dir")
    Single<BaseResponse<OneOSFileRespData>> listFile(@Body Map<String, Object> body);

    @POST("/api/v1/file/list/type")
    Single<BaseResponse<OneOSFileRespData>> listDb(@Body Map<String, Object> body);

    /**
     * The file operations from here through getAttr all POST a map body. Only getAttr returns a
     * typed result, and recover maps to the restore path.
     */
    @POST("/api/v1/file/mkdir")
    Single<BaseResponse<Object>> mkdir(@Body Map<String, Object> body);

    @POST("/api/v1/file/rename")
    Single<BaseResponse<Object>> rename(@Body Map<String, Object> body);

    @POST("/api/v1/file/copy")
    Single<BaseResponse<Object>> copy(@Body Map<String, Object> body);

    @POST("/api/v1/file/move")
    Single<BaseResponse<Object>> move(@Body Map<String, Object> body);

    @POST("/api/v1/file/delete")
    Single<BaseResponse<Object>> delete(@Body Map<String, Object> body);

    @POST("/api/v1/file/restore")
    Single<BaseResponse<Object>> recover(@Body Map<String, Object> body);

    @POST("/api/v1/file/clean")
    Single<BaseResponse<Object>> cleanDir(@Body Map<String, Object> body);

    @POST("/api/v1/file/attr")
    Single<BaseResponse<FileAttrResp>> getAttr(@Body Map<String, Object> body);

    @Streaming
    @GET("/api/v1/file/download")
    Call<ResponseBody> downloadFile(@Query("vt") String vt, @Query("path") String path);

    /**
     * rid is the only input and travels in the query string; the reply is a bare list of
     * OneOSFile.
     */
    @GET("/api/v1/file/recent")
    Single<BaseResponse<ArrayList<OneOSFile>>> getRecentFile(@Query("rid") String rid);

    @POST("/api/v1/file/recent/list")
    Single<BaseResponse<RecentRespData>> getRecentList(@Body Map<String, Object> body);

    @POST("/api/v1/file/recent/delete")
    Single<BaseResponse<Object>> deleteRecent(@Body Map<String, Object> body);

    @POST("/api/v1/file/redundant/list")
    Single<BaseResponse<RedundantRespData>> redundantList(@Body Map<String, Object> body);

    /**
     * The task id goes as the id query parameter, while the list and clean calls beside it use a
     * body map.
     */
    @GET("/api/v1/file/redundant/task")
    Single<BaseResponse<RedundantTaskResp>> redundantTask(@Query("id") String id);

    @POST("/api/v1/file/redundant/clean")
    Single<BaseResponse<Object>> cleanRedundant(@Body Map<String, Object> body);

    /**
     * Each map entry becomes one multipart part named by its key. The Range header value is passed
     * verbatim, and a null range omits the header.
     */
    @Multipart
    @POST("/api/v1/file/upload")
    Call<ResponseBody> uploadFile(@PartMap Map<String, RequestBody> file, @Header("Range") String range);

    /**
     * The file part carries its own name and filename, while path and size are sent as parts named
     * by their annotations. size is a RequestBody, not a number, so the caller must build its
     * bytes.
     */
    @Multipart
    @POST("/api/v1/file/upload/thumb")
    Call<ResponseBody> uploadThumb(@Part MultipartBody.Part file, @Part("path") RequestBody path, @Part("size") RequestBody size);

    /**
     * A body-less POST that takes no selection, unlike deleteRecent, which names entries in its
     * body map.
     */
    @POST("/api/v1/file/recent/clean")
    Single<BaseResponse<Object>> cleanRecent();

    /**
     * Task manage, stat and list all take a body map; only getTaskList is typed, as a list of
     * OtherTransferElement.
     */
    @POST("/api/v1/file/task/manage")
    Single<BaseResponse<Object>> manageTask(@Body Map<String, Object> body);

    @POST("/api/v1/file/task/stat")
    Single<BaseResponse<Object>> getTaskStat(@Body Map<String, Object> body);

    @POST("/api/v1/file/task/list")
    Single<BaseResponse<ArrayList<OtherTransferElement>>> getTaskList(@Body Map<String, Object> body);

    /**
     * access, create and update all decode into SafeBoxInfo, the same type getSafeBoxInfo reads
     * with a plain GET.
     */
    @POST("/api/v1/safebox/access")
    Single<BaseResponse<SafeBoxInfo>> accessSafeBox(@Body Map<String, Object> body);

    @POST("/api/v1/safebox/create")
    Single<BaseResponse<SafeBoxInfo>> createSafeBox(@Body Map<String, Object> body);

    @POST("/api/v1/safebox/update")
    Single<BaseResponse<SafeBoxInfo>> updateSafeBox(@Body Map<String, Object> body);

    @POST("/api/v1/safebox/delete")
    Single<BaseResponse<Object>> deleteSafeBox(@Body Map<String, Object> body);

    @GET("/api/v1/safebox/info")
    Single<BaseResponse<SafeBoxInfo>> getSafeBoxInfo();

    /**
     * Sync group: createSync posts to the create/quickly path, and syncInfo passes its id as the
     * sync_id query parameter and returns ExtBackupTask.
     */
    @POST("/api/v1/file/sync/create/quickly")
    Single<BaseResponse<Object>> createSync(@Body Map<String, Object> body);

    @POST("/api/v1/file/sync/delete")
    Single<BaseResponse<Object>> deleteSync(@Body Map<String, Object> body);

    @POST("/api/v1/file/sync/start")
    Single<BaseResponse<Object>> startSync(@Body Map<String, Object> body);

    @POST("/api/v1/file/sync/stop")
    Single<BaseResponse<Object>> stopSync(@Body Map<String, Object> body);

    @GET("/api/v1/file/sync/info")
    Single<BaseResponse<ExtBackupTask>> syncInfo(@Query("sync_id") String id);


    /**
     * In the player controls below, only getPlayerState is typed, as PlayerInfo; getHdmiState is a
     * GET that is left untyped.
     */
    @POST("/api/v1/app/manage")
    Single<BaseResponse<Object>> manageApp(@Body Map<String, Object> body);

    @POST("/api/v1/app/player/start")
    Single<BaseResponse<Object>> startPlayer(@Body Map<String, Object> body);

    @POST("/api/v1/app/player/control")
    Single<BaseResponse<Object>> controlPlayer(@Body Map<String, Object> body);
    @POST("/api/v1/app/player/seek")
    Single<BaseResponse<Object>> seekPlayer(@Body Map<String, Object> body);
    @POST("/api/v1/app/player/volume")
    Single<BaseResponse<Object>> volumePlayer(@Body Map<String, Object> body);
    @GET("/api/v1/app/player/state")
    Single<BaseResponse<PlayerInfo>> getPlayerState();
    @GET("/api/v1/app/player/hdmi")
    Single<BaseResponse<Object>> getHdmiState();
    @POST("/api/v1/app/player/mute")
    Single<BaseResponse<Object>> mutePlayer(@Body Map<String, Object> body);

    /**
     * The payload decodes as a String-to-String map, so every value arrives as text; appId is sent
     * as the id query parameter.
     */
    @GET("/api/v1/app/stat")
    Single<BaseResponse<Map<String, String>>> getAppStat(@Query("id") String appId);

    @POST("/api/v1/smartalbum/manage")
    Single<BaseResponse<Object>> smartManage(@Body Map<String, Object> body);

    /**
     * A POST even though it takes no input, so Retrofit sends an empty body.
     */
    @POST("/api/v1/smartalbum/progress")
    Single<BaseResponse<Object>> getSmartAlbumProgress();

    /**
     * setMinFace and getMinFace share one path and differ only by verb.
     */
    @POST("/api/v1/smartalbum/person/min_face")
    Single<BaseResponse<Object>> setMinFace(@Body Map<String, Object> body);

    @GET("/api/v1/smartalbum/person/min_face")
    Single<BaseResponse<Object>> getMinFace();

    @POST("/api/v1/smartalbum/person/hidden")
    Single<BaseResponse<Object>> hiddenPerson(@Body Map<String, Object> body);

    @POST("/api/v1/smartalbum/person/rename")
    Single<BaseResponse<Object>> renamePerson(@Body Map<String, Object> body);

    /**
     * The person list decodes into SmartRespData, while the scene list right after it returns a
     * bare ArrayList of SmartPersonalBean.
     */
    @POST("/api/v1/smartalbum/person/list")
    Single<BaseResponse<SmartRespData>> getSmartAlbumPersonList(@Body Map<String, Object> body);

    @POST("/api/v1/smartalbum/person/images")
    Single<BaseResponse<OneOSFileRespData>> listPersonImages(@Body Map<String, Object> body);

    @POST("/api/v1/smartalbum/person/images/remove")
    Single<BaseResponse<Object>> removePersonImages(@Body Map<String, Object> body);

    @POST("/api/v1/smartalbum/scene/list")
    Single<BaseResponse<ArrayList<SmartPersonalBean>>> getSmartAlbumSceneList(@Body Map<String, Object> body);

    @POST("/api/v1/smartalbum/scene/images")
    Single<BaseResponse<OneOSFileRespData>> listSceneImages(@Body Map<String, Object> body);

    @POST("/api/v1/smartalbum/scene/images/remove")
    Single<BaseResponse<Object>> removeSceneImages(@Body Map<String, Object> body);

    /**
     * The address list is a body-less GET; the images for one address are fetched by POST with a
     * body map.
     */
    @GET("/api/v1/album/map/address")
    Single<BaseResponse<ArrayList<SmartAddressBean>>> getSmartAlbumAddressList();

    @POST("/api/v1/album/map/address/images")
    Single<BaseResponse<OneOSFileRespData>> listAddressImages(@Body Map<String, Object> body);

    @POST("/api/v1/file/search/db")
    Single<BaseResponse<OneOSFileRespData>> searchDb(@Body Map<String, Object> body);

    /**
     * checkUpgrade returns DeviceVersionInfo, while getUpgradeStatus and installUpgrade are
     * untyped.
     */
    @GET("/api/v1/upgrade/device/check")
    Single<BaseResponse<DeviceVersionInfo>> checkUpgrade();

    @GET("/api/v1/upgrade/device/status")
    Single<BaseResponse<Object>> getUpgradeStatus();

    @POST("/api/v1/upgrade/device/install")
    Single<BaseResponse<Object>> installUpgrade(@Body Map<String, Object> body);

    /**
     * getChatLimit, chatAudioList and chatAudioLatest take no input; chatAudioInfo passes its id
     * in the query string.
     */
    @GET("/api/v1/ai/nlp/chat/limit")
    Single<BaseResponse<ChatLimitData>> getChatLimit();

    @GET("/api/v1/ai/nlp/chat/list")
    Single<BaseResponse<AudioChatRespData>> chatAudioList();

    @GET("/api/v1/ai/nlp/chat/latest")
    Single<BaseResponse<ChatAudioItem>> chatAudioLatest();

    @GET("/api/v1/ai/nlp/chat/info")
    Single<BaseResponse<ChatAudioItem>> chatAudioInfo(@Query("id") String id);

    /**
     * The audio part supplies its own name, and the argument text is sent as the part named name;
     * unlike the file uploads, this call returns a Single.
     */
    @Multipart
    @POST("/api/v1/ai/nlp/chat/audio")
    Single<BaseResponse<Object>> chatAudio(@Part MultipartBody.Part audio, @Part("name") RequestBody text);

}
