/*
 * Tracks the text style while HTML tags are applied: a LayoutBox for font, color, shift and
 * indent, plus an alignment code and a link. The first state's font is kept as the base font, and
 * the copy constructors pass it, the font factory and the link on to nested states. applyTag finds
 * the tag's row through StringItem.TAG_ROWS and ACTION_TABLE, runs the row's font action and then
 * its text action. Each change replaces textStyle with a new LayoutBox built from the old one.
 * Within this class, only applyFontFlags reads the static fontColor and fontUnderline.
 */
package com.dalvilix.reader.content.search.style;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.CaretNavigator;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.StyleStack;

/**
 * Description of the current HTML text style
 */
public class StyleState {
	
	/**
	 * Both statics are shared by every instance and default to 0 and false; setting fontUnderline
	 * adds underline to any state that later calls applyFontFlags.
	 */
	public static int fontColor;
	public static boolean fontUnderline = false;
	/**
	 * These masks split the 32-bit attribute 109: the sign bit, a relative-size flag in bit
	 * 30, and two more flag bits in bits 29 and 28.
	 */
	public static int SIGN_BIT = 0x80000000;
	public static int FLAG_HIGH = 0x40000000;
	public static int FLAG_MID = 0x20000000;
	public static int FLAG_LOW = 0x10000000;
	/**
	 * Bits 29 and 28 together; ORed with FLAG_HIGH it covers all three flag bits, 0x70000000.
	 */
	public static int FLAG_MASK = FLAG_MID | FLAG_LOW;
	private final FontFactory fontFactory;
	/**
	 * Base font, taken from the first state's style and passed unchanged to copies; resets,
	 * restores and stepped sizes measure from it, while getFont returns the current style's font.
	 */
	private final Font2 currentFont;
	private LayoutBox textStyle;
	private short alignment;
	/**
	 * Inherited by copies; null until setLink is called.
	 */
	private String link = null;

	
	public StyleState(FontFactory fontFactory, LayoutBox style, short align) {
		this.fontFactory = fontFactory;
		this.currentFont = style.getFont();
		this.textStyle = style;
		this.alignment = align;
	}
	
	public StyleState(StyleState s) {
		this.fontFactory = s.fontFactory;
		this.currentFont = s.currentFont;
		this.textStyle = s.textStyle;
		this.alignment = s.alignment;
		this.link = s.link;
	}
	
	/**
	 * Same as the copy constructor but with a new style; the base font still comes from s, not
	 * from style.
	 */
	public StyleState(StyleState s, LayoutBox style) {
		this.fontFactory = s.fontFactory;
		this.currentFont = s.currentFont;
		this.textStyle = style;
		this.alignment = s.alignment;
		this.link = s.link;
	}
	
	/**
	 * Replaces the style with one that ORs the static fontUnderline flag into the font and uses the
	 * static fontColor. This affects every StyleState that calls it.
	 */
	public void applyFontFlags(){
		// Bold and italic are kept, and underline can be turned on here but never off; strike-out,
		// left edge, baseline shift and depth carry over from the current style.
		Font2 font = textStyle.getFont();
		textStyle = new LayoutBox(
				font.deriveStyle(
					font.isBold(),
					font.isItalic(),
					fontUnderline | font.isUnderlined()
				),
				textStyle.isStruckOut(),
				fontColor,
				textStyle.getLeftEdge(),
				textStyle.getBaselineShift(),
				textStyle.clampHalf(Integer.MAX_VALUE),
				textStyle.getDepth()
		);
	}
	
	/**
	 * Sets the link of the current state
	 */
	public void setLink(String path) {
		link = path;
	}

	
	/**
	 * Apply indentation to paragraph
	 */
	public void setIndent(int indent) {
		// Keeps the current start and end offsets while giving the new indent.
		textStyle = new LayoutBox(textStyle, indent, textStyle.getStartOffset(),
								 textStyle.getEndOffset());
	}


