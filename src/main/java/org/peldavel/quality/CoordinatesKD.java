/*
 * Resolves latitude/longitude pairs to the nearest loaded place and reports its ISO code as JSON.
 * On the first getInstance call, buildTree collects every resource under resources/ whose name
 * contains "simple_countries". loadFiles turns each line of those files into a GeoName in the
 * static arPlaceNames, and loadKdTree builds the shared static kdTree from that list. checkCoords
 * takes a hex string holding a serialized list of "lat__long" strings, and checkLatitudeLongitude
 * takes a single pair. Both call getInstance first, query kdTree.findNearest once per distinct
 * pair, and return {"res":[{"latitude","longitude","iso"}]}.
 */
package org.peldavel.quality;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.peldavel.quality.coordinates.geocode.GeoName;
import org.peldavel.quality.coordinates.geocode.kdtree.KDTree;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CoordinatesKD {
    /**
     * Static, so every instance shares it. It stays null until loadKdTree runs, and while it is
     * null both check methods answer with a GeoName built from 0.0, 0.0.
     */
    private static KDTree<GeoName> kdTree = null;
    /**
     * Exact binary class names that checkCoords will let ObjectInputStream resolve. Every class in
     * the stream must appear here, including the list type, its element type and any array the
     * list serializes internally; anything else is rejected.
     */
    private static final Set<String> COORDINATE_LIST_CLASSES = new HashSet<String>(
            Arrays.asList("java.util.ArrayList", "java.util.LinkedList",
                    "java.util.Vector", "java.util.Arrays$ArrayList",
                    "java.lang.String", "[Ljava.lang.String;",
                    "[Ljava.lang.Object;"));
    /**
     * @return the geoName
     */
    public GeoName getGeoName() {
        return geoName;
    }
    private GeoName geoName = null;
    public static void init() {
    }
    /**
     * Holds the places from all loaded files combined; it is created only while the first instance
     * is being constructed.
     */
    private static ArrayList<GeoName> arPlaceNames = null;
    private static CoordinatesKD instance = null;

    /**
     * Synchronized so only one caller builds the tree. Later calls return the same instance
     * without reloading anything.
     */
    public static synchronized CoordinatesKD getInstance() {
        if (instance == null) {
            System.out.println("instance is null");
            instance = new CoordinatesKD();
            if (arPlaceNames == null) {
                arPlaceNames = new ArrayList<GeoName>();
                try {
                    instance.buildTree();
                } catch (IOException | URISyntaxException ex) {
                    Logger.getLogger(CoordinatesKD.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
            }
        } else
            System.out.println("instance not null");
        return instance;
    }

    /**
     * Reads until end of stream, creating one GeoName per line. The reader is closed on a read
     * failure before the exception is rethrown, and again after a normal finish.
     */
    private void loadFiles(InputStream placenames, Boolean majorOnly)
            throws IOException {

        BufferedReader in = new BufferedReader(new InputStreamReader(
                placenames));
        String str;
        try {
            while ((str = in.readLine()) != null) {
                GeoName newPlace = new GeoName(str);
                arPlaceNames.add(newPlace);
            }
        } catch (IOException ex) {
            in.close();
            throw ex;
        }
        in.close();
        System.gc();
    }

    private void buildTree() throws IOException, URISyntaxException {
        System.out.println("build Tree " + (new Date()));

        URL dirURL = this.getClass().getClassLoader().getResource("resources/");
        System.out.println(dirURL != null ? dirURL.getProtocol() : null);
        List<String> allcountries = new ArrayList<String>();
        // With a plain directory, the directory is listed directly. The names it returns are
        // already relative to resources/.
        if (dirURL != null && dirURL.getProtocol().equals("file")) {
            /* A file path: easy enough */

            for (String doc : new File(dirURL.toURI()).list()) {
                if (doc.contains("simple_countries"))
                    allcountries.add(doc);
            }
        } else if (dirURL != null && dirURL.getProtocol().equals("jar")) {
            // Inside a jar, the whole jar's entries are scanned. The "resources/" prefix is
            // stripped so both branches produce the same relative names. Any other protocol, or a
            // missing directory, leaves the list empty.
            for (JarEntry doc : Collections.list(((JarURLConnection) dirURL
                    .openConnection()).getJarFile().entries())) {
                if (doc.getName().startsWith("resources/")
                        && doc.getName().contains("simple_countries"))
                    allcountries.add(doc.getName().substring("resources/".length()));
            }
        }
        for (String resourceDoc : allcountries) {
            System.out.println("load document " + resourceDoc);
            URL resource = Thread.currentThread().getContextClassLoader()
                    .getResource("resources/" + resourceDoc);

            loadFiles(resource.openStream(), false);

        }

        // The tree is built once, from everything accumulated across all files.
        loadKdTree();
    }

    private void loadKdTree() {
        kdTree = new KDTree<GeoName>(arPlaceNames);
    }

    public String checkCoords(String coordinatesSerialized) {
        List<String> coordinatesList = null;
        try {
            // Input must be even-length hex; anything else raises DecoderException.
            ByteArrayInputStream in = new ByteArrayInputStream(Hex.decodeHex(coordinatesSerialized.toCharArray()));
            ObjectInputStream ois = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // resolveClass runs for each class descriptor read, so a single unlisted class
                    // makes readObject fail with InvalidClassException.
                    if (!COORDINATE_LIST_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "Unsupported class in coordinates list");
                    }
                    return super.resolveClass(desc);
                }
            };
            coordinatesList = (List<String>) ois.readObject();

        } catch (DecoderException e1) {
            e1.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("checkCoords " + (coordinatesList != null ? coordinatesList.size() : 0));

        // Called for its side effect: it makes sure the static kdTree has been built before any
        // lookup.
        getInstance();
        Map<String, GeoName> coordsToGeo = new HashMap<String, GeoName>();

        GeoName geo = null;
        if (coordinatesList != null) {
            // Each entry is split on "__": "48.85__2.35" gives latitude 48.85 and longitude 2.35.
            // An entry with no "__" throws ArrayIndexOutOfBoundsException, and a non-numeric part
            // throws NumberFormatException.
            for (String latlong : coordinatesList) {
                double latitude = Double.valueOf(latlong.split("__")[0]);
                double longitude = Double.valueOf(latlong.split("__")[1]);
                // Identical strings are looked up only once, so duplicates yield a single output
                // object.
                if (coordsToGeo.containsKey(latlong)) {
                    geo = coordsToGeo.get(latlong);
                } else {
                    if (kdTree != null) {
                        geo = kdTree.findNearest(new GeoName(latitude, longitude));
                    } else
                        geo = new GeoName(0.0, 0.0);
                    coordsToGeo.put(latlong, geo);
                }
            }
        }


        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        // Output order follows HashMap iteration, not input order. The latitude and longitude
        // values are the original substrings stored as JSON strings, so "48.850" stays "48.850".
        for (String cc : coordsToGeo.keySet()) {
            JSONObject js = new JSONObject();
            try {
                js.put("latitude", cc.split("__")[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                js.put("longitude", cc.split("__")[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                js.put("iso", coordsToGeo.get(cc).getIso());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ja.put(js);
        }
        try {
            jo.put("res", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo.toString();
    }

    public String checkLatitudeLongitude(double latitude, double longitude) {
        System.out.println("checkCoords latitude longitude " + latitude + ", " + longitude);

        getInstance();
        Map<String, GeoName> coordsToGeo = new HashMap<String, GeoName>();

        GeoName geo = null;
        // The key comes from default double-to-string conversion, for example 48.85 and 2.35
        // become "48.85__2.35".
        String latlong = (latitude + "__" + longitude);
        if (coordsToGeo.containsKey(latlong)) {
            geo = coordsToGeo.get(latlong);
        } else {
            if (kdTree != null) {
                geo = kdTree.findNearest(new GeoName(latitude, longitude));
            } else
                geo = new GeoName(0.0, 0.0);
            coordsToGeo.put(latlong, geo);
        }


        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        // The map was created fresh in this call, so the array always holds exactly one object.
        for (String cc : coordsToGeo.keySet()) {
            JSONObject js = new JSONObject();
            try {
                js.put("latitude", cc.split("__")[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                js.put("longitude", cc.split("__")[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                js.put("iso", coordsToGeo.get(cc).getIso());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ja.put(js);
        }
        try {
            jo.put("res", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo.toString();
    }
}
