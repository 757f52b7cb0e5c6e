/*
 * Keeps a stack of open markup elements, each with its id and attributes, packed into a flat int
 * array alongside a stack of attribute strings, and converts it to and from a byte record. addTag
 * pushes tags and closeTag, popToLevel and popTag remove them from the top, using the header copy
 * that ends every tag to find the top tag's length from the last word. lastTagId makes tag ids
 * strictly increase: addTag drops any id not above it and every pop resets it. Readers walk the
 * array header by header from the bottom. concatenate and setEndInformations rebuild the stack by
 * popping and re-adding tags.
 */
package com.dalvilix.search;

import com.dalvilix.layout.LinkElement;
import com.dalvilix.mobi.ByteReader;
import com.dalvilix.reader.content.search.style.StyleState;
import com.dalvilix.common.util.logging.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

public class TagAndAttributeStack {
  // Each tag is stored as a header word, its tag id, its attribute words and a closing header word.
  private int[] data;
  /**
   * Number of used ints in data, not the number of tags; data may be longer after ensureCapacity
   * grows it.
   */
  private int size;
  /**
   * Number of tags on the stack; every walk over data uses it to know how many headers to step
   * through.
   */
  private int tagCount;
  /**
   * String attribute values in push order; the strings of the top tag are always the topmost
   * entries, so popTag can drop them by count alone.
   */
  private StringStack strings;
  /**
   * Id of the most recent accepted tag; addTag ignores any tag whose id is not greater, and
   * closeTag and popToLevel lower it again.
   */
  private int lastTagId;

  public TagAndAttributeStack() {
    data = new int[16];
    size = 0;
    tagCount = 0;
    lastTagId = -1;
    this.strings = new StringStack();
  }

  public TagAndAttributeStack(TagAndAttributeStack copy) {
    Log.logIf(8, copy == null, "Wrong call to TagAndAttributeStack constructor");

    // The copy gets an array sized exactly to the used words, so the next addTag goes through
    // ensureCapacity to grow it.
    size = copy.size;
    data = new int[size];

    for (int i = 0; i < size; i++) {
      data[i] = copy.data[i];
    }

    tagCount = copy.tagCount;
    lastTagId = copy.lastTagId;
    strings = new StringStack(copy.strings);
  }

  /**
   * Parses the layout written by writeTo: tag word count, tag words, string count, text byte size,
   * encoding marker, UTF-16 text bytes padded to a multiple of four, then one char length per
   * string.
   */
  public TagAndAttributeStack(byte[] textRecord) throws Exception {
    ByteReader br = new ByteReader(textRecord, true);

    int tagListSize = br.readInt();

    // Each tag word needs four bytes after the leading count, which bounds the count before the
    // array is allocated.
    if (tagListSize < 0 || tagListSize > (textRecord.length - 4) / 4) {
      throw new Exception("wrong tag list size");
    }

    data = new int[tagListSize];
    size = tagListSize;
    tagCount = 0;

    this.strings = new StringStack();
    int tmpNroWord = 0;

    for (int i = 0; i < tagListSize; i++) {
      data[i] = br.readInt();

      // Whenever the previous tag's words are used up, the current word is a header, so its word
      // count says how many words this tag spans and the tag is counted.
      if (tmpNroWord <= 0) {
        tmpNroWord = getWordCount(data[i]);
        tagCount++;
      }

      tmpNroWord--;
    }

    Log.logIf(8, tmpNroWord != 0, "pb");

    int strSize = br.readInt();
    int textSize = br.readInt();
    int encodingType = br.readInt();

    if (encodingType != 65002) {
      throw new Exception("wrong encoding");
    }

    if (textSize < 0 || textSize > textRecord.length) {
      throw new Exception("wrong text size");
    }

    byte[] bStrings = br.readBytes(textSize);
    // Text is padded to a four-byte boundary: 6 bytes gives 2 padding bytes, while 8 bytes gives
    // 4, which is reset to 0.
    int paddedSize = 4 - textSize % 4;

    if (paddedSize >= 4) {
      paddedSize = 0;
    }

    br.skip(paddedSize);
    int currStringOffset = 0;

    for (int i = 0; i < strSize; i++) {
      int currStrLen = br.readInt();
      String tmpString = null;

      // A length that runs past the text bytes yields an empty string, but the offset still
      // advances so later strings keep their positions.
      if (currStringOffset + (currStrLen << 1) <= bStrings.length) {
        tmpString = CharTypes.decodeString(bStrings, currStringOffset, 2 * currStrLen);
      } else {
        tmpString = "";
      }

      this.strings.push(new TextBuffer(tmpString));
      currStringOffset += 2 * currStrLen;
    }

    // With an empty tag list nothing is refreshed, so lastTagId keeps the field default 0 rather
    // than -1.
    refreshLastTagId();
  }

