/*
 * Answers touch queries by finding which element sits at, or lies nearest to, a screen point. The
 * constructor merges every element's touch rectangles into one root rectangle, widens it by the
 * margin, and builds a quad tree over it. Each tree node splits its rectangle into four quadrants
 * and keeps, for each one, either a deeper node or an array of indices into the caller's element
 * array. A query replays the same splits from the root rectangle to reach one index array. It then
 * returns the first element whose rectangles contain the point, or else the closest element whose
 * widened rectangles contain it.
 */
package com.amazon.dalvilix.common.touch;

import com.dalvilix.amazon.system.drawing.Rectangle;

/**
 * Hit testing of elements against a quad tree built from their touch bounds.
 */
public class HitTester
{
  /**
   * Turns the -1 that nearestElement uses for "nothing found" into null; any other id indexes the
   * array directly.
   */
  private static Element elementAt(Element[] elements, int id)
  {
    if (id < 0)
    {
      return null;
    }
    return elements[id];
  }

  /**
   * Returns null when no element has any bounds; the constructor then leaves the tree empty.
   */
  private static Rectangle unionBounds(Element[] elements)
  {
    // Stays null until the first rectangle is seen, so elements with a bounds count of zero add
    // nothing, and an array made only of such elements leads to an empty tree.
    Rectangle bounds = null;

    for (int i = 0; i < elements.length; ++i)
    {
      int count = elements[i].getBoundsCount();
      for (int j = 0; j < count; ++j)
      {
        Rectangle current = elements[i].getTouchBounds(j);
        if (bounds == null)
        {
          // The first rectangle is copied because add is then applied to bounds, and this keeps
          // the element's own touch rectangle out of the union.
          bounds = new Rectangle(current.x, current.y,
                  current.width, current.height);
        }
        else
        {
          bounds.add(current);
        }
      }
    }

    return bounds;
  }

