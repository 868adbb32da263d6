package com.welrolor.mommedowns.models;

/**
 * Search radius. toString returns the title; getValue is the number of miles sent as miles.
 * NONE means no radius filter.
 */
public enum FilterRadiusMile {

    NONE("NONE", "0"),
    MILES_5("5 Miles", "5"),
    MILES_10("10 Miles", "10"),
    MILES_25("25 Miles", "25"),
    MILES_50("50 Miles", "50"),
    MILES_100("100 Miles", "100")
    ;

    private final String title;
    private final String value;

    FilterRadiusMile(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return title;
    }

}
