package com.dalvilix.hyphenation.engine;

import com.dalvilix.common.util.logging.Log;
import java.util.Vector;

/**
 * Represents a word along with its hyphenation points.
 */
public class HyphenatedWord
{
	// Vector of ints representing each hyphenation point
	private Vector points = new Vector();

	private final String word;

	/**
	 * Creates a new instance of a hyphenated word.
	 * 
	 * @param newWord
	 *            The word that need to be hyphenated.
	 */
	public HyphenatedWord(String newWord)
	{
		// The word indice start at 0 and should never go above word.length() -
		// 1
		if (newWord != null)
		{
			word = newWord;
			Log.log(2, "An hyphenation word with:'" + newWord + "' was created");
		}
		else
		{
			word = "";
			Log.log(8, "The word used to create hyphenation is NULL");
		}
	}

	/**
	 * Adds the provided (Int)position to the Vector of positions.
	 * 
	 * @param position
	 */
	public void addHyphenationPoint(int position)
	{
		// Invalid position are not added
		if ((position > 0) && (position < word.length()))
		{
			int i = 0;
			for (; i < points.size(); i++)
			{
				// Order the hyphenation points
				int point = ((Integer) points.elementAt(i)).intValue();
				if (point == position)
				{
					Log.log(8, "The hyphenation point " + position + " already exists for word '" + word + "'");
					return;
				}
				else if (point > position) break;
			}
			// Inserting at the first larger element keeps the Vector sorted.
			points.insertElementAt(new Integer(position), i);
			Log.log(2, "Hyphenation point " + position + " for word '" + word + "' was added");
		}
		else
			Log.log(8, "The hyphenation point added " + position + " is out of range of the word '" + word + "'");
		return;
	}

	/**
	 * @return an array representing each hyphenation position for the word.
	 */
	public int[] getHyphenationPoints()
	{
		// This returns a new array each call; changing it does not touch the stored points.
		int[] result = new int[points.size()];

		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) points.elementAt(i)).intValue();
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return word;
	}
}
