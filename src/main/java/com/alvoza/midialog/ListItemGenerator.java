package com.alvoza.midialog;

/**
 * One row of a LenovoDialog list: a title and an optional second text shown beside it.
 */
public class ListItemGenerator {
    private final CharSequence title;
    private final CharSequence info;

    public ListItemGenerator(CharSequence title, CharSequence info) {
        this.title = title;
        this.info = info;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getInfo() {
        return info;
    }
}
