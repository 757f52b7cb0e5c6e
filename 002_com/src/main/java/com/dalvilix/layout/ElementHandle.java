package com.dalvilix.layout;

/**
 * Operations a layout element handle must support.
 */
public interface ElementHandle {

    void setSize(int width, int height);

	void setLevel(int level);

    boolean isReady();

    void setStyleSheet(BookPosition bookPosition);

	void setVisible(boolean visibility);

}
