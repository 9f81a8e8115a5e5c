/* Stand-in for SlideAndDragListView (not served by Maven Central), written from the app's callers: one button of a slide menu; direction -1 is the right-hand side, 1 the left. */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {

    int width;
    Drawable background;
    String text;
    int direction = -1;
    int textColor;
    int textSize;

    public static class Builder {
        private final MenuItem item = new MenuItem();

        public Builder setWidth(int width) {
            item.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            item.background = background;
            return this;
        }

        public Builder setText(String text) {
            item.text = text;
            return this;
        }

        public Builder setDirection(int direction) {
            item.direction = direction;
            return this;
        }

        public Builder setTextColor(int color) {
            item.textColor = color;
            return this;
        }

        public Builder setTextSize(int size) {
            item.textSize = size;
            return this;
        }

        public MenuItem build() {
            return item;
        }
    }
}
