package com.brinerex.bi.model;

/**
 * One icon of the BI home grid; image is a path on the BI menu host.
 */
public class MainNavItem {
    private int id;
    private String name;
    private String image;

    public MainNavItem(int id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
