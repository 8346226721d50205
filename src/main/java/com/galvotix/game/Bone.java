/*
 * A bone's two pips and its state on the table: whether it is available and locked, the bone and
 * arm it joins, and its drawn centre and turn. BoneTree.addBone sets that state and reset clears
 * all of it for a new deal.
 */
package com.galvotix.game;

/**
 * One bone of a set. Bones are compared by identity: equals is Object's.
 */
public class Bone {

	public final int pipA;
	public final int pipB;

	private boolean available = false;
	/**
	 * Set by BoneTree.addBone once the bone lies on an arm, so isPlayable stays false from then
	 * until reset.
	 */
	private boolean locked = false;
	private Bone attachTo;
	private Dir dir;
	private float x;
	private float y;
	private float degree;

	public Bone(int pipA, int pipB) {
		this.pipA = pipA;
		this.pipB = pipB;
	}

	public int getPipCount() {
		return this.pipA + this.pipB;
	}

	public boolean hasPip(int pip) {
		return (this.pipA == pip) || (this.pipB == pip);
	}

	/**
	 * A double beats a non-double, then the larger pip count wins, then the larger single pip.
	 */
	public boolean isHigherThan(Bone other) {
		if (other == null) {
			// A missing bone ranks below every bone, so any bone beats null.
			return true;
		}
		boolean isDouble = this.pipA == this.pipB;
		// Worked: 2-2 beats 6-5 because it is a double; 6-1 beats 4-3 on the larger pip, 6 against
		// 4; neither 3-4 nor 4-3 is higher than the other.
		if (isDouble != (other.pipA == other.pipB)) {
			return isDouble;
		}
		if (getPipCount() != other.getPipCount()) {
			return getPipCount() > other.getPipCount();
		}
		return Math.max(this.pipA, this.pipB) > Math.max(other.pipA, other.pipB);
	}

	public boolean isAvailable() {
		return this.available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isPlayable() {
		return this.available && (this.locked == false);
	}

	/**
	 * True only for the face-down -1/-1 bone of a remote player's unseen draw, which fits any end.
	 */
	public boolean isFree() {
		return (this.pipA == -1) && (this.pipB == -1);
	}

	public void setPosition(Bone attachTo, Dir dir) {
		this.attachTo = attachTo;
		this.dir = dir;
	}

	public void setPosition(float x, float y, float degree) {
		this.x = x;
		this.y = y;
		this.degree = degree;
	}

	public float getDegree() {
		return this.degree;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void reset() {
		setPosition(null, null);
		setPosition(0.0F, 0.0F, 0.0F);
		this.locked = false;
		this.available = false;
	}

	@Override
	public String toString() {
		return this.pipA + "-" + this.pipB;
	}
}
