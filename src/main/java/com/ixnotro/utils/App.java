/*
 * Holds one promoted app's id, title, slogan, package name and icon URL, as Utils.jsonObjectToApp
 * reads them. The fields are set once in the constructor and are only read afterwards.
 */
package com.ixnotro.utils;

/**
 * One application of the ad network's catalog.
 */
public class App
{
    private int id;
    private String title;
    private String slogan;
    private String packageName;
    private String iconPath;

    public App(int id, String title, String slogan, String packageName, String iconPath)
    {
        this.id = id;
        this.title = title;
        this.slogan = slogan;
        this.packageName = packageName;
        this.iconPath = iconPath;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSlogan()
    {
        return slogan;
    }

    /**
     * InstallReceiver compares only the part of this value before the first '&' with the installed
     * package.
     */
    public String getPackageName()
    {
        return packageName;
    }

    /**
     * The URL of the app's icon.
     */
    public String getIconPath()
    {
        return iconPath;
    }
}
