import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
	static int frameCount;
	private static short[] trackData;
	static int lapCount;
	private static String titleText;
	private static int[] levelTimes;
	private static int[] levelScores;
	private static int[] bestLaps;
	private static int[] unlockFlags;
	private static int[] carStats;
	private static String statusText;
	private static int[] lapTimes;
	private static int[] splitTimes;
	private static int[] positions;
	private static int[] standings;
	private static int[] points;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int[] menuItems;
	private static int[] menuValues;
	private static int[] menuOffsets;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean musicEnabled;
	private static short[] itemData;
	private static short[][] vehicleData;
	static final int MAX_DRIFT_YAW;
	static final int MAX_YAW;
	private static int brakeFollowDistance;
	private static int returnStep;
	private static int boostStep;
	private static int brakeSpeedScale;
	private static int brakeStepScale;
	static final int CENTER_X;
	private static boolean resultsShown;
	private static int[] recordTimes;
	private static int highlightIndex;
	private static byte[] raceConfig;
	/**
	 * Key sequence that toggles the cheat mode.
	 */
	private static int[] cheatSequence;
	private static int cheatProgress;
	static boolean cheatEnabled;
	private static boolean debugOverlay;
	private static boolean debugPaths;
	/**
	 * Scripted camera paths; each key holds segment, distance, yaw and pitch (in degrees).
	 */
	private static short[][] cameraScripts;
	private static int cameraScript;
	private static int cameraKey;
	private static StringBuffer textBuffer;
	private static int countdownTimer;
	private static int countdownDelay;
	private static int countdownInterval;
	private static int[] yawSmoothTimes;
	private static int[] yawMaxSteps;
	private static int cameraMode;
	private static int accelTime;
	static int resultX;
	static int resultY;
	static int resultSeg;
	static int outX;
	static int outY;
	static Sprite[] sprites;
	static int focusHeight;
	private static int currentHeight;
	private static int targetYaw;
	private static int baseYaw;
	static int cameraYaw;
	static int cameraBob;
	private static int cameraPitch;
	private static int cameraTilt;
	static int cameraSegment;
	static int cameraZ;
	static int cameraX;
	private static int cameraLean;
	private static int cameraRoll;
	static int currentFov;
	private static int cameraHeight;
	static int followDistance;
	static int extraFollowDistance;
	static int roadHalfWidth;
	static int segmentCount;
	static int[] segmentCurve;
	private static int[] segmentPitch;
	static Car player;
	private static int countdownStage;
	static int driftYawOffset;
	private static int shakeDuration;
	static int shakeTime;
	private static int shakeAmplitudeX;
	private static int shakeAmplitudeY;
	private static int shakeSign;
	private static int shakeStrength;
	private static int cameraFov;
	static boolean demoMode;

	private static boolean checkCheatCode() {
		// A matching press advances the progress. Any other press starts the sequence over.
		if (GameCanvas.isKeyPressed(cheatSequence[cheatProgress])) {
			cheatProgress++;
		} else if (GameCanvas.getPressedKey() != -1) {
			cheatProgress = 0;
		}
		if (GameCanvas.isKeyPressed(17)) {
			toggleFps();
		}
		// Returns true only on the frame the sequence completes. Each completion toggles cheat
		// mode and clears both debug flags.
		if (cheatProgress == cheatSequence.length) {
			cheatProgress = 0;
			cheatEnabled = !cheatEnabled;
			debugOverlay = false;
			debugPaths = false;
			if (cheatEnabled) {
				for (int index = 0; index < getLevelCount(); index++) {
					unlockLevel(index);
				}
				for (int index = 0; index < vehicleData.length; index++) {
					unlockVehicle(index);
				}
				for (int index = 0; index < itemData.length / 8; index++) {
					unlockItem(index);
				}
				int previousHighlight = highlightIndex;
				highlightIndex = -1;
			}
			return true;
		}
		return false;
	}

	private static int getKeySegment(int key) {
		// Each key is four shorts, so key k starts at index 4k. Key 2 uses indices 8 to 11.
		return cameraScripts[cameraScript][key << 2];
	}

	private static int getKeyDistance(int key) {
		return cameraScripts[cameraScript][(key << 2) + 1];
	}

	private static int getKeyYaw(int key) {
		// Degrees to angle units, truncated toward zero: 90 becomes ANGLE_UNITS/4.
		return cameraScripts[cameraScript][(key << 2) + 2] * GameCanvas.ANGLE_UNITS / 360;
	}

	private static int getKeyPitch(int key) {
		return cameraScripts[cameraScript][(key << 2) + 3] * GameCanvas.ANGLE_UNITS / 360;
	}

	private static void startCameraScript(int script) {
		if (cameraScripts != null) {
			// resetCamera also resets the camera mode and height, so the script values must be set
			// after it.
			resetCamera();
			cameraScript = script;
			cameraKey = 0;
			cameraSegment = getKeySegment(0);
			baseYaw = cameraYaw = getKeyYaw(cameraKey);
			cameraX = 0;
			currentHeight = cameraHeight = getKeyDistance(cameraKey);
		}
	}

	static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
		if (demoMode) {
			return;
		}
		// A running shake is only replaced by one at least as strong
		if (shakeTime <= 0 || shakeStrength <= strength) {
			shakeDuration = duration;
			shakeAmplitudeX = amplitudeX;
			shakeAmplitudeY = amplitudeY;
			shakeStrength = strength;
			shakeSign = 1;
			shakeTime = duration;
		}
	}

	private static void stopShake() {
		shakeTime = 0;
		setShakeOffset(0, 0);
	}

	private static void updateShake(int dt) {
		if (demoMode) {
			stopShake();
			return;
		}
		if (shakeTime > 0) {
			// Shake fades out linearly and flips direction every frame
			int scale = ((shakeTime * shakeStrength) << GameConfig.FIXED_SHIFT) / shakeDuration;
			// scale runs from shakeStrength (fixed point) down to zero over the duration. With
			// duration 400, time 100 and strength 2, it is 0.5 in fixed point.
			setShakeOffset(GameCanvas.fromFixed(shakeAmplitudeX * scale) * shakeSign, GameCanvas.fromFixed(shakeAmplitudeY * scale) * shakeSign);
			shakeSign = -shakeSign;
			// shakeTime may end below zero; startShake treats any value up to 0 as idle.
			if ((shakeTime -= dt) <= 0) {
				setShakeOffset(0, 0);
				return;
			}
		}
	}

	/**
	 * Writes a fixed-point time as mm:ss.hh0 into the text buffer.
	 */
	private static void formatTime(int time, boolean withHours, boolean withMillis, boolean showSign) {
		// Low bits hold the fraction and high bits the seconds. Only the magnitude is printed.
		// With showSign, a time of 0 gets '-'. 83.5 s prints as "01:23.500".
		int fraction = Math.abs(time) & GameCanvas.FIXED_ONE - 1;
		int seconds = Math.abs(time) >> GameConfig.FIXED_SHIFT;
		textBuffer.delete(0, textBuffer.length());
		int minutes = seconds / 60;
		if (showSign) {
			if (time > 0) {
				textBuffer.append('+');
			} else {
				textBuffer.append('-');
			}
		}
		if (minutes < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(minutes);
		textBuffer.append(':');
		int wholeSeconds;
		if ((wholeSeconds = seconds % 60) < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(wholeSeconds);
		textBuffer.append('.');
		int hundredths;
		if ((hundredths = fraction * 100 / GameCanvas.FIXED_ONE) < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(hundredths);
		// Pads hundredths to three digits.
		textBuffer.append('0');
	}

	private static void setCountdownStage(int stage) {
		switch (stage) {
			case 2:
				countdownDelay = 4000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 3:
				countdownDelay = 3000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 4:
				countdownDelay = 2000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 5:
				countdownDelay = 1000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 6:
				countdownDelay = 0;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			default:
				break;
		}
		// Stages outside 2 to 6 keep the current timers but are still recorded.
		countdownStage = stage;
	}

	private static void drawCountdown() {
		renderWorld(false);
		// tenths counts from 10 to 0 during each 1000 ms stage. Stages 3 to 6 pick digit
		// animations 0 to 3, and the frame is clamped to the last one.
		int tenths = countdownTimer / 100;
		if (countdownStage >= 3 && countdownStage <= 6 && raceConfig[0] != 11) {
			int digit = countdownStage - 3;
			int frame = Math.min(10 - tenths, sprites[59].getFrameCount(digit) - 1);
			Sprite countdownSprite = sprites[59];
			countdownSprite.draw(GameCanvas.graphics, digit, frame, CENTER_X, 100, 0, 0, 0);
		}
		if (countdownStage == 6 && tenths < 7) {
			// In the last 0.7 s the overlay shrinks from scale 7 to 1 while alpha rises from 102
			// (at tenths 6) to 255.
			SpriteDrawer.draw(59, 22, GameCanvas.FIXED_ONE * (tenths + 1), CENTER_X, 100, 0, false, 255 - 51 * (tenths >> 1), true);
		}
		drawHud();
		updateMessages(GameCanvas.frameTime);
		drawMessages();
	}

	/**
	 * Writes the number into the text buffer with a separator every three digits.
	 */
	private static void formatNumber(int value, char separator, boolean keepFourDigits) {
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(value);
		int length;
		int nextSeparator;
		// The first separator follows length%3 digits, so 1234567 becomes "1,234,567" and 123456
		// becomes "123,456". With keepFourDigits, 1234 stays whole.
		if ((nextSeparator = (length = textBuffer.length()) % 3) == 1 && keepFourDigits && length <= 4 || nextSeparator == 0) {
			nextSeparator += 3;
		}
		char[] digits = new char[length];
		textBuffer.getChars(0, length, digits, 0);
		textBuffer.delete(0, textBuffer.length());
		for (int index = 0; index < length; index++) {
			if (index == nextSeparator) {
				textBuffer.append(separator);
				nextSeparator += 3;
			}
			textBuffer.append(digits[index]);
		}
	}

	private static void resetCameraMode() {
		cameraMode = 0;
		setCameraMode(0);
	}

	/**
	 * mode also indexes yawSmoothTimes and yawMaxSteps. Values other than 0 to 3 keep the previous
	 * setup but still reset lean, extra distance and FOV.
	 */
	private static void setCameraMode(int mode) {
		cameraMode = mode;
		if (mode == 0) {
			focusHeight = 200;
			cameraHeight = 426;
			followDistance = 1087;
			cameraFov = CameraFov.CHASE;
			cameraTilt = 0;
		} else if (mode == 1) {
			focusHeight = 200;
			cameraHeight = 146;
			followDistance = 200;
			cameraFov = CameraFov.CLOSE;
			cameraTilt = 0;
		} else if (mode == 2) {
			focusHeight = 200;
			cameraHeight = 102;
			followDistance = 100;
			cameraFov = CameraFov.BUMPER;
			cameraTilt = 0;
		} else if (mode == 3) {
			focusHeight = 200;
			cameraHeight = 1280;
			followDistance = 450;
			cameraFov = CameraFov.HIGH;
			cameraTilt = 0;
		}
		currentHeight = cameraHeight;
		cameraLean = 0;
		extraFollowDistance = 0;
		currentFov = cameraFov;
	}

	static int getCameraMode() {
		return cameraMode;
	}

	static void updateCamera(int dt) {
		if (demoMode) {
			setCameraMode(0);
		}
		currentFov = cameraFov;
		baseYaw = cameraYaw;
		// The whole sum is shifted right, because >> binds looser than +. Once dt*5 reaches
		// FIXED_ONE, the lean settles at half of player.lean.
		cameraLean = cameraLean + (Math.min(Math.max(dt * 5, 0), GameCanvas.FIXED_ONE) * (player.lean - cameraLean) >> GameConfig.FIXED_SHIFT) >> 1;
		if (demoMode && (raceConfig[0] == 0 || raceConfig[0] == 2)) {
			// Demo camera drives itself at 7/8 of the player's speed. It turns up to about 8
			// degrees per road half-width of offset toward the target x.
			int yawOffset = 8 * GameCanvas.ANGLE_UNITS / 360 * (Car.getTargetX() - cameraX) / roadHalfWidth;
			followTrack(Car.advance(player.speed * 7 >> 3, dt), yawOffset, true);
		} else if (player.speed > 0 || player.crashed || player.airborne) {
			projectToSegment(player.x, player.distance, player.segment, cameraSegment);
			int yawLimit;
			if (player.driftDirection == 0) {
				targetYaw = player.heading;
				yawLimit = MAX_YAW;
			} else {
				targetYaw = (Math.abs(player.driftAngle) + driftYawOffset) * player.driftDirection;
				yawLimit = MAX_DRIFT_YAW;
			}
			// Express the target yaw relative to the camera's segment
			if (player.segment != cameraSegment && (player.segment > cameraSegment || player.lap != player.lastLap)) {
				// Walks back from the player's segment to the camera's and removes each curve,
				// wrapping below 0. This runs only when the player is ahead or has changed lap.
				int segment = player.segment;
				while (segment != cameraSegment) {
					targetYaw -= segmentCurve[segment];
					if (--segment < 0) {
						segment += segmentCount;
					}
				}
			}
			int yawDelta;
			if ((yawDelta = targetYaw - cameraYaw) != 0) {
				int smoothTime = yawSmoothTimes[cameraMode];
				int maxStep = yawMaxSteps[cameraMode];
				// If this frame's share of the turn truncates to zero, the camera snaps to the
				// target so a small remainder cannot stall. Otherwise it moves
				// delta*dt/smoothTime, or the full delta once dt reaches smoothTime, capped at
				// maxStep.
				if (yawDelta * dt / smoothTime == 0) {
					cameraYaw = targetYaw;
				} else {
					if (dt < smoothTime) {
						yawDelta = yawDelta * dt / smoothTime;
					}
					if (Math.abs(yawDelta) > maxStep) {
						yawDelta = yawDelta > 0 ? maxStep : -maxStep;
					}
					cameraYaw += yawDelta;
				}
			}
			if (Math.abs(cameraYaw) > yawLimit) {
				cameraYaw = cameraYaw > 0 ? yawLimit : -yawLimit;
			}
			int distance = followDistance;
			if (extraFollowDistance == 0) {
				accelTime = 0;
			}
			if (cameraMode == 0) {
				accelTime += dt;
				if (player.boosting) {
					// Boosting makes accelTime run three times as fast.
					accelTime += dt << 1;
				}
				int speedDiff = player.speed - player.referenceSpeed;
				if (player.boostTime > 0 || extraFollowDistance > 0 && player.stunTime <= 0) {
					// A boost, or a stretch already under way while not stunned, acts as a fixed
					// deficit of 720, which pulls extraFollowDistance toward brakeFollowDistance.
					speedDiff = -720;
				}
				if (player.boostTime > 0) {
					// boostTime falls by 32 per ms. At zero the boost ends and the extra follow
					// distance resets.
					player.boostTime -= dt << 5;
					if (player.boostTime < 0) {
						player.boostTime = 0;
						player.boosting = false;
						player.boostItem = -1;
						extraFollowDistance = 0;
						accelTime = 0;
					}
				}
				if (speedDiff < 0 && !player.boosting || player.boostTime > 0) {
					accelTime = 0;
					int step;
					// The step grows with the speed deficit. Past four times brakeStepScale it
					// drops to twice brakeStepScale.
					if ((step = -brakeStepScale * speedDiff / brakeSpeedScale) > brakeStepScale << 2) {
						step = brakeStepScale << 1;
					}
					extraFollowDistance = approach(extraFollowDistance, brakeFollowDistance, step);
				} else if (Car.gear < player.gearRatios.length - 1 && player.stunTime <= 0 && (!player.boosting || player.boostTime != 0)) {
					accelTime = 0;
					if (extraFollowDistance != 0) {
						int delta;
						if ((delta = approach(0, 0 - extraFollowDistance, returnStep)) == 0) {
							extraFollowDistance = 0;
						} else {
							extraFollowDistance += delta;
						}
					}
				} else {
					// In top gear or while boosting, the extra distance grows with accelTime over
					// the gear's time. It is capped at 300, or 3200 while boosting, or 100 while
					// drifting.
					int maxExtra = player.boosting ? 3200 : 300;
					if (player.driftDirection != 0) {
						maxExtra = 100;
					}
					int reached = 0;
					if (extraFollowDistance < maxExtra) {
						int gearTime = player.gearTimes[Car.gear];
						int scaled;
						if ((scaled = maxExtra * accelTime / gearTime) >= maxExtra) {
							if (extraFollowDistance < maxExtra) {
								// Counts as reached when both values fall in the same block of
								// 1024.
								if (extraFollowDistance >> 10 == maxExtra >> 10) {
									reached = 1;
								}
								int delta;
								if ((delta = approach(0, maxExtra - extraFollowDistance, boostStep)) == 0) {
									extraFollowDistance = maxExtra;
								} else {
									extraFollowDistance += delta;
								}
							}
						} else if (scaled > extraFollowDistance) {
							extraFollowDistance = scaled;
						}
					}
					if (player.boosting && reached != 0) {
						if (!player.boostEffectShown) {
							Car.playEffect(3, player, 1, false);
						}
						player.boostEffectShown = true;
						player.setBoostRequested(false);
					}
				}
				distance += extraFollowDistance;
			}
			int yaw = GameCanvas.baseHeading + cameraYaw;
			if (player.segment != cameraSegment) {
				int segment = player.segment;
				while (segment != cameraSegment) {
					yaw += segmentCurve[segment];
					if (--segment < 0) {
						segment += segmentCount;
					}
				}
			}
			moveAlongTrack(player.segment, player.x, player.distance, distance, yaw, true, false);
			cameraX = resultX;
			cameraZ = resultY;
			if (cameraSegment != resultSeg) {
				int forward = 0;
				// Counts as forward when resultSeg is higher, or lower by more than half the
				// track, which means it wrapped past the end. The curve of each crossed segment is
				// added so the yaw stays continuous.
				if (resultSeg > cameraSegment || cameraSegment - resultSeg > segmentCount >> 1) {
					forward = 1;
				}
				int segment = cameraSegment;
				while (segment != resultSeg) {
					if (forward != 0) {
						segment = nextSegment(segment);
					} else {
						segment = previousSegment(segment);
					}
					cameraYaw += segmentCurve[segment];
					baseYaw += segmentCurve[segment];
				}
				cameraSegment = resultSeg;
			}
			// Keep the camera from passing the car
			if (player.state == 2) {
				// In state 2 the camera may not pass the car sideways. If it would, it is placed
				// at the car's x, follow distance behind, with zero yaw.
				if (cameraSegment == player.segment) {
					if (player.direction == 2) {
						if (cameraX > player.x) {
							cameraX = player.x;
							if ((cameraZ = player.distance - distance) < 0) {
								cameraZ = 0;
							}
							cameraYaw = 0;
						}
					} else if (cameraX < player.x) {
						cameraX = player.x;
						if ((cameraZ = player.distance - distance) < 0) {
							cameraZ = 0;
						}
						cameraYaw = 0;
					}
				} else {
					projectToSegment(player.x, player.distance, player.segment, cameraSegment);
					int projectedX = outX;
					int projectedZ = outY;
					if (player.direction == 2) {
						if (cameraX > projectedX) {
							cameraX = projectedX;
							cameraZ = projectedZ - distance;
							projectToSegment(player.x, 0, player.segment, cameraSegment);
							// On another segment, cameraZ is kept below the start of the player's
							// segment as projected onto the camera's segment.
							int segmentStartZ = outY;
							if (cameraZ > segmentStartZ) {
								cameraZ = segmentStartZ - 1;
							}
							cameraYaw = 0;
						}
					} else if (cameraX < projectedX) {
						cameraX = projectedX;
						cameraZ = projectedZ - distance;
						projectToSegment(player.x, 0, player.segment, cameraSegment);
						int segmentStartZ = outY;
						if (cameraZ > segmentStartZ) {
							cameraZ = segmentStartZ - 1;
						}
						cameraYaw = 0;
					}
				}
			}
		}
		// Pitch eases toward the segment's pitch at 6 units per ms.
		cameraPitch = approach(cameraPitch, segmentPitch[cameraSegment], dt * 6);
	}

	private static void resetCamera() {
		cameraSegment = segmentCount - 1;
		cameraZ = 0;
		if (cameraSegment < 0) {
			cameraSegment += segmentCount;
		}
		cameraYaw = 0;
		baseYaw = 0;
		cameraRoll = 0;
		cameraBob = 0;
		// Starts on the last segment, so the first advance moves into segment 0.
		cameraX = -Math.abs(player.x);
		Car.viewOffsetX = 0;
		Car.viewOffsetY = 0;
		cameraPitch = segmentPitch[cameraSegment];
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 1;
		resetCameraMode();
	}

	private static void followTrack(int distance, int yaw, boolean updateX) {
		moveAlongTrack(cameraSegment, cameraX, cameraZ, distance, yaw, true, false);
		if (updateX) {
			cameraX = resultX;
		}
		cameraZ = resultY;
		if (cameraSegment != resultSeg) {
			int forward = 0;
			if (resultSeg > cameraSegment || cameraSegment - resultSeg > segmentCount >> 1) {
				forward = 1;
			}
			int segment = cameraSegment;
			while (segment != resultSeg) {
				if (forward != 0) {
					segment = nextSegment(segment);
				} else {
					segment = previousSegment(segment);
				}
				// Only baseYaw takes the crossed curves here, because cameraYaw is recomputed from
				// progress below.
				baseYaw += segmentCurve[segment];
			}
			cameraSegment = resultSeg;
		}
		int next = nextSegment(cameraSegment);
		int progress;
		// Curved segments are longer on the outer side of the bend
		if (segmentCurve[next] != 0) {
			// Length is 1024 plus the extra arc from the camera's distance to the inner edge.
			int length;
			if (segmentCurve[next] > 0) {
				length = 1024 + GameCanvas.fromFixed((roadHalfWidth + cameraX) * GameCanvas.angleFactor(segmentCurve[next]));
			} else {
				length = 1024 + GameCanvas.fromFixed((roadHalfWidth - cameraX) * GameCanvas.angleFactor(-segmentCurve[next]));
			}
			progress = (cameraZ << 10) / length;
		} else {
			progress = cameraZ;
		}
		// cameraYaw is the share of the current segment's curve still ahead. Progress 256 of 1024
		// leaves 3/4 of the curve.
		cameraYaw = segmentCurve[cameraSegment] * (1024 - progress) / 1024;
	}
}
