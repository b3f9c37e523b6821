/*
 * Runs WizardActivity, which is shown after logOn from AccountTestBase, through its three
 * ViewPager pages: profile is page 0, portrait is page 1 and the first place is page 2. Page
 * changes and uploads happen in the background, so waitForPage polls the pager's current item. The
 * tests then check the stub server's user record and that MainActivity starts. They also use
 * FSService.getFences to see whether a fence was stored.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Gallery;

import com.amap.api.maps2d.MapView;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The first log on's wizard: profile, portrait, first place.
 */
public class WizardActivityTest extends AccountTestBase {

    /**
     * Logs ann on before the wizard is built, because the wizard works on the current user.
     */
    private WizardActivity wizard() throws Exception {
        logOn("ann@example.com", "secret1");
        return Robolectric.buildActivity(WizardActivity.class).setup().get();
    }

    /**
     * Polls until the pager shows the given page, counting from 0.
     */
    private void waitForPage(final WizardActivity wizard, final int page) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewPager) wizard.findViewById(R.id.wizardpager)).getCurrentItem() == page;
            }
        });
    }

    @Test
    public void profileBuiltInPortraitAndFirstPlace() throws Exception {
        // A last known network fix is set before the wizard is built, so the place page has a
        // position to centre on.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        WizardActivity wizard = wizard();
        type(wizard, R.id.edit_nick_name, "Annie");
        type(wizard, R.id.edit_mobile, "13700000000");
        type(wizard, R.id.edit_email, "Ann@Example.com");
        wizard.findViewById(R.id.button_personinfo_ok).performClick();
        waitForPage(wizard, 1);
        Gallery gallery = (Gallery) wizard.findViewById(R.id.choose_portrait_gallery);
        // Selects the third built-in portrait; its adapter item is the portrait id the server must
        // then store.
        gallery.setSelection(2);
        wizard.findViewById(R.id.button_continue).performClick();
        waitForPage(wizard, 2);
        // By the time page 2 shows, the profile and portrait have reached the server.
        JSONObject user = server.user("ann@example.com");
        assertEquals("Annie", user.getString("NickName"));
        assertEquals("13700000000", user.getString("Mobile"));
        assertEquals(gallery.getAdapter().getItem(2), user.getString("PortraitId"));

        // The map's own fix (its my-location layer) and the address of its centre, the fix.
        MapView map = (MapView) wizard.findViewById(R.id.place_amap);
        // myLocation is read from the map object by reflection; the delta of 1e-9 allows for
        // floating point error.
        assertEquals(31.2304, ((Location) ReflectionHelpers.getField(map.getMap(), "myLocation")).getLatitude(), 1e-9);
        // The address field shows the fix as latitude and longitude with six decimals, so 31.2304
        // becomes 31.230400.
        assertEquals("31.230400, 121.473700", shown(wizard, R.id.edit_place_address));
        type(wizard, R.id.edit_place_name, "Home");
        // Save starts MainActivity straight away, and the fence is then read back from the server.
        wizard.findViewById(R.id.location_button_save).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(wizard));
        Recorder fences = new Recorder();
        FSService.getFences(context, user.getString("UserId"), fences);
        // result[1] holds the fences as JSON array text; its first entry is the saved place.
        JSONObject fence = new JSONArray(fences.await().result[1]).getJSONObject(0);
        assertEquals("Home", fence.getString("Name"));
        // The latitude is stored scaled by 1e6, so 31.2304 becomes 31230400.
        assertEquals(31230400, fence.getInt("Lat"));
        assertEquals(1, fence.getInt("MapTypeId"));
    }

    /**
     * Takes the photo route: skip the profile, continue, choose the pick item, then answer the
     * pick and crop requests.
     */
    @Test
    public void pickedPhotoIsCroppedAndUploaded() throws Exception {
        WizardActivity wizard = wizard();
        wizard.findViewById(R.id.personalinfo_button_skip).performClick();
        wizard.findViewById(R.id.button_continue).performClick();
        // The item at position 1 of the portrait source dialog leads to an ACTION_PICK request.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with a content URI makes the wizard start a crop on that same URI.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("content://media/1"), crop.getData());
        // The crop result carries the bitmap under data; uploading it moves the wizard to page 2.
        shadowOf(wizard).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
        waitForPage(wizard, 2);
        String portrait = server.user("ann@example.com").getString("PortraitId");
        // The uploaded portrait receives an id 36 characters long.
        assertEquals(36, portrait.length());

        // Skipping the place still opens MainActivity. No fence is stored, which getFences reports
        // as an empty result string.
        wizard.findViewById(R.id.button_skip).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(wizard));
        Recorder fences = new Recorder();
        FSService.getFences(context, App.getCurrentUserId(), fences);
        assertEquals("", fences.await().result[1]);
    }

    /**
     * Skipping the portrait after confirming the profile must still save the nickname. The server
     * is polled because the save may finish after page 2 appears.
     */
    @Test
    public void profileIsKeptWhenThePortraitIsSkipped() throws Exception {
        final WizardActivity wizard = wizard();
        type(wizard, R.id.edit_nick_name, "Annie");
        wizard.findViewById(R.id.button_personinfo_ok).performClick();
        wizard.findViewById(R.id.choose_portrait_button_skip).performClick();
        waitForPage(wizard, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Annie".equals(server.user("ann@example.com").optString("NickName"));
            }
        });
    }
}
