final class Actor {

	int kind;
	int state;

	int ammo;
	int phase;

	int health;

	int facing;
	int angle2;

	private int direction; // steering direction: -1, 0 or 1

	int grounded;

	// Track position: segment index, lateral offset and progress within the segment (0-1023)
	int animFrame2;
	int frequency;
	private int baseOffset;
	int age;

	int cycles;

	private boolean airborne;

	private boolean flagF;

	int flags;

	static int globalAccumulator;
	static int gridOffset;

	private int seed;

	ActionTimer auraLayer;

	TimedSprite collisionBox;

	ActionTimer attackSequence;

	boolean finished;

	static ActionTimer aimLayer;

	int effect;

	private static int[] animStepsNormal = { 2, 5, 8, 8, 5, 2 };

	private static int[] animStepsPlayer = { 2, 3, 5, 7, 8, 2, 3, 5, 7, 8 };

	static boolean drawLayerA;
	static boolean boostRequested;
	static boolean drawAllLayers;

	/**
	 * Moves along the track by one tick. Normal path (state 0, not immediate) steps through
	 * Game.stepOnTrack; otherwise progress is scaled by the current segment's curvature and added
	 * directly.
	 */
	private void advance(int target, int steps, boolean immediate, boolean flagTwo) {
		if (state == 0 && !immediate) {
			boolean newLap;
			// While airborne with health left, a fixed drift speed replaces steps and facing; its
			// sign follows flagF, and a zero step count does not stop the move.
			if (airborne && health > 0) {
				if (flagF) {
					newLap = Game.stepOnTrack(animFrame2, frequency, age, 100, Tuning.driftSpeed, false, flagTwo);
				} else {
					newLap = Game.stepOnTrack(animFrame2, frequency, age, 100, -Tuning.driftSpeed, false, flagTwo);
				}
			} else {
				if (steps == 0)
					return;
				newLap = Game.stepOnTrack(animFrame2, frequency, age, steps, facing, false, flagTwo);
			}
			// stepOnTrack reports its result through Game.outSegment, outOffset and outProgress,
			// so these must be read straight after the call.
			animFrame2 = Game.outSegment;
			frequency = Game.outOffset;
			age = Game.outProgress;
			if (grounded != 0) {
				// Example: offset 90 from baseOffset 0 gives distance 30; at lateralPercent 50,
				// shift is 15.
				int distance = Math.abs(frequency - baseOffset) / 3;
				int shift = distance * Game.lateralPercent / 100;
				boolean towards = false;
				switch (direction) {
				case -1:
					if (grounded < 0) {
						towards = true;
						globalAccumulator += Game.accumulatorStep >> 1;
						Game.traction += MathUtil.scale(3, MathUtil.factor) / 2;
						break;
					}
					Game.traction -= MathUtil.scale(1, MathUtil.factor);
					break;
				case 0:
					// With no steering input, the shift is 1.5 times larger (15 becomes 22).
					shift = shift * 3 >> 1;
					towards = true;
					Game.traction = Game.tractionDefault;
					break;
				case 1:
					if (grounded > 0) {
						towards = true;
						globalAccumulator += Game.accumulatorStep >> 1;
						Game.traction += MathUtil.scale(3, MathUtil.factor) / 2;
						break;
					}
					Game.traction -= MathUtil.scale(1, MathUtil.factor);
					break;
				default:
					break;
				}
				// Traction is clamped after every branch, so it stays within
				// tractionMin..tractionMax.
				if (Game.traction > Game.tractionMax) {
					Game.traction = Game.tractionMax;
				}
				if (Game.traction < Game.tractionMin) {
					Game.traction = Game.tractionMin;
				}
				// The offset is rebuilt from baseOffset each tick, not accumulated, so the lateral
				// pull never compounds.
				frequency = baseOffset;
				if (towards) {
					frequency += shift * grounded;
				} else {
					frequency -= shift * grounded;
				}
			}
			// Carry progress over into neighbouring segments
			while (age >= 1024) {
				age -= 1024;
				animFrame2++;
				if (animFrame2 >= Game.segmentCount) {
					cycles++;
					animFrame2 = 0;
				}
			}
			while (age < 0) {
				age += 1024;
				animFrame2--;
				if (animFrame2 < 0) {
					animFrame2 = Game.segmentCount - 1;
					cycles--;
				}
			}
			if (target != animFrame2) {
				int laneGap = angle2 - facing;
				int turn = 0;
				int stepDir = 1;
				// The shorter way round the ring decides the walk direction, so wrapping from the
				// last segment to 0 counts as one step.
				if ((target > animFrame2 && target - animFrame2 < Game.segmentCount / 2)
						|| (target < animFrame2 && -(target - animFrame2) > Game.segmentCount / 2)) {
					stepDir = -1;
				}
				int segment = target;
				// Sum the curvature of every segment passed on the way to the new one
				while (segment != animFrame2) {
					segment += stepDir;
					if (segment >= Game.segmentCount) {
						segment -= Game.segmentCount;
						// Forward wraps in this walk report a lap; backward wraps keep cycles from
						// going below zero.
						Game.lapCompleted();
						cycles++;
					} else if (segment < 0) {
						segment += Game.segmentCount;
						cycles--;
						if (cycles < 0) {
							cycles = 0;
						}
					}
					turn += Game.segmentCurves[segment];
				}
				if (grounded != 0) {
					facing += turn;
					angle2 = facing + laneGap;
				} else {
					clampLateral(facing + turn, Game.steerLimit);
					clampSteer(facing + laneGap, Game.steerLimit);
				}
			}
			// On a new lap the heading is reset from the speed curve, mirrored when the offset is
			// positive; angle2 gets half of it.
			if (newLap) {
				int speedValue = speedCurveValue();
				if (frequency > 0) speedValue = -speedValue;
				facing = speedValue;
				angle2 = speedValue >> 1;
			}
		} else {
			if (steps == 0)
				return;
			int abs = Math.abs(Game.segmentCurves[animFrame2]);
			// Example: steps 512 on a curve of abs 40 gives reduced 20, so abs becomes 20.
			int reduced = MathUtil.toInt((((1024 - steps) * abs) << GameConfig.fixedShift) / 1024);
			if (reduced != abs) {
				abs -= reduced;
			}
			if (abs != 0) {
				int scaled = MathUtil.toInt(((Game.curveFactor * steps) << GameConfig.fixedShift) / abs);
				int total = scaled + (Game.segmentCurves[animFrame2] > 0 ? frequency : -frequency);
				int adjusted = steps;
				// A zero total would divide by zero, so steps are left unchanged in that case.
				if (total != 0) {
					adjusted = scaled * steps / total;
				}
				steps = adjusted;
			}
			age += steps;
			while (age >= 1024) {
				age -= 1024;
				animFrame2++;
				if (animFrame2 >= Game.segmentCount) {
					cycles++;
					animFrame2 = 0;
					// Only state 0 reports laps on this path.
					if (state == 0) {
						Game.lapCompleted();
					}
				}
			}
			while (age < 0) {
				age += 1024;
				animFrame2--;
				if (animFrame2 < 0) {
					animFrame2 = Game.segmentCount - 1;
					cycles--;
				}
			}
		}
	}

