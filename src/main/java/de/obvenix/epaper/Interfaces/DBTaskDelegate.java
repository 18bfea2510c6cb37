/*
 * A single no-argument callback, didDeleteFromDB, for an implementer to react to.
 */
package de.obvenix.epaper.Interfaces;

public interface DBTaskDelegate {
    void didDeleteFromDB();
}
