package com.amazon.ebook.androidsdk;

import java.util.ArrayList;

/**
 * Read-only view of book metadata backed by a native object; every getter reads through the
 * handle.
 */
class AndroidSDKBookMetadata
    implements BookMetadata {

    public AndroidSDKBookMetadata() { 
        init();
    }

    /**
     * @return the title of the book
     */
    public String getBookTitle() {
        return getbooktitle();
    }

    /**
     * @return the size of the book
     */
    public int getBookSize() {
        return getbooksize();
    }

    /**
     * @return a list of authors of the book.
     */
    public ArrayList getAuthors() {
        // The native array is copied into a fresh ArrayList, so callers may change the list
        // without touching native data.
        String[] authors = getbookauthors();
        ArrayList authorsCopy = new ArrayList();
        // If the native call returns null instead of an empty array, this loop throws
        // NullPointerException.
        for(int i=0; i<authors.length;i++) {
            authorsCopy.add(authors[i]);
        }
        return authorsCopy;
    }

    /**
     * @return the description of the book. can be null if the description is not specified.
     */
    public String getBookDescription() {
        return getbookdescription();
    }

    /**
     * @return the publication date of the book. return null if not specified
     */
    public String getBookPublicationDate() {
        return getbookpublicationdate();
    }

    /**
     * @return the rights statement of the book/content. returns null if rights are not specified
     */
    public String getBookRights() {
        return getbookrights();
    }

    /**
     * @return the ASIN of ebook (only applicable to amazon content) 
     */
    public String getASIN() {
        return getasin();
    }

    /**
     * @return cdeKey of ebook (only applicable to amazon content) 
     */
    public String getCdeKey() {
        return getcdekey();
    }

    /**
     * @return the cdeType of ebook (only applicable to amazon content) 
     */
    public String getCdeType() {
        return getcdetype();
    }

    /**
     * @return the publisher of ebook (only applicable to amazon content) 
     */
    public String getPublisher() {
        return getpublisher();
    }

    /**
     * @return the GUID of ebook (only applicable to amazon content) 
     */
    public String getGUID() {
        return getguid();
    }

    /**
     * @return the watermark of ebook (only applicable to amazon content) 
     */
    public String getWatermark() {
        return getwatermark();
    }

    /**
     * @return the clipping limit of ebook (only applicable to amazon content) 
     */
    public int getClippingLimit() {
        return getclippinglimit();
    }

    /**
     * @return the language of ebook (only applicable to amazon content) 
     */
    public int getContentLanguage() {
        return getcontentlanguage();
    }

    /**
     * @return the sampleStartLocation of ebook (only applicable to amazon content) 
     */
    public int getSampleStartLocation() {
        return getsamplestartlocation();
    }

    /**
     * @return the sampleEndLocation of ebook (only applicable to amazon content) 
     */
    public int getSampleEndLocation() {
        return getsampleendlocation();
    }

    /**
     * @return the version of ebook (only applicable to amazon content) 
     */
    public int getVersion() {
        return getversion();
    }

    /**
     * @return true if the book contains a sample content.
     * getSampleStartLocation and getSampleEndLocation can be used to retrieve the sample boundaries
     */
    public boolean isSample() {
        return issample();
    }

    /**
     * @return true if the book contains data that is protected by drm.
     */
    public boolean hasDRM() {
        return hasdrm();
    }

    /**
     * @return true if the book uses thompson scalable compression
     *
     */
    public boolean isTSC() {
        return istsc();
    }

    /**
     * @return true if mobi locations match the underlying MCF locations
     */
    public boolean isLocationsMatch() {
        return islocationsmatch();
    }

    /**
     * @return true if the MCF file contains serialized metadata for text-to-speech or false otherwise
     */
    public boolean isTTSMetadataPresent() {
        return isttsmetadatapresent();
    }

    /**
     * @return true if the text-to-speech is disabled/allowed for this book
     * The API is invalid if there is no TTS metadata section in the MCF file
     */
    public boolean isTTSAllowed() {
        return isttsallowed();
    }

    /**
     *  Returns true if the publisher has enforced a clipping limit on the MOBI file
     */
    public boolean isPublisherLimit() {
        return ispublisherlimit();
    }

    /**
     * @return the type of the book
     */
    public int getContentType() {
        return getcontenttype();
    }

    /**
     * @return true if the book contains a special feature
     */
    public boolean hasSpecialFeature(int specialFeatureKey) throws AndroidSDKException {
        return hasspecialfeature(specialFeatureKey);
    }

    public void dispose() {
        // Native delete first, then clear the handle so a second dispose or the finalizer does not
        // reuse it.
        deletebookmetadata();
        init();
    }
    
    /**
     * Frees the native metadata when the wrapper is collected without an explicit dispose.
     */
    protected void finalize() { 
        dispose(); 
    }

    private void init() {
        handle = 0;
    }

    private native void deletebookmetadata();
    private native int getbooksize();
    private native String getbooktitle();
    private native String[] getbookauthors();
    private native String getbookdescription();
    private native String getbookpublicationdate();
    private native String getbookrights();
    private native String getasin();
    private native String getcdekey();
    private native String getcdetype();
    private native String getpublisher();
    private native String getguid();
    private native String getwatermark();
    private native int getclippinglimit();
    private native int getcontentlanguage();
    private native int getsamplestartlocation();
    private native int getsampleendlocation();
    private native int getversion();
    private native boolean issample();
    private native boolean hasdrm();
    private native boolean istsc();
    private native boolean islocationsmatch();
    private native boolean isttsmetadatapresent();
    private native boolean isttsallowed();
    private native boolean ispublisherlimit();
    private native int getcontenttype();
    private native boolean hasspecialfeature(int specialFeatureKey);

    /**
     * Native pointer owned by this object; 0 means unset or already disposed.
     */
    private long handle;
}
