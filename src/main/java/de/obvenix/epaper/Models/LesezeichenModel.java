package de.obvenix.epaper.Models;

/**
 * Links a bookmarked element to its issue.
 */
public class LesezeichenModel {
    public Integer issueid;
    public Integer elementid;
}
