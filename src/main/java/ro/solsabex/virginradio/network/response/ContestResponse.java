/*
 * Response wrapper adding one ContestData payload to BasicMessageResponse's fields.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.ContestData;

public class ContestResponse extends BasicMessageResponse {
    public ContestData data;
}
