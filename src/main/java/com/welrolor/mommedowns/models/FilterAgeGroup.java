/*
 * Lists age-group filter choices, each holding a display title that both getTitle and toString
 * return, so MOS0_12 prints as "0-12Mos" while valueOf still expects the constant name.
 */
package com.welrolor.mommedowns.models;

public enum FilterAgeGroup {

    NONE("NONE"),
    MOS0_12("0-12Mos"),
    MOS13_24("13-24Mos"),
    T2_3("2T-3T"),
    T4_5("4T-5T"),
    T4_10("4_10"),
    PRE_TEEN("Pre-Teen"),
    OVER_TEEN("Teen+"),
    ALL_AGES("All Ages"),
    MULTI_STAGES("Multi-stages")
    ;

    private final String title;

    FilterAgeGroup(String title) {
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
