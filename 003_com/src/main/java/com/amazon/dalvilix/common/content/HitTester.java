/*
 * Finds the content element under a point. The constructor takes the union of all items' touch
 * rectangles, widens it by slop on each side and builds a quadtree of item indices over that area.
 * hitTest walks the tree to the leaf quadrant holding the point and picks among the indices filed
 * there: the first element whose touch rectangle holds the point wins at once, otherwise the
 * nearest element whose slop-widened rectangle holds it, and null when none does. The tree stores
 * indices into the items array it was given, so that array must keep its order and length
 * afterwards.
 */
package com.amazon.dalvilix.common.content;

import com.dalvilix.amazon.system.drawing.Rectangle;

public class HitTester {
    // Splits item indices into quadrants; a quadrant with more than 10 items
    // that does not hold every item is split again.
    private static class QuadTree {
        /**
         * Scratch holder for one split of a rectangle: the four sub-rectangles from subdivide and,
         * after distribute, the count and index array of each quadrant. Both the builder and
         * candidatesAt create one and call the same subdivide, so lookups cut rectangles at
         * exactly the lines used when indices were filed.
         */
        private static class Quadrants {
            public int northWestCount = 0;
            public int northEastCount = 0;
            public int southWestCount = 0;
            public int southEastCount = 0;
            public int[] northWestItems;
            public int[] northEastItems;
            public int[] southWestItems;
            public int[] southEastItems;

            public Rectangle northWestBounds = new Rectangle( 0, 0, 0, 0 );
            public Rectangle northEastBounds = new Rectangle( 0, 0, 0, 0 );
            public Rectangle southWestBounds = new Rectangle( 0, 0, 0, 0 );
            public Rectangle southEastBounds = new Rectangle( 0, 0, 0, 0 );

            /**
             * Halves width and height with a right shift, giving the west and north parts the
             * floor and the east and south parts the remainder, so the four parts tile the
             * rectangle without gaps. Example: bounds (0, 0, 101, 60) gives w2 = 50, h2 = 30,
             * north-west (0, 0, 50, 30) and south-east (50, 30, 51, 30).
             */
            public void subdivide( final Rectangle bounds ) {
                final int w2 = bounds.width >> 1;
                final int h2 = bounds.height >> 1;

                northWestBounds = new Rectangle( bounds.x, bounds.y, w2, h2 );
                northEastBounds = new Rectangle( bounds.x + w2, bounds.y,
                        bounds.width - w2, h2 );
                southWestBounds = new Rectangle( bounds.x, bounds.y + h2, w2,
                        bounds.height - h2 );
                southEastBounds = new Rectangle( bounds.x + w2, bounds.y + h2,
                        bounds.width - w2,
                        bounds.height - h2 );
            }
        }

        /**
         * Root node; it keeps the items, the widened area and slop so that query can start the
         * descent from the same rectangle the root was built over.
         */
        private static class SlopQuadTree extends QuadTree {
            public final Rectangle area;
            public final int slop;
            public final ContentElement[] items;

            /**
             * Builds the root map 0 to n-1 so every item starts as a candidate; n = 3 gives {0, 1,
             * 2}.
             */
            private static int[] identity( final int n ) {
                final int[] rv = new int[ n ];

                for ( int i = 0; i < n; i++ )
                    rv[ i ] = i;

                return rv;
            }

            public SlopQuadTree( final ContentElement[] items,
                                 final Rectangle area,
                                 final int slop ) {
                super( items, identity( items.length ), area, slop );

                this.area = area;
                this.slop = slop;
                this.items = items;
            }

            /**
             * A -1 from nearestItem becomes null through itemAt.
             */
            public ContentElement query( final int x, final int y ) {
                return itemAt( items, super.nearestItem( area, items, x, y,
                        slop ) );
            }
        }

        /**
         * Each child holds either a further QuadTree or an int[] leaf of indices into items;
         * candidatesAt tells them apart with instanceof.
         */
        private final Object northWest;

        private final Object northEast;

        private final Object southWest;

        private final Object southEast;

