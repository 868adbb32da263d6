package com.welrolor.mommedowns.models;

/**
 * The family member a user shops as, the choices sign-up offers. toString returns the title.
 */
public enum FilterShoppingAs {

    MOTHER("Mother"),
    FATHER("Father"),
    GRANDMOTHER("Grandmother"),
    GRANDFATHER("Grandfather"),
    AUNT("Aunt"),
    UNCLE("Uncle")
    ;

    private final String title;

    FilterShoppingAs(String title) {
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
