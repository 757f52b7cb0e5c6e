/*
 * Keeps a group of jdbm BTrees under one name, with a map from tree name to an Integer count that
 * is saved in the MasterIndex extras under name + " Trees". The constructor loads every tree
 * listed in that map. selectTree chooses or creates the tree that insert and findInCurrentTree
 * use, so it must run before them because currentTree starts null. find and browse read across all
 * trees and join the byte values stored under equal keys. find joins them in the HashMap's
 * iteration order.
 */
package com.amazon.ebook.booklet.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jdbm.btree.BTree;
import jdbm.helper.DefaultSerializer;
import jdbm.helper.StringComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;

//
// A group of related BTrees, cycled to the next key in order by comparing the "current" key of each.
//
class BTreeGroup {
    Map trees = new HashMap();
    BTree currentTree;
    String treesKey;
    String name;
    Map treeNames;
    MasterIndex masterIndex;

    BTreeGroup(MasterIndex masterIndex, String name) throws IOException {
        this.masterIndex = masterIndex;
        this.name = name;
        this.treesKey = name + " Trees";
        this.treeNames = (Map) masterIndex.getExtra(treesKey);
        if (treeNames == null) {
            treeNames = new HashMap();
        }

        for (Iterator i = treeNames.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            trees.put(key, masterIndex.loadTree(key));
        }
    }

    /**
     * Reuses the first tree, in the map's iteration order, whose count is below 8, and adds one to
     * that count. If no count is below 8, it creates a tree under the first unused name of the
     * form name + " " + i. Example: with name "W" and trees "W 0" and "W 1" both at 8,
     * recordsPerKey 3 creates "W 2" with count 3. The map is saved and committed on every call.
     */
    void selectTree(int recordsPerKey) throws IOException {
        String treeName = null;
        int treeRecords = -1;

        for (Iterator i = treeNames.entrySet().iterator(); treeName == null && i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            treeRecords = ((Integer) entry.getValue()).intValue();
            if (treeRecords < 8) {
                treeName = (String) entry.getKey();
            }
        }

        if (treeName == null) {
            // One below recordsPerKey, so the shared increment at the end stores exactly
            // recordsPerKey.
            treeRecords = recordsPerKey - 1;

            for (int i = 0; ; i++) {
                treeName = name + " " + String.valueOf(i);
                if (!trees.containsKey(treeName)) {
                    break;
                }
            }

            trees.put(treeName, masterIndex.createTree(treeName, new StringComparator(), DefaultSerializer.INSTANCE));
        }

        currentTree = (BTree) trees.get(treeName);
        treeNames.put(treeName, new Integer(treeRecords + 1));
        masterIndex.putExtra(treesKey, treeNames);
        masterIndex.commit();
    }

    /**
     * Returns null when no tree holds the key, and also when every value found is empty.
     */
    byte[] find(Object key) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (Iterator i = trees.values().iterator(); i.hasNext(); ) {
            BTree tree = (BTree) i.next();
            byte[] value = (byte[]) tree.find(key);
            if (value != null) {
                result.write(value);
            }
        }
        if (result.size() > 0) {
            return result.toByteArray();
        } else {
            return null;
        }
    }

    byte[] findInCurrentTree(Object key) throws IOException {
        return (byte[]) currentTree.find(key);
    }

    byte[] insert(Object key, Object value, boolean b) throws IOException {
        return (byte[]) currentTree.insert(key, value, b);
    }

    static Comparator byKeyComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            TreeCursor c1 = (TreeCursor) o1;
            TreeCursor c2 = (TreeCursor) o2;
            return ((String) c1.tuple.getKey()).compareTo((String) c2.tuple.getKey());
        }
    };

    /**
     * Wraps one tree's forward browser. tuple holds the current entry and is overwritten by each
     * advance; done turns true once the browser runs out. Each new key is checked against the
     * previous one through MasterIndex.checkKeyOrder before it is kept.
     */
    static class TreeCursor {
        Tuple tuple;
        boolean done;
        TupleBrowser browser;
        private Comparable lastKey = null;

        TreeCursor(BTree tree) throws IOException {
            this.tuple = new Tuple();
            this.browser = tree.browse();
            advance();
        }

        void advance() throws IOException {
            done = !browser.getNext(tuple);
            if (!done) {
                MasterIndex.checkKeyOrder(lastKey, tuple.getKey());
                lastKey = (Comparable) tuple.getKey();
            }
        }
    }

    /**
     * Cursors over empty trees are dropped here. nextValue is a single buffer reused by every
     * getNext and reset after each call.
     */
    TupleBrowser browse() throws IOException {

        final List cursors = new ArrayList();
        for (Iterator i = trees.values().iterator(); i.hasNext(); ) {
            TreeCursor next = new TreeCursor((BTree) i.next());
            if (!next.done) {
                cursors.add(next);
            }
        }

        final ByteArrayOutputStream nextValue = new ByteArrayOutputStream();

        return new TupleBrowser() {

            @Override
            public boolean getNext(Tuple tuple) throws IOException {
                // Re-sorted on each call because advancing changes the cursors' keys. Example:
                // cursors at "cat" [1], "cat" [2] and "dog" [3] yield "cat" with both arrays
                // joined, then "dog" with [3].
                Collections.sort(cursors, byKeyComparator);
                String key = null;

                for (Iterator i = cursors.iterator(); i.hasNext(); ) {
                    TreeCursor cursor = (TreeCursor) i.next();
                    if (key == null) {
                        key = (String) cursor.tuple.getKey();
                    }
                    // Because the list is sorted, the first different key ends the run of equal
                    // keys.
                    if (!key.equals(cursor.tuple.getKey())) {
                        break;
                    }

                    nextValue.write((byte[]) cursor.tuple.getValue());
                    cursor.advance();

                    if (cursor.done) {
                        // Exhausted cursors leave the list, so it empties once every tree has been
                        // read.
                        i.remove();
                    }
                }

                tuple.setKey(key);
                tuple.setValue(nextValue.toByteArray());
                nextValue.reset();
                // Returns false only when no cursor was left to fill a tuple.
                return key != null;
            }

            public boolean getPrevious(Tuple tuple) throws IOException {
                throw new UnsupportedOperationException();
            }
        };
    }
}
