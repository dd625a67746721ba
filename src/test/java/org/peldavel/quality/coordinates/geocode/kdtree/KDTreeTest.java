/*
 * Checks KDTree.findNearest against a brute-force scan over GeoName points. It also checks that
 * neighbours on either side of the ±180° longitude line are found through their positions on the
 * sphere.
 */
package org.peldavel.quality.coordinates.geocode.kdtree;

import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.peldavel.quality.coordinates.geocode.GeoName;

public class KDTreeTest {
    /**
     * Squared distance over the three sphere coordinates, which ranks points the same way the tree
     * does.
     */
    private static double distance(GeoName a, GeoName b) {
        double sum = 0;
        for (int i = 0; i < 3; i++)
            sum += Math.pow(a.getPosition()[i] - b.getPosition()[i], 2);
        return sum;
    }

    @Test
    public void findNearestAgreesWithBruteForce() {
        // A fixed seed makes the 300 points and 200 targets the same on every run.
        Random random = new Random(7);
        List<GeoName> points = new ArrayList<GeoName>();
        for (int i = 0; i < 300; i++)
            points.add(new GeoName(random.nextDouble() * 180 - 90, random.nextDouble() * 360 - 180));
        KDTree<GeoName> tree = new KDTree<GeoName>(points);
        for (int i = 0; i < 200; i++) {
            GeoName target = new GeoName(random.nextDouble() * 180 - 90, random.nextDouble() * 360 - 180);
            GeoName best = points.get(0);
            for (GeoName point : points)
                if (distance(point, target) < distance(best, target))
                    best = point;
            // assertSame compares object identity, not equal coordinates.
            assertSame(best, tree.findNearest(target));
        }
    }

    @Test
    public void findNearestCrossesTheAntimeridian() {
        GeoName west = new GeoName(-18.1, 178.4);
        GeoName east = new GeoName(-18.1, -170.0);
        KDTree<GeoName> tree = new KDTree<GeoName>(Arrays.asList(west, east));
        // By raw longitude, east is 9.99° away and west is 358.39° away, but around the globe west
        // is only 1.61° away, and the unit-sphere positions reflect that.
        assertSame(west, tree.findNearest(new GeoName(-18.1, -179.99)));
    }
}
