/*
 * Checks the fence list and the two map fence editors against the stub server. A logged-on user
 * befriends a second one who has uploaded a fix. The fence list starts an editor in mode 0 (add)
 * or 1 (modify) and reloads on resume. Saving from either editor stores a fence whose radius is
 * the seek bar progress plus 50 metres. Mode 2 only shows the fence: the title bar's save widget
 * is hidden and the map circle comes from the fence, not from the friend's newer fix.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The fence list and the fence editors.
 */
public class FenceScreensTest extends FenceMessageTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listAddsEditsAndDeletesFences() throws Exception {
        FSUser ann = logOn("ann@example.com");
        FSUser bob = logOn("bob@example.com");
        FSGroupFriend friend = befriend(ann, bob);
        checkIn(bob, 31.2304, 121.4737, new Date());

        // The list needs the friend's user id and group id, both taken from the row that befriend
        // returned.
        Intent intent = new Intent(context, FenceListActivity.class).putExtra("FriendUserId", bob.getUserId())
                .putExtra("GroupId", friend.getGroupId()).putExtra("FriendlyName", "bob");
        ActivityController<FenceListActivity> controller = Robolectric.buildActivity(FenceListActivity.class, intent).setup();
        final FenceListActivity list = controller.get();
        list.findViewById(R.id.img_fencelist_add).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(FenceAMapActivity.class.getName(), add.getComponent().getClassName());
        // The add button starts the AMap editor in mode 0.
        assertEquals(0, add.getIntExtra("FenceMode", -1));

