/*
 * Chooses a language from a configured set for a comma-separated list of requested ranges, and
 * returns a root value when nothing matches. The constructor parses the priority string into a set
 * that addLanguage and removeLanguage change later. match tries each requested range in order,
 * strips wildcard subtags with fixExtRange, and compares the rest against the set with rangeMatch;
 * the first hit wins.
 */
package com.amazon.dalvilix.common.language;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class LookupMatcher
{
  private String root;
  /**
   * Ordered by a reversed, case-sensitive string comparison, so en-us is visited before its prefix
   * en.
   */
  private Set list;
  
  public LookupMatcher(String priority)
  {
    this(priority, "");
  }
  
  public LookupMatcher(String priority, String root)
  {
    if (priority == null) {
      priority = "";
    }
    this.list = parseList(priority);
    if (root == null) {
      root = "";
    }
    this.root = root;
  }
  
  public Iterator available()
  {
    return this.list.iterator();
  }
  
  public void addLanguage(String language)
  {
    if ((language == null) || (language.length() == 0)) {
      return;
    }
    // Duplicate checks use that case-sensitive order, so EN is added even when en is present.
    if (this.list.contains(language)) {
      return;
    }
    this.list.add(language);
  }
  
  public boolean removeLanguage(String language)
  {
    if ((language == null) || (language.length() == 0)) {
      return false;
    }
    Iterator itr = this.list.iterator();
    while (itr.hasNext())
    {
      String temp = (String)itr.next();
      if (temp.equalsIgnoreCase(language))
      {
        this.list.remove(temp);
        return true;
      }
    }
    return false;
  }
  
  public void setRoot(String root)
  {
    if ((root == null) || (root.length() == 0)) {
      this.root = "";
    }
    this.root = LanguageTag.canonicalize(root);
  }
  
  public String getRoot()
  {
    return this.root;
  }
  
  /**
   * Example with the set {en, fr}: for 'de, fr-CA', de finds nothing, fr-CA matches fr by prefix,
   * and fr is returned.
   */
  public String match(String what)
  {
    if ((what == null) || (what.length() == 0)) {
      return this.root;
    }
    String temp;
    if (what.equals("*")) {
      return this.root;
    }
    StringTokenizer itr = new StringTokenizer(what, ",");
    while (itr.hasMoreTokens())
    {
      temp = itr.nextToken().trim();
      String tl = rangeMatch(fixExtRange(temp));
      if (tl != null) {
        return tl;
      }
    }
    return this.root;
  }
  
  private String rangeMatch(String lang)
  {
    if ((lang == null) || (lang.length() == 0)) {
      return null;
    }
    if (lang.equals("*")) {
      return null;
    }
    Iterator itr = this.list.iterator();
    
    lang = lang.trim();
    while (itr.hasNext())
    {
      String temp = (String)itr.next();
      if (lang.equalsIgnoreCase(temp)) {
        // An exact hit returns the request as written, not the stored entry.
        return lang;
      }
      // The entry must end at a hyphen in the request, so en matches en-GB but not eng.
      if ((lang.toLowerCase(Locale.US).startsWith(temp.toLowerCase(Locale.US))) && 
        (temp.length() <= lang.length()) && 
        (lang.charAt(temp.length()) == '-')) {
        return temp;
      }
    }
    return null;
  }
  
  /**
   * Removes * subtags, so en-*-US becomes en-US; a range starting with * becomes *, which
   * rangeMatch rejects.
   */
  private String fixExtRange(String range)
  {
    if ((range == null) || (range.length() == 0)) {
      return "";
    }
    int ds = range.indexOf('*');
    if (ds < 0) {
      return range;
    }
    if (ds == 0) {
      return "*";
    }
    StringBuffer buf = new StringBuffer();
    StringTokenizer st = new StringTokenizer(range, "-");
    int i = 0;
    while (st.hasMoreTokens())
    {
      String ts = st.nextToken();
      if (!ts.equals("*"))
      {
        buf.append('-').append(ts);
        i++;
      }
    }
    // When only * subtags remain, as in -*, the result is empty.
    if (i > 0) {
      return buf.substring(1);
    }
    return "";
  }
  
  private Set parseList(String pattern)
  {
    Set set = new TreeSet(new Comparator()
    {
      @Override
      public int compare(Object obj1, Object obj2)
      {
        return -1 * ((String)obj1).compareTo((String)obj2);
      }
    });
    StringTokenizer st = new StringTokenizer(pattern, ",");
    while (st.hasMoreElements())
    {
      String lang = (String)st.nextElement();
      set.add(lang.trim());
    }
    return set;
  }
}
