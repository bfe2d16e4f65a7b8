/*
 * Response wrapper adding one ContactData payload to BasicMessageResponse's fields.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.ContactData;

public class ContactResponse extends BasicMessageResponse {
    public ContactData data;
}
