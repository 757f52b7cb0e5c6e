/*
 * Keeps nested style attributes as StyleEntry items. Each entry is either text-backed, with a
 * buffer the caller fills through currentValue, or carries a fixed int. intValueOf and textOf
 * search from the top, so the innermost entry for an attribute wins. computeIntValue converts an
 * entry's text into an int according to the attribute: plain numbers, indices, colours, sizes with
 * unit flags and background choices. It returns -1 when the text cannot be parsed.
 */
package com.dalvilix.search;

import com.dalvilix.reader.engine.CharUtil;
import com.dalvilix.reader.content.search.style.StyleState;

import java.util.Stack;

public class StyleStack
    extends Stack {
  /**
   * A palette selected by text indices 1 to 16, stored in the same 0xRRGGBB layout that hex colour
   * parsing produces.
   */
  private static final int COLORS[] = {
      0x000000,
      0xC0C0C0,
      0x808080,
      0xFFFFFF,
      0x800000,
      0xFF0000,
      0x800080,
      0xFF00FF,

      0x008000,
      0x00FF00,
      0x808000,
      0xFFFF00,

      0x000080,
      0x0000FF,
      0x008080,
      0x00FFFF
  };

  /**
   * Cleared by every push; nothing in this class sets it back to true.
   */
  public boolean pristine = true;

  public void pushAttr(short attr) {
    pristine = false;
    super.push(new StyleEntry(attr));
  }

  public void pushIntAttr(short attr, int intValue) {
    pristine = false;
    super.push(new StyleEntry(attr, intValue));
  }

  public short getAttrAt(int i) {
    return ( (StyleEntry) elementAt(i)).attr;
  }

  public short currentAttr() {
    return ( (StyleEntry) peek()).attr;
  }

  /**
   * Returns the top entry's own buffer, which is how a pushed attribute's text gets filled in. It
   * is null for an entry pushed with an int other than -1.
   */
  public TextBuffer currentValue() {
    return ( (StyleEntry) peek()).value;
  }

  public int currentIntValue() {
    return computeIntValue( (StyleEntry) peek());
  }

  /**
   * Returns -1 both when no entry for the attribute exists and when its text fails to parse.
   */
  public int intValueOf(short attr) {
    for (int i = size() - 1; i >= 0; i--) {
      StyleEntry a = (StyleEntry) elementAt(i);
      if (a.attr == attr) {
        return computeIntValue(a);
      }
    }
    return -1;
  }

  /**
   * Returns the specified attribute's textual content, as it appears in the
   * styling stack. Only the innermost occurence of specified attribute is
   * searched and returned.
   *
   * @param attr The attribute to search for.
   * @return The textual value of the attribute. If the attribute is not found
   *   on the stack then this method returns <CODE>null</CODE>.
   */
  public String textOf(short attr) {
    for (int i = size() - 1; i >= 0; i--) {
      StyleEntry a = (StyleEntry) elementAt(i);
      if (a.attr == attr) {
        return a.value == null ? null : a.value.toString();
      }
    }
    return null;
  }

  /**
   * An entry pushed with an explicit value has no text and returns that value. Otherwise the text
   * is parsed according to attr, and -1 means it could not be parsed.
   */
  private static int computeIntValue(StyleEntry a) {
    if (a.value == null) {
      return a.intValue;
    }

    short[] index = {
        -1};
    a.value.trim(true, true);

    TextBuffer t = new TextBuffer(a.value);
    int val;

    switch (a.attr) {
      case 37:
      case 58:
      case 61:
      case 62:
      case 63:
      case 89:
      case 90:
      case 105:
      case 110:
      case 128:
      case 129:
      case 130:
      case 131:
      case 135: // plain number
        val = t.parseInt(0);
        break;

      case 51:
      case 66: // index value

        if (!TextUtil.parseShortIndex(t, index)) {
          return -1;
        }

        return index[0];

      case 52:
      case 53:
      case 136: // color: #rgb, #rrggbb or palette index

        if (t.getLength() == 4 || t.getLength() == 7) {
          if (t.charAt(0) == '#') {
            int r, g, b;
            if (t.getLength() == 4) {
              if ( (r = CharUtil.hexValue(t.charAt(1))) == -1) {
                return -1;
              }
              if ( (g = CharUtil.hexValue(t.charAt(2))) == -1) {
                return -1;
              }
              if ( (b = CharUtil.hexValue(t.charAt(3))) == -1) {
                return -1;
              }

              // Each digit is doubled, so #1a3 becomes 0x11AA33.
              val = (r << 20) | (r << 16)
                  | (g << 12) | (g << 8)
                  | (b << 4) | b;
            } else {
              if ( (r = CharUtil.hexValue(t.charAt(1))) == -1) {
                return -1;
              }
              if ( (g = CharUtil.hexValue(t.charAt(2))) == -1) {
                return -1;
              }
              if ( (b = CharUtil.hexValue(t.charAt(3))) == -1) {
                return -1;
              }
              // The six digits fill 4-bit slots from bit 20 down to bit 0, so #12ab34 becomes
              // 0x12AB34.
              val = (r << 20) | (g << 16) | (b << 12);
              if ( (r = CharUtil.hexValue(t.charAt(4))) == -1) {
                return -1;
              }
              if ( (g = CharUtil.hexValue(t.charAt(5))) == -1) {
                return -1;
              }
              if ( (b = CharUtil.hexValue(t.charAt(6))) == -1) {
                return -1;
              }

              val |= (r << 8) | (g << 4) | b;
            }
            return val;
          }
        }

        // Text that is not a hex colour is read as a palette index; for example, index 2 selects
        // COLORS[1], which is 0xC0C0C0.
        if (!TextUtil.parseShortIndex(t, index)) {
          return -1;
        }

        if (index[0] < 1
            || index[0] > 16) {
          return -1;
        }

        index[0] -= 1;
        val = COLORS[index[0]];
        break;

      case 54:
      case 55:
      case 124:
      case 125:
      case 126:
      case 127: // size with optional %, pt/px or em unit

        int len = t.getLength();
        boolean percent = len != 0 && t.charAt(len - 1) == '%';

        boolean points = len >= 2
            && Character.toLowerCase(t.charAt(len - 2)) == 'p'
            && (Character.toLowerCase(t.charAt(len - 1)) == 't'
                || Character.toLowerCase(t.charAt(len - 1))
                == 'x');

        boolean em = len >= 2
            && Character.toLowerCase(t.charAt(len - 2)) == 'e'
            && Character.toLowerCase(t.charAt(len - 1)) == 'm';

        boolean neg = len > 0 && Character.toLowerCase(t.charAt(0)) == '-';
        boolean pos = len > 0 && Character.toLowerCase(t.charAt(0)) == '+';
        // The unit and sign are stripped before parsing. "12pt" keeps "12". For "-50%", one
        // character is cut for the percent sign and one skipped for the sign, leaving "50". That
        // parses to 50, is negated and has its flag bits cleared, and then FLAG_MID is set.
        int limit = percent ? len - 1 : (points || em) ? len - 2 : len;
        int skip = (neg || pos) ? 1 : 0;

        limit -= skip;
        t.skip(skip);
        t.setLength(limit);
        t.trim(false, true);
        val = t.parseInt(0);
        if (neg) {
          val = (0 - val) &
              ~ (StyleState.FLAG_MASK | StyleState.FLAG_HIGH);
        }

        if (percent) {
          val |= StyleState.FLAG_MID;
        } else if (em) {
          val |= StyleState.FLAG_LOW;
        }
        break;

      case 59: // unsigned number
        // Rejects empty text, text starting with 'X', and signed values.
        if (t.getLength() == 0 || t.charAt(0) == 'X') {
          return -1;
        }

        int indent = 0;
        if (t.charAt(0) == '+' || t.charAt(0) == '-') { // formula '+'|'-'number
          return -1;
        }

        val = t.parseInt(indent);
        break;
      case 91:
      case 123: // background

        if (!TextUtil.parseShortIndex(t, index)) {
          return -1;
        }

        // Index 23 maps to 0, 24 to 1, 25 to 2 and 26 to 3. Attribute 123 accepts only 23 and 25.
        switch (index[0]) {
          case 23:
            val = 0;
            break;
          case 24:
            val = 1;
            if (a.attr == 123) {
              return -1;
            }
            break;
          case 25:
            val = 2;
            break;
          case 26:
            val = 3;
            if (a.attr == 123) {
              return -1;
            }
            break;
          default:
            return -1;
        } // swtich
        break;
      case 109:
      // For example, "-3" parses from index 1 to 3, is negated to -3, has its flag bits cleared
      // and then gets FLAG_HIGH set. An unsigned "3" stays 3 with no flag.
      case 113: { // number with optional sign
        int length = t.getLength();
        if (length == 0) {
          return -1;
        }

        boolean signed = false;
        int start = 0;
        if (t.charAt(0) == '+' || t.charAt(0) == '-') {
          signed = true;
          start++;
          length--;
        }

        val = t.parseInt(start);
        if (val == -1) {
          return -1;
        }

        if (signed) {
          if (t.charAt(0) == '-') {
            val = 0 - val;
          }
          val = val & ~ (StyleState.FLAG_MASK | StyleState.FLAG_HIGH)
              | StyleState.FLAG_HIGH;
        }
        break;
      }
      default:
        return -1;
    }

    return val;
  }

  /**
   * An intValue of -1 marks an entry whose value is read from its text buffer.
   */
  private static class StyleEntry {
    short attr;
    int intValue = -1;
    TextBuffer value;

    private StyleEntry(short attr) {
      this(attr, -1);
    }

    private StyleEntry(short attr, int intValue) {
      this.attr = attr;
      this.intValue = intValue;

      // A value of -1 means the value comes from text, so an empty buffer is made to be filled.
      // Any other value stores no text.
      if (intValue == -1) {
        value = new TextBuffer();
      } else {
        value = null;
      }
    }
  } // class StyleEntry
}
