package ro.solsabex.virginradio;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ro.solsabex.virginradio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHarness {

    @Test
    public void splashLoadsContentAndOpensHome() {
        MainActivity main = startApp();
        RecyclerView home = main.findViewById(R.id.recyclerView);
        assertTrue(home.getAdapter().getItemCount() > 2);
        System.out.println("title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }
}
