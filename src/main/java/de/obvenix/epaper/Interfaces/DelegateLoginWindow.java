/*
 * A single no-argument callback, openLoginIn, for an implementer to handle.
 */
package de.obvenix.epaper.Interfaces;

public interface DelegateLoginWindow {
    void openLoginIn();
}