  public void refreshLastTagId() {
    if (size > 0) {
      int nroWord = getWordCount(data[size - 1]);
      // The top tag's closing header gives its word count, which locates its id word. With nroWord
      // 3 and size 3, this reads data[1].
      lastTagId = data[size - nroWord + 1];
    }
  }

  private void ensureCapacity(int xtra) {
    if (size + xtra > data.length) {
      // Growing to twice the length plus the request keeps the array big enough for this request
      // even when data has length 0.
      int[] newData = new int[2 * data.length + xtra];
      for (int i = 0; i < data.length; i++)
        newData[i] = data[i];
      data = newData;
    }
  }

  // Header word: low 16 bits element index, bits 16-23 word count, bits 24-31 string count.
  private static int packTagHeader(short automatonIndex, int nroWord, int nroStr) {
    Log.logIf(8, nroWord > 127 || nroStr > 127, "too big");
    return automatonIndex | (nroWord << 16) | (nroStr << 24);
  }

  private static short getElementNameIndex(int info) {
    return (short) (info & 0xFFFF);
  }

  private static int getWordCount(int info) {
    return (info >> 16) & 0xFF;
  }

  private static int getStringCount(int info) {
    return info >>> 24;
  }

  private static short getAttributeNameIndex(int attrInfo) {
    return (short) (attrInfo & 0xFFFF);
  }

  private static int getStringRef(int attrInfo) {
    return attrInfo >>> 16;
  }

  private static int packNameOnly(short automatonIndex) {
    return packAttributeRef(automatonIndex, 65535);
  }

  private static int packAttributeRef(short automatonIndex, int strIndex) {
    Log.logIf(8, strIndex > 65535, "strIndex too big");
    return automatonIndex | (strIndex << 16);
  }

  /**
   * Appends one tag and consumes attrs, popping each attribute after it is stored. A tag id not
   * above lastTagId is logged and ignored without touching the stack.
   */
  public void addTag(short automatonIndex, StyleStack attrs, int tagId) {
    if (tagId <= lastTagId) {
      Log.log(2, "add Tag ignored" + automatonIndex + ";" + tagId);
      return;
    }

    lastTagId = tagId;
    int nroOfAttr = attrs == null ? 0 : attrs.size();
    ensureCapacity(3 + 2 * nroOfAttr);

    tagCount++;
    int nroStr = 0;
    int nroWord = 3;
    // Remembers where the opening header goes so it can be rewritten with the final word and
    // string counts once all attributes are stored.
    int posNroWord = size;

    data[size++] = packTagHeader(automatonIndex, 2, 0);
    data[size++] = tagId;

    for (int j = nroOfAttr - 1; j >= 0; j--) {
      short currAttrName = attrs.currentAttr();

      // A string attribute takes one word holding its name and the index of its value in strings,
      // and adds to both word and string counts.
      if (CharTables.isSpecialChar(currAttrName)) {
        strings.push(attrs.currentValue());
        data[size++] = packAttributeRef(currAttrName, strings.size() - 1);

        nroWord++;
        nroStr++;
      } else {
        int currAttrValue = attrs.currentIntValue();

        // An integer attribute with value -1 is not stored at all.
        if (currAttrValue == -1) {
          ;
        } else {
          short newAttrName = currAttrName;
          int newAttrValue = currAttrValue;

          // For attribute 51 some values are recoded into small numbers and some move to attribute
          // 91. Any other value, including 21, is logged and kept unchanged.
          switch (currAttrName) {
            case 51:
              switch (currAttrValue) {
                case 23:
                  newAttrValue = 0;
                  newAttrName = 91;

                  break;
                case 17:
                  newAttrValue = 1;

                  break;
                case 19:
                  newAttrValue = 2;

                  break;
                case 18:
                  newAttrValue = 3;

                  break;
                case 20:
                  newAttrValue = 4;

                  break;
                case 24:
                  newAttrValue = 1;
                  newAttrName = 91;

                  break;
                case 25:
                  newAttrValue = 2;
                  newAttrName = 91;

                  break;
                case 26:
                  newAttrValue = 3;
                  newAttrName = 91;

                  break;
                case 27:
                  newAttrValue = 9;
                  newAttrName = 91;

                  break;
                case 28:
                  newAttrValue = 10;
                  newAttrName = 91;

                  break;
                case 29:
                  newAttrValue = 4;
                  newAttrName = 91;

                  break;
                case 22:
                  newAttrValue = 5;

                  break;
                case 21:
                default:
                  Log.logIf(8, true, "ERROR");
              }

              break;
            default:
          }

          // Integer attributes take two words; the name word carries 65535 in its upper half,
          // which readers use to tell it from a string reference.
          data[size++] = packNameOnly(newAttrName);
          data[size++] = newAttrValue;

          nroWord += 2;
        }
      }

      if (attrs.size() > 0) {
        attrs.pop();
      }
    }

    // Both headers carry the same counts, so the tag can be measured from either end. One string
    // attribute plus one integer attribute gives nroWord 6 and nroStr 1.
    data[size++] = packTagHeader(automatonIndex, nroWord, nroStr);
    data[posNroWord] = packTagHeader(automatonIndex, nroWord, nroStr);
  }

