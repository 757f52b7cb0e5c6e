package com.dalvilix.hyphenation.engine;

import com.dalvilix.reader.engine.CharUtil;

/**
 * Default Hyphenation engine, registered for language ID 0, placing hyphenation points with simple suffix rules.
 */
public class DefaultHyphenationEngine implements HyphenationEngine
{

	public String getHyphenationMarker()
	{
		return "-";
	}

	public int[] getLanguageIds()
	{
		int[] en = new int[1];
		en[0] = 0;
		return en;
	}

	public HyphenatedWord hyphenate(String wordToHyphenate)
	{
		int j = 0;
		int leadingPunctuationLength = 0;
		boolean leadingPunctuation = false;
		boolean trailingPunctuation = false;
		// This counts leading characters of class 3; if any are found, one more suffix point is
		// protected below.
		j = skipCharClass(wordToHyphenate.toLowerCase(), (byte) 3, j);
		if (j != leadingPunctuationLength)
		{
			leadingPunctuationLength = j;
			leadingPunctuation = true;
		}
		// The return value is discarded, so this call has no effect.
		skipCharClass(wordToHyphenate.toLowerCase(), (byte) 4, leadingPunctuationLength);

		j = wordToHyphenate.length();

		// Trailing class 3 and then class 4 characters are trimmed off the end before suffix
		// stripping starts.
		int k = skipCharClassBackward(wordToHyphenate.toLowerCase(), (byte) 3, j);
		if (j != k)
		{
			j = k;
			trailingPunctuation = true;
		}
		k = skipCharClassBackward(wordToHyphenate.toLowerCase(), (byte) 4, j);
		j = k;
		// Points are recorded from iteration recordFrom on, so trailing characters of class 3 push
		// recording back one step.
		int recordFrom = (trailingPunctuation) ? 2 : 1;
		int protectCount = (leadingPunctuation) ? 2 : 1;
		int maxIteration = 3;
		// At least recordFrom + protectCount iterations must happen, or the word gets no points.
		if ((recordFrom + protectCount) > maxIteration) maxIteration = recordFrom + protectCount;
		int iteration = 1;

		// suffix points are collected on the source word; the result word only receives the retained ones
		HyphenatedWord sourceHyphenatedWord = new HyphenatedWord(wordToHyphenate);
		HyphenatedWord resultHyphenatedWord = new HyphenatedWord(wordToHyphenate);

		do
		{
			// points are only recorded once the iteration reaches recordFrom
			k = stripSuffix(sourceHyphenatedWord, j, (recordFrom <= iteration));
			// Stripping stops once no more suffix can be taken; words with too few steps return
			// with no points.
			if (j == k)
			{
				if (iteration < maxIteration) return resultHyphenatedWord;
				// The first protectCount - 1 recorded points, the lowest positions, are dropped.
				int nbtoProtect = protectCount - 1;
				int idxPHPoint = 0;
				int[] pts = sourceHyphenatedWord.getHyphenationPoints();
				for (int i = 0; i < resultHyphenatedWord.toString().length(); i++)
				{
					if (idxPHPoint < pts.length)
					{
						if ((pts[idxPHPoint] == (i + 1)))
						{
							if (nbtoProtect != 0) nbtoProtect--;
							else if (i >= 2)
							{
								// prefix must contains min two chars to be hyphen
								resultHyphenatedWord.addHyphenationPoint(i + 1);
							}
							idxPHPoint++;
						}
					}
				}
				return resultHyphenatedWord;
			}
			j = k;
			iteration++;
		}
		while (true);
	}

	/**
	 * Find how many character belong to a certain char class from a certain position in a String.
	 * 
	 * @param s
	 *            String where the character class will be evaluated.
	 * @param CharClass
	 *            CharClass that will be counted
	 * @param startPosition
	 *            position in the string where the evaluation will start
	 * @return position just after the last character of type CharClass
	 */
	private int skipCharClass(String s, byte CharClass, int startPosition)
	{
		int currentPosition = startPosition;

		if (s == null || s.length() <= 0) return startPosition;

		char[] charArray = s.toCharArray();

		while (currentPosition < charArray.length && CharUtil.charClass(charArray[currentPosition]) == CharClass)
			currentPosition++;
		return currentPosition;
	}

