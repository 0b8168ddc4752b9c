package com.belsato.noke;

import android.bluetooth.BluetoothAdapter;

import com.belsato.stubs.device.Device;
import com.belsato.stubs.device.Devices;
import com.belsato.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the stand-in server, a phone, the launcher, then the steps given in
 * -Dnoke.steps (";"-separated: "type ID [TEXT]", "click ID", "text LABEL", "hold LABEL": a long press on
 * that list row, "row ID N": the Nth row of a list, choice of a spinner or tab of a tab host, "pull": pull to
 * refresh, "menu ID": an item of the showing popup menu, else of the action bar,
 * "back", "wait SECONDS", "shackle": every lock stand-in advertises at the app's next scan, "abort": their
 * bootloaders abort a firmware transfer; a view that isn't enabled takes no tap). The lock stand-ins are printed at the end.
 * -Dnoke.locks="NAME VERSION,...": locks (1P-1.0 or 2P-2.8) and fobs (1F-1.0 or 2F-2.8) the demo account owns,
 * each with its device stand-in. -Dnoke.new="VERSION,...": devices in reach that nobody owns yet.
 * -Dnoke.accounts="EMAIL:PASSWORD,...": more confirmed accounts.
 * -Dnoke.location="LATITUDE,LONGITUDE": where the phone's network fixes place it.
 * -Dnoke.bluetooth=off: the phone starts with Bluetooth off.
 * -Dnoke.login=EMAIL:PASSWORD starts as if that login had been saved with "remember me".
 * -Dnoke.api.url=URL uses a server that is already running instead of starting one.
 */
@RunWith(ApacheHttpRunner.class)
public class NokeStart {
    public static final String DEMO_EMAIL = "demo@noke.test";
    public static final String DEMO_PASSWORD = "demo1234";

    @Test
    public void start() throws Exception {
        String url = System.getProperty("noke.api.url");
        if (url == null) {
            url = NokeHost.server();
            StubServer.account(DEMO_EMAIL, DEMO_PASSWORD, "Demo", "User");
            Devices.reset();
            String[] locks = System.getProperty("noke.locks", "").trim().split(" *, *");
            for (int k = 0; k < locks.length && !locks[k].isEmpty(); k++) {
                String mac = String.format("C0:FF:EE:00:00:%02X", k + 1);
                int space = locks[k].lastIndexOf(' ');
                String version = locks[k].substring(space + 1);
                if (version.contains("F-")) {
                    StubServer.fob(DEMO_EMAIL, mac, version, locks[k].substring(0, space));
                    Devices.fob(mac, version);
                } else {
                    StubServer.lock(DEMO_EMAIL, mac, version, locks[k].substring(0, space));
                    Devices.fromServer(mac);
                }
            }
            String[] fresh = System.getProperty("noke.new", "").trim().split(" *, *");
            for (int n = 0; n < fresh.length && !fresh[n].isEmpty(); n++) {
                String mac = String.format("C0:FF:EE:00:00:%02X", Devices.all().size() + 1);
                if (fresh[n].contains("F-")) {
                    Devices.fob(mac, fresh[n]);
                } else {
                    Devices.lock(mac, fresh[n]);
                }
            }
            for (String account : System.getProperty("noke.accounts", "").trim().split(" *, *")) {
                if (!account.isEmpty()) {
                    String email = account.substring(0, account.indexOf(':'));
                    StubServer.account(email, account.substring(account.indexOf(':') + 1), email.replaceAll("@.*", ""), "");
                }
            }
        }
        String login = System.getProperty("noke.login");
        NokeHost host = new NokeHost(System.out);
        host.realMillisPerTick = 100;
        if (login != null) {
            host.savedLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        String[] place = System.getProperty("noke.location", "52.3702,4.8952").split(" *, *");
        host.galleryPicks().phone(url);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("noke.bluetooth")));
        host.launch();
        host.run(3000);
        for (String step : System.getProperty("noke.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            host.locate(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                case "click": host.click(words[1]); break;
                case "text": host.clickText(step.trim().substring(5)); break;
                case "hold": host.hold(step.trim().substring(5)); break;
                case "row": host.row(words[1], Integer.parseInt(words[2])); break;
                case "pull": host.pull(host.find("swipe_container")); break;
                case "menu": host.menu(words[1]); break;
                case "back": host.back(); break;
                case "wait": host.run((long) (Double.parseDouble(words[1]) * 1000)); break;
                case "shackle": host.runUntil(() -> !Devices.advertiseAll().isEmpty(), 10000); break;
                case "abort": Devices.all().forEach(device -> device.abortTransfer = true); break;
                default: break;
            }
            if (host.run(1000) == null) {
                System.out.println("  (the app has closed)");
                break;
            }
        }
        host.run(2000);
        for (Device device : Devices.all()) {
            System.out.println("[device] " + device);
        }
        StubServer.stop();
    }
}
