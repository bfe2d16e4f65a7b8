/*
 * Artist section for the artist's news: it requests the news endpoint as soon as it is
 * constructed, and its label is the artist_news string formatted with the artist name.
 */
package ro.solsabex.virginradio.controller;

import retrofit2.Callback;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.ArtistDataResponse;

public class ArtistNewsController extends ArtistDataController {

    public ArtistNewsController(int id, String name) {
        super(id, name);
    }

    @Override
    void load(int id, Callback<ArtistDataResponse> callback) {
        NetworkManager.artistNews(id, callback);
    }

    @Override
    int getTextRes() {
        return R.string.artist_news;
    }
}
