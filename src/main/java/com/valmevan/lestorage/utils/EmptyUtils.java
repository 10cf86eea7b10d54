/*
 * Null-or-empty checks for lists, strings and character sequences; the String overload also treats
 * whitespace-only text as empty, while the CharSequence one does not.
 */
package com.valmevan.lestorage.utils;

import java.util.List;

/**
 * @Description: 判斷對象是否為空
 * @FileName: EmptyUtils
 */
public class EmptyUtils {

    public static  boolean isEmpty(List<?> list){
        return list == null || list.isEmpty();
    }

    public static  boolean isEmpty(String s) {
        if (s == null) return true;
        return s.trim().length() == 0;
    }

    public static boolean isEmpty(CharSequence charSequence) {
        if (charSequence == null) return true;
        return charSequence.length()==0;
    }

}
