/*
 * Finds which page element lies under a touch point, using a quadtree built once over the
 * elements' touch rectangles. The constructor unions every element's touch rectangles, widens the
 * union by the margin and builds the tree. Each quadrant keeps the indices of the elements whose
 * margin-widened rectangles intersect it, and is split further while it holds more than ten.
 * findElement walks down to the one leaf whose region holds the point. It returns the first
 * element there whose touch rectangle contains the point, or else the closest one within the
 * margin. Indices refer into the caller's array, which is kept rather than copied.
 */
package com.amazon.ebook.booklet.reader.hittest;

import org.eclipse.swt.graphics.Rectangle;

public class TouchIndex
{
	private final PageElement[] elements;
	private final QuadTree.LeafNode tree;
	
	/**
	 * Turns the -1 that findNearest returns for no hit into null.
	 */
	private static PageElement elementAt( PageElement[] elements, int i )
	{
		return (i < 0) ? null : elements[i];
	}
	
	/**
	 * Smallest rectangle covering every touch rectangle of every element, or null when no element
	 * reports any; e.g. (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
	 */
	private static Rectangle unionBounds( PageElement[] elements )
	{
		Rectangle rc = null;
		for( int j = 0; j < elements.length; j++ )
		{
			int boundsCount = elements[j].getBoundsCount();
			for( int k = 0; k < boundsCount; k++)
			{
				Rectangle r = elements[j].getTouchBounds(k);
				if( rc == null )
				{
					// Copied because add grows rc in place, which would otherwise change the
					// rectangle getTouchBounds returned.
					rc = new Rectangle(r.x, r.y, r.width, r.height);
				}
				else
				{
					rc.add(r);
				}
			}
		}
		return rc;
	}
	
	/**
	 * True when any touch rectangle, widened by margin on every side, contains the point. With tb
	 * (10,10,20,20) and margin 5 the test area is (5,5,30,30), so x from 5 to 34 passes, because
	 * contains excludes the right and bottom edges.
	 */
	public static boolean hitsElement(PageElement e, int x, int y, int margin)
	{
		Rectangle tb = new Rectangle(0, 0, 0, 0);
		int boundsCount = e.getBoundsCount();
		for( int i = 0; i < boundsCount; i++)
		{
			tb = e.getTouchBounds(i);
			Rectangle rc = new Rectangle(tb.x, tb.y, tb.width, tb.height);
			rc.x -= margin;
			rc.y -= margin;
			rc.height += 2 * margin;
			rc.width += 2 * margin;
			if( rc.contains( x, y ) )
			{
				return true;
			}
		}
		return false;
	}

	public TouchIndex(PageElement[] elements, int margin)
	{
		this.elements = elements;
		// A null or empty array, or elements without rectangles, leaves tree null, so findElement
		// then always returns null.
		Rectangle bounds = (this.elements == null || this.elements.length <= 0) ? null : unionBounds(elements);
		if( bounds == null )
		{
			this.tree = null;
		}
		else
		{
			// Widening the root by the margin lets a touch just outside the outermost element
			// still land inside the tree and be matched as a near miss.
			bounds.x -= margin;
			bounds.y -= margin;
			bounds.height += 2 * margin;
			bounds.width += 2 * margin;
			this.tree = new QuadTree.LeafNode(elements, bounds, margin );
		}
	}

	public TouchIndex(PageElement[] elements)
	{
		this( elements, 0 );
	}
	
