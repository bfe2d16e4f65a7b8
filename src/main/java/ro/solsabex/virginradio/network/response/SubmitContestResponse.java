/*
 * Response wrapper adding one SubmitContestData payload to BasicMessageResponse's fields.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.SubmitContestData;

public class SubmitContestResponse extends BasicMessageResponse {

    public SubmitContestData data;

}
