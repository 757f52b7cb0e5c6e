/*
 * Defines a fixed vocabulary of book metadata keys as constant MetadataKey objects, each wrapping
 * the string name used for that field, plus a map that marks a subset of those keys. Keys compare
 * and hash by their string name, so they work as HashMap keys, and a presentKeys lookup matches
 * any key with the same name. The static block fills presentKeys after the constants above it are
 * created. It relies on Java running static initializers in textual order, so moving the block
 * above the fields would store nulls instead.
 */
package com.amazon.dalvilix.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains book metadata keys.
 */
public class BookMetadata {
	/**
	 * MetadataKey is semantically an enum of metadata keys, implemented as a class with a name.
	 */
	public static class MetadataKey {
		String name;

		/**
		 * Private, so code outside BookMetadata cannot create keys, and the usable keys are the
		 * constants declared below.
		 */
		private MetadataKey(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// With prime 31 and start 1 the hash is 31 + name.hashCode(), or 31 when name is null,
			// so equal names give equal hashes as equals requires.
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// The instanceof test comes first, so null or any other type returns false, including
			// a ContentType whose name is also "group".
			if (!(obj instanceof MetadataKey))
				return false;
			if (this == obj)
				return true;
			// Compared by name text, so any two keys with the same name are equal whether or not
			// they are the same object.
			return name.equals(((MetadataKey)obj).name);
		}
		
		@Override
		public String toString() {
		    // Returns the bare stored name, so concatenation or logging shows "atime" for
		    // accessTime rather than the field name.
		    return getName();
		}
	}

	public static final MetadataKey authors = new MetadataKey("authors");
	public static final MetadataKey displayFriendlyAuthors = new MetadataKey("displayFriendlyAuthors");
	public static final MetadataKey title = new MetadataKey("title");
	public static final MetadataKey sortTitle = new MetadataKey("sort_title");
	/**
	 * The stored name can differ from the field name: accessTime uses "atime" and isNew uses
	 * "new", so lookups by text must go through getName.
	 */
	public static final MetadataKey accessTime = new MetadataKey("atime");

	public static final MetadataKey asin = new MetadataKey("ASIN");
	public static final MetadataKey guid = new MetadataKey("GUID");
	public static final MetadataKey pageNumbersUpdateId = new MetadataKey("PAGE_NUMBERS_UPDATE_ID");
	public static final MetadataKey popularHighlightUpdateId = new MetadataKey("POPULAR_HIGHLIGHT_UPDATE_ID");
	
	public static final MetadataKey digitalWatermark = new MetadataKey("digital_watermark");
	
	public static final MetadataKey cdeKey = new MetadataKey("CDE_KEY");
	public static final MetadataKey cdeType = new MetadataKey("CDE_TYPE");

	public static final MetadataKey type = new MetadataKey("type");

	public static final MetadataKey lastReadPosition = new MetadataKey("last_read_position");
	
	public static final MetadataKey bookLength = new MetadataKey("book_length");

	/**
	 * Other Metadata
	 */
	
	public static final MetadataKey version = new MetadataKey("version");
	public static final MetadataKey displayVersion = new MetadataKey("display_version");
	public static final MetadataKey group = new MetadataKey("group");
	public static final MetadataKey publicationDate = new MetadataKey("publicationDate");
	public static final MetadataKey sample = new MetadataKey("sample");
	public static final MetadataKey isNew = new MetadataKey("new");
	public static final MetadataKey rental = new MetadataKey("rental");
	public static final MetadataKey borrowed = new MetadataKey("borrowed");
	public static final MetadataKey coverImage = new MetadataKey("cover_image");

	public static final MetadataKey publisher = new MetadataKey("publisher");
	public static final MetadataKey widgetText2 = new MetadataKey("widgetText2");
	public static final MetadataKey collections = new MetadataKey("collections");
	public static final MetadataKey categories = new MetadataKey("categories");

	public static final MetadataKey bookUserLength = new MetadataKey("book_user_length");
	public static final MetadataKey lastReadUserPosition = new MetadataKey("last_read_user_position");

	public static final MetadataKey narrator = new MetadataKey("narrator");
	public static final MetadataKey isMp3 = new MetadataKey("is_mp3");
	public static final MetadataKey pdfTitle = new MetadataKey("pdf_title");
	public static final MetadataKey audiblePublicationDate = new MetadataKey("audible_publication_date");
	public static final MetadataKey supportUrl = new MetadataKey("support_url");

	public static final MetadataKey diskUsage = new MetadataKey("disk_usage");
	public static final MetadataKey isDrm = new MetadataKey("is_drm");
	public static final MetadataKey updateAvailable = new MetadataKey("update_available");
	public static final MetadataKey updateInProgress = new MetadataKey("update_in_progress");

	/**
	 * A set of keys, stored as map keys with null values
	 */
	public static final Map presentKeys = new HashMap();
	static {
		// Fourteen keys are marked here. Every value is null, so membership must be tested with
		// containsKey, because get returns null for marked and unmarked keys alike.
		presentKeys.put(authors, null);
		presentKeys.put(title, null);
		presentKeys.put(sortTitle, null);
		presentKeys.put(publicationDate, null);
		presentKeys.put(type, null);
		presentKeys.put(accessTime, null);
		presentKeys.put(group, null);
		presentKeys.put(sample, null);
		presentKeys.put(widgetText2, null);
		presentKeys.put(lastReadPosition, null);
		presentKeys.put(bookLength, null);
		presentKeys.put(collections, null);
		presentKeys.put(bookUserLength, null);
		presentKeys.put(lastReadUserPosition, null);
	}
}
