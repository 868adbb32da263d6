/*
 * Lists item-category filter choices, each paired with a display title that getTitle and toString
 * return. Because toString gives the title, printing or concatenating a constant shows text such
 * as "Car Seat" for CAR_SEAT. Enum.valueOf still needs the constant name, so turning a title back
 * into a constant means comparing against getTitle. NONE carries the literal title "NONE".
 */
package com.welrolor.mommedowns.models;

public enum FilterItemType {

    NONE("NONE"),
    BABY_BATH("Baby Bath"),
    BASSINET("Bassinet"),
    BATHTUB_SEAT("Bathtub Seat"),
    BEAN_BAG("Bean Bag"),
    BOOKS("Books"),
    BUNK_BEDS("Bunk Beds"),
    CAR_SEAT("Car Seat"),
    CLOTHES("Clothes"),
    CRIB("Crib"),
    DESIGNER("Designer"),
    DIAPERS("Diapers"),
    FEDEDING("Feeding"),
    FURNITURE("Furniture"),
    HIGH_CHAIR("High Chair"),
    KIDDIE_CAR("Kiddie Car"),
    NURSERY("Nursery"),
    PLAYPEN("Playpen"),
    POTTY_TRAINING("Potty Traning"),
    PREGNANCY_MATERNITY("Pregnancy/Maternity"),
    SHOES("Shoes"),
    STROLLER("Stroller"),
    SWING_INFANT_KID("Swing+Infant, Kid"),
    TOY_CHEST("Toy Chest"),
    TOYS("Toys"),
    VINTAGE_SPECIALTY("Vintage/Specialty"),
    WALKER("Walker"),
    ELECTRONICS("Electronics"),
    OTHER("Other")
    ;

    private final String title;

    FilterItemType(String title) {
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
