/**
 * Applies per-frame motion effects to one car object by writing its rotation, translation and
 * offset fields. update() runs slide, spin, barrier bounce, tilt and terrain drift in that order,
 * so rotation.x collects spin, bounce, pitch and terrain pitch within one call. slide() and
 * startSpin() start 30-frame countdowns that later update() calls play out. reset() clears the
 * spin state and the car's offsets.
 */
public class CarController {

	private Player2 car;
	private int state;
	private int spinRate;
	private int spinFrames;
	private boolean sliding;
	private int slideFrames;
	private Vec3 slideVelocity;
	private static final int[] surfaceFactors;

	CarController(Player2 car) {
		this.slideVelocity = new Vec3();
		this.car = car;
		this.reset();
	}

	public void reset() {
		this.state = 0;
		this.sliding = false;
		this.car.pitchOffset = 0;
		this.car.terrainPitch = 0;
		this.car.bounceDelta = 0;
		this.car.spinOffset = 0;
	}

	public void slide(int x, int z) {
		this.sliding = true;
		this.slideFrames = 30;
		this.slideVelocity.x = x;
		this.slideVelocity.z = z;
		this.applySlide();
	}

	/**
	 * Moves by velocity/8 and then keeps 7/8 of the velocity, so x=800 moves 100, then 87, then
	 * 76. The call that drops slideFrames to 0 still moves the car, so slide() gives 30 steps,
	 * counting its own immediate call.
	 */
	private void applySlide() {
		if (this.sliding) {
			if (--this.slideFrames <= 0) {
				this.sliding = false;
			}
			this.car.translation.x = this.car.translation.x + this.slideVelocity.x / 8;
			this.car.translation.z = this.car.translation.z + this.slideVelocity.z / 8;
			this.slideVelocity.x = this.slideVelocity.x * 7 / 8;
			this.slideVelocity.z = this.slideVelocity.z * 7 / 8;
		}
	}

	/**
	 * A type other than 1 or 2 only sets state and leaves spinRate and spinFrames as they were.
	 */
	public void startSpin(int type) {
		this.state = type;
		switch (this.state) {
		case 1: {
			this.spinRate = this.car.turnRate * 8;
			this.spinFrames = 30;
			break;
		}

		case 2: {
			int index = Track.current.directionAt(this.car.trackId);
			int angle = Track.angleBetween(index, this.car.rotation.y);
			// Folds angles past 1024, so 1500 becomes 548. A speed of 2000 at angle 1024 then
			// gives spinRate 2000*1024/2048/2 = 500.
			if (angle > 1024) {
				angle = 2048 - angle;
			}

			this.spinRate = this.car.speed * angle / 2048 / 2;
			this.spinFrames = 30;
			if ((TrigUtil.nextRandom() & 128) != 0) {
				this.spinRate = -this.spinRate;
			}
		}
		}
	}

	private void updateSpin() {
		if (this.state != 0) {
			if (--this.spinFrames == 0) {
				this.state = 0;
				this.car.spinOffset = 0;
			}

			// scaled falls linearly with the frames left: spinRate 256 at 20 frames gives 40, with
			// angle 4096*20*3/30 = 8192. On the last frame state is already 0, so the switch
			// applies nothing.
			int scaled = this.spinFrames * this.spinRate / 128;
			int angle = 4096 * this.spinFrames * 3 / 30;
			int wobble = TrigUtil.sin(angle) * scaled / 2048;
			switch (this.state) {
			case 1: {
				this.car.spinOffset = wobble + scaled;
				this.car.rotation.x += this.car.spinOffset;
				break;
			}

			case 2: {
				this.car.rotation.z += wobble;
			}
			}
		}

	}