  /**
   * Pops the top tag for a close event. Ids below lastTagId are ignored, as is an equal id when
   * the top element differs. Afterwards lastTagId is one below the closed id.
   */
  public void closeTag(short automatonIndex, int tagId) {
    if (tagId < lastTagId || (tagId == lastTagId && getElementNameIndex(peekTopWord()) != automatonIndex)) {
      return;
    }

    lastTagId = tagId - 1;

    // Closing element 1 on an empty stack does nothing more.
    if (automatonIndex == 1 && size == 0) {
      return;
    }

    Log.logIf(4, getElementNameIndex(peekTopWord()) != automatonIndex, "Close Tag Error");

    // When element 2 is the only tag and the close is for another element, that tag is kept; any
    // other mismatch still pops the top tag.
    if (getElementNameIndex(peekTopWord()) != automatonIndex
        && getElementNameIndex(peekTopWord()) == 2 && tagCount == 1) {
      return;
    }

    popTag();
  }

  /**
   * Keeps the tags at depths 0 to level and sets lastTagId to the id at level. If level is beyond
   * the stack, lastTagId becomes -1 and nothing is popped.
   */
  public void popToLevel(int level) {
    this.lastTagId = getTagId(level);
    if (this.lastTagId > -1) {
      while (tagCount > level + 1) {
        popTag();
      }
    }
  }

  /**
   * Uses the top closing header to remove exactly this tag's words and its strings.
   */
  private void popTag() {
    int rawTopCounts = peekTopWord();
    shrinkWords(getWordCount(rawTopCounts));
    tagCount--;
    strings.dropTop(getStringCount(rawTopCounts));
  }

  private void shrinkWords(int xtra) {
    size -= xtra;
    Log.logIf(8, size < 0, "Error");
  }

  private int peekTopWord() {
    // An empty stack yields 0, which reads as element index 0 with no words.
    return size > 0 ? data[size - 1] : 0;
  }

  public int getDepth() {
    return tagCount;
  }

  /**
   * Returns the element index at the given depth by jumping from header to header, or -1 when
   * depth is not below tagCount.
   */
  public int getTagName(int depth) {
    int currentTagCount = 0;
    int index = 0;

    for (int currDepth = 0; currDepth < tagCount; currDepth++) {
      short currAutIndex = getElementNameIndex(data[index]);

      if (currDepth == depth) {
        return currAutIndex;
      }

      int nroWord = getWordCount(data[index]);
      index += nroWord;
    }

    return -1;
  }