  /**
   * @param element element to test
   * @param x x coordinate of the point
   * @param y y coordinate of the point
   * @param obscured margin added around each touch bounds rectangle
   * @return whether the point hits the element
   */
  public static boolean hitsElement(Element element,
                                    int x,
                                    int y,
                                    int obscured)
  {
    // Each touch rectangle is checked on a widened copy. For example, bounds (10,10,20,5) with
    // obscured 3 become (7,7,26,11), so the point (8,8) counts as a hit.
    Rectangle r = new Rectangle(0, 0, 0, 0);
    final int count = element.getBoundsCount();
    for (int i = 0; i < count; ++i)
    {
      Rectangle current = element.getTouchBounds(i);
      r = new Rectangle(current.x, current.y, current.width, current.height);
      r.x -= obscured;
      r.y -= obscured;
      r.height += 2 * obscured;
      r.width += 2 * obscured;
      // Stops at the first rectangle that contains the point. An element with no bounds never
      // hits.
      if (r.contains(x, y))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The tree stores indices into this array, not elements, so the array must keep the same order
   * and contents after construction.
   */
  private final Element[] elements;
  /**
   * Null when the array is null, empty or has no bounds at all; hitTest then always returns null.
   */
  private final Node.Leaf root;

  /**
   * Constructs a new HitTester with the contents of array arr. The contents 
   * of the array cannot change after construction.
   * @param arr elements to test against
   * @param obscured margin added around the touch bounds
   */
  public HitTester(Element[] arr, int obscured)
  {
    this.elements = arr;
    Rectangle bounds = (arr != null && arr.length > 0) ? unionBounds(arr) : null;
    if (bounds != null)
    {
      // The root is widened by the same margin that partition adds to each element. This lets a
      // point just outside the raw union, but within the margin of an element, still fall inside a
      // quadrant.
      bounds.x -= obscured; 
      bounds.y -= obscured;
      bounds.height += 2 * obscured;
      bounds.width += 2 * obscured;

      this.root = new Node.Leaf(arr, bounds, obscured);
    }
    else
    {
      this.root = null;
    }
  }

  /**
   * A margin of zero means only points inside an element's touch rectangles are found.
   */
  public HitTester(Element[] arr)
  {
    this(arr, 0);
  }

  /**
   * Returns the element hit at the given location, else the nearest element
   * within the margin, or null if there is none.
   * @param x x coordinate of the point
   * @param y y coordinate of the point
   * @return the element found or null
   */
  public Element hitTest(int x, int y)
  {
    return (this.root != null) ? this.root.findElement(x, y) : null;
  }

  /**
   * A node of the quad tree. Each quadrant holds either a child node or an
   * array of element indices.
   */
  private static class Node
  {
    /**
     * Each quadrant holds either a Node, when its ids were split again, or an int[] of element
     * indices. candidatesAt tells the two apart with instanceof.
     */
    private final Object topLeft;
    private final Object topRight;
    private final Object bottomLeft;
    private final Object bottomRight;

    /**
     * Fills s with the four quadrant rectangles of bounds and, for each quadrant, the ids from
     * items whose widened touch rectangles intersect it. One pass counts the matches so the arrays
     * can be sized exactly, and a second pass fills them.
     */
    private void partition(Element[] all,
                           int[] items,
                           Rectangle bounds,
                           Split s,
                           int obscured)
    {
      s.split(bounds);

      s.topLeftHits = 0;
      s.topRightHits = 0;
      s.bottomLeftHits = 0;
      s.bottomRightHits = 0;
      Rectangle r = new Rectangle(0, 0, 0, 0);
      Rectangle currentBounds;

      for (int i = 0; i < items.length; ++i)
      {
        final int id = items[i];
        final int count = all[id].getBoundsCount();
        // Flags rather than counters, so an element with several rectangles in one quadrant is
        // still counted there only once.
        boolean topLeftHit = false;
        boolean topRightHit = false;
        boolean bottomLeftHit = false;
        boolean bottomRightHit = false;
        for (int j = 0; j < count; ++j)
        {
          currentBounds = all[id].getTouchBounds(j);
          // widens a copy of the element's touch bounds rectangle
          r = new Rectangle(currentBounds.x, currentBounds.y,
                  currentBounds.width, currentBounds.height);
          r.x -= obscured;
          r.y -= obscured;
          r.width += 2 * obscured;
          r.height += 2 * obscured;
          // The checks are independent, not else-if: an element whose widened rectangle crosses a
          // split line goes into every quadrant it touches.
          if (r.intersects(s.topLeftBounds))
          {
            topLeftHit = true;
          }
          if (r.intersects(s.topRightBounds))
          {
            topRightHit = true;
          }
          if (r.intersects(s.bottomLeftBounds))
          {
            bottomLeftHit = true;
          }
          if (r.intersects(s.bottomRightBounds))
          {
            bottomRightHit = true;
          }
        }
        if (topLeftHit)
        {
          ++s.topLeftHits;
        }
        if (topRightHit)
        {
          ++s.topRightHits;
        }
        if (bottomLeftHit)
        {
          ++s.bottomLeftHits;
        }
        if (bottomRightHit)
        {
          ++s.bottomRightHits;
        }
      }

      s.topLeftIds = new int[s.topLeftHits];
      s.topRightIds = new int[s.topRightHits];
      s.bottomLeftIds = new int[s.bottomLeftHits];
      s.bottomRightIds = new int[s.bottomRightHits];

      int topLeftIndex = 0;
      int topRightIndex = 0;
      int bottomLeftIndex = 0;
      int bottomRightIndex = 0;

      // This pass repeats the first pass's test exactly, so each index never passes the size
      // counted earlier. Ids keep their order from items, which stays ascending from the root's
      // identity list.
      for (int i = 0; i < items.length; ++i)
      {
        final int id = items[i];
        final int count = all[id].getBoundsCount();
        boolean topLeftHit = false;
        boolean topRightHit = false;
        boolean bottomLeftHit = false;
        boolean bottomRightHit = false;
        for (int j = 0; j < count; ++j)
        {
          currentBounds = all[id].getTouchBounds(j);
          // widens a copy of the element's touch bounds rectangle
          r = new Rectangle(currentBounds.x, currentBounds.y,
                  currentBounds.width, currentBounds.height);
          r.x -= obscured;
          r.y -= obscured;
          r.width += 2 * obscured;
          r.height += 2 * obscured;
          if (r.intersects(s.topLeftBounds))
          {
            topLeftHit = true;
          }
          if (r.intersects(s.topRightBounds))
          {
            topRightHit = true;
          }
          if (r.intersects(s.bottomLeftBounds))
          {
            bottomLeftHit = true;
          }
          if (r.intersects(s.bottomRightBounds))
          {
            bottomRightHit = true;
          }
        }
        if (topLeftHit)
        {
          s.topLeftIds[topLeftIndex] = id;
          ++topLeftIndex;
        }
        if (topRightHit)
        {
          s.topRightIds[topRightIndex] = id;
          ++topRightIndex;
        }
        if (bottomLeftHit)
        {
          s.bottomLeftIds[bottomLeftIndex] = id;
          ++bottomLeftIndex;
        }
        if (bottomRightHit)
        {
          s.bottomRightIds[bottomRightIndex] = id;
          ++bottomRightIndex;
        }
      }
    }

    /**
     * the maximum number of items is held by this class before it splits
     */
    private static final int MAX_ITEMS_IN_NODE = 10;

    public Node(Element[] all,
                int[] items,
                Rectangle bounds,
                int obscured)
    {
      Split s = new Split();
      partition(all, items, bounds, s, obscured);

      Rectangle r = new Rectangle(0, 0, 0, 0);

      // A quadrant gets a child node only when it has more than 10 ids and not all of the parent's
      // ids. If every item touches the quadrant, splitting cannot shrink the set, so the array is
      // kept to end the recursion. For example, 11 of 12 ids gives a child node, while 12 of 12
      // gives an array.
      if (s.topLeftHits != items.length && s.topLeftHits > MAX_ITEMS_IN_NODE)
      {
        r = new Rectangle(s.topLeftBounds.x, s.topLeftBounds.y,
                s.topLeftBounds.width, s.topLeftBounds.height);
        this.topLeft = new Node(all, s.topLeftIds, r, obscured);
      }
      else
      {
        this.topLeft = s.topLeftIds;
      }

      if (s.topRightHits != items.length
              && s.topRightHits > MAX_ITEMS_IN_NODE)
      {
        r = new Rectangle(s.topRightBounds.x, s.topRightBounds.y,
                s.topRightBounds.width, s.topRightBounds.height);
        this.topRight = new Node(all, s.topRightIds, r, obscured);
      }
      else
      {
        this.topRight = s.topRightIds;
      }

      if (s.bottomLeftHits != items.length
              && s.bottomLeftHits > MAX_ITEMS_IN_NODE)
      {
        r = new Rectangle(s.bottomLeftBounds.x, s.bottomLeftBounds.y,
                s.bottomLeftBounds.width, s.bottomLeftBounds.height);
        this.bottomLeft = new Node(all, s.bottomLeftIds, r, obscured);
      }
      else
      {
        this.bottomLeft = s.bottomLeftIds;
      }

      if (s.bottomRightHits != items.length
              && s.bottomRightHits > MAX_ITEMS_IN_NODE)
      {
        r = new Rectangle(s.bottomRightBounds.x, s.bottomRightBounds.y,
                s.bottomRightBounds.width, s.bottomRightBounds.height);
        this.bottomRight = new Node(all, s.bottomRightIds, r, obscured);
      }
      else
      {
        this.bottomRight = s.bottomRightIds;
      }
    }

  /**
   * Walks down from this node, splitting current the same way the constructor did, until it
   * reaches an index array. Returns null when the point lies in none of the four quadrants, for
   * example outside the root bounds.
   */
  private int[] candidatesAt(Rectangle r, int x, int y)
    {
      Object o = this;
      Split s = new Split();
      Rectangle current = new Rectangle(r.x, r.y, r.width, r.height);
      while (o instanceof Node)
      {
        final Node n = (Node) o;
        s.split(current);
        // The quadrants are tested in a fixed order, so a point that more than one of them
        // contains follows the first one in this chain.
        if (s.topLeftBounds.contains(x, y))
        {
          current = new Rectangle(s.topLeftBounds.x, s.topLeftBounds.y,
                s.topLeftBounds.width, s.topLeftBounds.height);
          o = n.topLeft;
        }
        else if (s.topRightBounds.contains(x, y))
        {
          current = new Rectangle(s.topRightBounds.x, s.topRightBounds.y,
                s.topRightBounds.width, s.topRightBounds.height);
          o = n.topRight;
        }
        else if (s.bottomLeftBounds.contains(x, y))
        {
          current = new Rectangle(s.bottomLeftBounds.x, s.bottomLeftBounds.y,
                s.bottomLeftBounds.width, s.bottomLeftBounds.height);
          o = n.bottomLeft;
        }
        else if (s.bottomRightBounds.contains(x, y))
        {
          current = new Rectangle(s.bottomRightBounds.x, s.bottomRightBounds.y,
                s.bottomRightBounds.width, s.bottomRightBounds.height);
          o = n.bottomRight;
        }
        else
        {
          return null;
        }
      }
      return (int[]) o;
    }

    private static int squaredDistance(int x1, int y1, int x2, int y2)
    {
      final int dx = x1 - x2;
      final int dy = y1 - y2;
      return dx * dx + dy * dy;
    }

    /**
     * Returns the squared distance from the point to the rectangle, and 0 inside it. For
     * r=(0,0,10,10): (5,14) lies within the column, giving min(14,4)²=16; (13,14) is past a
     * corner, giving 3²+4²=25.
     */
    private static int rectDistance(Rectangle r, int x, int y)
    {
      if (r.contains(x, y))
      {
        return 0;
      }

      if (x >= r.x && x < r.x + r.width)
      {
        final int dist = Math.min(Math.abs(r.y - y),
                Math.abs(r.y + r.height - y));
        return dist * dist;
      }

      if (y >= r.y && y < r.y + r.height)
      {
        final int dist = Math.min(Math.abs(r.x - x),
                Math.abs(r.x + r.width - x));
        return dist * dist;
      }

      // The point is beside no edge span, so the nearest point of the rectangle is one of its four
      // corners.
      final int d1 = squaredDistance(x, y, r.x, r.y);
      final int d2 = squaredDistance(x, y, r.x + r.width, r.y);
      final int d3 = squaredDistance(x, y, r.x, r.y + r.height);
      final int d4 = squaredDistance(x, y, r.x + r.width, r.y + r.height);

      return Math.min(Math.min(d1, d2), Math.min(d3, d4));
    }

    /**
     * Measures against getBounds rather than the touch bounds and keeps the smallest distance over
     * all rectangles. It is called only after hitsElement succeeded, so at least one rectangle
     * exists.
     */
    private static int elementDistance(Element e, int x, int y)
    {
      int result = rectDistance(e.getBounds(0), x, y);
      for (int i = 1; i < e.getBoundsCount(); ++i)
      {
        result = Math.min(rectDistance(e.getBounds(i), x, y), result);
      }
      return result;
    }

    /**
     * Returns the index of the element chosen for the point, or -1 when no candidate is within the
     * margin.
     */
    private int nearestElement(Rectangle parent,
                               Element[] all,
                               int x,
                               int y,
                               int obscured)
    {
      int[] candidates = this.candidatesAt(parent, x, y);
      int bestElement = -1;
      int bestDistance = -1;
 
      if (candidates != null)
      {
        for (int i = 0; i < candidates.length; ++i)
        {
          Element s = all[candidates[i]];
          // An exact hit wins at once. Candidates are in ascending index order, so overlapping
          // exact hits resolve to the lowest index.
          if (HitTester.hitsElement(s, x, y, 0))
          {
            return candidates[i];
          }
          if (HitTester.hitsElement(s, x, y, obscured))
          {
            final int d = elementDistance(all[candidates[i]], x, y);
            // The strict comparison keeps the earlier, lower-indexed candidate when two distances
            // are equal.
            if (bestElement == -1 || d < bestDistance)
            {
              bestDistance = d;
              bestElement = candidates[i];
            }
          }
        }
      }

      return bestElement;
    }

    /**
     * Root node of the tree; keeps the elements, bounds and padding it was
     * built from.
     */
    private static class Leaf extends Node
    {
      /**
       * Kept so every query can replay the splits from the same widened rectangle the tree was
       * built from.
       */
      public final Rectangle bounds;
      public final int padding;
      public final Element[] elements;

      /**
       * Returns 0..length-1, so the root starts with every element as a candidate, in array order.
       */
      private static int[] identityIndices(int length)
      {
        int[] indices = new int[length];
        for (int i = 0; i < length; ++i)
        {
          indices[i] = i;
        }
        return indices;
      }

      public Leaf(Element[] elements, Rectangle bounds, int padding)
      {
        super(elements, identityIndices(elements.length), bounds, padding);
        this.bounds = bounds;
        this.padding = padding;
        this.elements = elements;
      }

      /**
       * The root itself is the entry point of the walk, since candidatesAt starts from this.
       */
      public Element findElement(int x, int y)
      {
        return HitTester.elementAt(
                this.elements,
                super.nearestElement(this.bounds, this.elements,
                                     x, y, this.padding));
      }
    }

    /**
     * private class for holding splitting information.
     */
    private static class Split
    {
      /**
       * Scratch results of one split. Counts and id arrays are filled by partition, while the
       * rectangles are replaced on every split call.
       */
      public int topLeftHits = 0;
      public int topRightHits = 0;
      public int bottomLeftHits = 0;
      public int bottomRightHits = 0;

      /**
       * indices of the elements touching the corresponding bounds
       */
      public int[] topLeftIds;
      public int[] topRightIds;
      public int[] bottomLeftIds;
      public int[] bottomRightIds;

      /**
       * bounds for the splits.
       */
      public Rectangle topLeftBounds = new Rectangle(0, 0, 0, 0);
      public Rectangle topRightBounds = new Rectangle(0, 0, 0, 0);
      public Rectangle bottomLeftBounds = new Rectangle(0, 0, 0, 0);
      public Rectangle bottomRightBounds = new Rectangle(0, 0, 0, 0);

      /**
       * Splits the given bounds into four quadrants.
       * @param bounds the bounds of the parent
       */
      public void split(Rectangle bounds)
      {
        // Halving rounds down, so on odd sizes the right and bottom quadrants take the extra unit.
        // For example, width 101 at x=0 gives a left part (0,50) and a right part (50,51), and the
        // four quadrants cover the parent without gaps.
        final int widthSplit = bounds.width >> 1;
        final int heightSplit = bounds.height >> 1;

        this.topLeftBounds = new Rectangle(
                bounds.x,
                bounds.y,
                widthSplit,
                heightSplit);

        this.topRightBounds = new Rectangle(
                bounds.x + widthSplit,
                bounds.y,
                bounds.width - widthSplit,
                heightSplit);

        this.bottomLeftBounds = new Rectangle(
                bounds.x,
                bounds.y + heightSplit,
                widthSplit,
                bounds.height - heightSplit);

        this.bottomRightBounds = new Rectangle(
                bounds.x + widthSplit,
                bounds.y + heightSplit,
                bounds.width - widthSplit,
                bounds.height - heightSplit);
      }
    }
  }
}