	/**
	 * Like advance, but the move comes from Game.moveOnTrack; the curvature is subtracted when
	 * walking backwards.
	 */
	final void seek(int target, int speed, int phase, int startPos, int endPos) {
		boolean newLap = Game.moveOnTrack(target, speed, phase, startPos, endPos, false);
		animFrame2 = Game.outSegment;
		frequency = Game.outOffset;
		age = Game.outProgress;
		if (target != animFrame2) {
			int turn = 0;
			int diff = animFrame2 - target;
			// Differences larger than half the track are taken the other way round the ring.
			if (Math.abs(diff) > (Game.segmentCount >> 1)) {
				diff = (diff > 0) ? diff - Game.segmentCount : diff + Game.segmentCount;
			}
			while (target != animFrame2) {
				if (diff > 0) {
					target++;
					if (target >= Game.segmentCount) {
						target = 0;
						cycles++;
					}
					turn += Game.segmentCurves[target];
				} else if (diff < 0) {
					if (--target < 0) {
						target = Game.segmentCount - 1;
						cycles--;
					}
					turn -= Game.segmentCurves[target];
				}
			}

			if (grounded != 0) {
				facing += turn;
				angle2 += turn;
			} else {
				clampLateral(facing + turn, Game.steerLimit);
				clampSteer(facing + turn, Game.steerLimit);
			}
		}
		if (newLap) {
			int speedValue = speedCurveValue();
			if (frequency > 0) speedValue = -speedValue;
			facing = speedValue;
			angle2 = speedValue >> 1;
		}
	}

	private static int computeOffset(int offSlot, int base, int target, int pos) {
		int delta = offSlot - target;
		if (Math.abs(delta) > (Game.segmentCount >> 1)) {
			if (delta > 0) {
				delta -= Game.segmentCount;
			} else {
				delta += Game.segmentCount;
			}
		}
		// Segment difference in 1024-unit progress, plus base, minus pos; for example delta 2,
		// base 100, pos 300 gives 1848.
		return ((delta) << 10) + base - pos;
	}

	private int getZone() {
		// Without both zone tables every segment counts as neutral.
		if (Game.leftZones == null || Game.rightZones == null)
			return 0;
		if (animFrame2 >= Game.leftZoneStart(0) && animFrame2 <= Game.leftZoneEnd(0))
			return -1;
		if (animFrame2 >= Game.rightZoneStart(0) && animFrame2 <= Game.rightZoneEnd(0))
			return 1;
		return 0;
	}

	static int computeStereoOffset() {
		int halfWidth = Game.inputRange >> 1;
		int diff = -(halfWidth - (Game.inputBits[0] & 1))
				+ (halfWidth - ((Game.inputBits[0] >> 1) & 1));
		return MathUtil.toInt((diff << GameConfig.fixedShift >> 1) * Game.steerScale);
	}

	private int getEffectIndex() {
		if (effect == 32) return -1;
		int idx;
		// Effect indexes depend only on gridOffset -4 or 4 and the steering direction; other
		// offsets give -1.
		if (gridOffset == -4) {
			idx = (direction == -1) ? 48 : (direction == 1) ? 46 : 47;
		} else if (gridOffset == 4) {
			idx = (direction == 1) ? 45 : (direction == -1) ? 43 : 44;
		} else {
			idx = -1;
		}
		if (phase == 1 && gridOffset == 0 && flags != 16384) idx = 23;
		return idx;
	}
}
