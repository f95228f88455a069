/*
 * getDocument builds a directions request from two coordinates and a travel mode, downloads it and
 * parses the XML into a DOM. getDirection walks that DOM, and decodePolyline turns each step's
 * encoded points into LatLng values. The two public calls run in that order, and a null from
 * getDocument yields an empty list.
 */
package fr.mirotix.android.service;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the directions web service (XML output) for a route and reads its points back.
 */
public class GMapV2GetRouteDirection {

    private static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/xml";

    public GMapV2GetRouteDirection() {
    }

    /**
     * Blocks on the network; returns null when the request or the parsing fails.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        // When the mirotix.directions.url system property is set, it replaces the base address.
        // Units are metric, and the coordinates are written in Java's default double formatting.
        String url = System.getProperty("mirotix.directions.url", DEFAULT_DIRECTIONS_URL)
                + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            try {
                InputStream in = connection.getInputStream();
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                // Disconnecting in finally frees the connection whether parsing succeeds or
                // throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, whether network or XML, is printed and ends in null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The decoded polyline points of every step of the first route, in order; empty when there is
     * none.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (doc == null) {
            return points;
        }
        NodeList routes = doc.getElementsByTagName("route");
        if (routes.getLength() == 0) {
            return points;
        }
        // Only the first route is read; any alternative routes later in the document are ignored.
        NodeList steps = ((Element) routes.item(0)).getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            NodeList polylines = ((Element) steps.item(i)).getElementsByTagName("points");
            if (polylines.getLength() > 0) {
                // Each step contributes its first points element. Steps are appended in document
                // order, so the list follows the route from start to end.
                points.addAll(decodePolyline(polylines.item(0).getTextContent()));
            }
        }
        return points;
    }

    /**
     * Decodes the encoded polyline format: zigzag-encoded deltas of 1e-5 degrees in 5-bit chunks.
     */
    private ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character minus 63 is a 5-bit chunk. The 0x20 bit means another chunk
                    // follows, so the loop stops on the first chunk below 0x20.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // This is zigzag decoding: an odd result is negative, so 3 becomes ~1 = -2 and 2
                // becomes 1.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // The values are deltas, so they accumulate; the running total divided by 1E5 gives
            // degrees.
            lat += value[0];
            lng += value[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
