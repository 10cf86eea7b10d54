package com.valmevan.lestorage.utils;

import android.content.Intent;
import android.util.Log;

import com.valmevan.lestorage.model.device.bean.ModuleTypeInfo;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.RecycleActivity;
import com.valmevan.lestorage.ui.phone.LocalFileActivity;
import com.valmevan.lestorage.ui.tool.SambaActivity;
import com.valmevan.lestorage.ui.tool.TimeMachineActivity;
import com.valmevan.lestorage.ui.tool.WebDAVActivity;
import com.valmevan.lestorage.ui.tool.backup.BackupActivity;
import com.valmevan.lestorage.ui.tool.redundant.RedundantMainActivity;
import com.valmevan.lestorage.ui.tool.usb.UsbDiskActivity;
import com.valmevan.lestorage.ui.tool.usb.UsbModeActivity;

/**
 * Maps a tool id to the screen that opens it. An id no branch matches does nothing beyond the log
 * line.
 */
public class ToolUtils {
    private static final String TAG = "ToolUtils";
    private static BaseActivity baseActivity;
    // index is a tool type id as used by ModuleTypeInfo
    public static void openApp(BaseActivity baseActivity,int index){
        // The field keeps no activity. Below, the parameter shadows the field, so baseActivity
        // means the activity passed in.
        ToolUtils.baseActivity = null;
        if (index<0){
            return;
        }
        // Any non-negative index reaches getToolName and getString here, including ids that no
        // branch below handles.
        Log.d(TAG,"open app "+ baseActivity.getString(ModuleTypeInfo.getToolName(index)));
        if (index == ModuleTypeInfo.TOOL_BACKUP){
            Intent backupIntent = new Intent(baseActivity, BackupActivity.class);
            baseActivity.startActivity(backupIntent);
        }else if (index == ModuleTypeInfo.TOOL_USB){
            Intent backupIntent = new Intent(baseActivity, UsbModeActivity.class);
            baseActivity.startActivity(backupIntent);
        }else if (index == ModuleTypeInfo.TOOL_SD){
            // Ids 14 and 2 share UsbDiskActivity; only the "area" extra, SDCARD or USBDISK, tells
            // them apart.
            Intent sdCardIntent = new Intent(baseActivity,UsbDiskActivity.class);
            sdCardIntent.putExtra("area","SDCARD");
            baseActivity.startActivity(sdCardIntent);
        }else if (index == ModuleTypeInfo.TOOL_EXTERNAL_STORAGE){
            Intent usbIntent = new Intent(baseActivity,UsbDiskActivity.class);
            usbIntent.putExtra("area", "USBDISK");
            baseActivity.startActivity(usbIntent);
        }else if (index == ModuleTypeInfo.TOOL_PHONE_DOWNLOAD){
            Log.d(TAG, "openApp: ----");
            Intent localIntent = new Intent(baseActivity,LocalFileActivity.class);
            // The title comes from the same tool-name resource that was logged above.
            localIntent.putExtra("title",baseActivity.getString(ModuleTypeInfo.getToolName(index)));
            baseActivity.startActivity(localIntent);
        }else if (index == ModuleTypeInfo.TOOL_RECYCLE){
            Intent recycleIntent = new Intent(baseActivity, RecycleActivity.class);
            // The recycle screen opens at the fixed "/.recycle/" path with file type RECYCLE.
            recycleIntent.putExtra("path", "/.recycle/");
            recycleIntent.putExtra("mFileType", OneOSFileType.RECYCLE);
            baseActivity.startActivity(recycleIntent);
        }else if (index == ModuleTypeInfo.TOOL_SAMBA){
            Intent sambaIntent = new Intent(baseActivity, SambaActivity.class);
            baseActivity.startActivity(sambaIntent);
        }else if (index == ModuleTypeInfo.TOOL_TIMEMACHINE){
            Intent timeMachineIntent = new Intent(baseActivity, TimeMachineActivity.class);
            baseActivity.startActivity(timeMachineIntent);
        }else if (index == ModuleTypeInfo.TOOL_WEBDAV){
            Intent webDAVIntent = new Intent(baseActivity, WebDAVActivity.class);
            baseActivity.startActivity(webDAVIntent);
        }else if (index == ModuleTypeInfo.TOOL_DUPLICATE){
            Intent backupIntent = new Intent(baseActivity, RedundantMainActivity.class);
            baseActivity.startActivity(backupIntent);
        }
    }
}
