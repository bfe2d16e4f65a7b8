/*
 * Artist section for the artist's music: it requests the music endpoint as soon as it is
 * constructed, and its label is the artist_music string formatted with the artist name.
 */
package ro.solsabex.virginradio.controller;

import retrofit2.Callback;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.ArtistDataResponse;

public class ArtistMusicController extends ArtistDataController {

    public ArtistMusicController(int id, String name) {
        super(id, name);
    }

    @Override
    void load(int id, Callback<ArtistDataResponse> callback) {
        NetworkManager.artistMusic(id, callback);
    }

    @Override
    int getTextRes() {
        return R.string.artist_music;
    }
}
