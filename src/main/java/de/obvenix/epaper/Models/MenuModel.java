package de.obvenix.epaper.Models;

import de.obvenix.epaper.R;

/**
 * A menu entry; the thumbnail defaults to R.drawable.clear.
 */
public class MenuModel {

    public int itemthumb = R.drawable.clear;
    public int itemid;
    public String itemtitel;
    public int sectionname;

}
