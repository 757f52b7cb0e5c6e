package com.dalvilix.hyphenation.engine;

import com.dalvilix.common.util.logging.Log;
import java.util.Hashtable;

/**
 * This class is used as a Registry for all available HyphenationEngine . It is based on a singleton pattern.
 * 
 */
public class HyphenationEngineRegistry
{

	Hashtable engines = new Hashtable();

	HyphenationEngine defaultEngine = null;

	/**
	 * The lazy singleton is not synchronized; concurrent first calls can create two instances.
	 */
	private static HyphenationEngineRegistry instance = null;

	private HyphenationEngineRegistry()
	{
		// Load the defaultHyphenation engine
		this.defaultEngine = new DefaultHyphenationEngine();
	}

	/**
	 * This method is used to access the instance of this Registry. It creates a new instance if it doesn't exists
	 * 
	 * @return the instance of the HyphenationRegistry
	 */
	public static HyphenationEngineRegistry getInstance()
	{
		// The first call builds the registry and its default engine.
		if (instance == null)
			instance = new HyphenationEngineRegistry();
		return instance;
	}

	/**
	 * This method is used to add an HyphenationEngine to the registry. It is mapped to the given languageID only if
	 * that ID is among the ones returned by the "getLanguageIds()" method of the HyphenationEngine.
	 * 
	 * @param languageID
	 *            the language for which the engine is added
	 * @param engine
	 *            the HyphenationEngine to add to the registry.
	 * @return true if the engine is added , false if not.
	 */
	public boolean addEngine(int languageID, HyphenationEngine engine)
	{
		boolean hasAdded = false;
		if (engine != null)
		{

			int[] languageRegistered = engine.getLanguageIds();
			if (languageRegistered != null)
			{
				// The engine goes in only under IDs it reports itself, so a caller cannot map it
				// to a language it does not declare.
				for (int i = 0; i < languageRegistered.length; i++)
				{
					if (languageID == languageRegistered[i])
					{
						Log.log(2, "Adding user defined engine for the following language " + languageRegistered[i]);
						// The engine will be mapped to the languageID only if
						// the languageID known by the
						// engine is equal to the given languageID
						this.engines.put(new Integer(languageRegistered[i]), engine);
						hasAdded = true;
					}
				}
			}
			else
			{
				Log.log(8, "The hyphenation engine to add is wrong. It returns null for the languagesID");

			}
		}
		else
		{
			Log.log(8, "Trying to add NULL hyphenation engine");
		}

		// This message is logged on every failure, including the null-engine and null-ID cases.
		if (!hasAdded) Log.log(8, "The hyphenation engine to add is wrong. The LanguagesID returned isn't equalt to the given languageID");

		return hasAdded;
	}

	/**
	 * Forgets every engine added; the default engine stays.
	 */
	public void clear()
	{
		this.engines.clear();
	}

	/**
	 * This method retrieves the HyphenationEngine instance to use in order to find the hyphenation points of a word. It
	 * will return the first matching HyphenationEngine.
	 * 
	 * @param languageID
	 *            the ID of the language for which the engine is retrieved.
	 * @return the HyphenationEngine that was mapped for the given language, else the one mapped for language ID 0,
	 *         else the default engine if it supports the language or language ID 0, else null
	 */
	public HyphenationEngine getEngine(int languageID)
	{
		Log.log(2, "Looking for an hyphenationEngine for the following language ID :" + languageID);
		HyphenationEngine languageEngine = (HyphenationEngine) this.engines.get(new Integer(languageID));
		HyphenationEngine fallback = null;
		HyphenationEngine result = null;

		// Lookup order: an engine for the exact ID, then one registered under ID 0, then the
		// default engine if it lists the ID, then the default engine if it lists 0.
		if (languageEngine == null)
		{
			// The languageID is not registered by an HyphenationEngine in this
			// case , the defaut-hyphenation will be used
			result = (HyphenationEngine) this.engines.get(new Integer(0));
			if (result == null)
			{
				// Search appropriate SDK core engine:
				Log.log(2, "No User Hyphenation engine found for language ID :" + languageID);
				int i;
				// Each call to getLanguageIds() builds a new array here, once per test.
				for (i = 0; i < this.defaultEngine.getLanguageIds().length; i++)
				{
					if (this.defaultEngine.getLanguageIds()[i] == languageID)
					{
						result = this.defaultEngine;
						Log.log(2, "SDK core default hyphenation engine found for language ID :" + languageID);
						break;
					}
					else if (this.defaultEngine.getLanguageIds()[i] == 0)
					{
						fallback = this.defaultEngine;
					}
				}
			}
			else
			{
				Log.log(2, "User Hyphenation engine found default languageID");

			}
			if (result == null)
			{
				// use default ID
				Log.log(2, "SDK core default hyphenation engine found default language ID will be used");
				// fallback is set only if the default engine lists ID 0, otherwise the result
				// stays null.
				result = fallback;
			}

		}
		else
		{
			Log.log(2, "User Hyphenation engine found for language ID " + languageID);
			result = languageEngine;
		}

		return result;
	}

}
