/*
 * Test base that builds main-screen state on the stub server through the app's own FSService and
 * HTTP requests, then checks and taps the main screen's gallery. user, befriend and checkIn each
 * switch App's current user while they run. befriend and checkIn put the earlier current user back
 * when done, while user leaves the new account current. Each request is paired with a Recorder
 * that is awaited before the next step starts. mainScreen and the static helpers then start
 * MainActivity and wait on its views instead of assuming they are already drawn.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.network.AdvancedHttpHelper;
import com.evralix.familysafe.network.RequestParams;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.view.alignleftgallery.Gallery;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Users, friendships and check-ins made on the stub server through the app's requests, the main
 * screen's gallery.
 */
public abstract class MainScreenBase extends AppTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();

    /** Registers, activates and logs on; the user becomes the current one. */
    protected FSUser user(String name) throws Exception {
        // Each request gets its own Recorder, and each is awaited before the next call, so
        // activation only follows a finished registration and logon only follows activation. The
        // activation code is read from the stub server.
        Recorder r = new Recorder();
        FSService.register(context, name, "secret1", r);
        r.await();
        FSService.validateUser(context, name, server.codeFor(name), r = new Recorder());
        r.await();
        FSService.logon(context, name, "secret1", r = new Recorder());
        FSUser user = new FSUser();
        // The logon reply's result fills a fresh FSUser, so the returned user carries whatever
        // that reply holds, such as the session id that checkIn sends.
        JsonParser.convertObject(user, r.await().result);
        App.setCurrentUser(user);
        return user;
    }

    /** a asks b, b agrees; a is the current user again. */
    protected void befriend(FSUser a, FSUser b) throws Exception {
        App.setCurrentUser(a);
        Recorder r = new Recorder();
        FSService.requestFriend(context, "", b.getUserName(), r);
        r.await();
        App.setCurrentUser(b);
        // Every type 7 message addressed to b is agreed. If the server still holds older ones for
        // b, each of them is agreed again in the same pass.
        for (JSONObject m : server.messages()) {
            if (m.getInt("MessageType") == 7 && m.getString("ToUserOrGroupId").equals(b.getUserId())) {
                FSService.agreeFriendRequest(context, a.getUserId(), m.getString("MessageId"), "", "", r = new Recorder());
                r.await();
            }
        }
        App.setCurrentUser(a);
    }

    /** The user checks in (GCJ02 degrees, accuracy 25 m). */
    protected void checkIn(FSUser u, double lat, double lng, String address) throws Exception {
        // The caller's current user is restored at the end, so a check-in made for a friend does
        // not change who the screen is logged in as.
        FSUser current = App.getCurrentUser();
        App.setCurrentUser(u);
        RequestParams p = new RequestParams();
        // Flat key and value pairs are read two at a time, so the array must stay even in length.
        // The doubles are written with Java's default formatting, so 39.9 becomes "39.9".
        String[] kv = {"uid", u.getUserId(), "ssid", u.getSessionId(), "lat", "" + lat, "lng", "" + lng, "mid", "1",
                "add", address, "a", "25", "cid", "1", "csid", "1"};
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        Recorder r = new Recorder();
        AdvancedHttpHelper.getInstance().request(context, "CheckInLocation", p, r);
        r.await();
        App.setCurrentUser(current);
    }

    /** The main screen once its gallery shows the refresh cell and the given names. */
    protected MainActivity mainScreen(int galleryId, String... names) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertGallery(main, galleryId, names);
        return main;
    }

    protected static void assertGallery(MainActivity main, int galleryId, String... names) throws Exception {
        final Gallery gallery = (Gallery) main.findViewById(galleryId);
        // Child 0 is the refresh cell. With two names the wait is for three children, and then the
        // nicknames of children 1 and 2 are compared.
        final int count = names.length + 1;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.getChildCount() == count;
            }
        });
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) gallery.getChildAt(i + 1).findViewById(R.id.userNickName)).getText());
        }
    }

    /** Taps a gallery cell and waits for the info panel. */
    protected static View showFriend(MainActivity main, int galleryId, int position) throws Exception {
        final View panel = main.findViewById(R.id.infowindow_ll);
        // The panel is hidden first, so the wait below only ends when this click shows it again,
        // not because an earlier tap left it open. Position 0 is the refresh cell.
        panel.setVisibility(View.GONE);
        ((ViewGroup) main.findViewById(galleryId)).getChildAt(position).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return panel.getVisibility() == View.VISIBLE;
            }
        });
        return panel;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
