/*
 * Reads each of many device, build, clock, telephony, hardware and network values through two or
 * more independent routes in one process and reports whether the routes agree. onCreate builds a
 * scrolling text view and starts scan on a worker thread. scan calls check, checkNum or checkBuild
 * once per value; each wraps its readers as labelled Probe lambdas and hands them to evaluate.
 * evaluate keeps the usable readings, files the value as coherent, leaking or single-path, bumps
 * the shared counters and emits a line that is logged, buffered and re-rendered. After the last
 * check scan rebuilds the header with totals and writes header plus buffered lines to a text file.
 */
package com.test.gmsprobe;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PKPROBE — leak scanner.
 *
 * Each value is read through several independent paths in the same process.
 *
 *   ✅  all paths agree → coherent.
 *   ⚠️  paths disagree   → LEAK.
 *   ·   single/<unreadable> path → verify by eye from the console.
 *
 * Results go to the screen, logcat (tag PKPROBE) and /sdcard/Download/pkprobe.txt.
 */
public class MainActivity extends Activity {

    private static final String TAG = "PKPROBE";

    /**
     * A reader may throw anything; evaluate catches every Throwable, so a failing path simply
     * drops out of the comparison instead of aborting the scan.
     */
    interface Source { String get() throws Throwable; }

    /**
     * Pairs the label printed in a leak report with its reader. Labels become map keys in
     * evaluate, so two probes with the same label in one check collapse into a single entry, the
     * later reading replacing the earlier.
     */
    private static final class Probe {
        final String label; final Source read;
        Probe(String l, Source r) { label = l; read = r; }
    }
    private static Probe p(String label, Source r) { return new Probe(label, r); }

    /**
     * Assigned in onCreate before scan starts; render still null-checks it before posting text.
     */
    private TextView tv;
    /**
     * head holds the header and is cleared and rebuilt once scan finishes; body feeds the screen
     * and file feeds the dump, and both receive the same lines.
     */
    private final StringBuilder head = new StringBuilder();
    private final StringBuilder body = new StringBuilder();
    private final StringBuilder file = new StringBuilder();
    /**
     * Shared between evaluate and the final summary; all three are only changed on the scan
     * thread.
     */
    private int leaks = 0, oks = 0, review = 0;
    /**
     * Each leaking name is followed by ", "; the trailing separator is stripped when the header is
     * built.
     */
    private final StringBuilder leakList = new StringBuilder();

    /**
     * Every result line goes to logcat at warn level, into both buffers, and then triggers a full
     * re-render.
     */
    private void line(String s) {
        Log.w(TAG, s);
        body.append(s).append('\n');
        file.append(s).append('\n');
        render();
    }

    /**
     * The text is built on the calling thread into an immutable String and only that snapshot
     * crosses to the UI thread, because scan runs on a worker and views may only be touched on the
     * main thread.
     */
    private void render() {
        final String text = head + "\n" + body;
        runOnUiThread(() -> { if (tv != null) tv.setText(text); });
    }

    // ── assertions ───────────────────────────────────────────────────────────

    /** Categorical/string value: leak the instant two reported paths differ. */
    private void check(String name, Probe... probes) { evaluate(name, false, 0, probes); }

    /**
     * Numeric value: the first integer of each path must agree to within
     * {@code tolerance}.
     */
    private void checkNum(String name, long tolerance, Probe... probes) { evaluate(name, true, tolerance, probes); }

