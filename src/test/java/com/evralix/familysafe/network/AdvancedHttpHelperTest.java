/*
 * Checks how AdvancedHttpHelper parses a server reply and how RequestParams builds a request body,
 * without any network. In the reply, the array under S opens with a status object. parseReply
 * turns it into a status and payload pair, or null when the error is session.
 */
package com.evralix.familysafe.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedHttpHelperTest {

    @Test
    public void replyBecomesStatusAndPayload() throws Exception {
        // With res 1, the status is the info value. The payload is the rest of the array written
        // back as JSON text, and it is empty when nothing follows the status.
        assertArrayEquals(new String[]{"4", "[{\"a\":\"1\"},\"x\"]"},
                AdvancedHttpHelper.parseReply("{\"S\":[{\"res\":1,\"info\":4},{\"a\":\"1\"},\"x\"]}"));
        assertArrayEquals(new String[]{"1", ""}, AdvancedHttpHelper.parseReply("{\"S\":[{\"res\":1,\"info\":1}]}"));
        // A failure other than a session error gives status "0" and an empty payload.
        assertArrayEquals(new String[]{"0", ""}, AdvancedHttpHelper.parseReply("{\"S\":[{\"res\":0,\"err\":\"param\"}]}"));
        assertNull(AdvancedHttpHelper.parseReply("{\"S\":[{\"res\":0,\"err\":\"session\"}]}"));
    }

    @Test
    public void paramsNameTheService() throws Exception {
        RequestParams params = new RequestParams();
        params.put("u", "ann");
        // A null value is dropped from the body, and the service name is added under api.
        params.put("p", null);
        org.junit.Assert.assertEquals("{\"Logon\":[{\"u\":\"ann\",\"api\":\"Logon\"}]}", params.toJsonBody("Logon"));
        RequestParams raw = new RequestParams();
        // A raw JSON string is used as the entry as it is, and the service name is only used as
        // the outer key.
        raw.put("{\"api\":\"X\"}");
        org.junit.Assert.assertEquals("{\"X\":[{\"api\":\"X\"}]}", raw.toJsonBody("X"));
    }
}
