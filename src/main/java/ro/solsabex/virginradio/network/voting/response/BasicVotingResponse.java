/*
 * Generic voting envelope with an ok flag and typed data drawn from DynamicData subclasses.
 */
package ro.solsabex.virginradio.network.voting.response;

public class BasicVotingResponse<D extends BasicVotingResponse.DynamicData> {

    public boolean ok;
    public D data;

    public static class DynamicData {
    }
}
