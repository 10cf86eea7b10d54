/*
 * Static helpers that classify files by lowercase name suffix, read dates and sizes of local
 * files, turn device-side paths into localized display labels, and send a tapped remote file to
 * the right viewer. The classifiers feed the rest: fmtFileIcon reuses isAudioFile and
 * isPictureFile, and openOneFile picks a branch with isDoc and then the file's own picture, video
 * and audio checks. Viewers get their data from sticky EventBus events posted just before
 * startActivity, so the post has to come first. Path labels are read from the application
 * context's string resources, so MyApplication must be set up before formatPath runs.
 */
package com.valmevan.lestorage.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.DriveInfo;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.model.MusicInfo;
import com.valmevan.lestorage.repository.audioPlayer.music.model.MusicProvider;
import com.valmevan.lestorage.repository.audioPlayer.utils.MusicConvertUtil;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.pic.PictureViewActivity;
import com.valmevan.lestorage.ui.media.AudioPlayerActivity;
import com.valmevan.lestorage.ui.media.Media3PlayerActivity;
import com.valmevan.lestorage.widget.DownloadView;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class FileUtils {
	/**
	 * Pattern used by getFileTime: 24-hour clock, formatted in the device's default time zone.
	 */
	private static final String DEFAULT_TIME_FMT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Log tag, used by the debug line in openOneFile.
	 */
	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Reads the EXIF DateTime attribute, parses it with the EXIF colon-separated pattern in the
	 * default time zone, and returns seconds since the epoch (milliseconds divided by 1000). A
	 * missing attribute makes parse(null) throw. Unreadable files, files without an EXIF date and
	 * malformed dates all land in the catch and return 0.
	 */
	public static long getPhotoDate(File file) {
		long dateLong = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
			String date = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
			dateLong = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date).getTime() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateLong;
	}

	// 获取视频最后修改的月份
	public static String getVideoDate(File file) {
		// lastModified gives 0 for a missing file, so the result is then the epoch's month as seen
		// in the local zone.
		long date = file.lastModified();
		return new SimpleDateFormat("yyyy-MM").format(new Date(date));
	}

	// 获取视频时长(秒为单位)
	public static long getVideoDuration(String path) {
		// The retriever is released on every path. A setDataSource failure releases it and returns
		// 0, and the finally block covers extraction.
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
		} catch (Exception e) {
			e.printStackTrace();
			releaseRetriever(mmr);
			return 0;
		}
		String duration;
		try {
			duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} finally {
			releaseRetriever(mmr);
		}
		if (!EmptyUtils.isEmpty(duration)) {
			// Duration metadata is milliseconds as text, and integer division truncates, e.g.
			// "90500" gives 90 seconds. A null or empty value gives 0.
			return Long.parseLong(duration) / 1000;
		} else {
			return 0;
		}
	}

	/** Releases the retriever; an error in releasing is only logged. */
	public static void releaseRetriever(MediaMetadataRetriever mmr) {
		try {
			mmr.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the path unchanged after trying to create any missing directories. The mkdirs result
	 * is ignored, so a returned path does not prove the directory exists. Null or empty input
	 * gives "".
	 */
	public static String checkDirPath(String dirPath) {
		if (TextUtils.isEmpty(dirPath)) {
			return "";
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dirPath;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getFileTime(File file) {
		// Same lastModified behaviour as getVideoDate; a missing file formats as the epoch in
		// DEFAULT_TIME_FMT.
		long time = file.lastModified();
		return new SimpleDateFormat(DEFAULT_TIME_FMT).format(new Date(time));
	}

	/**
	 * Trims the path, then keeps the text after the last '/'. Without a slash, lastIndexOf is -1
	 * and the whole trimmed string comes back. For example, " /a/b.txt " gives "b.txt", and null
	 * gives null.
	 */
	public static String getFileName(String filePath) {
		String fileName = null;
		if (filePath != null) {
			fileName = filePath.trim();
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		}
		return fileName;
	}

	/**
	 * Case-insensitive suffix check; null gives false. The other is* classifiers below follow the
	 * same rule.
	 */
	public static boolean isGifFile(String name) {
		boolean isGif = false;
		if (name != null) {
			String lowerName = name.toLowerCase();
			isGif = lowerName.endsWith(".gif");
		}
		return isGif;
	}

	// 判断是否是图片文件
	public static boolean isPictureFile(String name) {
		boolean isPic = false;
		if (name != null) {
			String lowerName = name.toLowerCase();
			isPic = lowerName.endsWith(".png") || lowerName.endsWith(".jpg")
					|| lowerName.endsWith(".gif") || lowerName.endsWith(".jpeg")
					|| lowerName.endsWith(".bmp") || lowerName.endsWith(".heic")
					|| lowerName.endsWith(".heif") || lowerName.endsWith(".tif")
					|| lowerName.endsWith(".arw") || lowerName.endsWith(".cr2") || lowerName.endsWith(".cr3") || lowerName.endsWith(".crw") || lowerName.endsWith(".dng")
					|| lowerName.endsWith(".erf") || lowerName.endsWith(".gpr") || lowerName.endsWith(".mrw") || lowerName.endsWith(".nef") || lowerName.endsWith(".nrw")
					|| lowerName.endsWith(".orf") || lowerName.endsWith(".pef") || lowerName.endsWith(".raf") || lowerName.endsWith(".raw") || lowerName.endsWith(".rw2")
					|| lowerName.endsWith(".rwl") || lowerName.endsWith(".sr2");
		}
		return isPic;
	}

	// 判断是否是raw文件
	public static boolean isRawFile(String name) {
		boolean isPic = false;
		if (name != null) {
			String lowerName = name.toLowerCase();
			isPic = lowerName.endsWith(".arw") || lowerName.endsWith(".cr2") || lowerName.endsWith(".cr3") || lowerName.endsWith(".crw") || lowerName.endsWith(".dng")
					|| lowerName.endsWith(".erf") || lowerName.endsWith(".gpr") || lowerName.endsWith(".mrw") || lowerName.endsWith(".nef") || lowerName.endsWith(".nrw")
					|| lowerName.endsWith(".orf") || lowerName.endsWith(".pef") || lowerName.endsWith(".raf") || lowerName.endsWith(".raw") || lowerName.endsWith(".rw2")
					|| lowerName.endsWith(".rwl") || lowerName.endsWith(".sr2");
		}
		return isPic;
	}

	// 判断是否是视频文件
	public static boolean isVideoFile(String name) {
		boolean isVideo = false;
		if (name != null) {
			String lowerName = name.toLowerCase();
			isVideo = lowerName.endsWith(".mp4") || lowerName.endsWith(".avi")
					|| lowerName.endsWith(".rmvb") || lowerName.endsWith(".3gp")
					|| lowerName.endsWith(".rm") || lowerName.endsWith(".asf")
					|| lowerName.endsWith(".wmv") || lowerName.endsWith(".flv")
					|| lowerName.endsWith(".mov") || lowerName.endsWith(".mkv")
					|| lowerName.endsWith(".mpe") || lowerName.endsWith(".webm");
		}
		return isVideo;
	}

	/**
	 * Also decides fmtFileIcon's first branch, so an audio suffix wins over every other icon.
	 */
	public static boolean isAudioFile(String name) {
		boolean isMusic = false;
		if (name != null) {
			String lowerName = name.toLowerCase();
			isMusic = lowerName.endsWith(".mp3") || lowerName.endsWith(".m4a")
					|| lowerName.endsWith(".wav") || lowerName.endsWith(".amr")
					|| lowerName.endsWith(".awm") || lowerName.endsWith(".wma")
					|| lowerName.endsWith(".ogg") || lowerName.endsWith(".xmf")
					|| lowerName.endsWith(".mid") || lowerName.endsWith(".flac")
					|| lowerName.endsWith(".fla") || lowerName.endsWith(".flc")
					|| lowerName.endsWith(".ape") || lowerName.endsWith(".pcm")
					|| lowerName.endsWith(".aac");
		}
		return isMusic;
	}

	// 判断是否文档文件
	public static boolean isDoc(String fileName) {
		boolean isDoc = false;
		if (fileName != null) {
			String lowerName = fileName.toLowerCase();
			isDoc = lowerName.endsWith(".doc") || lowerName.endsWith(".xls")
					|| lowerName.endsWith(".ppt") || lowerName.endsWith(".docx")
					|| lowerName.endsWith(".xlsx") || lowerName.endsWith(".pptx") || lowerName.endsWith(".pdf") || lowerName.endsWith(".txt") || lowerName.endsWith(".csv")
					|| lowerName.endsWith(".xlsm");
		}
		return isDoc;
	}

	// 判断是否文档文件
	public static boolean isDocFile(String fileName) {
		boolean isDoc = false;
		if (fileName != null) {
			String lowerName = fileName.toLowerCase();
			isDoc = lowerName.endsWith(".doc") || lowerName.endsWith(".xls")
					|| lowerName.endsWith(".ppt") || lowerName.endsWith(".docx")
					|| lowerName.endsWith(".xlsx") || lowerName.endsWith(".pptx") || lowerName.endsWith(".pdf") || lowerName.endsWith(".csv")
					|| lowerName.endsWith(".xlsm");
		}
		return isDoc;
	}

	// 是否是图片或者视频
	public static boolean isPictureOrVideo(File file) {
		// Only the name is checked, not the contents; the file must be non-null.
		return isPictureFile(file.getName()) || isVideoFile(file.getName());
	}

	// 是否是图片或者视频
	public static boolean isPictureOrVideo(String fileName) {
		return isPictureFile(fileName) || isVideoFile(fileName);
	}

	/**
	 * 递归求取目录大小
	 * 
	 * @param file 目录
	 * @return 目录下所有文件的总字节数
	 */
	public static long getFolderSize(File file) {
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i]);
				} else {
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Null input throws. For example, "/a/b" becomes "/a/b/", while "/a/b/" is returned as is.
	 */
	public static String formatDirPath(String dirPath) {
		if (!dirPath.endsWith("/")) {
			return dirPath + "/";
		}
		return dirPath;
	}

	/**
	 * 根据 "/a/b/c/"，获取上级目录 "/a/b/"
	 */
	public static String getParentPath(String path) {
		if (EmptyUtils.isEmpty(path)) {
			return "/";
		}
		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(0, path.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 针对类型显示相应的图标
	 */
	public static int fmtFileIcon(String errorInfo) {
		// This unknown icon is returned for empty input and for any name that no branch matches,
		// including the ".bin"/".exe" branch.
		int rstIcon = R.drawable.file_icon_unknown;
		if (EmptyUtils.isEmpty(errorInfo)) {
			return rstIcon;
		}
		
		// Branches are tried in order and the first match wins. For example, " Song.MP3"
		// lowercases and trims to "song.mp3" and gets the music icon. Names ending ".tar.gz"
		// already match ".gz".
		String fdName = errorInfo.toLowerCase().trim();
		if (isAudioFile(fdName)) {
			rstIcon = R.drawable.file_icon_music;
		} else if (fdName.endsWith(".mp4") || fdName.endsWith(".avi") || fdName.endsWith(".rmvb")
			|| fdName.endsWith(".3gp") || fdName.endsWith(".rm") || fdName.endsWith(".asf")
			|| fdName.endsWith(".wmv") || fdName.endsWith(".flv") || fdName.endsWith(".mov")
			|| fdName.endsWith(".mkv") || fdName.endsWith(".webm") || fdName.endsWith(".mpe")) {
			rstIcon = R.drawable.file_icon_video;
		} else if (fdName.endsWith(".txt") || fdName.endsWith(".log")) {
			rstIcon = R.drawable.file_icon_txt;
		} else if (isPictureFile(fdName)) {
			rstIcon = R.drawable.file_icon_pic;
		} else if (fdName.endsWith(".zip") || fdName.endsWith(".rar") || fdName.endsWith(".tar")
			|| fdName.endsWith(".gz") || fdName.endsWith(".jar") || fdName.endsWith(".tar.gz")
			|| fdName.endsWith(".7z") || fdName.endsWith(".bz2")) {
			rstIcon = R.drawable.file_icon_zip;
		} else if (fdName.endsWith(".xls") || fdName.endsWith(".xlsx") || fdName.endsWith(".et")
			|| fdName.endsWith(".ett") || fdName.endsWith(".xlt") || fdName.endsWith(".xlsm")) {
			rstIcon = R.drawable.file_icon_xls;
		} else if (fdName.endsWith(".ppt") || fdName.endsWith(".pptx") || fdName.endsWith(".wpt")
			|| fdName.endsWith(".dps") || fdName.endsWith(".dpt") || fdName.endsWith(".pps")
			|| fdName.endsWith(".pot")) {
			rstIcon = R.drawable.file_icon_ppt;
		} else if (fdName.endsWith(".doc") || fdName.endsWith(".docx") || fdName.endsWith("wps")) {
			rstIcon = R.drawable.file_icon_word;
		} else if (fdName.endsWith(".pdf")) {
			rstIcon = R.drawable.file_icon_pdf;
		} else if (fdName.endsWith(".bin") || fdName.endsWith(".exe")) {

		} else if (fdName.endsWith(".torrent")) {
			rstIcon = R.drawable.file_icon_bt;
		}
		return rstIcon;
	}

	/** 格式化路径 */
	public static final String formatPath(String path) {
		if (path == null) {
			return "";
		}
		String newPath = path.replace("\\", "/");
		if (newPath.startsWith("usbdisk/")) {
			newPath = newPath.replaceFirst("usbdisk/",
					MyApplication.getAppContext().getResources().getString(R.string.tool_external_storage) + "/");

		} else if (newPath.startsWith("public/")) {
			// "public/".split("/") drops the trailing empty part, so its length is 1. "public/x"
			// has length 2 and goes to the drive-name lookup, which is given the original
			// unconverted path and returns "" when no drive matches.
			if (newPath.split(File.separator).length >= 2) {
				newPath = showDriveNamePath(path);
			} else {

				newPath = newPath.replaceFirst("public/",
						MyApplication.getAppContext().getResources().getString(R.string.main_tab_file) + "/");
			}
		} else if (newPath.startsWith("sdcard/")) {
			newPath = newPath.replaceFirst("sdcard/",
					MyApplication.getAppContext().getResources().getString(R.string.file_area_sd) + "/");
		} else if (newPath.startsWith("extdisk/")) {
			newPath = newPath.replaceFirst("extdisk/",
					MyApplication.getAppContext().getResources().getString(R.string.file_area_ext) + "/");
		} else if (newPath.startsWith("safebox/")) {
			// The label goes in front and "safebox/" becomes "/", so "safebox/a" becomes the label
			// plus "/a".
			newPath = MyApplication.getAppContext().getResources().getString(R.string.tool_safebox) + newPath.replaceFirst("safebox/", "/");
		} else if (newPath.startsWith("share/")) {
			//判断share是否有连接用户名名字
			String[] split = newPath.split(File.separator);
			// For example, "share/user/docs/a.txt" splits into four parts. The parts from index 2
			// on join as "docs/a.txt/", giving the label plus "/docs/a.txt/". Empty parts from
			// doubled slashes are skipped.
			if (split.length >= 2) {
				StringBuilder stringBuilder = new StringBuilder();
				//跳过share和用户名，从下标2开始拼接
				for (int i = 2; i < split.length; i++) {
					if (!TextUtils.isEmpty(split[i])) {
						stringBuilder.append(split[i]).append("/");
					}
				}
				newPath = MyApplication.getAppContext().getResources().getString(R.string.file_area_share) +
						File.separator + stringBuilder.toString();

			} else {
				newPath = newPath.replaceFirst("share/",
						MyApplication.getAppContext().getResources().getString(R.string.file_area_share) + "/");
			}
		} else if (newPath.startsWith("/")) {
			// Only the leading '/' is replaced, so "/a/b" becomes the label plus "/a/b".
			newPath = newPath.replaceFirst("/", MyApplication.getAppContext().getResources().getString(R.string.file_area_private) + "/");
		}

		return newPath;
	}

	/**
	 * Uses the first drive in list order whose path is a prefix of the given path, so order
	 * matters when drive paths nest. replace removes every occurrence of the drive path, not only
	 * the prefix. The result is the files label, then the drive name, then the rest.
	 */
	private static String showDriveNamePath(String path) {
		ArrayList<DriveInfo> driveList = LoginManage.getInstance().getDriveList();
		if (driveList!=null){
			for (DriveInfo info : driveList) {
				if (path.startsWith(info.getPath())) {
					String newPath = "";
					newPath = MyApplication.getAppContext().getResources().getString(R.string.main_tab_file) + File.separator
							+ info.getName() + File.separator + (path.replace(info.getPath(), ""));
					return newPath.replace("\\", "/");
				}
			}
		}
		return "";
	}

	// 打开文件
	public static void openOneFile(final BaseActivity act, int position, final ArrayList<OneOSFile> childResults, OneOSFileType type) {
		// The position must also be below childResults.size(). The name-based document check runs
		// first, so a document goes to the download dialog before the picture, video or audio
		// flags are considered.
		if (position < 0) {
			return;
		}
		OneOSFile file = childResults.get(position);
		if (isDoc(file.getName())) {
			openDocByPhone(act, file);
		} else if (file.isPicture()) {
			ArrayList<OneOSFile> pictureList = new ArrayList<>();
			// The viewer gets only pictures, so the tapped index is remapped by object identity.
			// For example, [doc, pic, pic] with position 2 gives 1.
			int realIndex = position;
			for (OneOSFile f : childResults) {
				if (f.isPicture()) {
					pictureList.add(f);
					if (f == file) {
						realIndex = pictureList.size() - 1;
					}
				}
			}
			openOneOSPicture(act, realIndex, pictureList, type);
		} else if (file.isVideo()) {
			Intent intent = new Intent(act, Media3PlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The sticky post comes before startActivity so the player can read the file once it
			// registers with EventBus.
			EventBus.getDefault().postSticky(new EventFileMsg(file));
			act.startActivity(intent);
		} else if ("audio".equalsIgnoreCase(file.getType())) {
			ArrayList<OneOSFile> filteredList = new ArrayList<>();
			for (OneOSFile f : childResults) {
				if (f.isAudio()) {
					filteredList.add(f);
				}
			}
			// The list is built with isAudio() while the branch was chosen by the type string. If
			// the tapped file is not in that list, it returns without playing.
			int realIndex = filteredList.indexOf(file);
			if (realIndex == -1) {
				return;
			}
			ArrayList<MusicInfo> musicInfos = MusicConvertUtil.convertToMusicInfos(filteredList);
			gotoNewPlaying(act, realIndex, musicInfos);
		} else {
			// Fallback: builds a device URL from the current session and the file path, and offers
			// it to any app that handles ACTION_VIEW for the MIME type derived from the name. This
			// needs a logged-in user and device info. Starting from the application context needs
			// the NEW_TASK flag.
			String mSession = LoginManage.getInstance().getUserInfo().getSession();
			String url = DeviceURLs.genOpenUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(), mSession, file.getPath());
			try {
				Intent intent = new Intent();
				String mimeType = MIMETypeUtils.getMIMEType(file.getName());
				Log.d(TAG, "Open OneOS file: " + url + "; type: " + mimeType);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimeType);
				MyApplication.getAppContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// When no installed app handles the type, a toast is shown instead of crashing.
				ToastHelper.showToast(R.string.error_app_not_found_to_open_file);
			}
		}
	}
	// 打开音乐
	public static void gotoNewPlaying(Activity act, int position, ArrayList<MusicInfo> musicList) {
		// The position must index musicList. checkMusicInfos may leave entries out, so the tapped
		// song is found again by indexOf. An empty result or a missing song returns without
		// opening the player.
		MusicInfo musicInfo = musicList.get(position);
		MusicProvider mProvider = MusicProvider.getInstance();
		// Repeat mode comes from preferences, default 0, and is applied before the queue is set.
		int mode = (Integer) SharedPreferencesHelper.get("MUSIC_PLAYER_MODE", 0);
		mProvider.setRepeatMode(mode);
		ArrayList<MusicInfo> allMusics = MusicConvertUtil.checkMusicInfos(musicList);
		if (EmptyUtils.isEmpty(allMusics))
			return;

		int songPosition = allMusics.indexOf(musicInfo);
		if (songPosition == -1) {
			return;
		}

		// The queue and start index are set, and notifications are enabled, before the player
		// activity opens.
		mProvider.setMusicList(songPosition, MusicConvertUtil.updateMusicInfos(allMusics));
		MusicPlayManage.getInstance(act).enableNotify(true, AudioPlayerActivity.class);
		Intent playerIntent = new Intent(act, AudioPlayerActivity.class);
		act.startActivity(playerIntent);
	}

	/**
	 * 打开文件系统图片
	 *
	 */
	public static void openOneOSPicture(Context act, int originPos, ArrayList<OneOSFile> allImageList, OneOSFileType type) {
		// Each branch posts the list and start index as a sticky event, then starts
		// PictureViewActivity, which reads them from the event.
		if (type == OneOSFileType.SMARTSCENE || type == OneOSFileType.SMARTPER) {
			Intent intent = new Intent(act, PictureViewActivity.class);
			EventBus.getDefault().postSticky(new EventFileMsg(originPos, false, allImageList, type));
			act.startActivity(intent);
		} else {
			Intent intent = new Intent(act, PictureViewActivity.class);
			EventBus.getDefault().postSticky(new EventFileMsg(originPos, false, allImageList, type));
			act.startActivity(intent);
		}
	}

	public static void openDocByPhone(BaseActivity act, OneOSFile fd) {
		// Without MANAGE_EXTERNAL_STORAGE granted, it shows the request dialog and returns;
		// nothing downloads until it is called again after the grant.
		if (!XXPermissions.isGranted(act,Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
			PermissionUtils.showStoragePermissionRequestDialog(act);
			return;
		}
		DownloadView downloadView = new DownloadView(act, fd);
		downloadView.setOnItemClickListener(new DownloadView.OnItemClickListener() {
			@Override
			public void onItemClick(Button btn) {
				int id = btn.getId();
				// Only the middle button is handled, and it dismisses the dialog.
				if (id == R.id.btn_dialog_mid) {
					downloadView.dismiss();
				}
			}
		});
		// The download starts after the listener is attached.
		downloadView.doDownload();
	}


	// 判断是否是回收站根目录
	public static boolean isRecycleRootPath(String selectPath) {
		// Exact string comparison, so the trailing slash is required and a subfolder of a recycle
		// root does not match. Null input throws.
		return selectPath.equals("/.recycle/") || selectPath.equals("public/.recycle/")
				|| selectPath.equals("/sata/download/.recycle/")
				|| selectPath.equals("/sata/OWDownload/.recycle/");
	}


	// 生成文件路径数组
	public static String[] genPathArray(ArrayList<OneOSFile> fdArray) {
		// Null or empty input gives an empty array; otherwise the order follows the list.
		if (fdArray == null || fdArray.isEmpty()) {
			return new String[0];
		}
		String[] pathArray = new String[fdArray.size()];
		for (int index = 0; index < fdArray.size(); index++) {
			pathArray[index] = fdArray.get(index).getPath();
		}
		return pathArray;
	}

	/**
	 * Same contract as genPathArray, but it collects each file's fid.
	 */
	public static String[] genFidArray(ArrayList<OneOSFile> fdArray) {
		if (fdArray == null || fdArray.isEmpty()) {
			return new String[0];
		}
		String[] fidArray = new String[fdArray.size()];
		for (int index = 0; index < fdArray.size(); index++) {
			fidArray[index] = fdArray.get(index).getFid();
		}
		return fidArray;
	}
}
