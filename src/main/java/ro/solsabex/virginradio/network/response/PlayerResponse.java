/*
 * Response wrapper adding one PlayerData payload to BasicMessageResponse's fields.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.PlayerData;

public class PlayerResponse extends BasicMessageResponse {
    public PlayerData data;
}
