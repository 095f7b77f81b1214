/*
 * Lets a screen's toolbar take a title and a background color.
 */
package com.dalsato.crossborder.interfaces;

public interface ToolbarHandler {
    void setTitle(String title);
    void setToolbarBackgroundColor(int color);
}
