/*
 * Read-only holder for a guide entry's title, type and resource id; this class never assigns these
 * fields, and dispose does nothing.
 */
package com.amazon.ebook.androidsdk;

class AndroidSDKGuideItem
    implements GuideItem {

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void dispose() {
    }

    private String title;
    private String type;
    private String resourceId;
}
