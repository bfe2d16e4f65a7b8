/*
 * Base for one section of an artist page: the constructor starts a request through the subclass's
 * load, passing itself as the callback, and a response carrying data fills the adapter that the
 * screen reads. getText formats the subclass's string resource with the artist name.
 */
package ro.solsabex.virginradio.controller;

import android.content.Context;

import androidx.annotation.StringRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.adapter.ArtistDataInnerAdapter;
import ro.solsabex.virginradio.network.response.ArtistDataResponse;

public abstract class ArtistDataController implements Callback<ArtistDataResponse> {

    private final String mName;
    private final ArtistDataInnerAdapter mAdapter = new ArtistDataInnerAdapter();

    ArtistDataController(int id, String name) {
        mName = name;
        // Runs inside the constructor, so a subclass's load executes before that subclass's own
        // field initializers.
        load(id, this);
    }

    abstract void load(int id, Callback<ArtistDataResponse> callback);

    @StringRes
    abstract int getTextRes();

    public ArtistDataInnerAdapter getAdapter() {
        return mAdapter;
    }

    public String getText(Context context) {
        return context.getString(getTextRes(), mName);
    }

    @Override
    public void onResponse(Call<ArtistDataResponse> call, Response<ArtistDataResponse> response) {
        ArtistDataResponse body = response.body();
        // Retrofit gives a null body for non-2xx responses; that case and a missing data list
        // leave the adapter untouched.
        if (body != null && body.data != null) {
            mAdapter.setItems(body.data);
        }
    }

    @Override
    public void onFailure(Call<ArtistDataResponse> call, Throwable t) {
    }
}
