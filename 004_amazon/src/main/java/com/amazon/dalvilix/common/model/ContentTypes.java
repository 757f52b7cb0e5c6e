/*
 * Defines a fixed set of content types as constant ContentType objects, each wrapping the string
 * name of that type. Types compare and hash by name and print as their bare name, following the
 * same pattern as the metadata keys.
 */
package com.amazon.dalvilix.common.model;

/**
 * Content type definitions
 */
public class ContentTypes {
	/**
	 * Content types: class used as an enum
	 */
	public static class ContentType {
		/**
		 * name
		 */
		String name;

		/**
		 * @param name of content type
		 */
		private ContentType(String name) {
			this.name = name;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Yields 31 + name.hashCode(), which matches equals, so types with equal names hash
			// alike in hash-based collections.
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Non-ContentType arguments return false, including null and a BookMetadata key named
			// "group".
			if (!(obj instanceof ContentType))
				return false;
			if (this == obj)
				return true;
			return name.equals(((ContentType)obj).name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Content type enum equivalent
	 */
	public static final ContentType ebook = new ContentType("ebook");
	/**
	 * Stored names are lowercase and may use underscores, as in "now_now" for nowNow, so compare
	 * by the stored name rather than the field name.
	 */
	public static final ContentType newspaper = new ContentType("newspaper");
	public static final ContentType magazine = new ContentType("magazine");
	public static final ContentType nowNow = new ContentType("now_now");
	public static final ContentType feed = new ContentType("feed");
	public static final ContentType message = new ContentType("message");
	public static final ContentType dictionary = new ContentType("dictionary");
	public static final ContentType group = new ContentType("group");
	public static final ContentType dynamicApp = new ContentType("dynamicapp");
	public static final ContentType kcollection = new ContentType("kcollection");
	public static final ContentType audible = new ContentType("audible");
	public static final ContentType audio = new ContentType("audio");
	public static final ContentType application = new ContentType("application");
	public static final ContentType appcert = new ContentType("appcert");
	public static final ContentType deviceCapabilityOverride = new ContentType("device_capability_override");
}
