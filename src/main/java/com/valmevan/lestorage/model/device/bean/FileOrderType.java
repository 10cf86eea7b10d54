/*
 * Lists sort orders by name, modification time, creation time, size and ST_TIME, each ascending or
 * descending. It also converts each order to and from a stored integer code. The two methods are
 * inverses for codes 0–9, so getType(getTypeInter(t)) returns t for every constant.
 */
package com.valmevan.lestorage.model.device.bean;

public enum FileOrderType {
    NAME_ASC,
    NAME_DESC,
    MD_TIME_ASC,
    MD_TIME_DESC,
    CT_TIME_ASC,
    CT_TIME_DESC,
    SIZE_ASC,
    SIZE_DESC,
    ST_TIME_DESC,
    ST_TIME_ASC;

    /**
     * Codes do not follow declaration order: 4 and 5 are the size orders and 6 and 7 the CT_TIME
     * orders, so ordinal() cannot stand in for this. Any code outside 0–9, such as -1 or 10, falls
     * back to MD_TIME_ASC.
     */
    public static FileOrderType getType(int index) {
        if (index == 0) {
            return NAME_ASC;
        } else if (index == 1) {
            return NAME_DESC;
        } else if (index == 2) {
            return MD_TIME_ASC;
        } else if (index == 3) {
            return MD_TIME_DESC;
        } else if (index == 4) {
            return SIZE_ASC;
        } else if (index == 5) {
            return SIZE_DESC;
        } else if (index == 6) {
            return CT_TIME_ASC;
        } else if (index == 7) {
            return CT_TIME_DESC;
        } else if (index == 8) {
            return ST_TIME_DESC;
        } else if (index == 9) {
            return ST_TIME_ASC;
        } else {
            return MD_TIME_ASC;
        }
    }

    /**
     * For example, SIZE_ASC gives 4 here although its ordinal is 6. A null type matches no branch
     * and yields 0.
     */
    public static int getTypeInter(FileOrderType type) {
        if (type == NAME_ASC) {
            return 0;
        } else if (type == NAME_DESC) {
            return 1;
        } else if (type == MD_TIME_ASC) {
            return 2;
        } else if (type == MD_TIME_DESC) {
            return 3;
        } else if (type == SIZE_ASC) {
            return 4;
        } else if (type == SIZE_DESC) {
            return 5;
        } else if (type == CT_TIME_ASC) {
            return 6;
        } else if (type == CT_TIME_DESC) {
            return 7;
        } else if (type == ST_TIME_DESC) {
            return 8;
        } else if (type == ST_TIME_ASC) {
            return 9;
        } else {
            return 0;
        }
    }
}