	/**
	 * Find how many character belong to a certain char class from a certain position in a String. The search is done in
	 * the backward direction.
	 * 
	 * @param s
	 *            String where the character class will be evaluated.
	 * @param CharClass
	 *            CharClass that will be counted
	 * @param startPosition
	 *            position in the string where the evaluation will start
	 * @return position just after the first character that does not belong to CharClass
	 */
	private int skipCharClassBackward(String s, byte CharClass, int startPosition)
	{
		int currentPosition = startPosition;

		if (s == null || s.length() <= 0) return startPosition;

		char[] charArray = s.toCharArray();

		if (currentPosition > 0)
		{
			// The loop stops at index 0 so it never reads charArray[-1].
			while (CharUtil.charClass(charArray[currentPosition - 1]) == CharClass)
			{
				currentPosition--;
				if (currentPosition == 0) break;
			}
		}
		return currentPosition;
	}

	/**
	 * English-specific suffix rules.
	 * 
	 * @param aWord
	 * @param startPosition
	 * @param addToWordToHyphenate
	 * @return pos where start subWord including suffix
	 */
	private int stripSuffix(HyphenatedWord aWord, int startPosition, boolean addToWordToHyphenate)
	{
		int currentPosition;
		// This steps back over trailing class 1 characters and then class 2 characters; without
		// class 2 characters there is no suffix step.
		int j = skipCharClassBackward(aWord.toString().toLowerCase(), (byte) 1, startPosition);
		int k = skipCharClassBackward(aWord.toString().toLowerCase(), (byte) 2, j);

		if (j == k) return startPosition;

		currentPosition = k;
		boolean found = false;
		if (currentPosition >= 2)
		{
			char char1 = aWord.toString().toLowerCase().charAt(currentPosition - 2);
			char char2 = aWord.toString().toLowerCase().charAt(currentPosition - 1);

			switch (char2)
			{
				case 'n':
					// The pair "gn" is treated as one unit; any other letter before 'n' moves back
					// by one.
					if (char1 == 'g') currentPosition -= 2;
					else
						currentPosition--;
					found = true;
					break;
				case 'r':
					switch (char1)
					{
						case 'b':
						case 'c':
						case 'd':
						case 'f':
						case 'g':
						case 'p':
						case 't':
						case 'v':
							currentPosition -= 2;
							break;
						default:
							currentPosition--;
							break;
					}
					found = true;
					break;
				case 'l':
					switch (char1)
					{
						case 'b':
						case 'c':
						case 'f':
						case 'g':
						case 'p':
							currentPosition -= 2;
							break;
						default:
							currentPosition--;
							break;
					}
					found = true;
					break;
			}
			// consonant groups ending in 'h'
			if (currentPosition >= 2)
			{
				char1 = aWord.toString().toLowerCase().charAt(currentPosition - 2);
				char2 = aWord.toString().toLowerCase().charAt(currentPosition - 1);
				if (char2 == 'h')
				{
					switch (char1)
					{
						case 's':
						case 't':
						case 'w':
						case 'p':
							currentPosition -= 2;
							break;
						case 'c':
							// "sch" moves back by 3 and "ch" by 2.
							if (currentPosition >= 3 && aWord.toString().toLowerCase().charAt(currentPosition - 3) == 's') currentPosition -= 3;
							else
								currentPosition -= 2;
							break;
						default:
							currentPosition--;
							break;
					}
					found = true;
				}
			}
		}

		// without a matched group, step back over one more character of class 1
		if (!found && (currentPosition > 0)) if (CharUtil.charClass(aWord.toString().toLowerCase().charAt(currentPosition - 1)) == 1) currentPosition--;

		// A point at 0 is not added.
		if (addToWordToHyphenate && currentPosition != 0)
		{
			aWord.addHyphenationPoint(currentPosition);
		}
		return currentPosition;
	}

}
