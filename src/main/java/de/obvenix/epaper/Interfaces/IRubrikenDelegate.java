/*
 * A single no-argument callback that is raised when the Rubriken status changes.
 */
package de.obvenix.epaper.Interfaces;

public interface IRubrikenDelegate {
    void onRubrikenStatusChanged();
}
