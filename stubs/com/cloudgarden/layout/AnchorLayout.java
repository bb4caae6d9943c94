/*
 * Stand-in for the AnchorLayout of the CloudGarden layout library, which no package registry
 * serves: a small working replacement written from DppDaemonFrame's calls only.
 */
package com.cloudgarden.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child by its AnchorConstraint inside the parent's insets.
 */
public class AnchorLayout implements LayoutManager2 {

	private final Map<Component, AnchorConstraint> constraints = new HashMap<Component, AnchorConstraint>();

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof AnchorConstraint)
			constraints.put(comp, (AnchorConstraint) constraint);
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	/**
	 * Start and length of one axis: {position, size} within a span of the given length.
	 */
	private static int[] place(int span, int pref, int start, int startType, int end, int endType) {
		int from = startType == AnchorConstraint.ANCHOR_REL ? span * start / 1000 : start;
		int to = endType == AnchorConstraint.ANCHOR_REL ? span * end / 1000 : span - end;
		boolean hasStart = startType != AnchorConstraint.ANCHOR_NONE;
		boolean hasEnd = endType != AnchorConstraint.ANCHOR_NONE;
		if (hasStart && hasEnd)
			return new int[] { from, Math.max(0, to - from) };
		if (hasEnd)
			return new int[] { to - pref, pref };
		return new int[] { hasStart ? from : 0, pref };
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int w = parent.getWidth() - in.left - in.right;
			int h = parent.getHeight() - in.top - in.bottom;
			for (Component c : parent.getComponents()) {
				AnchorConstraint ac = constraints.get(c);
				if (ac == null)
					continue;
				Dimension pref = c.getPreferredSize();
				int[] x = place(w, pref.width, ac.left, ac.leftType, ac.right, ac.rightType);
				int[] y = place(h, pref.height, ac.top, ac.topType, ac.bottom, ac.bottomType);
				c.setBounds(in.left + x[0], in.top + y[0], x[1], y[1]);
			}
		}
	}

	/**
	 * Widest and tallest child with its absolute margins, plus the insets.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		int w = 0, h = 0;
		for (Component c : parent.getComponents()) {
			AnchorConstraint ac = constraints.get(c);
			if (ac == null)
				continue;
			Dimension pref = c.getPreferredSize();
			w = Math.max(w, pref.width + margin(ac.left, ac.leftType) + margin(ac.right, ac.rightType));
			h = Math.max(h, pref.height + margin(ac.top, ac.topType) + margin(ac.bottom, ac.bottomType));
		}
		Insets in = parent.getInsets();
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	private static int margin(int value, int type) {
		return type == AnchorConstraint.ANCHOR_ABS ? value : 0;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
