/*
 * Base class for app tests under Robolectric. Before each test it starts a new stub server and
 * points the app's server address at it. After each test it clears the app-wide user state and the
 * static screen state, then stops the server. waitFor lets a test drive the main looper while
 * request threads finish. Recorder gathers what a request callback reports, so a test can wait for
 * the request's end and read its result.
 */
package com.evralix.familysafe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import com.evralix.familysafe.activity.MainActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.fragment.AMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against an in-process stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // Port 0 is passed, and the address is read back from getUrl afterwards, so the
        // configuration always matches the running server.
        server.start(0);
        Configuration.setString(Configuration.NEWEST_SERVER_ADDRESS, server.getUrl());
        // SmsManager.divideMessage asks the SMS service: one on subscription 1, GSM format, no IMS
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        // Answers by return type alone, ignoring the method and its arguments:
                        // every int is 1, every boolean is false, every IBinder is a new Binder,
                        // and anything else is null.
                        return type == int.class ? 1 : type == boolean.class ? false : type == IBinder.class ? new Binder() : null;
                    }
                }));
        // the SMS manager outlives a test: forget what earlier tests sent
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    @After
    public void stopServer() {
        // Clears the app-wide current user and location, so the next test starts logged out.
        App.setCurrentUser(null);
        App.setCurrentUserLocation(null);
        // the main screen keeps its map fragments in statics: the next main screen would take this test's
        ReflectionHelpers.setStaticField(MainActivity.class, "bMapFragment", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "gMapFragment", null);
        ReflectionHelpers.setStaticField(AMapFragment.class, "instance", null);
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (requests answer on other threads).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A ten-second limit from the first call. The condition is checked before each idle, so a
        // condition that already holds returns after a single final idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs queued main-thread work, such as callbacks posted from request threads, then
            // sleeps 5 ms to give those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle after success lets work posted together with the awaited result run before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps what a request reports: its message codes in order and the result of code 0.
     */
    protected static class Recorder extends HttpResultCallback {
        /**
         * Codes in arrival order, with duplicates kept.
         */
        public final List<Integer> codes = new ArrayList<Integer>();
        /**
         * Null until a code 0 arrives. A later code 0 overwrites it.
         */
        public String[] result;

        public Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void notifyResult(int msgCode, String[] resultStringArray) {
            codes.add(msgCode);
            if (msgCode == 0) {
                result = resultStringArray;
            }
        }

        /**
         * Waits for the end of the request (code 3).
         */
        public Recorder await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Any code 3 in the list ends the wait, whatever codes came before it. A
                    // request that never sends 3 ends in waitFor's timeout.
                    return codes.contains(3);
                }
            });
            return this;
        }
    }
}
