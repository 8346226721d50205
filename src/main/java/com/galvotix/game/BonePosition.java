/*
 * A value that BoneTree.getPositionFor builds for a candidate bone. BoneTree.addBone applies its
 * place and turn to the bone, and Move.BoneMove records its direction and the pips of the bone it
 * joins.
 */
package com.galvotix.game;

/**
 * A place where a bone may go: its centre and turn on the table, its arm, the bone it joins (null at
 * the opening) and the pip by which it joins (-1 at the opening).
 */
public class BonePosition {

	public final float x;
	public final float y;
	public final float rotation;
	public final Dir direction;
	public final Bone attachTo;
	public final int pip;

	public BonePosition(float x, float y, float rotation, Dir direction,
			Bone attachTo, int pip) {
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.direction = direction;
		this.attachTo = attachTo;
		this.pip = pip;
	}
}
