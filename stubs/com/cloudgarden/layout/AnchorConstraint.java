/*
 * Stand-in for the AnchorConstraint of the CloudGarden layout library, which no package registry
 * serves: a small working replacement written from DppDaemonFrame's calls only.
 */
package com.cloudgarden.layout;

/**
 * Where a component sits in an AnchorLayout. Each side has a value and a type: NONE (the side is
 * free and the preferred size decides), REL (the value is thousandths of the parent's width or
 * height, measured from its left or top) or ABS (the value is pixels from that side of the parent).
 */
public class AnchorConstraint {
	public static final int ANCHOR_NONE = 0;
	public static final int ANCHOR_REL = 1;
	public static final int ANCHOR_ABS = 2;

	int top, right, bottom, left;
	int topType, rightType, bottomType, leftType;

	public AnchorConstraint(int top, int right, int bottom, int left, int topType, int rightType, int bottomType,
			int leftType) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.topType = topType;
		this.rightType = rightType;
		this.bottomType = bottomType;
		this.leftType = leftType;
	}
}
