/*
 * Holds two hashtables, one directly and one inside a nested Store instance.
 */
package com.zalratec.core;

import java.util.Hashtable;

public class ElementCache {

	public static class Store {
		private Hashtable entries = new Hashtable();
		private Store () {}
	}
	
	private Hashtable cache = new Hashtable();
	public Store store = new Store();
}