    /**
     * Readings that are null, blank, or start with "<" after trimming are discarded, as are
     * readers that throw. For example, with three probes where one throws and one returns "  ",
     * only one reading survives and the value goes to the single-path list.
     */
    private void evaluate(String name, boolean numeric, long tolerance, Probe[] probes) {
        LinkedHashMap<String, String> got = new LinkedHashMap<>();
        for (Probe pr : probes) {
            try {
                String v = pr.read.get();
                if (v != null && !v.trim().isEmpty() && !v.trim().startsWith("<")) got.put(pr.label, v.trim());
            } catch (Throwable ignored) {}
        }
        // Fewer than two readings cannot be compared, so the value is counted for manual review
        // rather than as coherent or leaking.
        if (got.size() < 2) {
            line("· " + name + ": " + (got.isEmpty() ? "<no readable path>" : one(got))
                + "  (single path — verify by eye)");
            review++;
            return;
        }
        boolean agree;
        // Only the first integer of each reading is compared; readings without one are skipped,
        // and if none has one the value counts as agreeing. For example 5000123 and 5002100 span
        // 1977, which is within a tolerance of 4000, so they agree.
        if (numeric) {
            long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE; boolean any = false;
            for (String v : got.values()) {
                Long n = firstLong(v);
                if (n != null) { lo = Math.min(lo, n); hi = Math.max(hi, n); any = true; }
            }
            agree = !any || (hi - lo) <= tolerance;
        } else {
            // String mode demands exact equality after trimming, so values differing only by case
            // count as a leak.
            agree = new LinkedHashSet<>(got.values()).size() == 1;
        }
        if (agree) {
            // The value shown is the first surviving reading in probe order, since LinkedHashMap
            // keeps insertion order.
            line("✅ " + name + " = " + one(got));
            oks++;
        } else {
            // A leak lists every surviving reading with its label, one per indented line, so the
            // disagreeing path can be spotted.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : got.entrySet())
                sb.append("\n      ").append(e.getKey()).append(" = ").append(e.getValue());
            line("⚠ LEAK  " + name + sb);
            leaks++; leakList.append(name).append(", ");
        }
    }

    /**
     * Callers only pass a non-empty map; on an empty one iterator().next() would throw.
     */
    private static String one(Map<String, String> m) { return m.values().iterator().next(); }

