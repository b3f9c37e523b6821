/*
 * Exercises FSService account calls against the stub server from AppTestBase. Each call reports to
 * a Recorder, whose await returns once the job has ended and exposes the callback codes and the
 * reply array. The reply's first element is the return value that getReturnValue reads.
 * JsonParser.convertObject copies the item's fields into a model by field name and returns that
 * value. The tests cover register, activation and log on, auto registration, log off and an
 * unreachable server.
 */
package com.evralix.familysafe.bislogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.SystemHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/**
 * The account jobs through FSService and AdvancedHttpHelper against the stub server.
 */
public class FSServiceTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Logs on and fills a new FSUser from the reply, asserting the return value. The user is
     * returned even on a failure status, with its fields left unset.
     */
    private FSUser logon(String name, String password, int expectedStatus) throws Exception {
        Recorder logon = new Recorder();
        FSService.logon(context, name, password, logon);
        FSUser user = new FSUser();
        assertEquals(expectedStatus, JsonParser.convertObject(user, logon.await().result));
        return user;
    }

    @Test
    public void registerActivateAndLogOn() throws Exception {
        Recorder register = new Recorder();
        FSService.register(context, "ann@example.com", "secret1", register);
        // The callback codes arrive as 2, 0, 3, and the first registration returns 1.
        assertEquals(Arrays.asList(2, 0, 3), register.await().codes);
        assertEquals(1, FSService.getReturnValue(register.result));

        Recorder taken = new Recorder();
        FSService.register(context, "ann@example.com", "other12", taken);
        // Registering the same name again returns 2.
        assertEquals(2, FSService.getReturnValue(taken.await().result));

        // Log on before activation returns 3; after validateUser with the emailed code, log on
        // returns 1.
        logon("ann@example.com", "secret1", 3);
        Recorder activate = new Recorder();
        FSService.validateUser(context, "ann@example.com", server.codeFor("ann@example.com"), activate);
        assertEquals(1, FSService.getReturnValue(activate.await().result));

        FSUser user = logon("ann@example.com", "secret1", 1);
        // The user id is 36 characters and the returned password 32, so the password is not the
        // 7-character secret1.
        assertEquals(36, user.getUserId().length());
        assertFalse(user.getSessionId().isEmpty());
        assertEquals(32, user.getPassword().length());
        // A wrong password returns 7.
        logon("ann@example.com", "wrong12", 7);
    }

    @Test
    public void autoRegisteredAccountLogsOn() throws Exception {
        Recorder auto = new Recorder();
        // Auto registration takes the device number from SystemHelper.getDNO and returns the
        // created user name and password in its item.
        FSService.autoRegister(context, SystemHelper.getDNO(context), auto);
        assertEquals(1, FSService.getReturnValue(auto.await().result));
        Map<String, String> account = FSService.getReturnItem(auto.result);
        assertEquals(account.get("UserName"), logon(account.get("UserName"), account.get("Password"), 1).getUserName());
    }

    @Test
    public void logoffEndsTheSession() throws Exception {
        Recorder auto = new Recorder();
        FSService.autoRegister(context, SystemHelper.getDNO(context), auto);
        Map<String, String> account = FSService.getReturnItem(auto.await().result);
        // The logged-on user becomes the current user, so logoff and getUser use its session.
        App.setCurrentUser(logon(account.get("UserName"), account.get("Password"), 1));

        Recorder logoff = new Recorder();
        FSService.logoff(context, logoff);
        assertEquals(1, FSService.getReturnValue(logoff.await().result));

        Recorder after = new Recorder();
        FSService.getUser(context, App.getCurrentUserId(), after);
        // After log off, getUser returns 0 for the ended session, and the app has broadcast
        // com.evralix.logonoff.
        assertEquals(0, FSService.getReturnValue(after.await().result));
        boolean loggedOff = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            loggedOff |= "com.evralix.logonoff".equals(intent.getAction());
        }
        assertTrue(loggedOff);
    }

    @Test
    public void unreachableServerReportsFailureThenEnd() throws Exception {
        // With the server stopped the codes are 2, 1, 3: failure takes the place of success, but
        // the end code still arrives.
        server.stop();
        Recorder version = new Recorder();
        FSService.GetVersion(context, version);
        assertEquals(Arrays.asList(2, 1, 3), version.await().codes);
    }

    @Test
    public void replyItemsFillTheModelByFieldName() {
        // Field values arrive as strings and are converted: the text true to a boolean, 30 to an
        // int, and the /Date(ms+zone)/ form to a Date at those milliseconds.
        String[] reply = {"1", "[{\"UserName\":\"bob\",\"Gender\":\"true\",\"Accuracy\":\"30\","
                + "\"Birthday\":\"/Date(86400000+0000)/\",\"Password\":\"\"}]"};
        FSUser user = new FSUser();
        user.setPassword("kept");
        assertEquals(1, JsonParser.convertObject(user, reply));
        assertEquals("bob", user.getUserName());
        assertTrue(user.getGender());
        assertEquals(30, user.getAccuracy());
        assertEquals(86400000L, user.getBirthday().getTime());
        // An empty Password in the reply leaves the model's earlier value in place.
        assertEquals("kept", user.getPassword());

        FSUser untouched = new FSUser();
        // When the return value is not 1, here 7, nothing is copied and that status is returned
        // unchanged.
        assertEquals(7, JsonParser.convertObject(untouched, new String[]{"7", reply[1]}));
        assertEquals(null, untouched.getUserName());
    }
}
