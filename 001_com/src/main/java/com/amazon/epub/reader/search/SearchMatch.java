package com.amazon.epub.reader.search;

import com.amazon.epub.reader.view.PreviewPane;

import java.util.Arrays;
import java.util.List;

public class SearchMatch {

    private String term;
    private List<Integer> locations;

    public SearchMatch(String term, List<Integer> locations) {
        this.term = term;
        this.locations = locations;
    }

    public String getTerm() {
        return term;
    }

    public List<Integer> getLocations() {
        return locations;
    }

    /**
     * Finds the Adjacent search location for the given search match using either forward or backward navigation.
     *
     * Note: the matches must be sorted before this method is called
     * <p/>
     * @param actionCode a navigation code
     * @param currentLocation the current location
     *
     * @return the Location, if found
     */
    public Integer findAdjacentLocation(int actionCode, PreviewPane reader, Integer currentLocation) {

        Integer result = null;
        List<Integer> matchLocations = getLocations();

        boolean visibleLocationInMatches = false;
        if ( currentLocation != null) {

            visibleLocationInMatches = matchLocations.contains(currentLocation);
        }

        // Action code 13 means forward; every other code is treated as backward.
        boolean forward = (actionCode == 13);

        Integer location;

        // A current location that is not itself a match is ignored, and the search starts from the
        // book start (forward) or end (backward). A null currentLocation does the same.
        if (forward) {
            location = visibleLocationInMatches? currentLocation: reader.getCurrentBook().getStartPosition();
        } else {
            location = visibleLocationInMatches? currentLocation: reader.getCurrentBook().getEndPosition();
        }

        // search for the current location
        int loc = Arrays.binarySearch(matchLocations.toArray(), new Integer(location));

        // With matches [10, 40, 90], forward from 40 gives 90, and forward from 90 gives null.
        if (loc >= 0) {

            if (forward) {
                // if the current location is in match, ensure next search result is not past last result
                if ( loc >= matchLocations.size() -1) {
                    return result;
                }
                result = matchLocations.get(loc+1);
            } else {
                // if the current location is in match, ensure the next search result is not above top result
                if (loc <=0) {
                    return result;
                }
                result = matchLocations.get(loc-1);
            }

        } else {
            // if the current location is not in match
            //  the location is not found, binarySearch
            // returns ((-(insertion point) - 1)
            int insertionPoint = (loc + 1)* -1;

            // With [10, 40, 90] and a start position of 0, loc is -1 and the insertion point 0, so
            // forward gives 10. From an end position of 500 the insertion point is 3, and backward
            // gives 90. An empty list returns null either way.
            if (forward) {
                // we have to go to the first location after the insertion point
                if (insertionPoint >= matchLocations.size()) {
                    return result;
                }
                result = matchLocations.get(insertionPoint);
            } else {
                // we have to go to the first location before the insertion point
                if (insertionPoint <= 0) {
                    return result;
                }
                result = matchLocations.get(insertionPoint -1);
            }
        }

        // null means there is no match further in that direction.
        return result;
    }
}
