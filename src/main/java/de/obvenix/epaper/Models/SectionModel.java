/*
 * Groups page elements under a named section with a sort key and an active flag, and orders
 * sections by sort; elements stays null until set.
 */
package de.obvenix.epaper.Models;

import java.util.LinkedList;

public class SectionModel implements Comparable<SectionModel>{

    public int sort;
    public String sectionname;
    public LinkedList<PageElementModel> elements;
    public boolean active;

    // Sortierung nach sort
    @Override
    public int compareTo(SectionModel model) {
        // Sorts ascending by sort: 2 against 5 returns -1, so the lower value comes first, and
        // equal values return 0.
        int otherSort = model.sort;

        if (this.sort > otherSort) {
            return 1;
        } else if (this.sort == otherSort) {
            return 0;
        } else {
            return -1;
        }
    }
}
