package app.headset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import ble.BroadcastActions;
import ble.DescriptorUuids;
import com.pridanex.ble.connect.PridanexBLEService;
import headset.HeadsetSdkCallbacks;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The headset SDK (jobs 16 and 17), driven through the service and directly. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BpHeadsetImplTest.RecordingHeadsetShadow.class)
public class BpHeadsetImplTest {

    @Implements(BluetoothHeadset.class)
    public static class RecordingHeadsetShadow extends ShadowBluetoothHeadset {
        final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected boolean sendVendorSpecificResultCode(BluetoothDevice d, String cmd, String arg) {
            sent.add(cmd + " " + arg);
            return super.sendVendorSpecificResultCode(d, cmd, arg);
        }
    }

    /** Records each POST as "method url body"; answers 200 "{}". */
    static class FakeHttps extends HttpsURLConnection {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final Queue<String> posts;

        FakeHttps(URL u, Queue<String> posts) { super(u); this.posts = posts; }
        @Override public OutputStream getOutputStream() { return body; }
        @Override public int getResponseCode() { posts.add(method + " " + url + " " + body); return 200; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream("{}".getBytes()); }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }

    private static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
    private static final String VENDOR = "95665a00-8704-11e5-960c-0002a5d5c51b";
    private static final String ENTERPRISE = "088dfe09-e428-4dc4-aba5-13113a281300";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private final List<String> ev = new ArrayList<>();
    private final HeadsetSdkCallbacks rec = (HeadsetSdkCallbacks) Proxy.newProxyInstance(
            HeadsetSdkCallbacks.class.getClassLoader(), new Class<?>[]{HeadsetSdkCallbacks.class}, (p, m, a) -> {
                if (m.getName().equals("equals")) return p == a[0];
                ev.add(m.getName() + (a == null ? "" : "(" + a[0] + ")"));
                return null;
            });
    private BpHeadsetImpl sdk;
    private BluetoothDevice dev;

    @SuppressWarnings("unchecked")
    private static Queue<String> posts() {
        return (Queue<String>) System.getProperties().computeIfAbsent("headset.test.posts", k -> new ConcurrentLinkedQueue<String>());
    }

