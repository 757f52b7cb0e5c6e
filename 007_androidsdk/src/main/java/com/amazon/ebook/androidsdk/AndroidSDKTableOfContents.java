package com.amazon.ebook.androidsdk;

/**
 * The native handle is set by gettableofcontents; until then every lookup throws.
 */
class AndroidSDKTableOfContents
    implements TableOfContents {

    public AndroidSDKTableOfContents() {
        init();
    }

    /**
     * 
     * @param position  the position for which the tocEntry is needed
     * Use this API to retrieve the TOC based on certain position
     */
    public TableOfContentsEntry getEntryFromPosition(int position) throws AndroidSDKException {
        // Guard against calling into native code with no table loaded, for example after dispose.
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        // Native code fills the new entry's handle for the entry covering this position.
        getentryfromposition(tableOfContentsEntryInst, position);
        return tableOfContentsEntryInst;
    }
    
    /**
     * @return TOC entry for the first section
     */
    public TableOfContentsEntry getEntryForFirstSection() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        getentryforfirstsection(tableOfContentsEntryInst);
        return tableOfContentsEntryInst;
    }

    /**
     * Dispose must be called once the user is done using this particular TOC  
     */
    public void dispose() {
      // Unlike the other wrappers, the handle is passed explicitly to native delete; it is then
      // cleared so finalize does not free it again.
      deletetableofcontents(handle);
      init();
    }

    protected void finalize() {
      dispose();
    }

    private void init() {
      handle = 0;
    }
    
    private native void getentryfromposition(AndroidSDKTableOfContentsEntry tableOfContentsEntry, int position);
    private native void getentryforfirstsection(AndroidSDKTableOfContentsEntry tableOfContentsEntry);
    private native void deletetableofcontents(long tocHandle);
    
    private long handle;
}
