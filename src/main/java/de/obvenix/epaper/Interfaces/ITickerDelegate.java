/*
 * A single callback that passes the clicked TickerModel to its implementer.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.TickerModel;

public interface ITickerDelegate {
    void clickItem(TickerModel ticker);
}
