/*
 * title has no setter and stays null unless it is filled reflectively, for example by a JSON
 * parser.
 */
package com.brinerex.hedaplatform.model;

/**
 * A video source.
 */
public class VideoInfo {
    private String title;

    public String getTitle() {
        return title;
    }
}
