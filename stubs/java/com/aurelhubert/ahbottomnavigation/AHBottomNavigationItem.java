/* Stand-in for AHBottomNavigation (not served by Maven Central), written from the app's callers: one tab, a title and an icon resource. */
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    final String title;
    final int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }
}
