/*
 * Event with no data; its type alone is the signal.
 */
package ro.solsabex.virginradio.event;

public class LastSongsEvent {
}
