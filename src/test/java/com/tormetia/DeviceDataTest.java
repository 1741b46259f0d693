/*
 * Sends tags and metadata, then a support contact number followed by a silent registration. It
 * checks that each reaches the ManagementServer in the request body the SDK builds for it.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J8, J9, J10: tags, metadata and the support number reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

    @Test
    public void tagsMetadataAndSupportNumber() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        MokiManage manage = ExampleHost.start(server.url(), ExampleHost.CODE).manage;

        manage.addTags(new JSONArray("[\"lobby\",\"floor-2\"]"));
        manage.setMetaData(new JSONObject("{\"store\":42}"));
        ExampleHost.settle();

        JSONObject tags = new JSONObject(ServerLog.last(server, "POST", "/apps/addTags").getString("body"));
        // Tags keep their order: the second tag sent is read back at index 1.
        assertEquals("floor-2", tags.getJSONArray("tags").getString(1));
        JSONObject stats = new JSONObject(ServerLog.last(server, "PUT", "/apps/stats").getString("body"));
        // aemMetaData arrives as a JSON string inside the stats body, so it is parsed a second
        // time before store is read.
        assertEquals(42, new JSONObject(stats.getString("aemMetaData")).getInt("store"));
        // Reading the metadata back through manage checks that the local copy agrees with what was
        // sent.
        assertEquals(42, manage.getMetaData().getInt("store"));

        manage.setSupportContactNumber("555-0100");
        // The contact number is set before registering so the registration PUT carries it under
        // Device.contactNumber.
        manage.silentlyRegisterDevice("1001");
        ExampleHost.settle();
        JSONObject device = new JSONObject(ServerLog.last(server, "PUT", "/appregistration").getString("body"));
        assertEquals("555-0100", device.getJSONObject("Device").getString("contactNumber"));
        assertTrue(manage.isRegistered());
        server.stop();
    }
}
