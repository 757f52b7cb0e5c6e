package com.dalvilix.hyphenation.engine;

/**
 * This interface define the method needed to hyphenate a word.
 */
public interface HyphenationEngine
{

	/**
	 * This method must return an HyphenatedWord object for the given word. It is the responsibility of the hyphenation
	 * engine to report correct hyphenation points based on that word.
	 * 
	 * @param wordToHyphenate
	 * @return an Instance of the HyphenatedWord.
	 */
	HyphenatedWord hyphenate(String wordToHyphenate);

	/**
	 * @return a string containing the marker to be used to point out to the user that the word is hyphenated
	 */
	String getHyphenationMarker();

	/**
	 * This method is used by the registry to mapp a HyphenationEngine to a language.
	 * 
	 * @return an array of integers containing the language ID for which the HyphenationEngine was created.
	 */
	int[] getLanguageIds();

}
