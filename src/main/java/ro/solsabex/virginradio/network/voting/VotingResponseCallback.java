/*
 * Adapts Retrofit's callback to the voting API's wrapper: a body with ok set is unwrapped to its
 * data, and everything else becomes an error. Subclasses override only the no-op hooks they need.
 */
package ro.solsabex.virginradio.network.voting;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.network.voting.exception.VotingRequestException;
import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

public class VotingResponseCallback<D extends BasicVotingResponse.DynamicData> implements Callback<BasicVotingResponse<D>> {

    @Override
    public void onResponse(Call<BasicVotingResponse<D>> call, Response<BasicVotingResponse<D>> response) {
        BasicVotingResponse<D> body = response.body();
        // A null body, which Retrofit gives for non-2xx replies, and ok false both become
        // VotingRequestException.
        if (body != null && body.ok) {
            onResponse(body.data);
        } else {
            onError(new VotingRequestException());
        }
    }

    @Override
    public void onFailure(Call<BasicVotingResponse<D>> call, Throwable throwable) {
        onError(throwable);
    }

    public void onResponse(D data) {
    }

    public void onError(Throwable e) {
    }

}
