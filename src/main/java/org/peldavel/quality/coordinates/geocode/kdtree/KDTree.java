/*
 * Builds a balanced k-d tree from a copy of the list once, then answers nearest-point queries by
 * squared straight-line distance. The build recursion sorts each sublist on the current axis,
 * makes the middle element the node and passes each half the next axis. The nearest-point search
 * walks down the side that holds the target first. It then visits the far side only when the
 * splitting plane is nearer than the best point found so far.
 */
package org.peldavel.quality.coordinates.geocode.kdtree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A k-d tree, built once from a list and split at the median, cycling through
 * the axes; nearest is by straight-line distance.
 */
public class KDTree<T extends KDPoint> {
    private static class Node<T> {
        private final T item;
        private Node<T> left = null;
        private Node<T> right = null;

        Node(T item) {
            this.item = item;
        }
    }

    private final Node<T> root;

    public KDTree(List<T> items) {
        root = build(new ArrayList<T>(items), 0);
    }

    private Node<T> build(List<T> items, int axis) {
        if (items.isEmpty())
            return null;
        // Sorting a subList reorders the copied backing list in place, so the caller's list keeps
        // its order.
        items.sort(Comparator.comparingDouble(item -> item.getPosition()[axis]));
        // For two items median is 1, so the first item goes left and the right side is empty.
        int median = items.size() / 2;
        int next = (axis + 1) % items.get(median).getPosition().length;
        Node<T> node = new Node<T>(items.get(median));
        node.left = build(items.subList(0, median), next);
        node.right = build(items.subList(median + 1, items.size()), next);
        return node;
    }

    public T findNearest(T target) {
        return findNearest(root, 0, target.getPosition(), null);
    }

    private T findNearest(Node<T> node, int axis, double[] target, T best) {
        if (node == null)
            return best;
        // The comparison is strict, so on a tie the earlier best is kept.
        if (best == null || distance(node.item, target) < distance(best, target))
            best = node.item;
        int next = (axis + 1) % target.length;
        double diff = target[axis] - node.item.getPosition()[axis];
        best = findNearest(diff < 0 ? node.left : node.right, next, target, best);
        // the other side can only hold a closer point if the split is closer than the best
        if (diff * diff < distance(best, target))
            best = findNearest(diff < 0 ? node.right : node.left, next, target, best);
        return best;
    }

    /**
     * Returns the squared distance, which ranks points as the true distance does and can be
     * compared with diff * diff without a square root.
     */
    private static double distance(KDPoint point, double[] target) {
        double sum = 0;
        for (int i = 0; i < target.length; i++) {
            double diff = point.getPosition()[i] - target[i];
            sum += diff * diff;
        }
        return sum;
    }
}
