/*
 * Lets a fragment supply the app bar model that its host activity shows.
 */
package ro.solsabex.virginradio.fragment;

import ro.solsabex.virginradio.model.AppBarModel;

public interface ICustomAppBar {
    AppBarModel getModel();
}
