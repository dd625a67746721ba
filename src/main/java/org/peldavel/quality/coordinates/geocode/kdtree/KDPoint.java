package org.peldavel.quality.coordinates.geocode.kdtree;

/**
 * An element of a {@link KDTree}: its position, one coordinate an axis.
 */
public interface KDPoint {
    /**
     * Every point in one tree needs the same number of coordinates, since the tree cycles axes by
     * this length.
     */
    double[] getPosition();
}
