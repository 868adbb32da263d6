package com.welrolor.mommedowns.models;

/**
 * Who an item is for. toString returns the title, which is sent as item_for. NONE means not chosen.
 */
public enum FilterGender {

    NONE("NONE"),
    BOY("Boy"),
    GIRL("Girl"),
    UNISEX("Unisex")
    ;

    private final String title;

    FilterGender(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }

}