  public int getTagId(int depth) {
    int index = 0;

    for (int currDepth = 0; currDepth < tagCount; currDepth++) {
      int nroWord = getWordCount(data[index]);

      if (currDepth == depth) {
        // The id always sits in the word right after the opening header.
        return data[index + 1];
      }

      index += nroWord;
    }

    return -1;
  }

  /**
   * Decodes the attributes of the tag at depth into a new stack, or returns null if no such tag
   * exists. Earlier tags are decoded too because the walk must step through their words.
   */
  public StyleStack getAttributes(int depth) {
    StyleStack attrStack = new StyleStack();

    int index = 0;
    int currStrIndex = 0;
    short currAutIndex = 0;
    int currTagCount = 0;
    int currIndex = 0;

    for (int k = 0; k < tagCount; k++) {
      attrStack.removeAllElements();
      int nroWord = getWordCount(data[index]);
      int nroStr = getStringCount(data[index]);
      index++;

      // Each attribute uses two counted units: a string one has one word and one string, an
      // integer one has two words. Six words and one string give (6+1-3)>>1 = 2 attributes.
      int curAttr = nroWord + nroStr - 3 >> 1;

      for (int currAttIndex = 0; currAttIndex < curAttr; currAttIndex++) {
        index++;
        short autIndex = getAttributeNameIndex(data[index]);

        // Names outside the range are skipped, including the value word of an integer attribute.
        if (!CharTables.isInRange(autIndex)) {
          if (getStringRef(data[index]) == 65535) {
            index++;
          }
        } else if (CharTables.isSpecialChar(autIndex)) {
          attrStack.pushAttr(autIndex);
          currStrIndex = getStringRef(data[index]);
          Log.logIf(8, currStrIndex >= 65535, "THIS IS A DECODED ATTRIBUTE NOT A STR");
          attrStack.currentValue().assign((TextBuffer) strings.elementAt(currStrIndex));
        } else {
          index++;

          // Reverses the recoding made by addTag for attribute 51, so a stored 2 comes back as 19.
          // Values moved to attribute 91 come back under that name unchanged.
          if (getAttributeNameIndex(data[index - 1]) == 51) {
            short attrVal = 0;

            switch (data[index] & 0xFFFF) {
              case 2:
                attrVal = 19;
                break;
              case 3:
                attrVal = 18;
                break;
              case 4:
                attrVal = 20;
                break;
              case 1:
                attrVal = 17;
                break;
              case 5:
                attrVal = 22;
                break;
              default:
                Log.log(8, "wrong attribute for the tag REA_ALIGN");
                attrVal = (short) (data[index] & 0xFFFF);
            }

            attrStack.pushIntAttr(autIndex, attrVal);
          } else {
            attrStack.pushIntAttr(autIndex, data[index]);
          }
        }
      }

      // Steps past the last attribute word to the closing header, then onto the next tag's opening
      // header.
      index++;
      index++;

      if (k == depth) {
        return attrStack;
      }
    }

    return null;
  }

