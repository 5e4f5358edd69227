/*
 * Starts the app to Portal and prints each tab's text and, for each row in the list, its title and
 * subtitle.
 */
package studio.jalvetra.printbuddha;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the app under Robolectric, from the launcher's LoadingPage to
 * Portal, printing what Portal shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        Portal portal = AppRun.startToPortal();
        TabLayout tabs = portal.findViewById(R.id.portalTabs);
        StringBuilder out = new StringBuilder("Portal tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append("  ").append(tabs.getTabAt(i).getText());
        }
        out.append("\nSutra list:\n");
        RecyclerView list = portal.findViewById(R.id.list_view);
        // getChildCount counts only the row views the RecyclerView has laid out, so rows off
        // screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            out.append("  ").append(((TextView) row.findViewById(R.id.info_text)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.subtitle_text)).getText()).append('\n');
        }
        System.out.println(out);
    }
}
