/*
 * Response wrapper adding one ArticleData payload to BasicMessageResponse's fields.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.ArticleData;

public class ArticleResponse extends BasicMessageResponse {
    public ArticleData data;
}
