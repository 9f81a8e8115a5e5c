/*
 * A recursive menu node: Children holds nested MainNav entries of the same shape, so the depth of
 * the tree follows the JSON.
 */
package com.brinerex.hedaplatform.model;

import java.util.List;

/**
 * One entry of the menu tree (menu/tree.json, read and written with Gson).
 */
public class MainNav {
    private String Name;
    private String Val;
    private String Icon;
    private String MId;
    /**
     * Count is kept as text and is the only field with a setter, so it is the one value that can
     * change before the tree is written back.
     */
    private String Count;
    /**
     * Children is null when the JSON has no Children key.
     */
    private List<MainNav> Children;

    public String getName() {
        return Name;
    }

    public String getVal() {
        return Val;
    }

    public String getIcon() {
        return Icon;
    }

    public String getMId() {
        return MId;
    }

    public String getCount() {
        return Count;
    }

    public void setCount(String count) {
        Count = count;
    }

    public List<MainNav> getChildren() {
        return Children;
    }
}
