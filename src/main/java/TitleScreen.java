/*
 * Drives an intro screen and a title screen over an animated 3D ground mesh. In mode 0 a fading
 * overlay image shows for 120 frames, and then update() switches to mode 1. In mode 1 a held key
 * bit lets other bits orbit and zoom the camera; otherwise a press moves to mode 3. paint() draws
 * by mode, and renderGround rewrites the wave heights and normals of a 14 by 10 quad grid each
 * time it runs. initMeshes must run first, because it sets the x, row and texture coordinates that
 * renderGround leaves in place.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public class TitleScreen {

	private int frameCount;
	private int mode;
	private int tick;

	private boolean ready;
	private boolean transparent;
	/**
	 * One shared slot: loadTextures fills it and renderGround draws with it. A failed load leaves
	 * it as it was.
	 */
	private static Texture[] textures;

	private FigureLayout layout;
	private Vector3D lightDirection;
	private Light light;
	private Effect3D effect;
	private FigureObject camera;

	private int[] quadVertices;
	private int[] quadNormals;
	private int[] textureCoords;
	private int[] gridHeights;
	private int[] gridNormals;
	/**
	 * Wave phase; each ground render moves it by -170 and masks it to 0..4095.
	 */
	private int angle;

	static {
		textures = new Texture[1];
	}

	TitleScreen(int mode) {
		this.ready = false;
		this.transparent = false;
		this.angle = 0;
		this.layout = new FigureLayout();
		this.lightDirection = new Vector3D(4096, 0, 256);
		this.light = new Light(this.lightDirection, 4096, 2730);
		this.effect = new Effect3D(this.light, 0, false, null);
		this.camera = new FigureObject();
		System.gc();

		// Mode 0 keeps the overlay image for the intro; other modes drop it at once.
		if (mode != 0) {
			HudRenderer.clearOverlayImage();
		}

		System.gc();
		this.initMeshes();
		this.frameCount = 0;
		this.mode = mode;
		System.gc();
	}

	public static void loadTextures() {
		System.gc();
		ResourceReader reader = new ResourceReader("image.dat");
		System.gc();

		try {
			// The ground texture is the tenth block of image.dat, after the nine skipped blocks.
			// Any exception is swallowed, so textures[0] keeps its old value.
			for (int i = 0; i < 9; ++i) {
				reader.skipBlock();
			}

			System.gc();
			textures[0] = new Texture(HudRenderer.toBmp(reader.readBytes()), true);
			HudRenderer.setTexture(textures[0], 0);
			System.gc();
			reader.close();
		} catch (Exception ex) {
		}

		System.gc();
	}

	public void initMeshes() {
		// Each of the 140 ground cells (14 by 10) takes four corners of three ints, so 140 * 12 =
		// 1680 position ints, 1680 normal ints and 140 * 8 = 1120 texture ints; gridHeights and
		// gridNormals cover the 15 by 11 corner lattice (165 points, 495 ints).
		this.quadVertices = new int[1680];
		this.quadNormals = new int[1680];
		this.textureCoords = new int[1120];
		this.gridHeights = new int[165];
		this.gridNormals = new int[495];
		int index = 0;

		// Build 14x10 ground vertex mesh
		for (int j = 0; j < 10; ++j) {
			for (int col = 0; col < 14; ++col) {
				// Quad vertex positions with Z=0
				int v2 = col * 32 - 224;
				// Each quad's 12 ints are four corners in the order (col,row), (col+1,row),
				// (col+1,row+1), (col,row+1). Each corner holds x, the row coordinate and a height
				// slot. x spans -224 to 224 and the row coordinate spans -160 to 160.
				this.quadVertices[index + 9] = v2;
				this.quadVertices[index] = v2;
				v2 = j * 32 - 160;
				this.quadVertices[index + 4] = v2;
				this.quadVertices[index + 1] = v2;
				this.quadVertices[index + 11] = 0;
				this.quadVertices[index + 8] = 0;
				this.quadVertices[index + 5] = 0;
				this.quadVertices[index + 2] = 0;
				v2 = (col + 1) * 32 - 224;
				this.quadVertices[index + 6] = v2;
				this.quadVertices[index + 3] = v2;
				v2 = (j + 1) * 32 - 160;
				this.quadVertices[index + 10] = v2;
				this.quadVertices[index + 7] = v2;
				index += 12;
			}
		}

		index = 0;

		// Build texture coordinate grid
		for (int j = 0; j < 10; ++j) {
			for (int col = 0; col < 14; ++col) {
				int u;
				int v;
				// The 10 by 4 centre cells (cols 2 to 11, rows 3 to 6) tile 24-pixel squares
				// across the texture, so col 5 row 4 gives u 72, v 24. The other cells alternate
				// between two tiles at v 72 in a checkerboard.
				if (col >= 2 && col <= 11 && j >= 3 && j <= 6) {
					u = 24 * (col - 2);
					v = 24 * (j - 3);
					if (u > 240) {
						u = 240;
					}
					if (v > 95) {
						v = 95;
					}
				} else {
					if ((col + j & 1) == 0) {
						u = 0;
						v = 72;
					} else {
						u = 24;
						v = 72;
					}
				}

				// The corner order matches the positions: (u,v), (u+24,v), (u+24,v+24), (u,v+24).
				this.textureCoords[index + 6] = u;
				this.textureCoords[index] = u;
				this.textureCoords[index + 3] = v;
				this.textureCoords[index + 1] = v;
				int textureCoord = u + 24;
				this.textureCoords[index + 4] = textureCoord;
				this.textureCoords[index + 2] = textureCoord;
				textureCoord = v + 24;
				this.textureCoords[index + 7] = textureCoord;
				this.textureCoords[index + 5] = textureCoord;
				index += 8;
			}
		}

		this.resetCamera();
		this.camera.updateMatrix();
		this.layout.setPerspective(20, 32767, 500);
		this.layout.setCenter(Screen.centerX, Screen.bottomY);
		this.layout.setAffineTrans(this.camera.localMatrix);
	}

	public void resetCamera() {
		this.camera.translation.x = 0;
		this.camera.translation.y = 0;
		// The camera starts 650 units back with no rotation and opaque rendering. update later
		// clamps the zoom to 356..1400.
		this.camera.translation.z = 650;
		this.camera.rotation.x = 0;
		this.camera.rotation.y = 0;
		this.camera.rotation.z = 0;
		this.transparent = false;
	}

	private void renderGround(Graphics3D renderer) {
		// Wave phase with angle offset
		this.angle -= 170;
		this.angle &= 0xfff;
		// Fixed angle that turns the wave direction; rotX is x rotated by it in fixed point, with
		// 4096 as one.
		int a2 = 3584;
		int sinA2 = TrigUtil.sin(a2);
		int cosA2 = TrigUtil.cos(a2);

		int col;
		int row;
		// Calculate ground wave height at each vertex
		for (row = 0; row < 11; ++row) {
			int z = row * 32 - 160;
			for (col = 0; col < 15; ++col) {
				int x = col * 32 - 224;
				int rotX = (cosA2 * x - sinA2 * z) / 4096;
				// Across the 448-unit grid the phase changes by 12288, three times the 0..4095
				// range that angle is masked to. Adding angle shifts the whole pattern each frame.
				int a3 = 12288 * rotX / 448 + this.angle;
				// Sine wave creates rolling hills
				int sinA3 = TrigUtil.sin(a3);
				// Cosine for the normal's X component
				int cosA3 = TrigUtil.cos(a3);
				// Height scales the sine by 40/4096, and the normal's third component reuses the
				// same sine.
				this.gridHeights[row * 15 + col] = sinA3 * 40 / 4096;
				this.gridNormals[(row * 15 + col) * 3 + 0] = cosA3;
				this.gridNormals[(row * 15 + col) * 3 + 1] = 0;
				this.gridNormals[(row * 15 + col) * 3 + 2] = sinA3;
			}
		}

		// Build quad positions from wavy ground heights
		int index = 0;
		for (row = 0; row < 10; ++row) {
			for (col = 0; col < 14; ++col) {
				// index += 2 writes offset +2, then +5, +8 and +11, and ++index lands on the next
				// quad's start at +12. Only the height slot of each corner changes.
				this.quadVertices[index += 2] = this.gridHeights[row * 15 + col];
				this.quadVertices[index += 3] = this.gridHeights[row * 15 + col + 1];
				this.quadVertices[index += 3] = this.gridHeights[(row + 1) * 15 + col + 1];
				this.quadVertices[index += 3] = this.gridHeights[(row + 1) * 15 + col];
				++index;
			}
		}

		index = 0;
		// Copy the per-vertex normals for each quad
		for (row = 0; row < 10; ++row) {
			for (col = 0; col < 14; ++col) {
				// Normals follow the same corner order as the positions, 12 ints per quad.
				int v0 = (row * 15 + col) * 3;
				this.quadNormals[index++] = this.gridNormals[v0 + 0];
				this.quadNormals[index++] = this.gridNormals[v0 + 1];
				this.quadNormals[index++] = this.gridNormals[v0 + 2];
				int v1 = (row * 15 + col + 1) * 3;
				this.quadNormals[index++] = this.gridNormals[v1 + 0];
				this.quadNormals[index++] = this.gridNormals[v1 + 1];
				this.quadNormals[index++] = this.gridNormals[v1 + 2];
				int v2 = ((row + 1) * 15 + col + 1) * 3;
				this.quadNormals[index++] = this.gridNormals[v2 + 0];
				this.quadNormals[index++] = this.gridNormals[v2 + 1];
				this.quadNormals[index++] = this.gridNormals[v2 + 2];
				int v3 = ((row + 1) * 15 + col) * 3;
				this.quadNormals[index++] = this.gridNormals[v3 + 0];
				this.quadNormals[index++] = this.gridNormals[v3 + 1];
				this.quadNormals[index++] = this.gridNormals[v3 + 2];
			}
		}

		this.camera.updateMatrix();
		// transparent is toggled in update's camera mode and cleared by resetCamera.
		this.effect.setTransparency(this.transparent);
		// Render ground mesh
		renderer.renderPrimitives(textures[0], 0, 0, this.layout, this.effect, 67121953, 140,
				this.quadVertices, this.quadNormals, this.textureCoords, HudRenderer.zeroInts);
		renderer.flush();
	}

	public boolean update(int keys, int pressed) {
		boolean result = false;
		switch (this.mode) {
		case 0: {
			this.frameCount++;
			// The intro lasts 120 frames. On frame 121 the overlay is dropped, mode becomes 1, and
			// true is returned to the caller.
			if (this.frameCount > 120) {
				HudRenderer.clearOverlayImage();
				this.mode++;
				this.frameCount = 0;
				result = true;
			}
			Screen.clearColor = 0;
			break;
		}

		case 1: {
			++this.frameCount;
			// While key bit 32 is held, the other bits adjust the camera and a press of bit 65536
			// toggles transparency instead of leaving. frameCount stays 0 meanwhile.
			if ((keys & 32) != 0) {
				if ((keys & 4096) != 0) {
					this.camera.rotation.x += 32;
				}
				if ((keys & 32768) != 0) {
					this.camera.rotation.x -= 32;
				}
				if ((keys & 8192) != 0) {
					this.camera.rotation.z += 32;
				}
				if ((keys & 16384) != 0) {
					this.camera.rotation.z -= 32;
				}
				if ((keys & 64) != 0) {
					this.camera.rotation.y += 32;
				}
				if ((keys & 16) != 0) {
					this.camera.rotation.y -= 32;
				}
				if ((keys & 4) != 0) {
					this.camera.translation.z += 16;
				}
				if ((keys & 256) != 0) {
					this.camera.translation.z -= 16;
				}
				if ((pressed & 65536) != 0) {
					this.transparent = !this.transparent;
				}
				this.frameCount = 0;
				if (this.camera.translation.z < 356) {
					this.camera.translation.z = 356;
				}
				if (this.camera.translation.z > 1400) {
					this.camera.translation.z = 1400;
				}
			} else if ((pressed & 65536) != 0) {
				this.mode = 3;
				result = true;
			}

			Screen.clearColor = 2080;
			break;
		}

		// Modes 2 and 3 do nothing here and return false.
		case 2:
		case 3:
		}

		return result;
	}

	public boolean paint(Graphics graphics, Graphics3D g3d, int sub) {
		// Once ready is set, painting only releases the mesh resources and returns true, and tick
		// does not advance.
		if (this.ready) {
			g3d.bind(graphics);
			try {
				this.releaseWith(g3d);
			} catch (Exception ex) {
			}
			g3d.release(graphics);
			return true;
		} else {
			switch (this.mode) {
			case 0: {
				int centerX = Screen.screenWidth / 2;
				int width = HudRenderer.images[8].getWidth();
				int top = Screen.screenHeight - HudRenderer.images[8].getHeight() >> 1;
				graphics.setColor(16777215);
				graphics.fillRect(0, top - 2, Screen.screenWidth, 19);
				// Draw title graphic
				HudRenderer.drawOverlayImage(graphics, centerX - (width >> 1) + 7, top);
				int brightness;
				// Frames 0..29 fade down from 255 (frame 15 gives 128), frames 30..80 stay at 0,
				// and later frames rise to 255 by frame 110.
				if (this.frameCount < 30) {
					brightness = 255 - (this.frameCount * 255 / 30 & 255);
				} else if (this.frameCount > 80) {
					brightness = (this.frameCount - 80) * 255 / 30;
					if (brightness > 255) {
						brightness = 255;
					}
				} else {
					brightness = 0;
				}
				// Packs the same gray level into red, green and blue.
				int color = brightness << 16 | brightness << 8 | brightness;
				g3d.bind(graphics);
				try {
					// Draw the fading overlay
					HudRenderer.drawSprite(g3d, 2, color, 0, 0, Screen.screenWidth, Screen.screenHeight);
				} catch (Exception ex) {
				}
				g3d.release(graphics);
				break;
			}

			case 1:
			case 2:
			case 3: {
				// Modes 2 and 3 replace the caller's sub with 2 and 1.
				if (this.mode == 2) {
					sub = 2;
				}
				if (this.mode == 3) {
					sub = 1;
				}

				// On a 240 by 320 screen, x = 90/5*3 = 54, top = 320-53-130 = 137 and bottom =
				// 267. The sky colour fills above top, and the ground colour fills from bottom-2
				// down.
				int x = (Screen.screenWidth - 150) / 5 * 3;
				int top = Screen.screenHeight - Screen.screenHeight / 6 - 130;
				graphics.setColor(1059204);
				graphics.fillRect(0, 0, Screen.screenWidth, top);
				graphics.setColor(2080);
				int bottom = top + 130;
				graphics.fillRect(0, bottom - 2, Screen.screenWidth, Screen.screenHeight - bottom + 2);
				g3d.bind(graphics);
				int y = bottom - 130;
				try {
					// Three strips from sprite sheet 0 span the width, each 130 tall starting at y
					// = top: the left part up to x, a 150-pixel centre from x, and the rest up to
					// the right edge.
					HudRenderer.addSprite(0, 0, y, x + 1, 130, 96, 64, 48, 64);
					HudRenderer.addSprite(0, x, y, 151, 130, 96, 0, 96, 64);
					HudRenderer.addSprite(0, x + 150, y, Screen.screenWidth - x - 150 + 1, 130, 223, 0, 32, 64);
					HudRenderer.flushSprites(g3d);
					switch (sub) {
					// Sub 0 uses full intensities; subs 1 and 2 halve both of them.
					case 0:
						this.light.setParallelLightIntensity(4096);
						this.light.setAmbientIntensity(2730);
						break;

					case 1:
					case 2:
						this.light.setParallelLightIntensity(2048);
						this.light.setAmbientIntensity(1365);
					}
					// For subs 1 and 2 the camera is reset on every paint, which undoes any orbit
					// or zoom made in update.
					if (sub != 0) {
						this.resetCamera();
					}
					this.renderGround(g3d);
				} catch (Exception ex) {
				}

				g3d.release(graphics);
				switch (sub) {
				case 0: {
					int centerX = Screen.screenWidth / 2;
					int textY = Screen.screenHeight / 2 + 12;
					// Text is centred on the assumption of 8 pixels per character.
					HudRenderer.drawOutlinedText(graphics, g3d,
							centerX - (Localizer.freeTrialMessage.length() * 8 >> 1), textY, 2160672, Localizer.freeTrialMessage);
					textY += 11;
					// The blinking line is drawn on 8 of every 16 paints.
					if ((this.tick & 15) < 8) {
						HudRenderer.drawOutlinedText(graphics, g3d,
								centerX - Localizer.pressCenterText.length() * 8 / 2, textY, 10551295, Localizer.pressCenterText);
					}
					textY += 11;
					graphics.drawImage(HudRenderer.images[7], centerX + 3, textY, 17);
					textY += HudRenderer.images[7].getHeight() + 3;
					HudRenderer.drawText(graphics, centerX - "c 1993-2006 ACME".length() * 8 / 2, textY, "c 1993-2006 ACME");
					textY += 11;
					HudRenderer.drawText(graphics, centerX - "".length() * 8 / 2, textY, "");
					break;
				}

				case 1:
				case 3:
				default:
					break;
				// Sub 2 draws the high-score table over the ground.
				case 2:
					HighScoreTable.drawHighScores(graphics, g3d);
				}

				break;
			}
			}

			++this.tick;
			return false;
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}

	public int getFrame() {
		return this.frameCount;
	}

	public void setFrame(int frame) {
		this.frameCount = frame;
	}

	/**
	 * Drops the mesh and lighting references; the shared static texture stays.
	 */
	public void release() {
		this.textureCoords = null;
		this.quadNormals = null;
		this.quadVertices = null;
		this.gridHeights = null;
		this.gridNormals = null;
		this.effect = null;
		this.light = null;
		this.layout = null;
		this.lightDirection = null;
		this.camera = null;
	}

	/**
	 * Releases the same resources as release(), with garbage collection requested before and
	 * after.
	 */
	public void releaseWith(Graphics3D g3d) {
		System.gc();
		this.release();
		System.gc();
	}
}
