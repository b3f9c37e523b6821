/*
 * Helpers that set up server-side state for the friends tests by calling the app's own FSService
 * and HTTP requests against AppTestBase's test server, awaiting a Recorder after each call. Most
 * helpers act as App's current user, so the order of calls decides who owns a friendship, a device
 * or a check-in. logOn makes its user current, befriend leaves the agreeing user current, and
 * device and checkIn act for whoever is current.
 */
package com.evralix.familysafe.activity;

import android.content.Context;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.network.AdvancedHttpHelper;
import com.evralix.familysafe.network.RequestParams;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Users, friendships and check-ins made through the app's own requests, for the friends screens.
 */
abstract class FriendsTestBase extends AppTestBase {

    /**
     * The Robolectric application serves as the context for every request.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers and activates name@example.com, which logs it on and makes it the current user. */
    FSUser logOn(String name) throws Exception {
        String account = name + "@example.com";
        Recorder register = new Recorder();
        FSService.register(context(), account, "secret1", register);
        register.await();
        Recorder activate = new Recorder();
        // Activation needs the code the test server issued to the account at registration, so
        // registration must be awaited first.
        FSService.validateUser(context(), account, server.codeFor(account), activate);
        FSUser user = new FSUser();
        // The user is filled from the activation result, not from a separate log on.
        JsonParser.convertObject(user, activate.await().result);
        App.setCurrentUser(user);
        return user;
    }

    /** a asks b, b agrees. */
    void befriend(FSUser a, FSUser b) throws Exception {
        befriend(a, b.getUserName(), b);
    }

    /** a asks for the account, the one asked (a device's master) agrees and stays the current user. */
    void befriend(FSUser a, String account, FSUser agrees) throws Exception {
        App.setCurrentUser(a);
        Recorder request = new Recorder();
        FSService.requestFriend(context(), "", account, request);
        request.await();
        App.setCurrentUser(agrees);
        // Relies on the request being the newest message on the server; its MessageId is what the
        // agreement answers.
        JSONObject message = server.messages().get(server.messages().size() - 1);
        Recorder agree = new Recorder();
        FSService.agreeFriendRequest(context(), a.getUserId(), message.getString("MessageId"), "", "", agree);
        agree.await();
    }

    /** The current user binds a device of the number; gives the user's friend entry of it. */
    FSGroupFriend device(String number) throws Exception {
        Recorder bind = new Recorder();
        // Binding does not return the friend entry, so the friend list is fetched and searched by
        // friendly name, which for a device equals its number; null comes back if nothing matches.
        FSService.requestFuncFriend(context(), number, bind);
        bind.await();
        Recorder friends = new Recorder();
        FSService.getGroupFriends(context(), "", "", friends);
        // The friend list is parsed from the second element of the result.
        for (FSGroupFriend f : CommonUtils.getFriendListFromResult(friends.await().result[1])) {
            if (f.getFriendlyName().equals(number)) {
                return f;
            }
        }
        return null;
    }

    /** The current user checks in at the point (GCJ02). */
    void checkIn(double lat, double lng, String address) throws Exception {
        // A raw CheckInLocation request: the coordinates go as decimal strings and mid is always
        // "1". uid and ssid come from App, so the user who checks in is the current one.
        RequestParams p = new RequestParams();
        p.put("uid", App.getCurrentUserId());
        p.put("ssid", App.getSessionId());
        p.put("lat", String.valueOf(lat));
        p.put("lng", String.valueOf(lng));
        p.put("mid", "1");
        p.put("add", address);
        Recorder r = new Recorder();
        AdvancedHttpHelper.getInstance().request(context(), "CheckInLocation", p, r);
        r.await();
    }
}
