/* Stand-in for SlideAndDragListView (not served by Maven Central), written from the app's callers: the slide menu of the rows of one view type. */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public class Menu {

    final int viewType;
    final List<MenuItem> items = new ArrayList<MenuItem>();

    /* The two flags (transparent / over the item while sliding) are drawing options this stand-in does not use. */
    public Menu(boolean wannaTransparentWhileSliding, boolean wannaOver, int viewType) {
        this.viewType = viewType;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