	/**
	 * The font action runs before the text action, so a size from attribute 109 is applied on top
	 * of any height change the row made.
	 */
	public void applyTag(short tagID, StyleStack ss) {
		// Tag IDs at or past the end of TAG_ROWS have no row and leave the state unchanged; a row
		// index of -1 does the same.
		if (tagID >= StringItem.TAG_ROWS.length) {
			return;
		}
		
		short actionRow = StringItem.TAG_ROWS[tagID];
		
		if (actionRow == -1){
			return;
		} 
		
		// Font action 0 keeps the font, 4 resets the style, and 5 edits single attributes column
		// by column; any other code is only logged.
		switch(StringItem.ACTION_TABLE[actionRow][StringItem.FONT_ACTION_INDEX]){
		case 0:
			break;
		case 4:
			// Resets to the base font with strike-out off and alignment 0, dropping changes made
			// by earlier tags.
			textStyle = new LayoutBox(currentFont, false, 0, 16777215, 0, 0, 0);
			alignment = 0;
			break;
		case 5:
			short heightCount;
			int height;
			
			// Height actions 1 and 2 step from the current size, 3 jumps to a step measured from
			// the base size, 4 restores the base size, and 0 leaves the size alone.
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.HEIGHT_ACTION_INDEX]){
			case 0:
				break;
			case 1:
			case 2: {
				heightCount = StringItem.ACTION_TABLE[actionRow][StringItem.HEIGHT_COUNT_INDEX];
				Font2 fnt = textStyle.getFont();
				height = fnt.getSize();
				// Steps the size heightCount times from the current size; action 1 and action 2
				// step in opposite directions through nextSize.
				for (int i = 0; i < heightCount; i++) {
					height = CaretNavigator.nextSize(fnt, height, (StringItem.ACTION_TABLE[actionRow][StringItem.HEIGHT_ACTION_INDEX] == 1));
				}
				textStyle = new LayoutBox(textStyle, fnt.deriveSize(height));
				break;
			}
			case 3:
				heightCount = StringItem.ACTION_TABLE[actionRow][StringItem.HEIGHT_COUNT_INDEX];
				// Step numbers are offset by 3, so a count of 1 asks deriveSteppedSize for step 4
				// against the base font size.
				textStyle = new LayoutBox(textStyle, CaretNavigator.deriveSteppedSize(heightCount + 3, textStyle.getFont(), currentFont.getSize()));
				break;
			case 4:
				// Restores the base font's size while keeping the current face and style.
				textStyle = new LayoutBox(textStyle, textStyle.getFont().deriveSize(currentFont.getSize()));
				break;
			default:
				Log.print(8, "HEIGHT_ACTION_INDEX pb for tag :" + tagID);
			}
			
