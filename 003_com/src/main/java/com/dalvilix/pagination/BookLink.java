/*
 * Holds one link found in book text: parsing a link record decides its kind, and a start and end
 * position mark the text span it covers. parseLinkRecord reads numbered fields from a
 * RecordReader. It tries an internal link index first, then a URL string by its prefix, then a
 * target string handed to UrlParser, and a BUY action overrides the outcome. getDisplayType maps
 * the stored kind to the number callers receive. The split constructor and moveStart keep span
 * lengths consistent when a link is cut in two or shifted.
 */
package com.dalvilix.pagination;

import com.dalvilix.reader.mobi.parser.RecordReader;
import com.dalvilix.reader.mobi.parser.StyledText2;
import com.dalvilix.reader.mobi.parser.url.ParsedUrl;
import com.dalvilix.reader.mobi.parser.url.UrlParser;
import com.dalvilix.common.util.logging.Log;

public class BookLink {
  /**
   * Fixed at construction; getDisplayType returns it when kind has no case there, and getLinkIndex
   * logs when it is not 0.
   */
  private final int type;
  /**
   * -1 marks an unset position; the split constructor keeps an unset end as -1 instead of shifting
   * it.
   */
  private int startPosition = -1;
  private int endPosition = -1;
  /**
   * Stays 0 until parsing sets 1, 3, 12, 30, 31, 32, 33 or 34; kinds 0 and 3 have no case in
   * getDisplayType and fall back to type.
   */
  private int kind = 0;
  private int linkIndex = -1;
  private String url = null;
  private String target = null;
  private String action = null;
  private ParsedUrl resource = null;

  public BookLink(int type) {
    this.type = type;
  }

  /**
   * Builds the part after splitPoint and trims original to end there; the new part starts at 0, so
   * its end is made relative, e.g. a span 10..50 split at 30 leaves the original 10..30 and a new
   * 0..20. url, target, action and resource are not carried over and stay null here.
   */
  public BookLink(BookLink original, int splitPoint) {
    this.type = original.type;
    this.linkIndex = original.linkIndex;
    this.startPosition = 0;
    this.endPosition =
        original.endPosition != -1
            ? original.endPosition - splitPoint
            : original.endPosition;
    this.kind = original.kind;
    // Must come after the new end is computed, because that computation reads the original end.
    original.endPosition = splitPoint;
  }

  /**
   * Returns true when the record yields a usable target or its action is BUY; BUY sets kind 34
   * even over a kind already found.
   */
  public boolean parseLinkRecord(RecordReader reader) {
    boolean isValid = parseLinkTarget(reader);
    action = reader.getString((short) 92);
    if ("BUY".equals(action)) {
      kind = 34;
      isValid = true;
    }
    return isValid;
  }

  /**
   * Stops at the first source that yields a kind; a URL matching none of the three prefixes is
   * still kept in url before the target field is tried.
   */
  private boolean parseLinkTarget(RecordReader reader) {
    int linkId = reader.getInt((short) 59);
    this.linkIndex = linkId;
    // Any value other than -1, negatives included, counts as an internal link.
    if (linkId != -1) {
      this.kind = 3;
      return true;
    } else {
      this.url = reader.getString((short) 97);
      if (this.url != null) {
        String lower = this.url.toLowerCase();
        if (lower.startsWith("http")) {
          this.kind = 1;
          return true;
        } else if (lower.length() > 0 && lower.charAt(0) == '$') {
          this.kind = 30;
          return true;
        } else if (lower.startsWith("oeb:livebook")) {
          this.kind = 12;
          return true;
        }
      }

      // This local shadows the target field, so the value given to setTarget is not touched here.
      String target = reader.getString((short) 117);
      if (target != null) {
        UrlParser parser = new UrlParser(target);
        this.resource = parser.parse();
        if (this.resource == null) {
          return false;
        } else if (this.resource.isFirstType()
            || this.resource.isSecondType()
            || this.resource.isThirdType()
        ) {
          this.kind = 31;
          return true;
        } else if (this.resource.isFourthType()
        ) {
          this.kind = 32;
          return true;
        } else if (this.resource.isFifthType()
        ) {
          this.kind = 33;
          return true;
        } else {
          // resource is cleared so a parse of an unsupported type is not kept.
          this.resource = null;
          return false;
        }
      } else {
        return false;
      }
    }
  }

  public void setTarget(String target) {
    this.target = target;
  }

  void setStartPosition(int start) {
    this.startPosition = start;
  }

  void setEndPosition(int end) {
    this.endPosition = end;
  }

  /**
   * Moves the span to start at point while keeping its length, e.g. start 5 and end 12 moved to 20
   * give end 27.
   */
  void moveStart(int point) {
    this.endPosition = this.endPosition - this.startPosition + point;
    this.startPosition = point;
  }

  public int getStartPosition() {
    return this.startPosition;
  }

  public int getEndPosition() {
    return this.endPosition;
  }

  public int getLinkIndex() {
    Log.logIf(8,
        this.type != 0,
        "ERROR privAAType != LINK");
    // A negative index, including the -1 left when no link id was found, is clamped to 0 and
    // stored, so later calls also return 0.
    if (this.linkIndex < 0) {
      this.linkIndex = 0;
    }
    return this.linkIndex;
  }

  public String getUrl() {
    return this.url;
  }

  public int getUrlTargetId() {
    // Wraps url in a new StyledText2 and returns its toInt(1); url is null unless parseLinkTarget
    // read one.
    StyledText2 styledText = new StyledText2(this.url);
    return styledText.toInt(1);
  }

  int getType() {
    return this.type;
  }

  /**
   * Kinds with no case here, such as 0 and 3, return type instead.
   */
  public int getDisplayType() {
    int kind = this.kind;
    switch (kind) {
      case 1:
        return 1;
      case 12:
        return 2;
      case 30:
        return 3;
      case 31:
        return 4;
      case 32:
        return 7;
      case 33:
        return 8;
      case 34:
        return 11;
      default:
        return this.type;
    }
  }
}