	/**
	 * Returns 0 below speed 1216 or during a spin. Otherwise it returns 1 to 6, chosen from the
	 * surface code, the side test XORed with checkpointReached, and whether stageNumber is under
	 * 3.
	 */
	private int detectBarrier() {
		if (this.car.speed < 1216) {
			return 0;
		} else if (this.state != 0) {
			return 0;
		} else {
			int surface = Track.current.surfaceAt(this.car.trackId);
			if (RaceStateMachine.checkpointReached ^ Track.current.checkSide(this.car.trackId,
					this.car.laneOffset)) {
				if (RaceStateMachine.stageNumber < 3) {
					if (surface == 13312) {
						return 5;
					}

					if (surface == 30976) {
						return 6;
					}
				} else {
					if (surface == 13312) {
						return 5;
					}

					if (surface == 59648) {
						return 6;
					}
				}
			} else if (RaceStateMachine.stageNumber < 3) {
				if (surface == 30976) {
					return 1;
				}
			} else {
				if (surface == 59648) {
					return 2;
				}

				if (surface == 30464) {
					return 3;
				}

				if (surface == 23808) {
					return 4;
				}
			}

			return 0;
		}
	}

	private void updateBarrier() {
		if (this.car.bouncing) {
			int previousX = this.car.rotation.x;
			// Replaces rotation.x outright, which discards what updateSpin added this frame;
			// bounceDelta records the change.
			this.car.rotation.x = this.car.bounceBase + this.car.bounceAmount;
			this.car.bounceDelta = this.car.rotation.x - previousX;
		} else {
			int choice;
			if ((choice = this.detectBarrier()) != 0) {
				this.car.bouncing = true;
				// Speed 1600 with choice 5 (factor 8) gives -200, and choice 1 (factor 32) gives
				// -50. bounceBase is set so that base plus amount equals the current rotation.x.
				this.car.bounceAmount = -this.car.speed / surfaceFactors[choice - 1];
				this.car.bounceBase = this.car.rotation.x - this.car.bounceAmount;
				this.car.turnRate = 0;
			}
		}

	}

	private void updateTilt() {
		if (RaceStateMachine.state < 2) {
			this.car.pitchOffset = 0;
		} else {
			if (RaceStateMachine.stateTimer < 30) {
				++this.car.pitchOffset;
				if (this.car.pitchOffset > 16) {
					this.car.pitchOffset = 16;
				}
			} else if (this.car.throttle > 128 && this.car.speed > 80) {
				++this.car.pitchOffset;
				if (this.car.pitchOffset > 8) {
					this.car.pitchOffset = 8;
				}
			} else if (this.car.brake > 128) {
				this.car.pitchOffset -= 2;
				if (this.car.pitchOffset < -16) {
					this.car.pitchOffset = -16;
				}
			} else {
				// Truncating decay reaches zero: 8, 6, 4, 3, 2, 1, 0, and -1 becomes 0.
				this.car.pitchOffset = this.car.pitchOffset * 3 / 4;
			}

			CarController tmp = this;
			tmp.car.rotation.x = tmp.car.rotation.x + this.car.pitchOffset;
		}

	}

	private void updateDrift() {
		Vec3[] corners = Track.wheelPoints;
		// tilt compares wheel points 0 with 1 and 2 with 3; roll below compares 0 with 2 and 1
		// with 3.
		int tilt = corners[0].y - corners[1].y + (corners[2].y - corners[3].y);
		this.car.rotation.z -= tilt * 4;
		if (tilt > 4) {
			this.car.bumpEnergy += tilt * this.car.bumpScale / 64;
		}

		// A height sum of 100 lifts the car by 30, and heightOffset tracks the same lift.
		int lift = (corners[0].y + corners[1].y + corners[2].y + corners[3].y) * 30 / 100;
		this.car.translation.y += lift;
		this.car.heightOffset += lift;
		int roll = corners[0].y - corners[2].y + (corners[1].y - corners[3].y);
		this.car.terrainPitch = -roll * 4;
		this.car.rotation.x += this.car.terrainPitch;
		int bump = TrigUtil.sin(this.car.rotation.z) / 64;
		if (bump < 0) {
			bump = -bump;
		}

		this.car.translation.y += bump;
	}

	public void update() {
		this.applySlide();
		this.updateSpin();
		this.updateBarrier();
		this.updateTilt();
		this.updateDrift();
	}

	static {
		int[] integers = new int[6];

		integers[0] = 32;
		integers[1] = 32;
		integers[2] = 64;
		integers[3] = 64;
		integers[4] = 8;
		integers[5] = 16;

		surfaceFactors = integers;
	}
}