    @BeforeClass
    public static void captureHttps() {
        if (System.getProperties().put("headset.test.urlFactory", "set") != null) return;
        Queue<String> q = posts();
        URL.setURLStreamHandlerFactory(proto -> "https".equals(proto) ? new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) { return new FakeHttps(u, q); }
        } : null);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(BpHeadsetImpl.class, "instance", null); // not left to other test classes
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BpHeadsetImpl.class, "instance", null);
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "pendingKeyEvent", null);
        PridanexBLEService.userDisconnect = PridanexBLEService.pttPressed = PridanexBLEService.sosPressed = false;
        shadowOf(adapter).setEnabled(true);
    }

    private void headset(String name, String address) {
        dev = adapter.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        shadowOf(headset).addConnectedDevice(dev);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    private BpHeadsetImpl attach() {
        sdk = (BpHeadsetImpl) HeadsetSdkFactory.create(app);
        sdk.addListener(rec);
        return sdk;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void vendor(String event, Object value) {
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{"BP", event, value}));
        ShadowLooper.idleMainLooper();
    }

    private List<String> ev(String... prefixes) {
        return ev.stream().filter(s -> Arrays.stream(prefixes).anyMatch(s::startsWith)).collect(Collectors.toList());
    }

    private List<String> sent() {
        return ((RecordingHeadsetShadow) Shadow.extract(headset)).sent;
    }

    /** The app's way in: connect(address) on the service, then the headset answers BP,INIT with ENDINIT. */
    private PridanexBLEService connectThroughService() {
        headset("M300-1", A);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        PridanexBLEService svc = Robolectric.buildService(PridanexBLEService.class).create().startCommand(0, 1).get();
        assertEquals(BroadcastActions.CONNECT_STARTED, svc.connect(A));
        ShadowLooper.idleMainLooper();
        // the service closed its proxy after use; the SDK asks for a new one
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        attach();
        idle(4000);
        vendor("ENDINIT", "");
        return svc;
    }

    private static BluetoothGattCharacteristic ch(BluetoothGattService s, String uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), 2 | 8 | 16, 1 | 16);
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    /** An unknown model: the classic handshake times out and the SDK retries on the existing GATT link. */
    private void bleRetry() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        headset("M300-2", B);
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dev);
        attach().connect();
        idle(4000 + 2500);
    }

    private BluetoothGatt ble(String pbVersion, String mode) {
        bleRetry();
        ev.clear(); // also drops error 9: the shadow's closeProfileProxy calls onServiceDisconnected
        BluetoothGatt g = shadowOf(dev).getBluetoothGatts().get(0);
        BluetoothGattService v = new BluetoothGattService(UUID.fromString(VENDOR), 0);
        ch(v, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B", mode);
        ch(v, "66339E60-D55A-11E5-B7CB-0002A5D5C51B", null) // button, notify only
                .addDescriptor(new BluetoothGattDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG, 1 | 16));
        ch(v, "D24B6EC0-D55A-11E5-8476-0002A5D5C51B", "key");
        ch(v, "C3356EE0-D55A-11E5-8C19-0002A5D5C51B", "name");
        ch(v, "E068B6C0-D55A-11E5-B756-0002A5D5C51B", "M300");
        ch(v, "F3F8A600-D55A-11E5-89FD-0002A5D5C51B", pbVersion);
        ch(v, "4A2B5193-640D-4398-8D4A-491EB95DC51B", "1.2");
        BluetoothGattService e = new BluetoothGattService(UUID.fromString(ENTERPRISE), 0);
        ch(e, "088dfe09-e428-4dc4-aba5-13113a28130a", "alpha");
        shadowOf(g).addDiscoverableService(v);
        shadowOf(g).addDiscoverableService(e);
        shadowOf(g).notifyConnection(B);
        return g;
    }

    @Test
    public void classicConnectThroughServiceTurnsOnSdkMode() {
        PridanexBLEService svc = connectThroughService();
        assertEquals(List.of("onConnectProgress(2)", "onConnectProgress(8)", "onConnect", "onValuesRead"), ev);
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) ReflectionHelpers.callInstanceMethod(svc, "getConnectionState"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("M300-1 is connected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("+ANDROID BP,INIT", "+ANDROID BP,MODE,2", "+ANDROID BP,APPNAME,sdk",
                "+ANDROID BP,APPKEY,sdk", "+ANDROID BP,STATE"), sent());
        assertEquals(BroadcastActions.CONNECT_INVALID_DEVICE, svc.connect(null)); // clears the pending headset
        vendor("ENDINIT", ""); // connected again, with no device to name in a notification
    }

    private static String key(int action, String codeField) {
        return action + "/" + ReflectionHelpers.getStaticField(PridanexBLEService.class, codeField);
    }

    @Test
    public void classicButtonEventsReachTheServiceAsKeys() throws InterruptedException {
        connectThroughService();
        ev.clear();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        List<String> keys = new ArrayList<>();
        for (String v : new String[]{"p", "r", "d", "l", "t"}) {
            vendor("PTT", v);
            KeyEvent k = ReflectionHelpers.getStaticField(PridanexBLEService.class, "pendingKeyEvent");
            keys.add(k.getAction() + "/" + k.getKeyCode());
        }
        // the service's key threads schedule long-press repeats; keep them from firing in later tests
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(2000);
        ((android.os.Handler) ReflectionHelpers.getStaticField(PridanexBLEService.class, "longPressHandler")).removeMessages(0);
        assertEquals(List.of("onButtonDown(1)", "onButtonUp(1)", "onDoubleTap(1)", "onLongPress(1)", "onTap(1)"), ev);
        String sos = key(KeyEvent.ACTION_DOWN, "sosKeyCode");
        assertEquals(List.of(key(KeyEvent.ACTION_DOWN, "pttKeyCode"), key(KeyEvent.ACTION_UP, "pttKeyCode"), sos, sos, sos), keys);
        assertTrue(PridanexBLEService.sosPressed);
    }

    private static String sorted(String post) throws Exception {
        int at = post.indexOf(" {");
        JSONObject j = new JSONObject(post.substring(at + 1));
        TreeMap<String, Object> m = new TreeMap<>();
        for (Iterator<String> k = j.keys(); k.hasNext(); ) { String key = k.next(); m.put(key, j.get(key)); }
        return post.substring(0, at) + " " + m;
    }

    @Test
    public void classicSdkModeEndsInModeUpdateAndPostsStats() throws Exception {
        connectThroughService();
        vendor("MODE", 2);
        vendor("APPKEY", "SDK");
        vendor("ENDSTATE", "");
        assertTrue(ev.contains("onModeUpdate"));
        assertTrue(sdk.isSdkModeEnabled());
        List<String> got = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; got.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            got.clear();
            for (String p : posts()) if (p.contains(A)) got.add(sorted(p));
        }
        Collections.sort(got);
        assertEquals(List.of(
                "POST https://api.headset-stats.example/api/add_app_stat {app_id=" + app.getPackageName() + ", app_version=1.0, "
                        + "client_uuid=null, firmware=, headset_uid=" + A + ", mode=2, model=null, platform=android, proximity=-1, type=pb_config}",
                "POST https://api.headset-stats.example/api/add_vxi_stat {app_id=" + app.getPackageName() + ", bdaddr=" + A + ", mode=2, platform=android}"), got);
    }

    @Test
    public void classicDisconnectThroughService() {
        PridanexBLEService svc = connectThroughService();
        PridanexBLEService.userDisconnect = true;
        svc.disconnect();
        idle(1000);
        assertTrue(ev.contains("onDisconnect"));
        assertFalse(sdk.isConnected());
        ev.clear();
        vendor("PTT", "p"); // the vendor receiver is gone
        assertEquals(List.of(), ev);
    }

    private void link(int state, int previous) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, previous));
        ShadowLooper.idleMainLooper();
    }

    /** Job 12: the auto-connect headset's link comes up (no SDK session yet) and goes down again. */
    @Test
    public void headsetLinkEventsConnectAndDropTheSdkSession() {
        headset("M300-1", A);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        app.getSharedPreferences("AUTO_CONNECT_DEVICE", 0).edit().putString("ADDR", A).commit();
        PridanexBLEService svc = Robolectric.buildService(PridanexBLEService.class).create().startCommand(0, 1).get();
        link(BluetoothAdapter.STATE_DISCONNECTED, BluetoothAdapter.STATE_CONNECTED); // no SDK session to close yet
        link(BluetoothAdapter.STATE_CONNECTED, BluetoothAdapter.STATE_CONNECTING);
        attach();
        idle(4000);
        vendor("ENDINIT", "");
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) ReflectionHelpers.callInstanceMethod(svc, "getConnectionState"));
        link(BluetoothAdapter.STATE_DISCONNECTED, BluetoothAdapter.STATE_CONNECTED);
        idle(1000);
        assertTrue(ev.contains("onDisconnect"));
        assertFalse(sdk.isConnected());
    }

    @Test
    public void classicTimeoutRetriesUnknownModelsOverBle() {
        bleRetry();
        assertEquals(List.of("onConnectProgress(2)", "onConnectProgress(8)", "onConnectProgress(1)", "onConnectProgress(2)",
                "onConnectProgress(6)", "onConnectProgress(3)"), ev("onConnectProgress"));
        assertFalse(ev.contains("onConnectFailure(10)"));
        assertEquals(1, shadowOf(dev).getBluetoothGatts().size());
        ev.clear();
        shadowOf(dev).setName("VXi B350-XT II");
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        sdk.connect();
        idle(4000 + 2500);
        assertEquals(List.of("onConnectFailure(10)"), ev("onConnectFailure"));
        assertEquals(1, shadowOf(dev).getBluetoothGatts().size());
    }

    @Test
    public void classicRefusals() {
        headset("B350v23", A);
        attach().connect();
        idle(4000);
        shadowOf(headset).removeDevice(dev);
        sdk.connect();
        idle(4000);
        shadowOf(adapter).setEnabled(false);
        sdk.connect();
        idle(4000);
        assertEquals(List.of("onConnectFailure(7)", "onConnectFailure(5)", "onConnectFailure(2)"), ev("onConnectFailure"));
        assertEquals(List.of(), sent());
    }

    @Test
    public void blePathReadsValuesAndConnects() {
        BluetoothGatt g = ble("2.1", "\u0001");
        assertTrue(sdk.isConnected());
        assertTrue(ev.indexOf("onConnect") < ev.indexOf("onValuesRead"));
        assertTrue(ev.contains("onEnterpriseValuesRead"));
        assertEquals("1 M300 2.1 1.2 {10=alpha}", sdk.getMode() + " " + sdk.getModel() + " " + sdk.pbVersion + " "
                + sdk.getFirmwareVersion() + " " + sdk.enterpriseValues);
        BluetoothGattCharacteristic button = g.getService(UUID.fromString(VENDOR)).getCharacteristics().get(1);
        button.setValue(new byte[]{1});
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, button);
        assertEquals("onButtonDown(1)", ev.get(ev.size() - 1));
    }

    @Test
    public void bleOldPbVersionIsRefused() {
        ble("1.0", "\u0001");
        assertEquals(List.of("onConnectFailure(8)"), ev("onConnectFailure"));
        assertTrue(ev.contains("onDisconnect"));
    }

    @Test
    public void bleStalledStepTimesOut() {
        ble("2.1", null); // the mode read never answers
        idle(22000);
        assertEquals(List.of(), ev("onConnectFailure"));
        assertFalse(ev.contains("onConnect"));
        idle(1000);
        assertEquals(List.of("onConnectFailure(10)"), ev("onConnectFailure"));
    }

    @Test
    public void bleSdkModeWritesAndReadsBack() {
        ble("2.1", "\u0001");
        assertFalse(sdk.isSdkModeEnabled());
        ev.clear();
        sdk.enableSdkMode();
        assertEquals(List.of("onModeUpdate"), ev);
        assertTrue(sdk.isSdkModeEnabled());
        assertEquals("sdk", sdk.appName);
    }

    @Test
    public void bleConnectTurnsOnButtonNotifications() {
        BluetoothGatt g = ble("2.1", "\u0001");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
        assertTrue(ev.contains("onValuesRead"));
    }

    @Test
    public void bleSdkModeWaitsForTheReadInFlight() {
        BluetoothGatt g = ble(null, "\u0001"); // connected; the PB version read never answers
        sdk.enableSdkMode();
        assertFalse(ev.contains("onModeUpdate"));
        BluetoothGattCharacteristic pb = g.getService(UUID.fromString(VENDOR)).getCharacteristics().get(5);
        pb.setValue("2.1");
        shadowOf(g).getGattCallback().onCharacteristicRead(g, pb, 0);
        assertEquals("onModeUpdate", ev.get(ev.size() - 1));
        assertTrue(sdk.isSdkModeEnabled());
    }

    @Test
    public void bleDisconnect() {
        BluetoothGatt g = ble("2.1", "\u0001");
        ev.clear();
        sdk.disconnect();
        idle(1000);
        assertEquals(List.of("onDisconnect"), ev);
        assertTrue(shadowOf(g).isClosed());
    }

    @Test
    public void proximityAndSdkModeFailures() {
        headset("M300-1", A);
        attach().enableSdkMode(); // not connected
        sdk.connect();
        idle(4000);
        vendor("ENDINIT", "");
        vendor("S1STATE", "1"); // a read: cached, not reported
        vendor("S1EVENT", "2");
        sdk.enableSdkMode();
        idle(2500); // no ENDSTATE
        assertEquals(List.of("onModeUpdateFailure(1)", "onProximityChange(2)", "onModeUpdateFailure(3)"),
                ev("onModeUpdateFailure", "onProximity"));
    }
}
