/*
 * Builds the operation menus for selected files. Each call returns a fresh ArrayList, but the
 * FileManageItem objects in it are created once as static fields and shared by every list. The
 * device, smart and safebox builders also call setDisable on the rename and attribute items based
 * on the selection size. That flag therefore belongs to the shared instance, and the latest call
 * sets it for every list holding that item. The recycle, recent and local-file menus are fixed and
 * take nothing from their arguments.
 */
package com.valmevan.lestorage.model.device.bean;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;

import java.util.ArrayList;

public class FileManageItemGenerator<T> {

    private static final String TAG = FileManageItemGenerator.class
            .getSimpleName();

    private static int OPT_BASE_ID = 268435456;

    private static FileManageItem OPT_DOWNLOAD = new FileManageItem(
            FileManageAction.DOWNLOAD, R.string.file_manage_download,
            R.drawable.file_edit_icon_down, R.drawable.file_edit_icon_down);

    private static FileManageItem OPT_SHARE = new FileManageItem(
            FileManageAction.SHARE, R.string.file_manage_share,
            R.drawable.file_edit_icon_share, R.drawable.file_edit_icon_share);

    private static FileManageItem OPT_DELETE = new FileManageItem(
            FileManageAction.DELETE, R.string.file_manage_delete,
            R.drawable.file_edit_icon_delete, R.drawable.file_edit_icon_delete);
    /**
     * Has the same label and icon as OPT_DELETE but carries DELETE_SHIFT; only the recycle menu
     * uses it.
     */
    private static FileManageItem OPT_DELETE_SHIFT = new FileManageItem(
            FileManageAction.DELETE_SHIFT, R.string.file_manage_delete, R.drawable.file_edit_icon_delete, R.drawable.file_edit_icon_delete);

    private static FileManageItem OPT_MOVE = new FileManageItem(
            FileManageAction.MOVE, R.string.file_manage_move,
            R.drawable.file_edit_icon_move, R.drawable.file_edit_icon_move);

    private static FileManageItem OPT_COPY = new FileManageItem(
            FileManageAction.COPY, R.string.file_manage_copy,
            R.drawable.file_edit_icon_copy, R.drawable.file_edit_icon_copy);

    private static FileManageItem OPT_RENAME = new FileManageItem(
            FileManageAction.RENAME, R.string.file_manage_rename,
            R.drawable.file_edit_icon_rename, R.drawable.file_edit_icon_rename);

    private static FileManageItem OPT_STAR = new FileManageItem(FileManageAction.STAR, R.string.file_manage_star,
            R.drawable.file_edit_icon_star, R.drawable.file_edit_icon_star);

    private static FileManageItem OPT_ZIP = new FileManageItem(FileManageAction.ZIP, R.string.file_manage_zip,
            R.drawable.file_edit_icon_zip, R.drawable.file_edit_icon_zip);

    private static FileManageItem OPT_ATTR = new FileManageItem(FileManageAction.ATTR, R.string.file_manage_attr,
            R.drawable.file_edit_icon_attr, R.drawable.file_edit_icon_attr);
    private static FileManageItem OPT_RECOVER = new FileManageItem(FileManageAction.RECOVER,
            R.string.file_manage_recover, R.drawable.file_edit_icon_recover, R.drawable.file_edit_icon_recover);
    //更多
    private static FileManageItem OPT_MORE = new FileManageItem(FileManageAction.MORE, R.string.file_manage_more,
            R.drawable.file_edit_icon_more, R.drawable.file_edit_icon_more);

    /**
     * Carries DELETE like OPT_DELETE but has its own delete-record label; the recent menu uses it.
     */
    private static FileManageItem OPT_DELETE_RECORD = new FileManageItem(FileManageAction.DELETE,
            R.string.file_manage_delete_record, R.drawable.file_edit_icon_delete, R.drawable.file_edit_icon_delete);
    /**
     * Carries ALBUM_REMOVE_PIC and reuses the move icon.
     */
    private static FileManageItem OPT_REMOVE_SMART = new FileManageItem(FileManageAction.ALBUM_REMOVE_PIC,
            R.string.file_manage_remove, R.drawable.file_edit_icon_move, R.drawable.file_edit_icon_move);