			// For bold, italic, underline and strike-out, action 0 leaves the attribute alone, 3
			// turns it on when the row's flag column is positive and off otherwise, and 4 turns it
			// off; unknown codes are only logged.
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.BOLD_ACTION_INDEX]){
			case 0:
				break;
			case 3:
				if(StringItem.ACTION_TABLE[actionRow][StringItem.BOLD_FLAG_INDEX] > 0){
					Font2 fnt = textStyle.getFont();
					textStyle = new LayoutBox(textStyle, fnt.deriveStyle(true, fnt.isItalic(), fnt.isUnderlined()));
				}
				else{
					Font2 fnt = textStyle.getFont();
					// Here bold "off" means the base font's boldness, unlike italic and underline
					// below, which are set to false.
					textStyle = new LayoutBox(textStyle, fnt.deriveStyle(currentFont.isBold(), fnt.isItalic(), fnt.isUnderlined()));
				}
				break;
			case 4:
				Font2 fnt = textStyle.getFont();
				textStyle = new LayoutBox(textStyle, fnt.deriveStyle(currentFont.isBold(), fnt.isItalic(), fnt.isUnderlined()));
				break;
			default:
				Log.print(8, "BOLD_ACTION_INDEX pb for tag :" + tagID);
			}
			
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.ITALIC_ACTION_INDEX]){
			case 0:
				break;
			case 3:
				if(StringItem.ACTION_TABLE[actionRow][StringItem.ITALIC_FLAG_INDEX] > 0){
					Font2 fnt = textStyle.getFont();
					textStyle = new LayoutBox(textStyle, fnt.deriveStyle(fnt.isBold(), true, fnt.isUnderlined()));
				}
				else{
					Font2 fnt = textStyle.getFont();
					textStyle = new LayoutBox(textStyle, fnt.deriveStyle(fnt.isBold(), false, fnt.isUnderlined()));
				}
				break;
			case 4:
				Font2 fnt = textStyle.getFont();
				textStyle = new LayoutBox(textStyle, fnt.deriveStyle(fnt.isBold(), false, fnt.isUnderlined()));
				break;
			default:
				Log.print(8, "ITALIC_ACTION_INDEX pb for tag :" + tagID);
			}
			
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.UNDERLINE_ACTION_INDEX]){
			case 0:
				break;
			case 3:
				if(StringItem.ACTION_TABLE[actionRow][StringItem.UNDERLINE_FLAG_INDEX] > 0){
					Font2 fnt = textStyle.getFont();
					textStyle = new LayoutBox(textStyle, fnt.deriveStyle(fnt.isBold(), fnt.isItalic(), true));
				}
				else{
					Font2 fnt = textStyle.getFont();
					textStyle = new LayoutBox(textStyle, fnt.deriveStyle(fnt.isBold(), fnt.isItalic(), false));
				}
				break;
			case 4:
				Font2 fnt = textStyle.getFont();
				textStyle = new LayoutBox(textStyle, fnt.deriveStyle(fnt.isBold(), fnt.isItalic(), false));
				break;
			default:
				Log.print(8, "UNDERLINE_ACTION_INDEX pb for tag :" + tagID);
			}
			
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.STRIKE_OUT_ACTION_INDEX]){
			case 0:
				break;
			case 3:
				if(StringItem.ACTION_TABLE[actionRow][StringItem.STRIKE_OUT_FLAG_INDEX] > 0){
					// Strike-out changes keep the current baseline shift.
					textStyle = new LayoutBox(textStyle, true, textStyle.getBaselineShift());
				}
				else{
					textStyle = new LayoutBox(textStyle, false, textStyle.getBaselineShift());
				}
				break;
			case 4:
				textStyle = new LayoutBox(textStyle, false, textStyle.getBaselineShift());
				break;
			default:
				Log.print(8, "STRIKE_OUT_ACTION_INDEX pb for tag :" + tagID);
			}
			
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.FONT_FACE_INDEX]){
			case 0:
				break;
			case 6:
			{
				// Shift by half the font ascent: for example, ascent 20 gives a shift of 10. Case 7
				// shifts the other way by half of (ascent - descent).
				int shift = textStyle.getFont().getAscent() >> 1;
				textStyle = new LayoutBox(textStyle, textStyle.isStruckOut(),shift);
				break;
			}
			case 7:
			{
				// The shift is negative here; (ascent - descent) is halved with an arithmetic shift,
				// so odd values round toward negative infinity.
				int fallback = textStyle.getFont().getAscent() - textStyle.getFont().getDescent() ;
				int shift = -(fallback >> 1);
				textStyle = new LayoutBox(textStyle, textStyle.isStruckOut(),shift);
				break;
			}
			default:
				Log.print(8, "FONT_FACE_INDEX pb for tag :" + tagID);
			}
			
			switch(StringItem.ACTION_TABLE[actionRow][StringItem.FONT_FACE_ACTION_INDEX])
			{
				case 2:
				{
					Font2 font = textStyle.getFont();
					// Switches to the factory's family, keeping the current size, bold, italic and
					// underline.
					textStyle = new LayoutBox(textStyle, fontFactory.createFont(fontFactory.getFamily(), font.getSize(), font.isBold(), font.isItalic(), font.isUnderlined()));
					break;
				}
				case 0:
					break;
				default:
					Log.print(8, "FONT_FACE_INDEX pb for tag :" + tagID);
			}
			break;

		default:
			Log.print(8, "FONT_ACTION_INDEX pb");
			break;
		} //end switch for FONT_ACTION_INDEX
			
        // Runs for every row that passed the lookup, including rows whose font action is 0, 4 or
        // unknown.
        switch (StringItem.ACTION_TABLE[actionRow][StringItem.TEXT_ACTION_INDEX]) {
            case 0: {
                // Attribute 52 applies only when positive, so 0 and -1 leave the color unchanged.
                int colorA = ss.intValueOf((short) 52);
                if (colorA > 0){
                    textStyle = new LayoutBox(textStyle, colorA);
                }
                // A value of -1 skips size handling, so the pattern 0xFFFFFFFF cannot express a
                // size.
                int fontSize = ss.intValueOf((short) 109);
                if (fontSize != -1){
                    // If the sign bit is set, the flag bits are set again so the value stays
                    // negative. Otherwise they are cleared. For example, 0x40000002 gives 2 with
                    // relativeSize true.
                    boolean relativeSize = (fontSize & FLAG_HIGH) != 0;
                    // clear the flag bits, sign-extending negative values
                    fontSize = (fontSize & SIGN_BIT) != 0 ?
                            fontSize | FLAG_MASK | FLAG_HIGH :
                            fontSize & (~(FLAG_MASK | FLAG_HIGH));
                    if (relativeSize){
                        // Example: 0xFFFFFFFE (-2) has bit 30 set and stays -2 after the mask, so
                        // it asks for step 3 + -2 = 1.
                        textStyle = new LayoutBox(textStyle, CaretNavigator.deriveSteppedSize(3 + fontSize, textStyle.getFont(), currentFont.getSize()));
                        // This break leaves the whole text-action switch, so the plain size change
                        // below is skipped.
                        break;
                    }
                    // Without the flag, only values 1 to 7 set the size; other values are
                    // ignored.
                    if (fontSize > 0 && fontSize < 8){
                        textStyle = new LayoutBox(textStyle, CaretNavigator.deriveSteppedSize(fontSize, textStyle.getFont(), currentFont.getSize()));
                    }
                }
                break;
            }

            case 1: {
                // Attribute 51 maps 17, 18, 19, 20 and 22 to alignments 1, 3, 2, 4 and 5; -1 takes
                // the row's default only when that default is nonzero, otherwise alignment is
                // unchanged; other values are only logged.
                switch (ss.intValueOf((short) 51)) {
                    case -1:
                        if (StringItem.ACTION_TABLE[actionRow][StringItem.DEFAULT_ALIGN_INDEX] != 0){
                            alignment = (short) StringItem.ACTION_TABLE[actionRow][StringItem.DEFAULT_ALIGN_INDEX];
                        }   
                        break;
                    case 17:
                        alignment = 1;
                        break;
                    case 18:
                        alignment = 3;
                        break;
                    case 19:
                        alignment = 2;
                        break;
                    case 20:
                        alignment = 4;
                        break;
                    case 22:
                        alignment = 5;
                        break;
                    default:
                        Log.print(8, "unknow");
                }
                // The margin applies only when the row's scale is positive; align mode 1 picks 1
                // when attribute 66 is 46 and the row's value otherwise, and mode 2 uses 100.
                if (StringItem.ACTION_TABLE[actionRow][StringItem.MARGIN_SCALE_INDEX] > 0){
                    short localAlign = (short)StringItem.ACTION_TABLE[actionRow][StringItem.ALIGN_VALUE_INDEX];
                    if (StringItem.ACTION_TABLE[actionRow][StringItem.ALIGN_MODE_INDEX] == 1) {
                        switch(ss.intValueOf((short) 66)){
                            case 46:
                                localAlign = 1;
                                break;
                            default:
                                localAlign = (short)StringItem.ACTION_TABLE[actionRow][StringItem.ALIGN_VALUE_INDEX];
                        }
                    }
                    else if (StringItem.ACTION_TABLE[actionRow][StringItem.ALIGN_MODE_INDEX] == 2){
                        localAlign = 100;
                    }
                    // The indent grows by the scale times twice the height of the base font. For
                    // example, scale 2 and height 10 add 40.
                    textStyle = new LayoutBox(textStyle,
                        textStyle.clampHalf(Integer.MAX_VALUE) +
                        StringItem.ACTION_TABLE[actionRow][StringItem.MARGIN_SCALE_INDEX] *
                        (currentFont.getHeight()<<1),
							 (short)StringItem.ACTION_TABLE[actionRow][StringItem.ALIGN_MODE_INDEX],
							 localAlign);

                }
                break;
            }

            case 3:
            case 7:
            // Same mapping as action 1, except that -1 with a zero row default sets alignment 1
            // instead of leaving it, and no margin is applied.
            case 8: {
                switch (ss.intValueOf((short) 51)) {
                    case -1:
                        if (StringItem.ACTION_TABLE[actionRow][StringItem.DEFAULT_ALIGN_INDEX] != 0){
                            alignment = (short) StringItem.ACTION_TABLE[actionRow][StringItem.DEFAULT_ALIGN_INDEX];
                        } else {
                            alignment = 1;
                        }
                        break;
                    case 17:
                        alignment = 1;
                        break;
                    case 18:
                        alignment = 3;
                        break;
                    case 19:
                        alignment = 2;
                        break;
                    case 20:
                        alignment = 4;
                        break;
                    case 22:
                        alignment = 5;
                        break;
                    default:
                        Log.print(8, "unknow");
                }
                break;
            }

            default:
                break;
        }
    }
	
	public LayoutBox getTextStyle() {
		return textStyle;
	}

	/**
	 * Font of the current style, which may differ from the base font in currentFont.
	 */
	public Font2 getFont() {
		return textStyle.getFont();
	}
	
	/**
	 * Either the constructor's value, 0 after a reset, 1 to 5 from attribute 51, or a row's
	 * default.
	 */
	public short getAlignment() {
		return alignment;
	}
	
	public String getLink() {
		return link;
	}
}