        /**
         * Splits bounds and files each index of map into every quadrant that one of its
         * slop-widened touch rectangles intersects. Two passes run the same test: the first only
         * counts, so each quadrant array can be allocated at its exact size, and the second fills
         * them. An item reaching several quadrants is filed in each, and an item with no bounds
         * lands in none and can never be hit.
         */
        private void distribute( final ContentElement[] items,
                                 final int[] map,
                                 final Rectangle bounds,
                                 final Quadrants q,
                                 final int slop ) {
            q.subdivide( bounds );

            q.northWestCount = 0;
            q.northEastCount = 0;
            q.southWestCount = 0;
            q.southEastCount = 0;

            Rectangle tempr = new Rectangle( 0, 0, 0, 0 );

            for ( int i = 0; i < map.length; i++ ) {
                // For each subject item, find out which quadrants its
                // touch rectangles intersect.
                final int idx = map[ i ];
                final int n = items[ idx ].getBoundsCount();
                boolean intersectsNorthWest = false;
                boolean intersectsNorthEast = false;
                boolean intersectsSouthWest = false;
                boolean intersectsSouthEast = false;

                for ( int j = 0; j < n; j++ ) {
                    final Rectangle t = items[ idx ].getTouchBounds( j );
                    // The touch rectangle is copied before widening so the rectangle returned by
                    // getTouchBounds is left unchanged.
                    tempr = new Rectangle( t.x, t.y, t.width, t.height );
                    tempr.x -= slop;
                    tempr.y -= slop;
                    tempr.width += 2 * slop;
                    tempr.height += 2 * slop;

                    if ( tempr.intersects( q.northWestBounds ) )
                        intersectsNorthWest = true;

                    if ( tempr.intersects( q.northEastBounds ) )
                        intersectsNorthEast = true;

                    if ( tempr.intersects( q.southWestBounds ) )
                        intersectsSouthWest = true;

                    if ( tempr.intersects( q.southEastBounds ) )
                        intersectsSouthEast = true;
                }

                if ( intersectsNorthWest )
                    q.northWestCount++;

                if ( intersectsNorthEast )
                    q.northEastCount++;

                if ( intersectsSouthWest )
                    q.southWestCount++;

                if ( intersectsSouthEast )
                    q.southEastCount++;
            }

            q.northWestItems = new int[ q.northWestCount ];
            q.northEastItems = new int[ q.northEastCount ];
            q.southWestItems = new int[ q.southWestCount ];
            q.southEastItems = new int[ q.southEastCount ];

            int nw = 0;
            int ne = 0;
            int sw = 0;
            int se = 0;

            // This pass must test exactly as the counting pass did, otherwise the fill indices
            // would run past or fall short of the arrays sized from the counts.
            for ( int i = 0; i < map.length; i++ ) {
                int idx = map[ i ];
                int n = items[ idx ].getBoundsCount();
                boolean intersectsNorthWest = false;
                boolean intersectsNorthEast = false;
                boolean intersectsSouthWest = false;
                boolean intersectsSouthEast = false;

                for ( int j = 0; j < n; j++ ) {
                    final Rectangle t = items[ idx ].getTouchBounds( j );
                    tempr = new Rectangle( t.x, t.y, t.width, t.height );
                    tempr.x -= slop;
                    tempr.y -= slop;
                    tempr.width += 2 * slop;
                    tempr.height += 2 * slop;

                    if ( tempr.intersects( q.northWestBounds ) )
                        intersectsNorthWest = true;

                    if ( tempr.intersects( q.northEastBounds ) )
                        intersectsNorthEast = true;

                    if ( tempr.intersects( q.southWestBounds ) )
                        intersectsSouthWest = true;

                    if ( tempr.intersects( q.southEastBounds ) )
                        intersectsSouthEast = true;
                }

                if ( intersectsNorthWest )
                    q.northWestItems[ nw++ ] = idx;

                if ( intersectsNorthEast )
                    q.northEastItems[ ne++ ] = idx;

                if ( intersectsSouthWest )
                    q.southWestItems[ sw++ ] = idx;

                if ( intersectsSouthEast )
                    q.southEastItems[ se++ ] = idx;
            }
        }

        public QuadTree( final ContentElement[] items,
                         final int[] map,
                         final Rectangle bounds,
                         final int slop ) {
            final Quadrants q = new Quadrants();

            distribute( items, map, bounds, q, slop );

            Rectangle r = new Rectangle( 0, 0, 0, 0 );

            // The comparison with map.length stops recursion when every item of this node reaches
            // the quadrant, as when many items cover the whole area, since splitting again could
            // never shrink that set. Example: 15 items all overlapping the centre land in all four
            // quadrants with count 15, so each quadrant becomes a leaf of 15 indices.
            if ( ( q.northWestCount != map.length ) && ( q.northWestCount > 10 ) ) {
                r = new Rectangle( q.northWestBounds.x, q.northWestBounds.y,
                        q.northWestBounds.width, q.northWestBounds.height );
                northWest = new QuadTree( items, q.northWestItems, r, slop );
            } else
                northWest = q.northWestItems;

            if ( ( q.northEastCount != map.length ) && ( q.northEastCount > 10 ) ) {
                r = new Rectangle( q.northEastBounds.x, q.northEastBounds.y,
                        q.northEastBounds.width, q.northEastBounds.height );
                northEast = new QuadTree( items, q.northEastItems, r, slop );
            } else
                northEast = q.northEastItems;

            if ( ( q.southWestCount != map.length ) && ( q.southWestCount > 10 ) ) {
                r = new Rectangle( q.southWestBounds.x, q.southWestBounds.y,
                        q.southWestBounds.width, q.southWestBounds.height );
                southWest = new QuadTree( items, q.southWestItems, r, slop );
            } else
                southWest = q.southWestItems;

            if ( ( q.southEastCount != map.length ) && ( q.southEastCount > 10 ) ) {
                r = new Rectangle( q.southEastBounds.x, q.southEastBounds.y,
                        q.southEastBounds.width, q.southEastBounds.height );
                southEast = new QuadTree( items, q.southEastItems, r, slop );
            } else
                southEast = q.southEastItems;
        }

