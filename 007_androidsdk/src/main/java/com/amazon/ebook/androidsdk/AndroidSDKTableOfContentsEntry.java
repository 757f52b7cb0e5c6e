package com.amazon.ebook.androidsdk;

/**
 * One TOC node; navigation methods return new entries whose handles native code fills, and each
 * must be disposed on its own.
 */
class AndroidSDKTableOfContentsEntry
    implements TableOfContentsEntry {
  
    // Native result codes meaning the requested entry does not exist
    public static int TOC_PARENT_NOT_FOUND = 36;
    public static int TOC_FIRST_CHILD_NOT_FOUND = 37;
    public static int TOC_LAST_CHILD_NOT_FOUND = 38;
    public static int TOC_NEXT_ENTRY_NOT_FOUND = 45;
    public static int TOC_PREV_ENTRY_NOT_FOUND = 46;


    /**
     * A new entry has handle 0, and every getter throws until native code sets it.
     */
    public AndroidSDKTableOfContentsEntry() { init(); }

    /**
     * 
     * @return the level (nodes closer to root have a lower level) that this section 
     * is in, top-most level has a value of 1
     */
    public int getLevel() throws AndroidSDKException {
        // Every getter repeats this check so a disposed or unfilled entry fails in Java instead of
        // in native code.
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getlevel(handle);
    }

  /**
     * 
     * @return the size of this section
     */
    public int getLength() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getlength(handle);
    }

    /**
     * 
     * @return the position where this section starts
     */
    public int getPosition() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getposition(handle);
    }

    /**
     * 
     * @return the class name of the tocentry
     */
    public String getNodeClass() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getnodeclass(handle);
    }

    /**
     * 
     * @return the label for this entry (intended for display purposes)
     */
    public String getLabel() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getlabel(handle);
    }

    /**
     * 
     * @return an array of authors associated with this toc entry. This is an optional property.
     * Returns list of author names for the toc entries that has authors
     * Returns an empty list if there are none.
     */
    public String[] getAuthors() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getauthors(handle);
    }

    /**
     * 
     * @return an array of description associated with this toc entry. This is an optional property.
     * Returns list of descriptions for the toc entries that have descriptions
     * Returns an empty list if there are none.
     */
    public String[] getDescription() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
        return getdescription(handle);
    }
    
    /**
     * 
     * @return an array of images associated with this toc entry. This is an optional property.
     * Returns list of images for the toc entries that has a images
     * Returns an empty list if there are none.
     */
    public Resource[] getImages() throws AndroidSDKException {
         // The handle check passes, but the resource list is loaded by a call that is given no
         // handle argument.
         if (handle == 0) throw new AndroidSDKException("Error AndroidSDKTableOfContentsEntry not initialized");
         // Native code fills index 0 with the list handle and index 1 with the count.
         long[] resourceMetadata = new long[2];
         loadResources(resourceMetadata);
         long resourceHandle = resourceMetadata[RESOURCE_LIST_HANDLE_INDEX];
         long totalResource = resourceMetadata[RESOURCE_LIST_COUNT_INDEX];
         // The count is narrowed to int; the elements must exist before copyResources writes into
         // them.
         AndroidSDKResource[] resources = new AndroidSDKResource[(int)totalResource];
         for(int i =0; i < totalResource; i++) {
             resources[i] = new AndroidSDKResource();
         }
         copyResources(resources, resourceHandle);
         // The native list is freed after copying; resourceHandle is invalid from here on.
         deleteResources(resourceHandle);
         return resources;
     }

    /**
     * 
     * @return the first child of this section, if available
     * returns null if there is no first child
     */
    public TableOfContentsEntry getFirstChild() throws AndroidSDKException {
        long result = 0;
        if (handle == 0) throw new AndroidSDKException("Error TableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        // 0 means success; TOC_FIRST_CHILD_NOT_FOUND (37) means no child and gives null.
        result = getfirstchild(tableOfContentsEntryInst, handle);
        // The unused new entry is left to finalize, which calls dispose on handle 0.
        if(result == TOC_FIRST_CHILD_NOT_FOUND) {    
            return null;
        } else if (result!=0) {
            throw new AndroidSDKException("Error getFirstChild Native call unsuccessful");
        }
        return tableOfContentsEntryInst;
    }

    /**
     * 
     * @return the last child of this section, if available
     * returns null if there is no last child
     */
    public TableOfContentsEntry getLastChild() throws AndroidSDKException {
        long result = 0;
        if (handle == 0) throw new AndroidSDKException("Error TableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        // TOC_LAST_CHILD_NOT_FOUND (38) maps to null; any other nonzero result throws.
        result = getlastchild(tableOfContentsEntryInst, handle);
        if (result == TOC_LAST_CHILD_NOT_FOUND) {
            return null;
        } else if (result!=0) {
            throw new AndroidSDKException("Error getLastChild Native call unsuccessful");
        }
        return tableOfContentsEntryInst;
    }

    /**
     * Use this API instead of recursively processing the toc entry
     * 
     * @return the array of all child toc entries of this section
     */
    public TableOfContentsEntry[] getChildren() throws AndroidSDKException {
        if (handle == 0) throw new AndroidSDKException("Error TableOfContentsEntry not initialized");
        // The native array is returned as is; each element owns its own handle.
        return getchildren(handle);
    }

    /**
     * 
     * @return the parent of this section, if available
     * returns null if there is no parent
     */
    public TableOfContentsEntry getParent() throws AndroidSDKException {
        long result = 0;
        if (handle == 0) throw new AndroidSDKException("Error TableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        // TOC_PARENT_NOT_FOUND (36) means a top-level entry and gives null.
        result = getparent(tableOfContentsEntryInst, handle);
        if(result == TOC_PARENT_NOT_FOUND) {
            return null;
        } else if (result!=0) {
            throw new AndroidSDKException("Error getparent Native call unsuccessful");
        }
        return tableOfContentsEntryInst;
    }

    /**
     * 
     * @return the next section of this section, if available
     */
    public TableOfContentsEntry getNextEntry() throws AndroidSDKException {
        long result = 0;
        if (handle == 0) throw new AndroidSDKException("Error TableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        // TOC_NEXT_ENTRY_NOT_FOUND (45) gives null; any other nonzero code throws.
        result = getnextentry(tableOfContentsEntryInst, handle);
        if(result == TOC_NEXT_ENTRY_NOT_FOUND) {
            return null;
        } else if (result!=0) {
            throw new AndroidSDKException("Error getNextEntry Native call unsuccessful");
        }
        return tableOfContentsEntryInst;
    }


    /**
     * 
     * @return the previous section of this section, if available
     * return null if there is no previous section available
     */
    public TableOfContentsEntry getPreviousEntry() throws AndroidSDKException {
        long result = 0;
        if (handle == 0) throw new AndroidSDKException("Error TableOfContentsEntry not initialized");
        AndroidSDKTableOfContentsEntry tableOfContentsEntryInst = new AndroidSDKTableOfContentsEntry();
        // TOC_PREV_ENTRY_NOT_FOUND (46) gives null; any other nonzero code throws.
        result = getpreviousentry(tableOfContentsEntryInst, handle);
        if(result == TOC_PREV_ENTRY_NOT_FOUND) {
            return null;
        } else if (result!=0) {
            throw new AndroidSDKException("Error getPreviousEntry Native call unsuccessful");
        }
        return tableOfContentsEntryInst;
    }
    
    
    public void dispose() {
        // Handle passed explicitly, then cleared so a later finalize does not delete it twice.
        deletetableofcontentsentry(handle);
        init();
    }
    
    protected void finalize() { 
        dispose(); 
    }

    private void init() {
        handle = 0;
    }
    
    private native int getlevel(long tocEntryHandle);
    private native int getlength(long tocEntryHandle);
    private native int getposition(long tocEntryHandle);
    private native String getnodeclass(long tocEntryHandle);
    private native String getlabel(long tocEntryHandle);
    private native String[] getauthors(long tocEntryHandle);
    private native String[] getdescription(long tocEntryHandle);
    private native String[] getimages(long tocEntryHandle);
    private native long getfirstchild(AndroidSDKTableOfContentsEntry tableOfContentsEntry, long tocEntryHandle);
    private native long getlastchild(AndroidSDKTableOfContentsEntry tableOfContentsEntry, long tocEntryHandle);
    private native AndroidSDKTableOfContentsEntry[] getchildren(long tocEntryHandle);
    private native long getparent(AndroidSDKTableOfContentsEntry tableOfContentsEntry, long tocEntryHandle);
    private native long getnextentry(AndroidSDKTableOfContentsEntry tableOfContentsEntry, long tocEntryHandle);
    private native long getpreviousentry(AndroidSDKTableOfContentsEntry tableOfContentsEntry, long tocEntryHandle);
    private native void loadResources(long[] resourceMetadata);
    private native void copyResources(AndroidSDKResource[] resources, long resourceHandle);
    private native void deleteResources(long resourceHandle);
    private native void deletetableofcontentsentry(long tocEntryHandle);
    
    /**
     * Native pointer to this TOC node; 0 means unset or disposed.
     */
    private long handle;
    private static final int RESOURCE_LIST_HANDLE_INDEX = 0;
    private static final int RESOURCE_LIST_COUNT_INDEX = 1;
}