  /**
   * Fills currBuild with element indices and attributes with style states, one per tag on top of a
   * base entry. Each state copies the previous one and applies its tag, so each entry holds the
   * combined style of all enclosing tags.
   */
  public void buildTags(ShortStack currBuild, com.dalvilix.reader.content.search.style.StyleStack attributes, StyleState state, LinkElement[] linkElements) {
    StyleStack attrStack = new StyleStack();
    int index = 0;
    int currStrIndex = 0;
    short currAutIndex = 0;
    int currTagCount = 0;
    currBuild.removeAllElements();
    attributes.removeAllElements();
    // The base entry is element 1 with a copy of state, so both output stacks end with tagCount +
    // 1 entries.
    currBuild.pushShort((short) 1);
    attributes.push(new StyleState(state));
    currTagCount = 0;

    for (int k = 0; k < tagCount; k++) {
      StyleState currStyle = new StyleState((StyleState) attributes.peek());
      attrStack.removeAllElements();
      currAutIndex = getElementNameIndex(data[index]);
      int nroWord = getWordCount(data[index]);
      int nroStr = getStringCount(data[index]);
      index++;

      int curAttr = nroWord + nroStr - 3 >> 1;

      for (int currAttIndex = 0; currAttIndex < curAttr; currAttIndex++) {
        index++;
        short autIndex = getAttributeNameIndex(data[index]);

        if (!CharTables.isInRange(autIndex)) {
          if (getStringRef(data[index]) == 65535) {
            index++;
          }
        } else if (CharTables.isSpecialChar(autIndex)) {
          attrStack.pushAttr(autIndex);
          currStrIndex = getStringRef(data[index]);
          Log.logIf(8, currStrIndex >= 65535, "THIS IS A DECODED ATTRIBUTE NOT A STR");
          attrStack.currentValue().assign((TextBuffer) strings.elementAt(currStrIndex));
        } else {
          index++;

          if (getAttributeNameIndex(data[index - 1]) == 51) {
            short attrVal = 0;

            switch (data[index] & 0xFFFF) {
              case 2:
                attrVal = 19;
                break;
              case 3:
                attrVal = 18;
                break;
              case 4:
                attrVal = 20;
                break;
              case 1:
                attrVal = 17;
                break;
              case 5:
                attrVal = 22;
                break;
              default:
                Log.log(8, "wrong attribute for the tag REA_ALIGN");
                attrVal = (short) (data[index] & 0xFFFF);
            }

            attrStack.pushIntAttr(autIndex, attrVal);
          } else {
            attrStack.pushIntAttr(autIndex, data[index]);
          }
        }
      }

      index++;
      index++;

      currStyle.applyTag(currAutIndex, attrStack);

      // For element 48 a link is read from the decoded attributes. When reading succeeds, font
      // flags are applied and the link goes into slot 0, where a later link tag replaces an
      // earlier one.
      if (currAutIndex == 48) {
        LinkElement linkElement = new LinkElement(0);

        if (linkElement.readFrom(attrStack)) {
          currStyle.applyFontFlags();
          linkElements[0] = linkElement;
        }
      }

      currBuild.pushShort(currAutIndex);
      attributes.push(currStyle);
    }
  }

  public int getLastTagId() {
    return lastTagId;
  }

  /**
   * Must agree with writeTo byte for byte. Three tag words and one 3-char string give 4 + 12 + 12
   * + 6 + 2 + 4 = 40.
   */
  public int getEncodedSize() {
    // Text size counts two bytes per character, matching the 2 * length span the byte constructor
    // decodes.
    int textSize = strings.byteLength();

    int paddedSize = 4 - textSize % 4;
    if (paddedSize >= 4) {
      paddedSize = 0;
    }

    int strSize = strings.size();

    return 4 + 4 * size + 12 + textSize + paddedSize + 4 * strSize;
  }

  public void writeTo(OutputStream os) throws IOException {
    int textSize = strings.byteLength();

    int paddedSize = 4 - textSize % 4;
    if (paddedSize >= 4) {
      paddedSize = 0;
    }

    int strSize = strings.size();

    DataOutputStream out = new DataOutputStream(os);

    out.writeInt(size);

    for (int i = 0; i < size; i++) {
      out.writeInt(data[i]);
    }

    out.writeInt(strSize);
    out.writeInt(textSize);
    out.writeInt(65002);

    // All string bytes come before the list of lengths, as the byte constructor reads them.
    for (int i = 0; i < strSize; i++) {
      ((TextBuffer) strings.elementAt(i)).writeTo(out);
    }

    for (int i = 0; i < paddedSize; i++) {
      out.writeByte(0);
    }

    for (int i = 0; i < strSize; i++) {
      out.writeInt(((TextBuffer) strings.elementAt(i)).getLength());
    }
  }

