/*
 * Maps one row of the home_tool table through ORMLite and keeps a list of integer tool codes in
 * one comma-separated text column. The list constructor and setTools write that column through
 * appendToolList, and getTools reads it back through splitToolList. getToolList and setToolList
 * expose the raw string. An empty list is stored as null and reads back as null.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "home_tool")
public class HomeTool {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_TOOL_LIST = "toolList";
    public static final String COLUMNNAME_ADMIN = "admin";

    /**
     * generatedId lets the database assign the key on insert; useGetSet makes ORMLite call getId
     * and setId, so those method names must stay as they are.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;

    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;

    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;

    @DatabaseField(columnName = COLUMNNAME_TOOL_LIST)
    private String toolList;

    @DatabaseField(columnName = COLUMNNAME_ADMIN)
    private Integer admin;

    public HomeTool() {
    }

    public HomeTool(Long id) {
        this.id = id;
    }

    public HomeTool(String uid, String sn, List<Integer> toolList, Integer admin) {
        this.uid = uid;
        this.sn = sn;
        this.toolList = appendToolList(toolList);
        this.admin = admin;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getToolList() {
        return toolList;
    }

    public void setToolList(String toolList) {
        this.toolList = toolList;
    }

    public Integer getAdmin() {
        return admin;
    }

    public void setAdmin(Integer admin) {
        this.admin = admin;
    }

    /**
     * Parses the column into a new list on every call, so editing the returned list changes
     * nothing until it is passed to setTools.
     */
    public List<Integer> getTools() {
        return splitToolList(this.toolList);
    }

    public void setTools(List<Integer> tools) {
        this.toolList = appendToolList(tools);
    }

    @Override
    public String toString() {
        return "HomeTool{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", sn='" + sn + '\'' +
                ", toolList=" + toolList +
                ", admin=" + admin +
                '}';
    }

    /**
     * "3,7,12" splits into three pieces and gives [3, 7, 12]; each piece must be a plain integer,
     * or Integer.valueOf throws NumberFormatException.
     */
    public List<Integer> splitToolList(String toolList) {
        if (toolList == null) {
            return null;
        }
        String[] toolArray = toolList.split(",");
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < toolArray.length; i++) {
            codes.add(Integer.valueOf(toolArray[i]));
        }
        return codes;
    }

    /**
     * Builds [3, 7, 12] as "3", then "3,7", then "3,7,12", with no trailing comma; an empty list
     * never enters the loop and so returns null.
     */
    public String appendToolList(List<Integer> toolList) {
        String tool = null;
        for (int i = 0; i < toolList.size(); i++) {
            if (tool == null) {
                tool = String.valueOf(toolList.get(i));
            } else {
                tool = tool + "," + String.valueOf(toolList.get(i));
            }
        }
        return tool;
    }
}