        final FenceAMapActivity editor = Robolectric.buildActivity(FenceAMapActivity.class, add).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(editor.getWindow().getDecorView(), R.id.ed_fence_address_content).length() > 0;
            }
        });
        // With no typed address, the editor fills in the friend's last fix, formatted as
        // six-decimal latitude and longitude.
        assertEquals("31.230400, 121.473700", text(editor.getWindow().getDecorView(), R.id.ed_fence_address_content));
        ((SeekBar) editor.findViewById(R.id.fence_radius_seekBar)).setProgress(150);
        // The radius is progress plus 50, so progress 150 shows as "200m".
        assertEquals("200m", text(editor.getWindow().getDecorView(), R.id.tv_frequencesetting_num));
        ((EditText) editor.findViewById(R.id.et_fence_name)).setText("Home");
        editor.findViewById(R.id.titlebar_right_widget).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });

        // Pausing and resuming the list makes it reload, which picks up the fence saved by the
        // editor.
        controller.pause().resume();
        final ListView listView = (ListView) list.findViewById(R.id.listview_fencelist);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 1;
            }
        });
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Home", text(row, R.id.tv_fencelist_item_name));
        assertTrue(text(row, R.id.tv_fencelist_item_radius).endsWith(": 200m"));

        // A plain click opens the same fence in mode 1.
        shadowOf(listView).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("FenceMode", -1));
        assertEquals("Home", ((FSFence) edit.getSerializableExtra("Fence")).getName());

        listView.getOnItemLongClickListener().onItemLongClick(listView, row, 0, 0);
        // Item 1 of the long-press menu deletes; the list and the server both end up empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 0;
            }
        });
        assertEquals(0, fences(bob.getUserId()).size());

        // six fences are the most a friend can have
        FSFence fence = (FSFence) edit.getSerializableExtra("Fence");
        // Six fences are added straight through the service, reusing the fence from the edit
        // intent.
        for (int i = 0; i < 6; i++) {
            Recorder added = new Recorder();
            FSService.addFence(context, fence, added);
            added.await();
        }
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 6;
            }
        });
        // At six fences the add button shows the limit toast and starts no editor.
        list.findViewById(R.id.img_fencelist_add).performClick();
        assertEquals(list.getString(R.string.text_fence_numlimit), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    private List<FSFence> fences(String friendId) throws Exception {
        Recorder r = new Recorder();
        FSService.getFences(context, friendId, r);
        // The fences are parsed from element 1 of the reply.
        return CommonUtils.getGeoFencesFromResult(r.await().result[1]);
    }

    /**
     * The save widget finishes the editor only after the server answers, so this waits for that.
     */
    private static void save(final Activity editor) throws Exception {
        editor.findViewById(R.id.titlebar_right_widget).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
    }

    @Test
    public void editorsModifyAndReviewOnBothMaps() throws Exception {
        FSUser ann = logOn("ann@example.com");
        FSUser bob = logOn("bob@example.com");
        befriend(ann, bob);
        // closed before the reply that bob has no fix yet: the late reply finds no map to move
        ann.setLatitude(31.2);
        ann.setLongitude(121.4);
        Robolectric.buildActivity(FenceAMapActivity.class, new Intent(context, FenceAMapActivity.class)
                .putExtra("FenceMode", 0).putExtra("FriendUserId", bob.getUserId())).create().destroy();
        fences(bob.getUserId());
        shadowOf(Looper.getMainLooper()).idle();
        checkIn(bob, 31.2304, 121.4737, new Date());

        // Google: no geocoder answers here, so the address is typed; an empty one is refused.
        Intent add = new Intent(context, FenceGMapActivity.class).putExtra("FenceMode", 0)
                .putExtra("FriendUserId", bob.getUserId());
        // In mode 0 the Google editor has no address from a geocoder; it only centres on bob's
        // fix.
        final FenceGMapActivity google = Robolectric.buildActivity(FenceGMapActivity.class, add).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() { // the map centres on bob's last fix, where the fence goes
                return ReflectionHelpers.getField(google, "currentCenterPositionLatLng") != null;
            }
        });
        // Saving with an empty address is refused with the choose-address toast.
        google.findViewById(R.id.titlebar_right_widget).performClick();
        assertEquals(google.getString(R.string.text_fence_address_choosetip), ShadowToast.getTextOfLatestToast());
        ((EditText) google.findViewById(R.id.et_fence_name)).setText("Park");
        ((EditText) google.findViewById(R.id.ed_fence_address_content)).setText("Park Road");
        save(google);
        FSFence fence = fences(bob.getUserId()).get(0);
        // Latitude is stored as degrees × 1,000,000: 31.2304 becomes 31230400.
        assertEquals(31230400, fence.getLat());
        // The untouched seek bar is at progress 0, so the radius is 0 + 50 = 50.
        assertEquals(50, fence.getRadius());
        checkIn(bob, 31.25, 121.5, new Date()); // bob has moved on: review still shows the fence

        for (Class<? extends Activity> editor : Arrays.asList(FenceGMapActivity.class, FenceAMapActivity.class)) {
            Intent modify = new Intent(context, editor).putExtra("FenceMode", 1).putExtra("Fence", fence)
                    .putExtra("FriendUserId", bob.getUserId());
            Activity screen = Robolectric.buildActivity(editor, modify).setup().get();
            assertEquals("Park", text(screen.getWindow().getDecorView(), R.id.et_fence_name));
            SeekBar radius = (SeekBar) screen.findViewById(R.id.fence_radius_seekBar);
            int radiusWas = fence.getRadius();
            // Each editor shows a fence's radius as progress radius − 50.
            assertEquals(radiusWas - 50, radius.getProgress());
            // Setting progress to the old radius adds 50 on save: 50 becomes 100 in the Google
            // editor, then 100 becomes 150 in the AMap editor, which gets the fence just saved.
            radius.setProgress(radiusWas);
            save(screen);
            FSFence saved = fences(bob.getUserId()).get(0);
            assertEquals("Park", saved.getName());
            assertEquals(radiusWas + 50, saved.getRadius());
            fence = saved;

            Intent review = new Intent(context, editor).putExtra("FenceMode", 2).putExtra("Fence", fence)
                    .putExtra("FriendUserId", bob.getUserId());
            screen = Robolectric.buildActivity(editor, review).setup().get();
            // Review mode hides the save widget and the title.
            assertEquals(View.GONE, screen.findViewById(R.id.titlebar_right_widget).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.evralix_title).getVisibility());
            fences(bob.getUserId()); // a later reply: any request of the editor's is answered by now
            shadowOf(Looper.getMainLooper()).idle();
            Object drawn = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mCircleMarker"), "options");
            // The circle is centred on the fence at 31.2304, not on bob's newer fix at 31.25, and
            // its radius is the fence's radius.
            assertEquals(31.2304, ReflectionHelpers.<Double>getField(ReflectionHelpers.getField(drawn, "center"), "latitude"), 1e-9);
            assertEquals(fence.getRadius(), ReflectionHelpers.<Double>getField(drawn, "radius"), 1e-9);
        }
    }
}
