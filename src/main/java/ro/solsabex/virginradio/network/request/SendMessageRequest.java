/*
 * Request body with public nume, Telefon and mesaj fields, filled directly from the constructor's
 * three arguments.
 */
package ro.solsabex.virginradio.network.request;

public class SendMessageRequest {

    public String nume;
    public String Telefon;
    public String mesaj;

    public SendMessageRequest(String nume, String telefon, String mesaj) {
        this.nume = nume;
        Telefon = telefon;
        this.mesaj = mesaj;
    }

}