    // ── lifecycle ────────────────────────────────────────────────────────────

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(this);
        tv = new TextView(this);
        // The large top padding keeps the first lines clear of the status bar area.
        tv.setPadding(24, 96, 24, 24);
        tv.setTextSize(11f);
        tv.setTextIsSelectable(true);
        sv.addView(tv);
        setContentView(sv);
        head.append("PK Probe — leak scanner\nscanning…");
        render();
        // All file, process and binder reads happen in scan on this separate thread so onCreate
        // returns promptly.
        new Thread(this::scan, "pkprobe").start();
    }

    /**
     * Probe order inside each check decides which reading is printed when the paths agree; check
     * order decides line order on screen, in logcat and in the file.
     */
    private void scan() {
        final Context app = getApplicationContext();
        final ContentResolver cr = app.getContentResolver();

        // ── identifiers / build (multi-path) ────────────────────────────────
        check("build_radio_version",
                p("Build.getRadioVersion()", Build::getRadioVersion),
                p("Build.RADIO", () -> field(Build.class, "RADIO")),
                p("prop gsm.version.baseband", () -> sysprop("gsm.version.baseband")),
                p("getprop gsm.version.baseband", () -> getprop("gsm.version.baseband")),
                p("prop ro.baseband", () -> sysprop("ro.baseband")));

        // Build.MODEL vs the model embedded in the http.agent user-agent string.
        check("dalvik_ua_model",
                p("Build.MODEL", () -> Build.MODEL),
                p("http.agent(model)", () -> uaModel(System.getProperty("http.agent"))),
                p("http.agent(model,props)", () -> uaModel((String) System.getProperties().get("http.agent"))));

        // per-core max frequency from the cpufreq sysfs nodes
        for (int c = 0; c < 12; c++) {
            // Cores 0 to 11 are tried; each iteration gets its own base string, which the probe
            // lambdas capture.
            String base = "/sys/devices/system/cpu/cpu" + c + "/cpufreq/";
            // Cores without a cpufreq directory are skipped entirely, so they produce no
            // single-path line.
            if (!new File(base).exists()) continue;
            // Compared as strings, so 2000000 against 1800000 from any pair of these nodes is
            // reported as a leak.
            check("cpu" + c + "_max_freq",
                    p("cpuinfo_max_freq", () -> firstLine(base + "cpuinfo_max_freq")),
                    p("scaling_max_freq", () -> firstLine(base + "scaling_max_freq")),
                    p("scaling_avail(max)", () -> maxToken(firstLine(base + "scaling_available_frequencies"))));
        }

        // xdpi/ydpi from app resources, real display metrics and system resources.
        check("xdpi",
                p("getMetrics.xdpi", () -> String.valueOf(getResources().getDisplayMetrics().xdpi)),
                p("getRealMetrics.xdpi", () -> String.valueOf(realMetrics().xdpi)),
                p("Resources.getSystem.xdpi", () -> String.valueOf(Resources.getSystem().getDisplayMetrics().xdpi)));
        // Same three sources as xdpi; the float values must print identically to agree.
        check("ydpi",
                p("getMetrics.ydpi", () -> String.valueOf(getResources().getDisplayMetrics().ydpi)),
                p("getRealMetrics.ydpi", () -> String.valueOf(realMetrics().ydpi)),
                p("Resources.getSystem.ydpi", () -> String.valueOf(Resources.getSystem().getDisplayMetrics().ydpi)));

        // ── timestamps ──────────────────────────────────────────────────────
        String apk = app.getApplicationInfo().sourceDir;
        // Tolerance is 3000 ms. The ctime path has whole-second resolution scaled to ms, so it can
        // differ from the others by up to 999 ms just from rounding. The apk's times mark its latest
        // install, so once the app has been updated they give null here.
        checkNum("app_first_install_time", 3000L,
                p("PackageInfo.firstInstallTime", () -> String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime)),
                p("File.lastModified(apk)", () -> updated(app) ? null : String.valueOf(new File(apk).lastModified())),
                p("Os.stat(apk).ctime*1000", () -> updated(app) ? null : String.valueOf(statCtimeMs(apk))));
        // Only two paths here, so if either fails the value falls back to single-path review.
        checkNum("app_last_update_time", 3000L,
                p("PackageInfo.lastUpdateTime", () -> String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime)),
                p("File.lastModified(apk)", () -> String.valueOf(new File(apk).lastModified())));

        // uptime since boot, deep sleep included: SystemClock.elapsedRealtime vs /proc/uptime.
        checkNum("uptime_ms", 4000L,
                p("SystemClock.elapsedRealtime", () -> String.valueOf(SystemClock.elapsedRealtime())),
                p("/proc/uptime*1000", () -> String.valueOf((long) (procUptimeSec() * 1000))));
        // System boot wall-time: currentTimeMillis - elapsedRealtime vs /proc/stat btime.
        checkNum("boot_epoch_ms", 3000L,
                p("currentTimeMillis-elapsedRealtime", () -> String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime())),
                p("/proc/stat btime*1000", () -> {
                    // grep strips the key and returns the seconds field; a missing btime line
                    // yields null and the path drops out.
                    String bt = grep(readFile("/proc/stat"), "btime ");
                    // Seconds are scaled to ms, so this path is whole-second and can differ from
                    // the other by up to 999 ms from rounding alone.
                    return bt == null ? null : String.valueOf(Long.parseLong(bt.trim()) * 1000L);
                }));

        // ── system property parity ──────────────────────────────────────────
        // checkBuild: Build.X value + every prop mirror must all show the same value.
        checkBuild("build_model", "MODEL", "ro.product.model", "ro.product.vendor.model", "ro.product.system.model", "ro.product.odm.model");
        // Each checkBuild call compares the Build field, every listed property, and shell and
        // build.prop reads of the first listed property.
        checkBuild("build_brand", "BRAND", "ro.product.brand", "ro.product.vendor.brand", "ro.product.system.brand");
        checkBuild("build_manufacturer", "MANUFACTURER", "ro.product.manufacturer", "ro.product.vendor.manufacturer");
        checkBuild("build_device", "DEVICE", "ro.product.device", "ro.product.vendor.device", "ro.build.product");
        checkBuild("build_product", "PRODUCT", "ro.product.name", "ro.product.vendor.name");
        checkBuild("build_board", "BOARD", "ro.product.board");
        // The vendor and system fingerprints are compared as plain strings against the main one,
        // so any partition mismatch is a leak.
        checkBuild("build_fingerprint", "FINGERPRINT", "ro.build.fingerprint", "ro.vendor.build.fingerprint", "ro.system.build.fingerprint");
        checkBuild("build_id", "ID", "ro.build.id");
        checkBuild("build_display", "DISPLAY", "ro.build.display.id");
        checkBuild("build_bootloader", "BOOTLOADER", "ro.bootloader", "ro.boot.bootloader");
        // Build.SOC_MODEL exists from API 31; the guard also keeps the soc0 reads to those
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // All three paths must return the identical model string after trimming.
            check("build_soc_model",
                    p("Build.SOC_MODEL", () -> field(Build.class, "SOC_MODEL")),
                    p("prop ro.soc.model", () -> sysprop("ro.soc.model")),
                    p("/sys/devices/soc0/machine", () -> firstLine("/sys/devices/soc0/machine")));
            // soc_id holds a chip id, not a model name, so it is shown on its own.
            check("soc_id",
                    p("/sys/devices/soc0/soc_id", () -> firstLine("/sys/devices/soc0/soc_id")));
        }
        // The primary ABI: first of each list, and os.arch turned into an ABI name.
        check("supported_abis",
                p("Build.SUPPORTED_ABIS[0]", () -> Build.SUPPORTED_ABIS[0]),
                p("Build.CPU_ABI", () -> field(Build.class, "CPU_ABI")),
                p("os.arch", () -> archAbi(System.getProperty("os.arch"))),
                p("prop ro.product.cpu.abilist[0]", () -> sysprop("ro.product.cpu.abilist").split(",")[0]));

        // Settings.Global.getString returns null for an unset key, which drops that path.
        check("ro_marketname",
                p("prop ro.product.marketname", () -> sysprop("ro.product.marketname")),
                p("getprop ro.product.marketname", () -> getprop("ro.product.marketname")),
                p("Settings.Global device_name", () -> Settings.Global.getString(cr, "device_name")));

        check("os_version_release",
                p("VERSION.RELEASE", () -> Build.VERSION.RELEASE),
                p("prop ro.build.version.release", () -> sysprop("ro.build.version.release")),
                p("getprop", () -> getprop("ro.build.version.release")));

        // kernel release from the JVM property, uname(2), procfs and /proc/version.
        check("kernel_version",
                p("System.getProperty(os.version)", () -> System.getProperty("os.version")),
                p("Os.uname().release", () -> unameRelease()),
                p("/proc/sys/kernel/osrelease", () -> firstLine("/proc/sys/kernel/osrelease")),
                p("/proc/version", () -> kernelRelease(readFile("/proc/version"))));
        // The vendor patch level is a separate property and must equal the framework one exactly.
        check("os_security_patch",
                p("VERSION.SECURITY_PATCH", () -> Build.VERSION.SECURITY_PATCH),
                p("prop ro.build.version.security_patch", () -> sysprop("ro.build.version.security_patch")),
                p("prop ro.vendor.build.security_patch", () -> sysprop("ro.vendor.build.security_patch")));

        // ── telephony ───────────────────────────────────────────────────────
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // On recent releases these calls throw a SecurityException without privileged phone-state
        // access, so the paths usually drop out and the value lands in single-path review.
        check("imei",
                p("getImei()", tm::getImei),
                p("getImei(0)", () -> tm.getImei(0)),
                p("getDeviceId()", tm::getDeviceId));
        // Shell getprop and the reflective read of the same key must match the TelephonyManager
        // answer.
        check("sim_operator_numeric",
                p("getSimOperator()", tm::getSimOperator),
                p("prop gsm.sim.operator.numeric", () -> sysprop("gsm.sim.operator.numeric")),
                p("getprop", () -> getprop("gsm.sim.operator.numeric")));
        check("network_operator_numeric",
                p("getNetworkOperator()", tm::getNetworkOperator),
                p("prop gsm.operator.numeric", () -> sysprop("gsm.operator.numeric")));
        check("sim_country_iso",
                p("getSimCountryIso()", tm::getSimCountryIso),
                p("prop gsm.sim.operator.iso-country", () -> sysprop("gsm.sim.operator.iso-country")));

        // ── hardware / cpu / memory ──────────────────────────────────────────
        check("cpu_count",
                p("Runtime.availableProcessors", () -> String.valueOf(Runtime.getRuntime().availableProcessors())),
                p("/sys present", () -> countRange(firstLine("/sys/devices/system/cpu/present"))),
                p("/proc/cpuinfo processors", () -> String.valueOf(count(readFile("/proc/cpuinfo"), "processor"))));
        // All three strings must match exactly, so a Hardware line that differs from ro.hardware
        // or ro.board.platform is reported as a leak.
        check("proc_cpuinfo_hardware",
                p("/proc/cpuinfo Hardware", () -> grep(readFile("/proc/cpuinfo"), "Hardware")),
                p("prop ro.hardware", () -> sysprop("ro.hardware")),
                p("prop ro.board.platform", () -> sysprop("ro.board.platform")));
        // Compared as strings, not numerically, so any kB difference leaks; MemTotal's "3800000
        // kB" is reduced to 3800000 by firstLong.
        check("total_ram_kb",
                p("ActivityManager.totalMem/1024", () -> { ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi); return String.valueOf(mi.totalMem / 1024); }),
                p("/proc/meminfo MemTotal", () -> { String s = grep(readFile("/proc/meminfo"), "MemTotal:"); return s == null ? null : String.valueOf(firstLong(s)); }));

        // ── ids / network ───────────────────────────────────────────────────
        check("android_id",
                p("Settings.Secure.getString", () -> Settings.Secure.getString(cr, "android_id")),
                p("resolver.query(settings/secure)", () -> queryAndroidId(cr)),
                p("settings get secure android_id", () -> firstOutputLine("settings", "get", "secure", "android_id")));
        // ifaceMac formats lower-case colon-separated hex so it can match the sysfs text exactly.
        check("wifi_mac",
                p("NetworkInterface(wlan0)", () -> ifaceMac("wlan0")),
                p("/sys/class/net/wlan0/address", () -> firstLine("/sys/class/net/wlan0/address")));

        // ── ADB state coherence ──────────────────────────────────────────────
        // Settings.Global adb_enabled vs the adbd service state vs the USB config.
        check("adb_enabled_coherence",
                p("Settings.Global adb_enabled", () -> String.valueOf(Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1))),
                p("prop init.svc.adbd(=1 if running)", () -> "running".equals(sysprop("init.svc.adbd")) ? "1" : "0"),
                p("prop sys.usb.config has adb", () -> { String s = sysprop("sys.usb.config"); return (s != null && s.contains("adb")) ? "1" : "0"; }));

        // ── header + summary + file dump ─────────────────────────────────────
        head.setLength(0);
        // The header is rebuilt only after every check so its totals cover the whole scan.
        head.append("PK Probe — leak scanner\n")
            .append(leaks == 0 ? "✅ NO LEAKS  " : "⚠ " + leaks + " LEAK(S)  ")
            .append("(✅ ").append(oks).append(" coherent, · ").append(review).append(" single-path to eyeball)\n");
        // The regex removes only the final ", " left by evaluate.
        if (leaks > 0) head.append("Leaking: ").append(leakList.toString().replaceAll(", $", "")).append('\n');
        head.append("Add com.test.gmsprobe to LSPosed scope + a profile, then re-open. logcat -s PKPROBE  |  /sdcard/Download/pkprobe.txt");
        // The blank line separates results from the summary; line also re-renders with the new
        // header.
        line("");
        line("SUMMARY: " + leaks + " leak(s), " + oks + " coherent, " + review + " single-path.");
        render();

        // The file is overwritten on each scan and holds the final header plus every result line;
        // any failure is only logged.
        try {
            File out = new File("/sdcard/Download", "pkprobe.txt");
            FileWriter fw = new FileWriter(out, false);
            fw.write(head + "\n" + file);
            fw.close();
            Log.w(TAG, "wrote " + out.getAbsolutePath());
        } catch (Throwable t) { Log.w(TAG, "file dump failed: " + t.getMessage()); }
    }

    /** checkBuild: Build.X field + every prop mirror must agree. */
    private void checkBuild(String label, String buildField, String... props) {
        // Precondition: at least one property name, since props[0] is read outside any probe and
        // an empty list would throw here and stop the scan.
        ArrayList<Probe> list = new ArrayList<>();
        list.add(p("Build." + buildField, () -> field(Build.class, buildField)));
        // The enhanced for loop gives each lambda its own prop variable, so every probe reads its
        // own key.
        for (String prop : props) list.add(p("prop " + prop, () -> sysprop(prop)));
        list.add(p("getprop " + props[0], () -> getprop(props[0])));
        // Only a line of the exact form key=value counts; other partitions' build.prop files are
        // not read.
        list.add(p("build.prop " + props[0], () -> grepProp("/system/build.prop", props[0])));
        check(label, list.toArray(new Probe[0]));
    }

    // ── readers ──────────────────────────────────────────────────────────────

    private static String sysprop(String key) throws Exception {
        // Calls the hidden SystemProperties.get reflectively; an unset key comes back empty and is
        // turned into null so it drops out instead of leaking as "".
        Object v = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        return (v == null || ((String) v).isEmpty()) ? null : (String) v;
    }

    private static String getprop(String key) throws Exception { return firstOutputLine("getprop", key); }

    private static String firstOutputLine(String... cmd) throws Exception {
        // stderr is merged into stdout, so if the command prints an error first, that error text
        // becomes the reading.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Only the first output line is read; the process is destroyed without waiting for its
        // exit code.
        String v = r.readLine();
        r.close(); p.destroy();
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    private static String field(Class<?> c, String name) throws Exception {
        // The name must be a public static field; a missing one throws NoSuchFieldException, which
        // evaluate treats as an unreadable path.
        Object v = c.getField(name).get(null);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Lines are rejoined with '\n', leaving a trailing newline; callers split or regex-match the
     * result.
     */
    private static String readFile(String path) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(path));
        StringBuilder sb = new StringBuilder(); String ln;
        while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
        br.close();
        return sb.toString();
    }

    /**
     * The first line is trimmed; an empty file gives null.
     */
    private static String firstLine(String path) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(path));
        String ln = br.readLine(); br.close();
        return ln == null ? null : ln.trim();
    }

    /** value after "key" at the start of a meminfo/cpuinfo-style line */
    private static String grep(String body, String key) {
        for (String ln : body.split("\n")) {
            String t = ln.trim();
            // The first line starting with key wins; any run of colons, equals signs and
            // whitespace after it is stripped, so "Hardware\t: foo" with key "Hardware" gives
            // "foo".
            if (t.startsWith(key)) return t.substring(key.length()).replaceFirst("^[:=\\s]+", "").trim();
            if (key.equals("Hardware") && t.indexOf(key) == 0) return t.substring(t.indexOf(':') + 1).trim();
        }
        return null;
    }

    private static String grepProp(String file, String key) throws Exception {
        for (String ln : readFile(file).split("\n")) {
            String t = ln.trim();
            // Requiring '=' right after the key stops "ro.build.id" from matching a longer
            // property sharing that prefix.
            if (t.startsWith(key + "=")) return t.substring(key.length() + 1).trim();
        }
        return null;
    }

    private static int count(String body, String prefix) {
        int n = 0;
        // Counts trimmed lines starting with the prefix, such as each "processor\t: N" entry in
        // /proc/cpuinfo.
        for (String ln : body.split("\n")) if (ln.trim().startsWith(prefix)) n++;
        return n;
    }

    /** "0-11" → 12 ; "0" → 1 */
    private static String countRange(String s) {
        if (s == null) return null;
        String[] parts = s.split("-");
        try {
            // A two-part range gives high minus low plus one, so "0-7" gives 8; non-numeric parts
            // make the parse throw and the result null.
            if (parts.length == 2) return String.valueOf(Integer.parseInt(parts[1].trim()) - Integer.parseInt(parts[0].trim()) + 1);
            return "1";
        } catch (Exception e) { return null; }
    }

    /** max numeric token in a space-separated freq list */
    private static String maxToken(String s) {
        if (s == null) return null;
        long max = Long.MIN_VALUE;
        // Non-numeric tokens are skipped; "300000 1200000 1800000" gives 1800000, and a list with
        // no numbers gives null.
        for (String t : s.trim().split("\\s+")) try { max = Math.max(max, Long.parseLong(t)); } catch (Exception ignored) {}
        return max == Long.MIN_VALUE ? null : String.valueOf(max);
    }

    private static Long firstLong(String s) {
        // Matches the first run of digits with an optional leading minus, so "-12 kB" gives -12
        // and text without digits gives null.
        Matcher m = Pattern.compile("-?\\d+").matcher(s);
        return m.find() ? Long.parseLong(m.group()) : null;
    }

    private static String uaModel(String ua) {
        if (ua == null) return null;
        // Takes the text between the "Android <version>;" segment and " Build/", so "(Linux; U;
        // Android 14; ABC-1 Build/XYZ)" gives "ABC-1".
        Matcher m = Pattern.compile("Android [^;]+;\\s*([^;)]+?)\\s+Build/").matcher(ua);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String kernelRelease(String body) {
        // The release is the first whitespace-free token after "Linux version ".
        Matcher m = Pattern.compile("Linux version (\\S+)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private DisplayMetrics realMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    private static double procUptimeSec() throws Exception {
        // The first field is seconds with a fraction, so "12345.67 …" gives 12345.67, which scan
        // scales to 12345670 ms.
        return Double.parseDouble(firstLine("/proc/uptime").split("\\s+")[0]);
    }

    /** True once the app has been updated after its first install. */
    private static boolean updated(Context app) throws Exception {
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Equal times mean no update since first install; scan then trusts the apk file's times
        // for the install-time check.
        return pi.lastUpdateTime != pi.firstInstallTime;
    }

    /** kernel arch → ABI name: "aarch64" → "arm64-v8a", "armv7l"/"armv8l" → "armeabi-v7a", "i686" → "x86". */
    private static String archAbi(String arch) {
        if (arch == null) return null;
        if (arch.equals("aarch64")) return "arm64-v8a";
        if (arch.startsWith("armv")) return "armeabi-v7a";
        // Anything not recognised passes through unchanged, so "x86_64" already matches its ABI
        // name; "i386" through "i686" map to "x86".
        return arch.matches("i[3-6]86") ? "x86" : arch;
    }

    /** apk st_ctime from stat(2), in ms, read reflectively. */
    private static long statCtimeMs(String path) throws Exception {
        Object s = Os.class.getMethod("stat", String.class).invoke(null, path);
        // st_ctime is whole seconds, so the result always ends in 000.
        return s.getClass().getField("st_ctime").getLong(s) * 1000L;
    }

    /** Os.uname().release (struct utsname field, reflectively). */
    private static String unameRelease() throws Exception {
        Object u = Os.class.getMethod("uname").invoke(null);
        // The release string is read from the returned structure's public field, to compare with
        // the other kernel paths.
        return String.valueOf(u.getClass().getField("release").get(u));
    }

    private static String ifaceMac(String name) throws Exception {
        NetworkInterface nif = NetworkInterface.getByName(name);
        if (nif == null) return null;
        byte[] mac = nif.getHardwareAddress();
        if (mac == null) return null;
        StringBuilder sb = new StringBuilder();
        // Each byte prints as two lower-case hex digits, with negative bytes shown unsigned, so
        // 0xff prints "ff" to match the sysfs form.
        for (int i = 0; i < mac.length; i++) { if (i > 0) sb.append(':'); sb.append(String.format("%02x", mac[i])); }
        return sb.toString();
    }

    private static String queryAndroidId(ContentResolver cr) {
        // Queries the settings provider directly with a name=? selection, bypassing the Settings
        // helper used by the first android_id path.
        try (Cursor c = cr.query(Uri.parse("content://settings/secure"), null,
                "name=?", new String[]{"android_id"}, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex("value");
                // Any missing cursor, empty result, missing value column or thrown error yields
                // null.
                return col >= 0 ? c.getString(col) : null;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String hex(byte[] b) {
        if (b == null) return null;
        StringBuilder sb = new StringBuilder();
        // Bytes are printed as two lower-case hex digits each with no separators, so {0x0a, 0xff}
        // gives "0aff".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
