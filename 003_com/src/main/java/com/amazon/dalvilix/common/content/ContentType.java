/*
 * Defines a fixed set of content categories as constants of the nested Category type. Category's
 * constructor is private, so the constants here are its only instances, and two categories compare
 * and hash by their label text.
 */
package com.amazon.dalvilix.common.content;

/**
 * Type of content.
 */
public class ContentType {
    /**
     * Typed wrapper around a label string; toString gives the label back, for example "ebook" for
     * EBOOK.
     */
    public static class Category {
    	String label;
    	
        private Category( final String label ) {
        	this.label = label;
        }
        /**
         * Standard 31-based hash over the label, 0 for a null label, so equal labels always give
         * equal hashes.
         */
        @Override
    	public int hashCode() {
    		final int prime = 31;
    		int result = 1;
    		result = prime * result + ((label == null) ? 0 : label.hashCode());
    		return result;
    	}
        
        /**
         * Gives false for null or any other type through instanceof; otherwise equal when it is
         * the same instance or the labels match.
         */
        @Override
    	public boolean equals(Object obj) {
            return obj instanceof Category && ( this == obj || label.equals( ( (Category)obj).label ) );
        }
        
        @Override
    	public String toString() {
    		return label;
    	}
    }
    
    /**
     * Regular Kindle content
     */
    public static final Category EBOOK = new Category("ebook");
    public static final Category NEWSPAPER = new Category("newspaper");
    public static final Category MAGAZINE = new Category("magazine");
    public static final Category NOW_NOW = new Category("now_now");
    public static final Category FEED = new Category("feed");
    public static final Category MESSAGE = new Category("message");
    public static final Category DICTIONARY = new Category("dictionary");
    public static final Category GROUP = new Category("group");
    public static final Category DYNAMIC_APP = new Category("dynamicapp");
    public static final Category KCOLLECTION = new Category("kcollection");
    public static final Category AUDIBLE = new Category("audible");
    public static final Category AUDIO = new Category("audio");
    public static final Category APPLICATION = new Category("application");
    public static final Category APPCERT = new Category("appcert");
    public static final Category DEVICE_CAPABILITY_OVERRIDE = new Category("device_capability_override");
    
}
