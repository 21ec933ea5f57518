/*
 * Immutable value for one tier row: a level number, an icon, a title, zige and right texts, and an
 * int status, all set once by the constructor.
 */
package com.elriza.model;

/**
 * One planner tier row of DealerActivity.
 */
public class DealerItem {
    private int level;
    /**
     * The icon is held as an int rather than as a path or url.
     */
    private int icon;
    private String title;
    private String zige;
    private String right;
    private int status;

    public DealerItem(int level, int icon, String title, String zige, String right, int status) {
        this.level = level;
        this.icon = icon;
        this.title = title;
        this.zige = zige;
        this.right = right;
        this.status = status;
    }

    public int getLevel() {
        return level;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getZige() {
        return zige;
    }

    public String getRight() {
        return right;
    }

    public int getStatus() {
        return status;
    }
}
