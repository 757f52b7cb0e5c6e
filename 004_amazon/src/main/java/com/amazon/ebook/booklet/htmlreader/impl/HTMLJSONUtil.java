package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Lookup helpers over json-simple objects. Absent keys yield null; values of the wrong type throw
 * ClassCastException from the casts.
 */
public class HTMLJSONUtil {
	private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLJSONUtil");


		/**
		 * Returns a value of key in the argument json object
		 * can return null
		 */
		public static String getStringValue(JSONObject _obj, String _label) {
			if (_obj.containsKey(_label)) {
				return (String) _obj.get(_label);
			} else {
				return null;
			}
		}

		/**
		 * Returns a value of key in the JSON object
		 * can return null
		 */

		public static Integer getIntValue(JSONObject _obj, String _label) {
			if (_obj.containsKey(_label)) {
				
					return convertIntValue(_obj.get(_label));

			} else {
				return null;
			}
		}

		/**
		 * Returns a value of key in the JSON object, null
		 * if does not exists or cannot be parsed
		 */

		public static Boolean getBoolValue(JSONObject _obj, String _label) {
			Integer value = getIntValue(_obj, _label);
			// Booleans are encoded as integers. Only 1 is true, so 2 or -1 read as false.
			if (value == null) {
				return null;
			}
			return value.intValue() == 1;
		}

		

		

		/**
		 * Return a JSON Object from a JSON object null if not found
		 */
		public static JSONObject getJSONObjectValue(JSONObject _obj,
				String _label) {
			if (_obj.containsKey(_label)) {
				Object object = _obj.get(_label);
				if (object == null)
					return null;
				else
					return (JSONObject) object;
			} else {
				return null;
			}
		}

		/**
		 * Return a JSON object array contained in an JSON Object. return null if
		 * not found.
		 */
		public static JSONArray getJSONArrayValue(JSONObject _obj, String _label) {
			// A present key with a JSON null value is handled like an absent key.
			if (_obj.containsKey(_label)) {
				Object object = _obj.get(_label);
				if (object == null)
					return null;
				else
					return (JSONArray) object;
			} else {
				return null;
			}
		}

		/**
		 * Parses the value as an integer; returns null if it cannot be parsed.
		 */

		private static Integer convertIntValue(Object _value) {
			Integer result = null;
			if (_value != null) {
				try {
					// Parsing goes through toString, so a JSON string such as "12" is accepted as
					// 12. A fractional value such as 1.5 fails and gives null.
					result = new Integer(Integer.parseInt(_value.toString()));
				} catch (Exception _ex) {
					LOG.error("Error while reading JSON integer entry", _ex);
				}
			}
			return result;
		}


	}