  /**
   * Appends tagStack onto this stack. It first finds the first tag here whose id is at least
   * tagStack's first id and pops back to just below it. Ids [1,4,7] with first id 5 match at depth
   * 2 and keep [1,4] with lastTagId 4, so the new tags are all accepted.
   */
  public void concatenate(TagAndAttributeStack tagStack) {
    Log.trace("TABLE_FEATURE", "[concatTagAndAttributeStack] Concatenation of two TagStack.");
    Log.trace("TABLE_FEATURE", "[concatTagAndAttributeStack] Current TagStack: " + toString());
    Log.trace("TABLE_FEATURE", "[concatTagAndAttributeStack] New TagStack: " + tagStack.toString());

    if (tagStack.getDepth() > 0) {
      int currentTagId;
      boolean find = false;
      int i = 0;
      int firstTagId = tagStack.getTagId(0);
      while (i < getDepth() && !find) {
        currentTagId = getTagId(i);
        if (currentTagId >= firstTagId) {
          find = true;
          Log.trace("TABLE_FEATURE",
                  "[concatTagAndAttributeStack] Current TagStack restored to the index:" + (i - 1));
          // A match at depth 0 keeps tag 0 and its id, so an incoming tag with an id equal to it
          // is then ignored by addTag.
          if (i - 1 < 0) {
            Log.trace("TABLE_FEATURE",
                    "[concatTagAndAttributeStack] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
            Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
            popToLevel(0);
          } else {
            popToLevel(i - 1);
          }
        }
        i++;
      }

      // If no tag matched, nothing was popped, and only incoming tags with ids above lastTagId are
      // added.
      for (i = 0; i < tagStack.getDepth(); i++) {
        addTag((short) tagStack.getTagName(i), tagStack.getAttributes(i), tagStack.getTagId(i));
      }
    }

    Log.trace("TABLE_FEATURE", "[concatTagAndAttributeStack] Current TagStack after the concatenation:" + toString());
  }

  /**
   * Removes the tag at depth currentIndex while keeping the tags above it. With depth 4 and
   * currentIndex 1, tags 2 and 3 are saved, the stack is cut to tag 0, and tags 2 and 3 are
   * re-added.
   */
  public void setEndInformations(int currentIndex) {
    int i;

    StyleStack[] attrStack = new StyleStack[0];
    int[] tagNameList = new int[0];
    int[] tagIdList = new int[0];

    // The tags above currentIndex are copied out first, because popping discards their words and
    // strings.
    if (currentIndex < getDepth() - 1) {
      attrStack = new StyleStack[getDepth() - currentIndex - 1];
      tagNameList = new int[getDepth() - currentIndex - 1];
      tagIdList = new int[getDepth() - currentIndex - 1];

      for (i = 0; i < getDepth() - currentIndex - 1; i++) {
        attrStack[i] = getAttributes(i + currentIndex + 1);
        tagIdList[i] = getTagId(i + currentIndex + 1);
        tagNameList[i] = getTagName(i + currentIndex + 1);
      }
    }

    // With currentIndex 0, tag 0 is kept rather than removed, so re-adding the saved tags leaves
    // the same tags as before.
    if (currentIndex - 1 < 0) {
      Log.trace("TABLE_FEATURE",
              "[setEndInformations] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
      Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
      popToLevel(0);
    } else {
      popToLevel(currentIndex - 1);
    }

    // Re-added ids are above the id kept at the cut level, so addTag accepts them.
    for (i = 0; i < tagNameList.length; i++) {
      addTag((short) tagNameList[i], attrStack[i], tagIdList[i]);
    }
  }

  @Override
  public String toString() {
    String dataAsString = "";

    // Prints each tag as its element index and id, from the bottom of the stack up.
    for (int i = 0; i < getDepth(); i++) {
      int tagName = getTagName(i);
      int tagId = getTagId(i);
      dataAsString = dataAsString + "<" + tagName + ">:@" + tagId + ";";
    }

    return dataAsString;
  }

  /**
   * Raw stack of TextBuffer values; its copy constructor shares the element references.
   */
  private static class StringStack extends Stack {
    private StringStack() {
    }

    private StringStack(StringStack copy) {
      this();

      for (int i = 0; i < copy.size(); i++) {
        addElement(copy.elementAt(i));
      }
    }

    private int byteLength() {
      int i = 0;

      for (int k = 0; k < size(); k++) {
        i += 2 * ((TextBuffer) elementAt(k)).getLength();
      }

      return i;
    }

    /**
     * Truncating the size drops the given number of entries from the top in one step.
     */
    private void dropTop(int count) {
      setSize(size() - count);
    }
  }
}