        /**
         * Walks from this node toward the leaf whose quadrant holds (x, y), re-running subdivide
         * on the same rectangles the builder used. Returns that leaf's index array, which may be
         * empty, or null when the point falls in no quadrant, such as a point outside the root
         * area.
         */
        private int[] candidatesAt( final Rectangle bounds,
                                    final int x,
                                    final int y ) {
            Object child = this;

            final Quadrants q = new Quadrants();
            Rectangle r = new Rectangle( bounds.x, bounds.y, bounds.width,
                    bounds.height );

            // The root is always a QuadTree, so the loop runs at least once and ends at the first
            // int[] leaf.
            while ( child instanceof QuadTree ) {
                final QuadTree tree = (QuadTree)child;

                q.subdivide( r );

                if ( q.northWestBounds.contains( x, y ) ) {
                    r = new Rectangle( q.northWestBounds.x,
                            q.northWestBounds.y,
                            q.northWestBounds.width, q.northWestBounds.height );
                    child = tree.northWest;
                } else if ( q.northEastBounds.contains( x, y ) ) {
                    r = new Rectangle( q.northEastBounds.x,
                            q.northEastBounds.y, q.northEastBounds.width,
                            q.northEastBounds.height );
                    child = tree.northEast;
                } else if ( q.southWestBounds.contains( x, y ) ) {
                    r = new Rectangle( q.southWestBounds.x,
                            q.southWestBounds.y, q.southWestBounds.width,
                            q.southWestBounds.height );
                    child = tree.southWest;
                } else if ( q.southEastBounds.contains( x, y ) ) {
                    r = new Rectangle( q.southEastBounds.x,
                            q.southEastBounds.y, q.southEastBounds.width,
                            q.southEastBounds.height );
                    child = tree.southEast;
                } else
                    return null;
            }

            return (int[])child;
        }

        /**
         * Scans the leaf's candidates in stored order: the first whose unwidened touch rectangles
         * hold the point is returned at once; otherwise it keeps, among those whose slop-widened
         * rectangles hold it, the one with the smallest distanceToItem, and the strict comparison
         * keeps the earlier candidate on ties. Returns -1 when there is no leaf or no candidate
         * qualifies.
         */
        private int nearestItem( final Rectangle bounds,
                                 final ContentElement[] items,
                                 final int x,
                                 final int y,
                                 final int slop ) {
            final int[] candidates = candidatesAt( bounds, x, y );

            int nearest = -1;
            int nearestd = -1;

            if ( candidates != null ) {
                for ( int i = 0; i < candidates.length; i++ ) {
                    ContentElement item = items[ candidates[ i ] ];

                    if ( containsPoint( item, x, y, 0 ) )
                        return candidates[ i ];

                    if ( containsPoint( item, x, y, slop ) ) {
                        // Distance is measured to the getBounds rectangles, while both containment
                        // tests above use getTouchBounds.
                        int d = distanceToItem( items[ candidates[ i ] ], x, y );

                        if ( ( nearest == -1 ) || ( d < nearestd ) ) {
                            nearest = candidates[ i ];
                            nearestd = d;
                        }
                    }
                }
            }

            return nearest;
        }

        /**
         * Squared Euclidean distance, kept squared since it is only compared; (0, 0) to (3, 4)
         * gives 25.
         */
        private static int squaredDistance( final int x1,
                                            final int y1,
                                            final int x2,
                                            final int y2 ) {
            final int dx = x1 - x2;
            final int dy = y1 - y2;

            return ( dx * dx ) + ( dy * dy );
        }

