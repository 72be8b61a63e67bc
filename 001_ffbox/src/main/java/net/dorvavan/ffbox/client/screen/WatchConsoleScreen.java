/*
 * Declares a console screen that adds nothing to its parent's behaviour.
 */
package net.dorvavan.ffbox.client.screen;

public final class WatchConsoleScreen extends FrontierConsoleScreen {
}
