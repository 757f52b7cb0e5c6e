/*
 * Holds one annotation: its name, text, type byte and optional link are fixed at construction,
 * while its position stays changeable by package code; hasLink is true only when the link is
 * non-null.
 */
package com.dalvilix.layout;

public class Annotation
{
  private final String name;
  private final String text;
  private final byte type;
  private int position;
  private final SearchResult link;

  Annotation(String id, String text, byte type, SearchResult link)
  {
    this.text = text;
    this.name = id;
    this.type = type;
    this.link = link;
  }

  byte getType() {
    return this.type;
  }

  int getPosition() {
    return this.position;
  }

  void setPosition(int position) {
    this.position = position;
  }

  SearchResult getLink() {
    return this.link;
  }

  public String getText() {
    return this.text;
  }

  public String getName() {
    return this.name;
  }

  public boolean hasLink() {
    return this.link != null;
  }
}