        /**
         * Squared distance from (x, y) to r: zero inside, the squared gap to the nearer horizontal
         * edge when x lies within r's columns, to the nearer vertical edge when y lies within its
         * rows, else the nearest corner. Example with r = (0, 0, 10, 10): (5, 14) gives min(14, 4)
         * squared = 16, and (13, 14) gives corner (10, 10) at 9 + 16 = 25.
         */
        private static int distanceToRect( final Rectangle r,
                                           final int x,
                                           final int y ) {
            if ( r.contains( x, y ) )
                return 0;

            int dist = 0;

            if ( ( x >= r.x ) && ( x < ( r.x + r.width ) ) ) {
                dist = Math.min( Math.abs( r.y - y ),
                        Math.abs( ( r.y + r.height ) - y ) );

                return dist * dist;
            }

            if ( ( y >= r.y ) && ( y < ( r.y + r.height ) ) ) {
                dist = Math.min( Math.abs( r.x - x ),
                        Math.abs( ( r.x + r.width ) - x ) );

                return dist * dist;
            }

            return Math.min( Math.min( squaredDistance( x, y, r.x, r.y ),
                    squaredDistance( x, y, r.x + r.width, r.y ) ),
                    Math.min( squaredDistance( x, y, r.x,
                            r.y + r.height ),
                            squaredDistance( x, y, r.x + r.width,
                                    r.y + r.height ) ) );
        }

        /**
         * Smallest distanceToRect over all the item's getBounds rectangles; index 0 is read
         * unguarded, which holds for any candidate since only items with at least one bound are
         * ever filed.
         */
        private static int distanceToItem( final ContentElement item,
                                           final int x,
                                           final int y ) {
            int rv = distanceToRect( item.getBounds( 0 ), x, y );

            for ( int i = 1; i < item.getBoundsCount(); i++ )
                rv = Math.min( distanceToRect( item.getBounds( i ), x, y ), rv );

            return rv;
        }
    }

    /**
     * Turns the -1 from nearestItem into null.
     */
    private static ContentElement itemAt( final ContentElement[] items,
                                          final int i ) {
        return ( i < 0 ) ? null : items[ i ];
    }

    /**
     * Returns null when no item has any bounds; the constructor then leaves tree null.
     */
    private static Rectangle unionBounds( final ContentElement[] items ) {
        Rectangle r = null;

        for ( int i = 0; i < items.length; i++ ) {
            final int n = items[ i ].getBoundsCount();

            for ( int j = 0; j < n; j++ ) {
                Rectangle r2 = items[ i ].getTouchBounds( j );

                if ( r == null ) {
                    // The first rectangle is copied so the later add calls grow the copy rather
                    // than a rectangle returned by getTouchBounds.
                    r = new Rectangle( r2.x, r2.y, r2.width, r2.height );
                } else {
                    r.add( r2 );
                }
            }
        }

        return r;
    }

    /**
     * Tests each touch rectangle widened by slop on every side and returns true at the first that
     * holds the point; slop 0 tests the rectangles as given, and an item with no bounds gives
     * false. Example: rectangle (10, 10, 20, 20) with slop 5 is tested as (5, 5, 30, 30).
     */
    public static boolean containsPoint( final ContentElement item,
                                         final int x,
                                         final int y,
                                         final int slop ) {
        Rectangle r = new Rectangle( 0, 0, 0, 0 );

        final int n = item.getBoundsCount();

        for ( int i = 0; i < n; i++ ) {
            r = item.getTouchBounds( i );

            final Rectangle rt = new Rectangle( r.x, r.y, r.width, r.height );

            rt.x -= slop;
            rt.y -= slop;
            rt.height += 2 * slop;
            rt.width += 2 * slop;

            if ( rt.contains( x, y ) )
                return true;
        }

        return false;
    }

    /**
     * Null when items is null, empty or has no touch rectangles; hitTest then returns null.
     */
    private final QuadTree.SlopQuadTree tree;

    private final ContentElement[] items;

    public HitTester( final ContentElement[] items, final int slop ) {
        this.items = items;

        final Rectangle r = ( items != null && items.length > 0 ) ? unionBounds( items ) : null;
        if ( r != null ) {
            // Widening the union lets points just outside the outermost items still fall inside
            // the root area and reach a leaf. Example: union (0, 0, 100, 50) with slop 8 becomes
            // (-8, -8, 116, 66).
            r.x -= slop;
            r.y -= slop;
            r.height += 2 * slop;
            r.width += 2 * slop;

            tree = new QuadTree.SlopQuadTree( items, r, slop );
        } else
            tree = null;
    }

    /**
     * Slop 0 means a point hits only inside an item's touch rectangles.
     */
    public HitTester( final ContentElement[] items ) {
        this( items, 0 );
    }

    /**
     * The point is compared directly with the items' touch rectangles, so it must be in their
     * coordinate space.
     */
    public ContentElement hitTest( final int x, final int y ) {
        if ( tree != null )
            return tree.query( x, y );

        return null;
    }
}
