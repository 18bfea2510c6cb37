/*
 * A single no-argument callback, reloadIssues, for an implementer to carry out.
 */
package de.obvenix.epaper.Interfaces;

public interface IIssuesReload {
    void reloadIssues();
}
