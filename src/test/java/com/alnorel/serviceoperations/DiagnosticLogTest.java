/*
 * Checks DiagnosticLog's bounded history. After 85 writes only the newest 80 events remain, oldest
 * first, with newlines turned into spaces; recent(n) returns the last n events, and export renders
 * one line per event.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {
    @Test
    public void keepsTheNewestEightyEventsAndRendersThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 85 writes overflow the 80-event cap by five, so events 1 to 5 are dropped and event 6
        // becomes the oldest kept.
        for (int i = 1; i <= 85; i++) DiagnosticLog.add(app, "sync", "event " + i + "\nsecond line");

        // Asking for more events than are held returns all 80 rather than failing.
        JSONArray all = DiagnosticLog.recent(app, 500);
        assertEquals(80, all.length());
        assertEquals("event 6 second line", all.getJSONObject(0).getString("message"));
        JSONArray recent = DiagnosticLog.recent(app, 3);
        assertEquals("event 83 second line", recent.getJSONObject(0).getString("message"));
        assertEquals("event 85 second line", recent.getJSONObject(2).getString("message"));

        String[] lines = DiagnosticLog.export(app).split("\n");
        // The export has four header lines and then one line per event, so the fifth line (index
        // 4) is the oldest kept event, in the form date time | tag | message.
        assertEquals(4 + 80, lines.length);
        assertTrue(lines[4], lines[4].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| sync \\| event 6 second line"));
    }
}
