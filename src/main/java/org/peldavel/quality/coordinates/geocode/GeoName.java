package org.peldavel.quality.coordinates.geocode;

import org.peldavel.quality.coordinates.geocode.kdtree.KDPoint;

/**
 * A point on the globe, placed on the unit sphere so that straight-line
 * distances rank as great-circle distances do. One read from a line of the
 * data (ISO code, latitude, longitude, tab-separated) also has its country.
 */
public class GeoName implements KDPoint {
    private String iso = null;
    private final double[] position;

    public GeoName(String line) {
        this(line.split("\t"));
    }

    private GeoName(String[] fields) {
        // Field 1 is latitude and field 2 is longitude; a line with fewer than three fields
        // throws.
        this(Double.valueOf(fields[1]), Double.valueOf(fields[2]));
        // Only the line constructor sets this; a point built from latitude and longitude keeps a
        // null ISO.
        iso = fields[0];
    }

    public GeoName(Double latitude, Double longitude) {
        double lat = Math.toRadians(latitude);
        double lon = Math.toRadians(longitude);
        // Unit vector for the point, so lat 0, lon 90 gives (0, 1, 0). Squared chord length is 2 -
        // 2cos(angle), which rises with the angle, so nearest by chord is nearest by great circle.
        position = new double[] { Math.cos(lat) * Math.cos(lon),
                Math.cos(lat) * Math.sin(lon), Math.sin(lat) };
    }

    /**
     * @return the ISO 3166 alpha-2 code of the country
     */
    public String getIso() {
        return iso;
    }

    @Override
    public double[] getPosition() {
        return position;
    }
}