    private static FileManageItem OPT_MOVE_TO_SAFEBOX = new FileManageItem(
            FileManageAction.MOVE_TO_SAFEBOX, R.string.file_manage_move_to_safebox,
            R.drawable.file_edit_icon_safe, R.drawable.file_edit_icon_safe);
    private static FileManageItem OPT_MOVE_FROM_SAFEBOX = new FileManageItem(
            FileManageAction.MOVE_FROM_SAFEBOX, R.string.file_manage_move_from_safebox,
            R.drawable.file_edit_icon_unsafe, R.drawable.file_edit_icon_unsafe);

    /**
     * Device-file menu in this order: download, delete, move to safebox, move, copy, rename,
     * attributes. Example: a 3-item selection disables rename and attributes, and a later 1-item
     * call re-enables them on the same shared objects.
     */
    public static <T> ArrayList<FileManageItem> generate(OneOSFileType type, ArrayList<T> list) {
        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_DOWNLOAD);
        items.add(OPT_DELETE);
        items.add(OPT_MOVE_TO_SAFEBOX);
        items.add(OPT_MOVE);
        items.add(OPT_COPY);
        items.add(OPT_RENAME);
        items.add(OPT_ATTR);
        // The list must be non-null, because size() is read without a check. Zero or one entry
        // enables the items, and two or more disable them.
        if (list.size() > 1) {
            OPT_RENAME.setDisable(true);
            OPT_ATTR.setDisable(true);
        } else {
            OPT_RENAME.setDisable(false);
            OPT_ATTR.setDisable(false);
        }
        return items;
    }

    /**
     * Smart-album menu: download, delete, remove from album, attributes. Only attributes depends
     * on the selection size here, and a null list throws at size().
     */
    public static <T> ArrayList<FileManageItem> initSmartItems(ArrayList<T> list) {
        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_DOWNLOAD);
        items.add(OPT_DELETE);
        items.add(OPT_REMOVE_SMART);
        items.add(OPT_ATTR);
        if (list.size() > 1) {
            OPT_ATTR.setDisable(true);
        } else {
            OPT_ATTR.setDisable(false);
        }
        return items;
    }

    /**
     * Safebox menu: move-from-safebox takes the place of move-to-safebox, and there is no copy.
     * Rename and attributes toggle just as in generate.
     */
    public static <T> ArrayList<FileManageItem> initSafeboxItems(ArrayList<T> list) {
        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_DOWNLOAD);
        items.add(OPT_DELETE);
        items.add(OPT_MOVE_FROM_SAFEBOX);
        items.add(OPT_MOVE);
        items.add(OPT_RENAME);
        items.add(OPT_ATTR);
        if (list.size() > 1) {
            OPT_RENAME.setDisable(true);
            OPT_ATTR.setDisable(true);
        } else {
            OPT_RENAME.setDisable(false);
            OPT_ATTR.setDisable(false);
        }
        return items;
    }

    /**
     * Recycle menu: recover and permanent delete. Neither item's disable flag is touched here.
     */
    public static <T> ArrayList<FileManageItem> initRecycleItems() {
        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_RECOVER);
        items.add(OPT_DELETE_SHIFT);
        return items;
    }

    /**
     * Recent menu holds only the delete-record item.
     */
    public static <T> ArrayList<FileManageItem> initRecentItems() {
        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_DELETE_RECORD);
        return items;
    }

    /**
     * Local phone files get only delete, whatever type and list hold.
     */
    public static <T> ArrayList<FileManageItem> generate(LocalFileType type, ArrayList<T> list) {
        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_DELETE);
        return items;
    }
}
