/*
 * Places bones on one arm and tracks the arm's open end. reach is how far the arm already runs
 * from the origin; getPositionFor centres a new bone just past it, and addBone then advances reach
 * and endPip, so a position must be taken before its bone is added. Because the list is a
 * CopyOnWriteArrayList, other threads can iterate it while the queue thread adds bones.
 */
package com.galvotix.game;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One arm of the table, running outwards in one direction from the first bone, which lies at
 * (0, 0) with pipA to the left and pipB to the right. A bone is 2 units long and 1 wide, and a
 * double lies across the arm.
 */
public class BoneTree {

	// Indexed by Dir.toInt(): RIGHT, LEFT, UP, DOWN.
	private static final float[] DEGREES = { 0.0F, 180.0F, 90.0F, 270.0F };
	/**
	 * Unit step along each arm, indexed by Dir.toInt(); UP runs towards positive y.
	 */
	private static final float[] STEP_X = { 1.0F, -1.0F, 0.0F, 0.0F };
	private static final float[] STEP_Y = { 0.0F, 0.0F, 1.0F, -1.0F };

	private final Bone firstBone;
	private final Dir dir;
	private final CopyOnWriteArrayList<Bone> bones = new CopyOnWriteArrayList<Bone>();
	private int endPip;
	// Distance from the origin to the outer edge of the arm.
	private float reach;

	public BoneTree(Bone firstBone, Dir dir) {
		this.firstBone = firstBone;
		this.dir = dir;

		// Worked: an arm that starts from 6-2 on RIGHT begins at reach 1, half the bone's length;
		// from 6-6 it begins at 0.5, half its width; an UP arm on 6-6 begins at 1.
		boolean firstDouble = firstBone.pipA == firstBone.pipB;
		boolean sideways = (dir == Dir.RIGHT) || (dir == Dir.LEFT);

		switch (dir) {
		case RIGHT:
			this.endPip = firstBone.pipB;
			break;
		case LEFT:
			this.endPip = firstBone.pipA;
			break;
		default:
			// UP and DOWN only open on a double.
			this.endPip = firstDouble ? firstBone.pipA : -1;
			break;
		}

		// The first bone lies along the RIGHT-LEFT line, or across it when it is a double.
		this.reach = (sideways != firstDouble) ? 1.0F : 0.5F;
	}

	public Dir getDir() {
		return this.dir;
	}

	public Bone getFirstBone() {
		return this.firstBone;
	}

	/**
	 * The arm's own bones in order, without the first bone.
	 */
	public CopyOnWriteArrayList<Bone> getBones() {
		return this.bones;
	}

	public boolean containsBone(Bone bone) {
		return this.bones.contains(bone);
	}

	/**
	 * The open pip at the arm's end, or -1 when the arm has no end.
	 */
	public int getEndPip() {
		return this.endPip;
	}

	public BonePosition getPositionFor(Bone bone) {
		int dirInt = this.dir.toInt();
		// Worked: on a RIGHT arm from 6-6 the reach is 0.5, so a 6-2 is centred at x = 1.5; a
		// crossing double adds only its half width, 0.5.
		float center = this.reach + ((bone.pipA == bone.pipB) ? 0.5F : 1.0F);
		float rotation = getRotation(bone, this.dir);

		// getRotation turns pipA towards the arm's start, so a bone that joins by pipB turns round.
		if (bone.pipA != this.endPip) {
			// Worked: a 5-2 joining an end of 2 on RIGHT turns from 0 to 180 degrees.
			rotation = (rotation + 180.0F) % 360.0F;
		}

		// A new bone joins the arm's last bone, or the first bone while the arm is still empty.
		Bone attachTo = this.bones.isEmpty() ? this.firstBone : this.bones
				.get(this.bones.size() - 1);

		return new BonePosition(STEP_X[dirInt] * center, STEP_Y[dirInt] * center,
				rotation, this.dir, attachTo, this.endPip);
	}

	public boolean addBone(Bone bone) {
		// This is the only fit check, because getPositionFor itself does not test the pip.
		if (bone.hasPip(this.endPip) == false) {
			return false;
		}

		BonePosition pos = getPositionFor(bone);
		bone.setPosition(pos.attachTo, this.dir);
		bone.setPosition(pos.x, pos.y, pos.rotation);
		bone.setLocked(true);

		// A double adds its width of 1 and any other bone its length of 2: starting from 0.5
		// behind a 6-6, a 6-2 brings reach to 2.5 and a 2-2 after it to 3.5.
		this.reach += (bone.pipA == bone.pipB) ? 1.0F : 2.0F;
		// The half that did not join becomes the new end, so a double keeps the end: a 5-2 on an
		// end of 2 leaves 5.
		this.endPip = (bone.pipA == this.endPip) ? bone.pipB : bone.pipA;
		this.bones.add(bone);

		return true;
	}

	/**
	 * Degrees that lay a bone along dir with pipA towards the arm's start; a double lies across.
	 */
	public static float getRotation(Bone bone, Dir dir) {
		float rotation = DEGREES[dir.toInt()];

		if (bone.pipA == bone.pipB) {
			rotation = (rotation + 90.0F) % 360.0F;
		}

		return rotation;
	}
}
