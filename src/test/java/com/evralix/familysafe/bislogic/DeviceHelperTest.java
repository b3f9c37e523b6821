/*
 * Checks the command strings DeviceHelper builds, each a verb, a semicolon and a JSON payload.
 * setDeviceCommand compares two FSDeviceParameter copies and sends only the keys that changed. The
 * other helpers wrap a given object or key list, and isJsonEmpty judges a reply.
 */
package com.evralix.familysafe.bislogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.familysafe.model.FSDeviceParameter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device command texts that SendCommand carries.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {

    @Test
    public void setCommandCarriesOnlyTheChangedSettings() {
        FSDeviceParameter original = new FSDeviceParameter();
        original.setRate(300);
        original.setWlist(Arrays.asList("111"));
        original.setSleep("22:00:00-36000");
        original.setTimezone("8.0");
        FSDeviceParameter edited = original.clone();
        // With nothing changed the payload is an empty object, which gives set;{}.
        assertEquals("set;{}", DeviceHelper.setDeviceCommand(original, edited));

        edited.setMonitor(1); // switched by SMS, never by the command
        edited.setWlist(new ArrayList<String>());
        edited.setSmssos(0);
        edited.setSleep("0");
        edited.setTimezone("-3.5");
        assertFalse(original.equals(edited));
        // The keys appear in the order wlist, smssos, sleep, timezone. monitor is left out
        // although it differs, so equals sees a change that the command omits.
        assertEquals("set;{\"wlist\":[],\"smssos\":0,\"sleep\":\"0\",\"timezone\":\"-3.5\"}",
                DeviceHelper.setDeviceCommand(original, edited));

        edited = original.clone();
        // Upper-casing a string with no letters leaves it equal, so sleep is not sent and only
        // smssoslist is.
        edited.setSleep("22:00:00-36000".toUpperCase());
        edited.setSmssoslist(Arrays.asList("120", "110"));
        assertEquals("set;{\"smssoslist\":[\"120\",\"110\"]}", DeviceHelper.setDeviceCommand(original, edited));
    }

    @Test
    public void startAndGetCommandsAndEmptyReplies() throws Exception {
        assertEquals("start;{\"ptimee\":1800}", DeviceHelper.deviceStartCommand(new JSONObject().put("ptimee", 1800)));
        assertEquals("set;{\"lsound\":1}", DeviceHelper.deviceSetCommand(new JSONObject().put("lsound", 1)));
        assertEquals("get;[\"rate\",\"bat\"]", DeviceHelper.deviceGetCommand(Arrays.asList("rate", "bat")));
        // A list holding one empty object and an empty string both count as empty; a list holding
        // an object with a key does not.
        assertTrue(DeviceHelper.isJsonEmpty("[{}]"));
        assertTrue(DeviceHelper.isJsonEmpty(""));
        assertFalse(DeviceHelper.isJsonEmpty("[{\"lsound\":1}]"));
    }
}
