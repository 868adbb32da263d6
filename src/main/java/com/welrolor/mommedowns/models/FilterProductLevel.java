package com.welrolor.mommedowns.models;

/**
 * Condition of an item. toString returns the title, which is sent as user_level. NONE means not chosen.
 */
public enum FilterProductLevel {

    NONE("NONE"),
    NEW("New"),
    LIKE_NEW("Like New"),
    GENTLY_USED("Gently Used"),
    USED("Used")
    ;

    private final String title;

    FilterProductLevel(String title) {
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