	/**
	 * Returns null when the point is outside the tree bounds or no element in its leaf is within
	 * the margin.
	 */
	public PageElement findElement(int x, int y)
	{
		if( tree != null )
		{
			return tree.findElement(x, y);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Each child slot holds either an int[] of element indices, which is a leaf, or a nested
	 * QuadTree; leafIndicesAt tells them apart with instanceof.
	 */
	private static class QuadTree
	{
		private final Object topLeft;
		private final Object topRight;
		private final Object bottomLeft;
		private final Object bottomRight;
		
		/**
		 * Root of the tree, built over indices 0 to n-1; it keeps the bounds, margin and element
		 * array the query needs, since inner nodes store only their children.
		 */
		private static class LeafNode extends QuadTree
		{
			public final Rectangle bounds;
			public final int margin;
			public final PageElement[] elements;
			
			private static int[] identityIndices(int count)
			{
				int[] indices = new int[count];
				for( int i = 0; i < count; i++ )
				{
					indices[i] = i;
				}
				return indices;
			}
			
			public LeafNode(PageElement[] elements, Rectangle bounds, int margin)
			{
				super(elements, identityIndices(elements.length), bounds, margin);
				this.bounds = bounds;
				this.margin = margin;
				this.elements = elements;
			}
			
			public PageElement findElement(int x, int y)
			{
				int i = super.findNearest(this.bounds, elements, x, y, margin);
				return elementAt(this.elements, i);
			}
		}
		
		/**
		 * Scratch holder for one split: the four sub-rectangles plus, after partition, how many
		 * and which element indices fall in each.
		 */
		private static class Quadrants
		{
			public int topLeftCount = 0;
			public int topRightCount = 0;
			public int bottomLeftCount = 0;
			public int bottomRightCount = 0;
			public int[] topLeftIndices;
			public int[] topRightIndices;
			public int[] bottomLeftIndices;
			public int[] bottomRightIndices;
			public Rectangle topLeft = new Rectangle(0, 0, 0, 0);
			public Rectangle topRight = new Rectangle(0, 0, 0, 0);
			public Rectangle bottomLeft = new Rectangle(0, 0, 0, 0);
			public Rectangle bottomRight = new Rectangle(0, 0, 0, 0);
			
			/**
			 * Halves width and height with a shift, and odd remainders go to the right column and
			 * bottom row. For example, (0,0,101,50) gives topLeft (0,0,50,25) and topRight
			 * (50,0,51,25), so the four parts tile rect with no gap or overlap.
			 */
			public void split(Rectangle rect)
			{
				int midWidth = rect.width >> 1;
				int midHeight = rect.height >> 1;
				topLeft = new Rectangle(rect.x, rect.y, midWidth, midHeight);			topRight = new Rectangle(rect.x + midWidth, rect.y, rect.width - midWidth, midHeight);
				bottomLeft = new Rectangle(rect.x, rect.y + midHeight, midWidth, rect.height - midHeight);
				bottomRight = new Rectangle(rect.x + midWidth, rect.y + midHeight, rect.width - midWidth, rect.height - midHeight);
			}
		}
		
		/**
		 * Makes two passes with the same tests: the first counts hits per quadrant to size the
		 * arrays exactly, and the second fills them. An element goes into every quadrant that any
		 * of its widened rectangles intersects, so it can sit in several. Both passes must test
		 * identically, or the fill would not match the sizes.
		 */
		private void partition(PageElement[] elements, int[] indices, Rectangle bounds, Quadrants qb, int margin)
		{
			qb.split(bounds);
			qb.topLeftCount = 0;
			qb.topRightCount = 0;
			qb.bottomLeftCount = 0;
			qb.bottomRightCount = 0;
			
			Rectangle r = new Rectangle(0, 0, 0, 0);
			for( int i = 0; i < indices.length; i++ )
			{
				int index = indices[i];
				boolean topLeftHit = false;
				boolean topRightHit = false;
				boolean bottomLeftHit = false;
				boolean bottomRightHit = false;
				int boundsCount = elements[index].getBoundsCount();
				for( int j = 0; j < boundsCount; j++ )
				{
					Rectangle t = elements[index].getTouchBounds(j);
					r = new Rectangle(t.x, t.y, t.width, t.height);
					// The margin is applied here to a copy of what getTouchBounds returns.
					r.x -= margin;
					r.y-= margin;
					r.width += 2 * margin;
					r.height += 2 * margin;
					if( r.intersects( qb.topLeft ) )
					{
						topLeftHit = true;
					}
					if( r.intersects( qb.topRight ) )
					{
						topRightHit = true;
					}
					if( r.intersects( qb.bottomLeft ) )
					{
						bottomLeftHit = true;
					}
					if( r.intersects(  qb.bottomRight ) )
					{
						bottomRightHit = true;
					}
				}
				// Each element is counted once per quadrant, however many of its rectangles hit
				// that quadrant.
				if( topLeftHit ) qb.topLeftCount++;
				if( topRightHit ) qb.topRightCount++;
				if( bottomLeftHit ) qb.bottomLeftCount++;
				if( bottomRightHit ) qb.bottomRightCount++;
			}
			
			qb.topLeftIndices = new int[qb.topLeftCount];
			qb.topRightIndices = new int[qb.topRightCount];
			qb.bottomLeftIndices = new int[qb.bottomLeftCount];
			qb.bottomRightIndices = new int[qb.bottomRightCount];
			int topLeftIndex = 0;
			int topRightIndex = 0;
			int bottomLeftIndex = 0;
			int bottomRightIndex = 0;
			for (int i = 0; i < indices.length; i++ )
			{
				int index = indices[i];
				boolean topLeftHit = false;
				boolean topRightHit = false;
				boolean bottomLeftHit = false;
				boolean bottomRightHit = false;
				int boundsCount = elements[index].getBoundsCount();
				for( int j = 0; j < boundsCount; j++ )
				{
					Rectangle t = elements[index].getTouchBounds(j);
					r = new Rectangle(t.x, t.y, t.width, t.height);
					r.x -= margin;
					r.y-= margin;
					r.width += 2 * margin;
					r.height += 2 * margin;
					if( r.intersects( qb.topLeft ) )
					{
						topLeftHit = true;
					}
					if( r.intersects( qb.topRight ) )
					{
						topRightHit = true;
					}
					if( r.intersects( qb.bottomLeft ) )
					{
						bottomLeftHit = true;
					}
					if( r.intersects(  qb.bottomRight ) )
					{
						bottomRightHit = true;
					}
				}
				
				if( topLeftHit ) qb.topLeftIndices[topLeftIndex++] = index;
				if( topRightHit ) qb.topRightIndices[topRightIndex++] = index;
				if( bottomLeftHit ) qb.bottomLeftIndices[bottomLeftIndex++] = index;
				if( bottomRightHit ) qb.bottomRightIndices[bottomRightIndex++] = index;
			}
		}
		
		/**
		 * A quadrant becomes a leaf holding its index array when it has at most ten elements, or
		 * when it has every element of its parent. The equality check keeps elements that cover a
		 * whole quadrant from being split again and again.
		 */
		public QuadTree(PageElement[] elements, int[] indices, Rectangle bounds, int margin)
		{
			Quadrants qb = new Quadrants();
			partition(elements, indices, bounds, qb, margin);
			Rectangle r = new Rectangle(0, 0, 0, 0);
			if( qb.topLeftCount == indices.length || qb.topLeftCount <= 10 )
			{
				this.topLeft = qb.topLeftIndices;
			}
			else
			{
				r = new Rectangle(qb.topLeft.x, qb.topLeft.y, qb.topLeft.width, qb.topLeft.height);
				this.topLeft = new QuadTree(elements, qb.topLeftIndices, r, margin);
			}
			
			if( qb.topRightCount == indices.length || qb.topRightCount <= 10 )
			{
				this.topRight = qb.topRightIndices;
			}
			else
			{
				r = new Rectangle(qb.topRight.x, qb.topRight.y, qb.topRight.width, qb.topRight.height);
				this.topRight = new QuadTree(elements, qb.topRightIndices, r, margin);
			}
			
			if( qb.bottomLeftCount == indices.length || qb.bottomLeftCount <= 10 )
			{
				this.bottomLeft = qb.bottomLeftIndices;
			}
			else
			{
				r = new Rectangle(qb.bottomLeft.x, qb.bottomLeft.y, qb.bottomLeft.width, qb.bottomLeft.height);
				this.bottomLeft = new QuadTree(elements, qb.bottomLeftIndices, r, margin);
			}
			
			if( qb.bottomRightCount == indices.length || qb.bottomRightCount <= 10 )
			{
				this.bottomRight = qb.bottomRightIndices;
			}
			else
			{
				r = new Rectangle(qb.bottomRight.x, qb.bottomRight.y, qb.bottomRight.width, qb.bottomRight.height);
				this.bottomRight = new QuadTree(elements, qb.bottomRightIndices, r, margin);
			}
		}
		
		/**
		 * Walks from this node down the quadrant containing the point, re-splitting the region at
		 * each level as the constructor did, so the rectangles match the ones the tree was built
		 * with. It returns the leaf's index array, which may be empty, or null when the point lies
		 * outside bounds.
		 */
		private int[] leafIndicesAt(Rectangle bounds, int x, int y)
		{
			Object v = this;
			int[] indices = null;
			Quadrants qb = new Quadrants();
			Rectangle r = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
			while ( v instanceof QuadTree )
			{
				QuadTree qt = (QuadTree)v;
				qb.split(r);
				// The quadrants are half-open and tile r, so at most one of these tests succeeds.
				if( qb.topLeft.contains(x, y) )
				{
					r = new Rectangle(qb.topLeft.x, qb.topLeft.y, qb.topLeft.width, qb.topLeft.height);
					v = qt.topLeft;
					continue;
				}
				if( qb.topRight.contains(x, y))
				{
					r = new Rectangle(qb.topRight.x, qb.topRight.y, qb.topRight.width, qb.topRight.height);
					v = qt.topRight;
					continue;
				}
				if( qb.bottomLeft.contains(x, y))
				{
					r = new Rectangle(qb.bottomLeft.x, qb.bottomLeft.y, qb.bottomLeft.width, qb.bottomLeft.height);
					v = qt.bottomLeft;
					continue;
				}
				if( qb.bottomRight.contains(x, y) )
				{
					r = new Rectangle(qb.bottomRight.x, qb.bottomRight.y, qb.bottomRight.width, qb.bottomRight.height);
					v = qt.bottomRight;
					continue;
				}
				// Reached only when the point is outside r, which can only happen at the root,
				// since each later r contains the point.
				v = null;
				break;
			}
			if( v != null )
			{
				indices = (int[])v;
			}
			return indices;
		}
		
		/**
		 * Returns the index of the first leaf element whose touch rectangle contains the point,
		 * stopping there. Failing that, it returns the element within margin with the smallest
		 * squared distance, where the earlier element wins ties because the comparison is strict.
		 * It returns -1 if none qualifies.
		 */
		private int findNearest(Rectangle bounds, PageElement[] elements, int x, int y, int margin)
		{
			int idx = -1;
			int distance = -1;
			int[] indices = leafIndicesAt( bounds, x, y);
			if( indices != null )
			{
				for( int i = 0; i < indices.length; i++ )
				{
					PageElement element = elements[indices[i]];
					if( hitsElement(element, x, y, 0) )
					{
						idx = indices[i];
						break;
					}
					else if( hitsElement(element, x, y, margin ) )
					{
						// hitsElement just matched one of this element's rectangles, so it has a
						// bounds index 0. The distance is measured to its getBounds rectangles,
						// not to the touch rectangles.
						int d = elementDistance(elements[indices[i]], x, y);
						if( idx == -1 || d < distance )
						{
							idx = indices[i];
							distance = d;
						}
					}
				}
			}
			return idx;
		}
		
		/**
		 * Squared, so distances compare without a square root.
		 */
		private static int squaredDistance(int x0, int y0, int x1, int y1)
		{
			int dx = x0 - x1;
			int dy = y0 - y1;
			return ( dx * dx + dy * dy );
		}
		
		/**
		 * Squared distance from the point to the rectangle. It is zero inside, the nearer
		 * horizontal edge when x lies within the rectangle's columns, the nearer vertical edge
		 * when y lies within its rows, and otherwise the nearest corner. For r (10,10,20,20),
		 * point (15,5) gives 5 squared, which is 25, and point (0,0) uses corner (10,10) for
		 * 100+100, which is 200.
		 */
		private static int rectangleDistance(Rectangle r, int x, int y)
		{
			if( r.contains(x, y) )
			{
				return 0;
			}
			if( x >= r.x && x < r.x + r.width )
			{
				int d = Math.min( Math.abs(r.y - y), Math.abs(r.y + r.height - y));
				return (d * d );
			}
			else if( y >= r.y && y < r.y + r.height )
			{
				int d = Math.min(Math.abs(r.x - x), Math.abs( r.x+r.width - x));
				return (d * d );
			}
			else
			{
				int d0 = squaredDistance(x, y, r.x, r.y);
				int d1 = squaredDistance(x, y, r.x + r.width, r.y);
				int d2 = squaredDistance(x, y, r.x, r.y + r.height);
				int d3 = squaredDistance(x, y, r.x + r.width, r.y + r.height);
				return Math.min(Math.min(d0, d1), Math.min(d2, d3));
			}
		}
		
		/**
		 * Minimum of rectangleDistance over all of the element's bounds rectangles.
		 */
		private static int elementDistance(PageElement e, int x, int y)
		{
			int min = rectangleDistance(e.getBounds(0), x, y);
			for( int i = 1; i < e.getBoundsCount(); i++ )
			{
				int dist = rectangleDistance(e.getBounds(i), x, y);
				min = Math.min( dist, min );
			}
			return min;
		}
	}
}
