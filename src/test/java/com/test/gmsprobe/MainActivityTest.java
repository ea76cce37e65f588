/*
 * Checks the scan end to end by rigging Robolectric shadows (Build fields, system properties,
 * TelephonyManager, package info, clock), running Launch.launch and reading back the screen, the
 * PKPROBE log and the report file. body drops the header so only verdict lines are examined, and
 * count reads a total out of the header text. Each test sets values so that chosen checks agree,
 * disagree or keep one path, then asserts the exact verdict line that results.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The scan's jobs and the rules its verdicts rest on, through the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Start of the last header line; body returns everything after it.
     */
    private static final String HEAD_END = "Add com.test.gmsprobe to LSPosed scope";

    /** The screen's lines after the header. */
    private static List<String> body(String screen) {
        // Limit -1 keeps trailing empty strings, so a screen ending in "\n" gives a final "" line
        // and the joined body matches the log text, where each line ends in a newline.
        List<String> lines = List.of(screen.split("\n", -1));
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).startsWith(HEAD_END)) return lines.subList(i + 1, lines.size());
        // A missing header fails the test here instead of yielding an empty body.
        throw new AssertionError("no header in:\n" + screen);
    }

    private static long count(String screen, String regex) {
        Matcher m = Pattern.compile(regex).matcher(screen);
        // Returns the first capture group as a number, or 0 when the pattern is absent, e.g. "⚠ 3
        // LEAK(S)" against "⚠ (\\d+) LEAK\\(S\\)" gives 3.
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    @Test public void launchShowsOneVerdictLinePerCheckUnderTheHeaderCounts() throws Exception {
        String screen = Launch.launch();
        int verdicts = 0;
        List<String> body = body(screen);
        for (int i = 0; i < body.size(); i++) {
            String ln = body.get(i);
            // A leak takes three lines: the check name, then two readings indented six spaces as
            // "source = value".
            if (ln.startsWith("⚠ LEAK  ")) {
                assertTrue(ln, ln.matches("⚠ LEAK  \\w+"));
                assertTrue(body.get(i + 1).matches(" {6}.+ = .+") && body.get(i + 2).matches(" {6}.+ = .+"));
                verdicts++;
            } else if (ln.startsWith("✅ ") || ln.startsWith("· ")) {
                // Coherent lines show the one agreed value; single-path lines show the lone
                // reading with a fixed marker.
                assertTrue(ln, ln.matches("✅ \\w+ = .+|· \\w+: .+  \\(single path — verify by eye\\)"));
                verdicts++;
            }
        }
        // The three header totals must add up to the verdict lines counted in the body.
        long leaks = count(screen, "⚠ (\\d+) LEAK\\(S\\)"), oks = count(screen, "\\(✅ (\\d+) coherent"),
                review = count(screen, "· (\\d+) single-path to eyeball");
        assertTrue(screen.startsWith("PK Probe — leak scanner\n"));
        assertTrue(verdicts > 30);
        assertEquals(verdicts, leaks + oks + review);
        // The screen must end with a summary that repeats the same three totals.
        assertTrue(screen.endsWith("\n\nSUMMARY: " + leaks + " leak(s), " + oks + " coherent, " + review + " single-path.\n"));
    }

    @Test public void headerNamesTheLeaksInScanOrder() throws Exception {
        // MODEL and DEVICE are set by hand, so both are expected to leak, with build_model listed
        // before build_device.
        ShadowBuild.setModel("PX-1");
        ShadowBuild.setDevice("px1");
        String screen = Launch.launch();
        List<String> names = new ArrayList<>();
        // substring(8) strips the eight-character "⚠ LEAK  " prefix, leaving the check name.
        for (String ln : body(screen)) if (ln.startsWith("⚠ LEAK  ")) names.add(ln.substring(8));
        assertTrue(names.toString(), names.indexOf("build_model") >= 0 && names.indexOf("build_model") < names.indexOf("build_device"));
        assertTrue(screen.contains("\n⚠ " + names.size() + " LEAK(S)  (✅ "));
        // The header lists the leaking checks in body order, joined with ", ".
        assertTrue(screen.contains("\nLeaking: " + String.join(", ", names) + "\n"));
    }

    @Test public void everyLineAndTheDumpAreLogged() throws Exception {
        String screen = Launch.launch();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PKPROBE");
        StringBuilder logged = new StringBuilder();
        // Messages starting "wrote " report the file dump; every other message is one body line,
        // in order.
        for (ShadowLog.LogItem it : logs) if (!it.msg.startsWith("wrote ")) logged.append(it.msg).append('\n');
        assertEquals(String.join("\n", body(screen)), logged.toString());
        // The dump message comes after every body line has been logged.
        assertEquals("wrote /sdcard/Download/pkprobe.txt", logs.get(logs.size() - 1).msg);
    }

    @Test public void fileHoldsTheReportAndIsOverwritten() throws Exception {
        File out = new File("/sdcard/Download/pkprobe.txt");
        assertEquals(Launch.launch(), Files.readString(out.toPath(), StandardCharsets.UTF_8));
        // A second run with another model must replace the file's content, not append to it.
        ShadowBuild.setModel("second-run");
        String second = Launch.launch();
        assertTrue(second.contains("Build.MODEL = second-run"));
        assertEquals(second, Files.readString(out.toPath(), StandardCharsets.UTF_8));
    }

    @Test public void checkComparesTrimmedPathsAndDropsUnreadableOnes() throws Exception {
        // Brand is padded with spaces while the properties hold "acme"; the coherent verdict shows
        // the readings are trimmed before comparing.
        ShadowBuild.setBrand("  acme ");
        ShadowSystemProperties.override("ro.product.brand", "acme");
        ShadowSystemProperties.override("ro.product.vendor.brand", "<unset>");
        ShadowSystemProperties.override("ro.product.system.brand", "acme");
        ShadowBuild.setModel("PX-1");
        // Both manufacturer properties are empty and get dropped, so only the Build path remains
        // and the check becomes single-path.
        ShadowSystemProperties.override("ro.product.manufacturer", "");
        ShadowSystemProperties.override("ro.product.vendor.manufacturer", "");
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("356938035643809");
        // The IMEI is set but the permission is denied, so no IMEI path can be read.
        shadowOf(tm).setReadPhoneStatePermission(false);
        // An arm64 device names its ABI three ways: list, single ABI and kernel arch.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"});
        // CPU_ABI is a static final field, so it is set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ShadowSystemProperties.override("ro.product.cpu.abilist", "arm64-v8a,armeabi-v7a,armeabi");
        // setProperty returns the old os.arch, which the finally block puts back so later tests
        // see the host value; the coherent arm64-v8a verdict means the scan treats aarch64 as
        // agreeing with it.
        String arch = System.setProperty("os.arch", "aarch64"), screen;
        try { screen = Launch.launch(); } finally { System.setProperty("os.arch", arch); }
        assertTrue(screen, screen.contains("\n✅ supported_abis = arm64-v8a\n"));
        assertTrue(screen, screen.contains("\n✅ build_brand = acme\n"));
        assertTrue(screen, screen.contains("\n⚠ LEAK  build_model\n      Build.MODEL = PX-1\n      prop ro.product.model = robolectric\n"));
        assertTrue(screen, screen.contains("\n· build_manufacturer: robolectric  (single path — verify by eye)\n"));
        // Without the phone-state permission every IMEI path throws, and no path is left.
        assertTrue(screen, screen.contains("\n· imei: <no readable path>  (single path — verify by eye)\n"));
    }

    @Test public void checkNumAllowsASpreadWithinTheTolerance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("pkprobe", ".apk");
        apk.deleteOnExit();
        // Apk mtime 1_700_000_000_000 against lastUpdateTime 1_700_000_001_500 is a 1500 ms gap,
        // which must still count as coherent.
        assertTrue(apk.setLastModified(1_700_000_000_000L));
        app.getApplicationInfo().sourceDir = apk.getPath();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = 1_600_000_000_000L;
        info.lastUpdateTime = 1_700_000_001_500L;
        // The device slept for all but the last 100 ms since boot: /proc/uptime counts that time.
        long up = (long) (Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]) * 1000);
        // Deep sleep moves elapsedRealtime forward by the gap so that it lines up with
        // /proc/uptime, and uptime_ms comes out coherent.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(up - SystemClock.elapsedRealtime()));
        String screen = Launch.launch();
        assertTrue(screen, screen.contains("\n✅ app_last_update_time = 1700000001500\n"));
        // After an update the apk's times no longer tell the first install.
        assertTrue(screen, screen.contains("\n· app_first_install_time: 1600000000000  (single path — verify by eye)\n"));
        assertTrue(screen, screen.contains("\n✅ uptime_ms = "));
        // A 5000 ms gap from the apk mtime must leak, so the tolerance lies between 1.5 s and 5 s.
        info.lastUpdateTime = 1_700_000_005_000L;
        assertTrue(Launch.launch().contains("\n⚠ LEAK  app_last_update_time\n      PackageInfo.lastUpdateTime = 1700000005000\n"
                + "      File.lastModified(apk) = 1700000000000\n"));
    }

    @Test public void telephonyChecksReadTheTelephonyManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("356938035643809");
        // getImei(), slot 0 and the device ID carry the same number, and the imei verdict shows
        // that value as coherent.
        shadowOf(tm).setImei(0, "356938035643809");
        shadowOf(tm).setImei(1, "990000862471854");
        shadowOf(tm).setDeviceId("356938035643809");
        // TelephonyManager reports 310260 while the property holds 310410, so the operator check
        // must leak and show both readings.
        shadowOf(tm).setNetworkOperator("310260");
        ShadowSystemProperties.override("gsm.operator.numeric", "310410");
        String screen = Launch.launch();
        assertTrue(screen, screen.contains("\n✅ imei = 356938035643809\n"));
        assertTrue(screen, screen.contains("\n⚠ LEAK  network_operator_numeric\n      getNetworkOperator() = 310260\n"
                + "      prop gsm.operator.numeric = 310410\n"));
    }
}
