/*
 * Pairs a heading string with the list of File objects shown under it, and both stay null until
 * they are set.
 */
package com.brinerex.hedaplatform.model;

import java.io.File;
import java.util.List;

/**
 * A group of downloaded files under a date heading.
 */
public class FileExpandItem {
    private String ftitle;
    private List<File> flist;

    public String getFtitle() {
        return ftitle;
    }

    public void setFtitle(String ftitle) {
        this.ftitle = ftitle;
    }

    public List<File> getFlist() {
        return flist;
    }

    /**
     * Keeps the list reference as given, so any later change to that list also shows here.
     */
    public void setFlist(List<File> flist) {
        this.flist = flist;
    }
}
