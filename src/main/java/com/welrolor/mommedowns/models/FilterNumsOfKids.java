package com.welrolor.mommedowns.models;

/**
 * Number of kids a user has. toString returns the title, which is stored and sent as kids.
 */
public enum FilterNumsOfKids {

    ONE("1"),
    TWO("2"),
    THREE("3"),
    FOUR("4"),
    FIVE_OR_MORE("5+")
    ;

    private final String title;

    FilterNumsOfKids(String title) {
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
