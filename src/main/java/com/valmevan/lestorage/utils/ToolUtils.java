/*
 * Maps a tool id from ModuleTypeInfo to the activity that opens that tool, and starts that
 * activity from the given one. openApp compares the id with each known constant in turn. Some
 * tools share an activity and are told apart by an intent extra; the SD card and the USB disk both
 * open UsbDiskActivity with a different area value.
 */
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

public class ToolUtils {
    private static final String TAG = "ToolUtils";
    public static void openApp(BaseActivity baseActivity,int toolType){
        // Negative ids return before anything is logged or started.
        if (toolType<0){
            return;
        }
        // Any non-negative toolType reaches getToolName and getString here, including ids that no
        // branch below handles.
        Log.d(TAG,"open app "+ baseActivity.getString(ModuleTypeInfo.getToolName(toolType)));
        // The chain has no final else, so an id that matches none of the constants is logged and
        // then starts nothing.
        if (toolType == ModuleTypeInfo.TOOL_BACKUP){
            Intent backupIntent = new Intent(baseActivity, BackupActivity.class);
            baseActivity.startActivity(backupIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_USB){
            Intent usbModeIntent = new Intent(baseActivity, UsbModeActivity.class);
            baseActivity.startActivity(usbModeIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_SD){
            Intent sdCardIntent = new Intent(baseActivity,UsbDiskActivity.class);
            // The area extra selects which storage UsbDiskActivity shows: SDCARD here, USBDISK in
            // the next branch.
            sdCardIntent.putExtra("area","SDCARD");
            baseActivity.startActivity(sdCardIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_EXTERNAL_STORAGE){
            Intent usbIntent = new Intent(baseActivity,UsbDiskActivity.class);
            usbIntent.putExtra("area", "USBDISK");
            baseActivity.startActivity(usbIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_PHONE_DOWNLOAD){
            Log.d(TAG, "openApp: ----");
            Intent localIntent = new Intent(baseActivity,LocalFileActivity.class);
            // The screen title is the same localized tool name that was logged above.
            localIntent.putExtra("title",baseActivity.getString(ModuleTypeInfo.getToolName(toolType)));
            baseActivity.startActivity(localIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_RECYCLE){
            Intent recycleIntent = new Intent(baseActivity, RecycleActivity.class);
            // The recycle screen opens on the fixed /.recycle/ path, with the RECYCLE file type
            // passed under the key mFileType.
            recycleIntent.putExtra("path", "/.recycle/");
            recycleIntent.putExtra("mFileType", OneOSFileType.RECYCLE);
            baseActivity.startActivity(recycleIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_SAMBA){
            Intent sambaIntent = new Intent(baseActivity, SambaActivity.class);
            baseActivity.startActivity(sambaIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_TIMEMACHINE){
            Intent timeMachineIntent = new Intent(baseActivity, TimeMachineActivity.class);
            baseActivity.startActivity(timeMachineIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_WEBDAV){
            Intent webDAVIntent = new Intent(baseActivity, WebDAVActivity.class);
            baseActivity.startActivity(webDAVIntent);
        }else if (toolType == ModuleTypeInfo.TOOL_DUPLICATE){
            Intent redundantIntent = new Intent(baseActivity, RedundantMainActivity.class);
            baseActivity.startActivity(redundantIntent);
        }
    }
}
