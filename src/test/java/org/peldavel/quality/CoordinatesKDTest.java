/*
 * Runs CoordinatesKD lookups and checks the parsed JSON. A single coordinate pair must come back
 * with its country code. A hex-encoded serialized list of "lat__lon" strings must give one entry
 * per distinct pair. A list holding a non-String element, or input that is not hex, must give an
 * empty result array.
 */
package org.peldavel.quality;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class CoordinatesKDTest {
    /**
     * Java-serializes the value and hex-encodes the bytes, which is the input form checkCoords is
     * given in these tests.
     */
    private static String serialize(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(value);
        oos.close();
        return Hex.encodeHexString(out.toByteArray());
    }

    @Test
    public void checkLatitudeLongitudeFindsCountry() throws Exception {
        // The pair is expected to map to RU and to be echoed back as the strings "55.75" and
        // "37.62".
        JSONArray res = new JSONObject(CoordinatesKD.getInstance()
                .checkLatitudeLongitude(55.75, 37.62)).getJSONArray("res");
        assertEquals(1, res.length());
        assertEquals("55.75", res.getJSONObject(0).getString("latitude"));
        assertEquals("37.62", res.getJSONObject(0).getString("longitude"));
        assertEquals("RU", res.getJSONObject(0).getString("iso"));
    }

    @Test
    public void checkCoordsAnswersEachDistinctCoordinate() throws Exception {
        // The third entry repeats the first, so two results are expected, not three.
        List<String> points = new ArrayList<String>(Arrays.asList("48.85__2.35", "35.68__139.69", "48.85__2.35"));
        JSONArray res = new JSONObject(CoordinatesKD.getInstance()
                .checkCoords(serialize(points))).getJSONArray("res");
        assertEquals(2, res.length());
        for (int i = 0; i < res.length(); i++) {
            JSONObject js = res.getJSONObject(i);
            // Each result is matched by its latitude rather than its index, so the order of
            // results does not matter.
            assertEquals(js.getString("latitude").equals("48.85") ? "FR" : "JP", js.getString("iso"));
        }
    }

    @Test
    public void checkCoordsRejectsOtherClassesAndNonHex() throws Exception {
        // The Double sits after a valid entry, yet the whole answer is expected to be empty.
        List<Object> withDouble = new ArrayList<Object>(Arrays.asList("48.85__2.35", Double.valueOf(1)));
        assertEquals("{\"res\":[]}", CoordinatesKD.getInstance().checkCoords(serialize(withDouble)));
        assertEquals("{\"res\":[]}", CoordinatesKD.getInstance().checkCoords("not hex"));
    }
}
