/*
 * Checked exception with no fields or constructors of its own, so it carries no message or cause.
 */
package ro.solsabex.virginradio.network.voting.exception;

public class VotingRequestException extends Exception {
}
