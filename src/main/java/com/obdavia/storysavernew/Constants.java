/*
 * Holds two folder path strings, each starting and ending with a slash.
 */
package com.obdavia.storysavernew;

public class Constants
{
    public final static String FOLDER_NAME = "/Story Saver/";
    public final static String SAVE_FOLDER_NAME = "/Download/Story Saver/";
}
