/*
 * Pairs a page number with one SectionModel and has no behaviour of its own.
 */
package de.obvenix.epaper.Models;

public class PageNoSectionsModel {

    public int pageno;
    public SectionModel section;
}
