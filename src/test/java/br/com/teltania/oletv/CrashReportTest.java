package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import stub.launcher.Launcher;

public class CrashReportTest extends AppTest {
    @Test
    public void anUncaughtExceptionIsReportedBeforeTheProcessEnds() throws Exception {
        start();
        // The launcher's crash command throws. The report must reach the server before the process
        // ends with code 2.
        assertEquals("process ended: 2", run("crash"));
        assertEquals(1, Launcher.server.errorReports().size());
        JSONObject report = new JSONObject(Launcher.server.errorReports().get(0));
        // Starts with the exception class and message, then the first stack frame.
        assertTrue(report.getString("content"), report.getString("content").startsWith("java.lang.IllegalStateException launcher crash\nstub.launcher.Launcher"));
        assertEquals("1.0", report.getString("releaseId"));
        assertEquals("1", report.getString("versionCode"));
        assertEquals("robolectric", report.getString("deviceModel"));
    }
}
