/*
 * Finds which trains' swept footprints overlap a rectangle in the X-Z plane. Each Entry pairs a
 * train's previous and current pose with its definition and precomputes one box covering every car
 * at both poses. The constructor copies the entries into an array, and build reorders that array
 * in place while forming a binary tree in which each node owns a contiguous index range and the
 * union box of those entries. visit descends only into nodes whose box meets the query and passes
 * each overlapping entry to the consumer. The tree is built once and never updated.
 */
package com.lx862.mtrmap.train;

import java.util.List;
import java.util.function.Consumer;

final class TrainViewportIndex {
	private final Entry[] entries;
	private final Node root;

	record Entry(TrainSnapshot.Pose before, TrainSnapshot.Pose current,
					 TrainSnapshot.Definition definition,
					 double minX, double minZ, double maxX, double maxZ) {
		Entry(TrainSnapshot.Pose before, TrainSnapshot.Pose current, TrainSnapshot.Definition definition) {
			this(before, current, definition,
					bound(before, current, definition, 0, false), bound(before, current, definition, 2, false),
					bound(before, current, definition, 0, true), bound(before, current, definition, 2, true));
		}

		/**
		 * For every car of b, takes both anchor points on the given axis (indices i*6+axis and
		 * i*6+axis+3) at both poses, then widens by a radius that over-covers the car body. a and
		 * definition must each have at least b.cars() cars. If b has no cars, the bounds stay
		 * infinite with min above max, so the entry never matches a query.
		 */
		private static double bound(TrainSnapshot.Pose a, TrainSnapshot.Pose b, TrainSnapshot.Definition definition, int axis,
				boolean maximum) {
			double result = maximum ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
			for (var i = 0; i < b.cars(); i++) {
				var car = definition.cars().get(i);
				// Example: length 20, width 3 and offset 0.5 give 10 + 1.5 + 0.5 = 12.
				var radius = car.length() / 2F + car.width() / 2F + Math.abs(car.offset());
				for (var k = i * 6 + axis; k <= i * 6 + axis + 3; k += 3) {
					var value = maximum
							? Math.max(a.coordinate(k), b.coordinate(k)) + radius
							: Math.min(a.coordinate(k), b.coordinate(k)) - radius;
					result = maximum ? Math.max(result, value) : Math.min(result, value);
				}
			}
			return result;
		}
	}

	TrainViewportIndex(List<Entry> entries) {
		this.entries = entries.toArray(Entry[]::new);
		// An empty list leaves root null, and visit then reports nothing.
		root = entries.isEmpty() ? null : build(0, entries.size());
	}

	void visit(double minX, double minZ, double maxX, double maxZ, Consumer<Entry> visitor) {
		if (root != null)
			visit(root, minX, minZ, maxX, maxZ, visitor);
	}

	private static boolean intersects(double minX, double minZ, double maxX, double maxZ, double left, double top,
			double right, double bottom) {
		// The first four arguments are one box and the last four the other; the comparisons are
		// inclusive, so boxes that only touch still count.
		return maxX >= left && minX <= right && maxZ >= top && minZ <= bottom;
	}

	private void visit(Node node, double minX, double minZ, double maxX, double maxZ, Consumer<Entry> visitor) {
		if (!intersects(node.minX, node.minZ, node.maxX, node.maxZ, minX, minZ, maxX, maxZ))
			return;
		// Only leaves have a null left child; build always sets both children together.
		if (node.left == null) {
			for (var i = node.start; i < node.end; i++) {
				var e = entries[i];
				if (intersects(e.minX, e.minZ, e.maxX, e.maxZ, minX, minZ, maxX, maxZ))
					visitor.accept(e);
			}
		} else {
			visit(node.left, minX, minZ, maxX, maxZ, visitor);
			visit(node.right, minX, minZ, maxX, maxZ, visitor);
		}
	}

	private Node build(int start, int end) {
		var node = new Node(start, end);
		for (var i = start; i < end; i++) {
			var e = entries[i];
			node.minX = Math.min(node.minX, e.minX);
			node.minZ = Math.min(node.minZ, e.minZ);
			node.maxX = Math.max(node.maxX, e.maxX);
			node.maxZ = Math.max(node.maxZ, e.maxZ);
		}
		var count = end - start;
		// Ranges of eight or fewer entries become leaves that are scanned linearly.
		if (count <= 8)
			return node;
		// Splits across the longer side of the node's box, at its midpoint.
		var x = node.maxX - node.minX >= node.maxZ - node.minZ;
		var split = x ? (node.minX + node.maxX) / 2 : (node.minZ + node.maxZ) / 2;
		var middle = start;
		for (var i = start; i < end; i++) {
			var e = entries[i];
			// Entries are placed by the centre of their box, and those below the split are swapped
			// to the front of the range.
			if (((x ? (e.minX + e.maxX) / 2 : (e.minZ + e.maxZ) / 2) < split)) {
				var swap = entries[middle];
				entries[middle++] = e;
				entries[i] = swap;
			}
		}
		// If either side gets under a quarter of the entries, the range is halved by index
		// instead. This keeps depth logarithmic and stops the recursion when all centres coincide.
		// Example: with 20 entries and only 3 below the split, middle becomes start + 10.
		if (middle - start < count / 4 || end - middle < count / 4)
			middle = start + count / 2;
		node.left = build(start, middle);
		node.right = build(middle, end);
		return node;
	}

	private static final class Node {
		final int start;
		final int end;
		/**
		 * The bounds start inverted, so the first min or max in build takes that entry's value.
		 */
		double minX = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		Node left;
		Node right;

		Node(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
