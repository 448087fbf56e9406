/*
 * Models one racer on a looping track and draws it as clipped cells of shared sprite strips. The
 * constructor loads each strip into static caches the first time a car index or type needs it. For
 * cars other than playerCar, update() picks key bits that stand in for input, then calls step().
 * step() turns key bits into nitro, braking, speed, steering and a lateral position that bounces
 * off the road edges. render() picks a size frame from the depth in sortKey and a steering column,
 * then drawCar() projects and draws the car, its banner, edge arrows, stun cells, nitro markers
 * and any shot in flight. collide() settles contact between two cars by rewinding both to the
 * moment of first touch and replaying that time with exchanged velocities.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Car extends SceneObject {
    /**
     * Used only to jitter the stun cells in drawCar.
     */
    static Random random = new Random();
    public static Car playerCar;
    /**
     * Indexed by carIndex, then by frame. Each car index holds four strips, one per depth tier,
     * loaded once and shared by every car with that index.
     */
    public static Image[][] frameImages = {null, null, null, null};
    public static Image[] bannerImages = {null, null, null, null};
    /**
     * Indexed by frame and drawn only while nitroActive is set.
     */
    public static Image[] brakeImages = {null, null, null, null};
    public static Image arrowImage = null;
    public static Image stunImage = null;
    /**
     * Indexed by type. Entry 4 reuses entry 3's image.
     */
    public static Image[] markerImages = {null, null, null, null, null};
    /**
     * Widths of the four cells laid side by side in stunImage, each 19 pixels high. Cell n starts
     * at the sum of the widths before it, e.g. cell 2 starts at 7 + 12 = 19.
     */
    public static final int[] stunWidths = {7, 12, 19, 16};
    /**
     * A value of 4 means no stun is showing. spinOut() resets it to 0, and update() advances it
     * one cell every 150 ms.
     */
    int spinStep = 4;
    int spinTimer = 0;
    // pairs of resource offset and length for each car's frame images
    private static final int[] spriteCoords = {
        0, 1785, 1785, 1215, 3000, 788, 3788, 309, 4097, 1630,
        5727, 1032, 6759, 706, 7465, 300, 7765, 1884, 9649, 1198,
        10847, 765, 11612, 320, 11932, 1965, 13897, 1251, 15148, 822,
        15970, 307
    };
    /**
     * Offset and length pairs for each car's banner image, indexed by carIndex << 1.
     */
    private static final int[] bannerCoords = {
        17388, 178, 17566, 161, 17727, 147, 17874, 191
    };
    /**
     * Column starts of four arrow cells. Cells 0 and 1 are drawn left of the car and cells 2 and 3
     * to its right.
     */
    private static final int[] arrowOffsets = {
        0, 19, 33, 47, 66
    };
    /**
     * Per carIndex, how far above the bottom of the car sprite the edge arrow is drawn.
     */
    private static final int[] bottomOffsets = {
        11, 11, 9, 0, 0, 11
    };
    /**
     * Indexed [carIndex][frame][column]. Each row holds column start x values, so column c is
     * b[c+1] - b[c] wide. Frame 0 has five columns, frames 1 and 2 have three, and frame 3 has
     * one. Example: car 0, frame 1, column 2 is 115 - 74 = 41 wide.
     */
    private static final int[][][] frameBoundTable = {
        {
            {0, 58, 104, 162, 208, 254},
            {0, 41, 74, 115},
            {0, 29, 52, 81},
            {0, 16}
        },
        {
            {0, 45, 93, 138, 186, 234},
            {0, 32, 66, 98},
            {0, 23, 47, 70},
            {0, 17}
        },
        {
            {0, 58, 111, 169, 222, 275},
            {0, 41, 78, 119},
            {0, 29, 55, 84},
            {0, 19}
        },
        {
            {0, 58, 111, 169, 222, 275},
            {0, 41, 78, 119},
            {0, 29, 55, 84},
            {0, 19}
        }
    };
    private static final byte[] bannerYOffsets = {
        0, 0, 0, 0
    };
    /**
     * Column start x values in each car's banner, giving three columns. Only steerDir 0 to 2
     * select a column here.
     */
    private static final int[][] bannerOffsets = {
        {0, 50, 94, 144},
        {0, 42, 88, 130},
        {0, 49, 98, 147},
        {0, 54, 104, 158}
    };
    /**
     * Column start x values inside brakeImages[frame]. Frame 3 has a single column.
     */
    private static final int[][] markerOffsets = {
        {0, 14, 24, 38},
        {0, 10, 17, 27},
        {0, 7, 11, 18},
        {0, 7}
    };
    /**
     * X offsets from the car's horizontal centre for the first nitro marker, indexed
     * [carIndex][frame][column]. rearXOffsets places the second marker.
     */
    private static final byte[][][] frontXOffsets = {
        {
            {-25, -15, -7},
            {-15, -10, -3},
            {-11, -6, -2},
            {-4}
        },
        {
            {-13, -4, -2},
            {-10, -4, -2},
            {-6, -2, -1},
            {-1}
        },
        {
            {-23, -11, -4},
            {-17, -8, -3},
            {-13, -6, -3},
            {-4}
        },
        {
            {-32, -22, -16},
            {-21, -14, -10},
            {-14, -10, -8},
            {-6}
        }
    };
    private static final byte[][][] rearXOffsets = {
        {
            {-9, 5, 13},
            {-5, 3, 7},
            {-4, 3, 1},
            {2}
        },
        {
            {-13, -4, -2},
            {-10, -4, -2},
            {-6, -2, -1},
            {-1}
        },
        {
            {-9, 2, 7},
            {-6, 0, 6},
            {-5, 2, 3},
            {1}
        },
        {
            {1, 13, 17},
            {-1, 8, 11},
            {0, 5, 7},
            {3}
        }
    };
    /**
     * Y offsets of the first marker from the car sprite's bottom edge. rearYOffsets does the same
     * for the second marker.
     */
    private static final byte[][][] frontYOffsets = {
        {
            {-11, -8, -11},
            {-7, -6, -7},
            {-5, -4, -5},
            {-4}
        },
        {
            {-8, -8, -8},
            {-5, -5, -5},
            {-3, -3, -3},
            {-2}
        },
        {
            {-13, -11, -12},
            {-9, -8, -9},
            {-7, -6, -7},
            {-5}
        },
        {
            {-7, -9, -11},
            {-6, -7, -8},
            {-5, -5, -6},
            {-3}
        }
    };
    private static final byte[][][] rearYOffsets = {
        {
            {-11, -8, -11},
            {-7, -6, -7},
            {-5, -4, -5},
            {-4}
        },
        {
            {-8, -8, -8},
            {-5, -5, -5},
            {-3, -3, -3},
            {-2}
        },
        {
            {-11, -11, -11},
            {-9, -8, -9},
            {-7, -6, -7},
            {-5}
        },
        {
            {-10, -9, -8},
            {-8, -7, -6},
            {-6, -5, -5},
            {-3}
        }
    };
    /**
     * On the nearest frame, when the car is driving straight, updateSteerFrame steps through these
     * columns on each render. This lets columns 3 and 4 appear between straight poses.
     */
    static final int[] frameSequence = {1, 1, 3, 1, 4, 1};
    int[][] frameBounds;
    int frameIndex;
    int sequenceIndex;
    /**
     * Indexed by steerDir, from 0 to 4. These adjust marker height on frame 0 for the two-marker
     * and one-marker layouts.
     */
    static final int[] adjustYWide = {0, 0, 0, -2, 2};
    static final int[] adjustYNarrow = {0, 0, 0, -2, 1};
    int carIndex;
    /**
     * When true, updateSteerFrame stops cycling through frameSequence.
     */
    public static boolean autoShift = false;
    /**
     * Picks the arrow cell. It starts as 0 and is set to 0 or 2 by a left or right bounce.
     */
    private int arrowIndex = 0;
    private int arrowTimer = 0;
    boolean spinning = false;
    /**
     * Counts down to the next nitro refill for cars other than playerCar.
     */
    int rechargeTimer;
    /**
     * Indexed by carIndex. Without nitro or braking, step() moves speed toward this value.
     */
    private static final int[] cruiseSpeeds = {
        FixedMath.div(42598400, 65536000), FixedMath.div(42598400, 65536000), FixedMath.div(45875200,
        65536000), FixedMath.div(49152000, 65536000), FixedMath.div(52428800,
        65536000), FixedMath.div(55705600, 65536000)
    };
    /**
     * Speed ceiling while nitro is active. The last entry also caps both cars after a collision.
     */
    private static final int[] topSpeeds = {
        FixedMath.div(68812800, 65536000), FixedMath.div(68812800, 65536000), FixedMath.div(72089600,
        65536000), FixedMath.div(75366400, 65536000), FixedMath.div(78643200,
        65536000), FixedMath.div(81920000, 65536000)
    };
    private int cruiseSpeed;
    private int topSpeed;
    /**
     * Full rate is used when braking or climbing to cruise speed. Half rate is used when slowing
     * down to cruise speed.
     */
    private static final int accelRate = FixedMath.div(65536, 655360000);
    private static final int nitroAccel = FixedMath.div(65536, 131072000);
    private static final int steerRate = FixedMath.div(65536, 65536000);
    /**
     * yawRate is clamped to the range from steerMinLimit to steerMaxLimit. updateSteerFrame
     * compares it with half of each limit.
     */
    private static final int steerMaxLimit = FixedMath.div(262144, 655360);
    private static final int steerMinLimit = -FixedMath.div(262144, 655360);
    /**
     * Footprint used by collide(). halfWidth also narrows the edge limits in bounceOnEdges().
     */
    public int hitboxWidth;
    public int hitboxDepth;
    public int halfWidth;
    private static Landscape camera;
    /**
     * drawCar uses these as scratch values while drawing, then leaves them at the car's centre.
     * Another car's drawTarget reads that centre as the end point of a shot.
     */
    int screenX;
    int screenY;
    /**
     * Sprite column chosen by updateSteerFrame, from 0 to 4.
     */
    private int steerDir = 0;
    int yawRate;
    /**
     * Change in lateralPos per millisecond, recomputed by each moving step().
     */
    int lateralForce;
    /**
     * Change in trackPos per millisecond. It is never left below zero by step().
     */
    int speed;
    public boolean nitroActive;
    /**
     * Nitro budget. Each millisecond of boost drains half a unit, so a refill of 3000 lasts 6000
     * ms.
     */
    public int nitro;
    private Image[] frames;
    private Image nameImage;
    private Image brakeImage;
    int type = 0;
    int ammo = 0;
    int armour = 0;
    /**
     * Side of the square marker cell for each type. The cell row is chosen by alphaIndex in
     * drawTarget.
     */
    static final int[] markerCellSizes = {3, 5, 7, 10, 10};
    /**
     * Row starts used instead of square cells for types 3 and above. Rows 0, 1 and 2 are 6, 9 and
     * 14 pixels high.
     */
    static final int[] arrowStarts = {0, 6, 15, 29};
    /**
     * The car hit by this car's current shot. The hit lands when targetTimer runs out.
     */
    private Car target = null;
    private int targetTimer = 0;
    /**
     * Milliseconds before another shot is allowed. When it runs out, step() clears target.
     */
    public int chaseCooldown = 0;

    /**
     * Depth thresholds in sortKey that choose frames 0 to 2. Any deeper car uses frame 3.
     */
    final long tier1Scale = 768 << 16;
    final long tier2Scale = 1152 << 16;
    final long tier3Scale = 1536 << 16;

    /**
     * carIndex chooses the sprites, hitbox and speeds. type chooses ammo, shot marker, shot range
     * and hit damage.
     */
    Car(Landscape environment, int carIndex, int type) {
        this.rechargeTimer = MissionScreen.timeLimit;
        this.carIndex = carIndex;
        camera = environment;
        this.type = type;
        // A car starts with no ammo when MissionScreen.maxRound is 0.
        this.ammo = MissionScreen.maxRound == 0 ? 0 : MissionScreen.ammoLevels[type];
        if (frameImages[carIndex] == null) {
            frameImages[carIndex] = new Image[4];
            for (int i = 0; i < frameImages[carIndex].length; ++i) {
                // Car c's frame i pair sits at index 8c + 2i. Example: car 1, frame 2 reads index
                // 12, giving offset 6759 and length 706.
                frameImages[carIndex][i] = GameScreen.loadImage(
                    spriteCoords[(carIndex << 3) + (i << 1)],
                    spriteCoords[(carIndex << 3) + (i << 1) + 1], 2);
            }
        }
        if (bannerImages[carIndex] == null) {
            bannerImages[carIndex] = GameScreen.loadImage(
                bannerCoords[carIndex << 1],
                bannerCoords[(carIndex << 1) + 1], 2);
        }
        this.nameImage = bannerImages[carIndex];
        if (arrowImage == null) {
            arrowImage = GameScreen.loadImage(18065, 280, 2);
        }
        if (stunImage == null) {
            stunImage = GameScreen.loadImage(18345, 430, 2);
        }
        // All four images are loaded together, so checking slot 0 tells whether the set is loaded.
        if (brakeImages[0] == null) {
            brakeImages[0] = GameScreen.loadImage(16277, 437, 2);
            brakeImages[1] = GameScreen.loadImage(16714, 308, 2);
            brakeImages[2] = GameScreen.loadImage(17022, 219, 2);
            brakeImages[3] = GameScreen.loadImage(17241, 147, 2);
        }
        if (markerImages[0] == null) {
            markerImages[0] = GameScreen.loadImage(16402, 964, 1);
            markerImages[1] = GameScreen.loadImage(17366, 1005, 1);
            markerImages[2] = GameScreen.loadImage(18371, 1031, 1);
            markerImages[3] = GameScreen.loadImage(19402, 1286, 1);
            markerImages[4] = markerImages[3];
        }
        // Car indices 2 to 4 get the smaller footprint.
        if (carIndex != 2 && carIndex != 3 && carIndex != 4) {
            hitboxWidth = 7864320;
            hitboxDepth = 5242880;
        } else {
            hitboxWidth = 5242880;
            hitboxDepth = 3932160;
        }
        halfWidth = hitboxWidth / 2;
        frames = frameImages[carIndex];
        frameBounds = frameBoundTable[carIndex];
        cruiseSpeed = cruiseSpeeds[carIndex];
        topSpeed = topSpeeds[carIndex];
        // trackPos starts at the same value that step() and collide() use as the wrap period.
        trackPos = 8589934592L;
        lateralPos = 0;
        speed = 0;
        yawRate = 0;
        nitroActive = false;
        nitro = 0;
        screenY = 50;
        screenX = 50;
    }

    private void drawCar(Graphics gfx, int worldX, int worldY, int frame) {
        if (target != null && targetTimer > 0) {
            drawTarget(gfx, worldX, worldY);
        }
        Image carImg;
        int clipW;
        int clipH;
        // Keeps a deeper frame request on the last strip.
        if (frame >= frames.length) {
            frame = frames.length - 1;
        }
        // The banner is drawn only at the nearest size, directly above the car sprite.
        if (frame == 0 && nameImage != null) {
            int offset = bannerYOffsets[carIndex] + nameImage.getHeight();
            // The banner has three columns, so steer columns 3 and 4 fall back to the straight
            // banner.
            int drawOffset = (steerDir <= 2) ? steerDir : 1;
            clipW = bannerOffsets[carIndex][drawOffset + 1] - bannerOffsets[carIndex][drawOffset];
            clipH = nameImage.getHeight();
            screenX = worldX - clipW / 2;
            screenY = worldY - offset;
            // Each strip is clipped to one column and intersected with the viewport, then shifted
            // left by the column start.
            gfx.setClip(screenX, screenY, clipW, clipH);
            gfx.clipRect(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
            gfx.drawImage(nameImage, screenX - bannerOffsets[carIndex][drawOffset], screenY, Graphics.TOP | Graphics.LEFT);
        }
        carImg = frames[frame];
        // Example: car 0, frame 0, steerDir 1 gives 104 - 58 = 46. The strip is then drawn 58
        // pixels left so column 1 lands in the clip.
        clipW = frameBounds[frame][steerDir + 1] - frameBounds[frame][steerDir];
        clipH = carImg.getHeight();
        screenX = worldX - clipW / 2;
        screenY = worldY - clipH;
        gfx.setClip(screenX, screenY, clipW, clipH);
        gfx.clipRect(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
        gfx.drawImage(carImg, screenX - frameBounds[frame][steerDir], screenY, Graphics.TOP | Graphics.LEFT);
        // The arrow shows for 500 ms after an edge bounce, and only on the nearest frame.
        if (frame == 0 && arrowTimer > 0 && arrowIndex >= 0) {
            int arrowW = arrowOffsets[arrowIndex + 1] - arrowOffsets[arrowIndex];
            int arrowH = arrowImage.getHeight();
            int arrowDrawX = (arrowIndex < 2) ? screenX - arrowW : screenX + clipW;
            int drawY = screenY + clipH - bottomOffsets[carIndex];
            gfx.setClip(arrowDrawX, drawY, arrowW, arrowH);
            gfx.clipRect(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
            gfx.drawImage(arrowImage, arrowDrawX - arrowOffsets[arrowIndex], drawY, Graphics.TOP | Graphics.LEFT);
            // Flips the low bit on every draw, so 0 and 1 or 2 and 3 alternate to make the arrow
            // flash.
            arrowIndex = (arrowIndex & 1) != 0 ? arrowIndex - 1 : arrowIndex + 1;
        }
        if (spinning && spinStep >= 0 && spinStep < 4) {
            // nextInt() % 8 ranges from -7 to 7, so the stun cell shakes around the sprite centre.
            int stunX = screenX + (clipW >> 1) - (stunWidths[spinStep] >> 1) + random.nextInt() % 8;
            int stunY = screenY + (clipH >> 1) - 9 + random.nextInt() % 4;
            int xOff = 0;
            for (int i = 0; i < spinStep; ++i) {
                xOff += stunWidths[i];
            }
            gfx.setClip(stunX, stunY, stunWidths[spinStep], 19);
            gfx.drawImage(stunImage, stunX - xOff, stunY, Graphics.TOP | Graphics.LEFT);
        }
        // Nitro markers use the marker strip for the current frame.
        if (nitroActive && frame >= 0 && frame < brakeImages.length) {
            brakeImage = brakeImages[frame];
            int column = steerDir <= 2 ? steerDir : 1;
            // Frame 3 has only one marker column.
            if (frame > 2) {
                column = 0;
            }
            int drawW = markerOffsets[frame][column + 1] - markerOffsets[frame][column];
            int brakeH = brakeImage.getHeight();
            // Car index 1 shows a single marker, while every other index shows front and rear
            // markers.
            if (carIndex != 1) {
                for (int side = 0; side < 2; ++side) {
                    int markerY = screenY + clipH + ((side == 0) ? frontYOffsets[carIndex][frame][column] : rearYOffsets[carIndex][frame][column]);
                    int markerX = screenX + (clipW >> 1) + ((side == 0) ? frontXOffsets[carIndex][frame][column] : rearXOffsets[carIndex][frame][column]);
                    if (frame == 0) {
                        markerY += adjustYWide[steerDir];
                    }
                    gfx.setClip(markerX, markerY, drawW, brakeH);
                    gfx.clipRect(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
                    gfx.drawImage(brakeImage, markerX - markerOffsets[frame][column], markerY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int markerY = screenY + clipH + frontYOffsets[carIndex][frame][column];
                int markerX = screenX + (clipW >> 1) + frontXOffsets[carIndex][frame][column];
                markerY = column != 1 ? markerY - 1 : markerY;
                if (frame == 0) {
                    markerY += adjustYNarrow[steerDir];
                }
                gfx.setClip(markerX, markerY, drawW, brakeH);
                gfx.clipRect(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
                gfx.drawImage(brakeImage, markerX - markerOffsets[frame][column], markerY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full viewport clip for the next object drawn.
        gfx.setClip(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
        // Leaves screenX and screenY at the sprite's centre. drawTarget reads them later as a
        // shot's end point.
        this.screenX = worldX;
        this.screenY = worldY - frames[frame].getHeight() / 2;
    }

    /**
     * Runs timers for every car. Only cars other than playerCar also get driven from here.
     */
    public final void update(int dt) {
        // Advances one stun cell each time more than 150 ms builds up. Once spinStep reaches 4,
        // the spin ends.
        if (spinStep < 4) {
            spinTimer += dt;
            if (spinTimer > 150) {
                spinTimer -= 150;
                ++spinStep;
            }
        } else {
            spinning = false;
        }
        if (arrowTimer > 0) {
            arrowTimer -= dt;
        }
        if (this != playerCar) {
            // Nitro refills only once empty, after a full timeLimit countdown. Each refill also
            // adds a shot, up to maxAmmo[type].
            if (nitro <= 0) {
                rechargeTimer -= dt;
                if (rechargeTimer <= 0) {
                    nitro += 3000;
                    if (ammo < MissionScreen.maxAmmo[type]) {
                        ++ammo;
                    }
                    rechargeTimer = MissionScreen.timeLimit;
                }
            }
            int aiKeys;
            // 0x201 equals step()'s nitro mask 513. Boost starts when the player is more than 2048
            // units ahead.
            if (!nitroActive && nitro > 0 && playerCar.trackPos > trackPos + 134217728L) {
                aiKeys = 0x201;
            } else if (nitroActive && playerCar.trackPos + 134217728L < trackPos) {
                aiKeys = 0x8002;
            } else if (lateralPos < -9830400) {
                aiKeys = 0x2008;
            } else if (lateralPos > 9830400) {
                aiKeys = 0x804;
            } else {
                // A shot at the player fires only when the player is ahead within 2048 units. This
                // uses raw track positions, not the wrapped distance used in step().
                if (chaseCooldown <= 0 && ammo > 0 && !spinning && trackPos < playerCar.trackPos && trackPos + 134217728L > playerCar.trackPos) {
                    --ammo;
                    setTarget(playerCar);
                }
                aiKeys = 0;
            }
            // keysPressed is 0, so this car never takes step()'s manual shot path. Its shots come
            // only from the branch above.
            step(dt, aiKeys, 0);
        }
    }

    /**
     * type is the attacker's type. With enough armour the car pays hitDamage[type] and loses 1/8
     * of its speed. Otherwise it loses (type + 1)/8, e.g. 3/8 for type 2, and armour resets to
     * zero.
     */
    private void spinOut(int type) {
        if (armour >= MissionScreen.hitDamage[type]) {
            armour -= MissionScreen.hitDamage[type];
            speed -= speed >> 3;
        } else {
            speed -= (speed >> 3) * (type + 1);
            armour = 0;
        }
        spinning = true;
        spinStep = 0;
    }

    /**
     * targetTimer (1200) is shorter than chaseCooldown (2000), so target is still set when the hit
     * lands in step().
     */
    private void setTarget(Car car) {
        target = car;
        chaseCooldown = 2000;
        targetTimer = 1200;
    }

    /**
     * Moves the shot marker in a straight line from this car's centre toward the centre the target
     * recorded on its last draw.
     */
    private void drawTarget(Graphics gfx, int x, int y) {
        if (target == null) {
            return;
        }
        int startX = x;
        int startY = y - frames[frameIndex].getHeight() / 2;
        int endX = target.screenX;
        int endY = target.screenY;
        // Example: with targetTimer at 900, elapsed is 300, so the marker is a quarter of the way
        // there and still uses row 2.
        int elapsed = 1200 - targetTimer;
        int alphaIndex = elapsed > 400 ? 0 : 2;
        int drawX = startX + (endX - startX) * elapsed / 1200;
        int drawY = startY + (endY - startY) * elapsed / 1200;
        Image img = markerImages[type];
        // Example: type 1 uses 5 by 5 cells. For the first 400 ms the row offset is 2 * 5 = 10,
        // and after that it is 0.
        int clipW = markerCellSizes[type];
        int clipH = markerCellSizes[type];
        int clipOffsetY = alphaIndex * clipH;
        int clipOffsetX = 0;
        // Types 3 and above use rows of varying height from arrowStarts. The column is the middle
        // cell for mostly vertical travel. For mostly horizontal travel it is cell 0 when moving
        // right and cell 2 when moving left.
        if (type >= 3) {
            clipH = arrowStarts[alphaIndex + 1] - arrowStarts[alphaIndex];
            clipOffsetY = arrowStarts[alphaIndex];
            clipOffsetX = markerCellSizes[type];
            if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
                clipOffsetX = endX > startX ? 0 : clipOffsetX + clipOffsetX;
            }
        }
        gfx.setClip(drawX, drawY, clipW, clipH);
        gfx.clipRect(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
        gfx.drawImage(img, drawX - clipOffsetX, drawY - clipOffsetY, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(Landscape.clipX, Landscape.clipY, Landscape.clipWidth, Landscape.clipHeight);
    }

    /**
     * keysHeld drives nitro, braking and steering. keysPressed only triggers a shot.
     */
    public final void step(int dt, int keysHeld, int keysPressed) {
        if (chaseCooldown > 0) {
            chaseCooldown -= dt;
        } else {
            target = null;
        }
        // When the timer expires, the hit is applied through the target with the shooter's type.
        if (targetTimer > 0) {
            targetTimer -= dt;
            if (targetTimer <= 0) {
                target.spinOut(type);
            }
        }
        // Either bit of mask 4224 fires a manual shot. A shot is used up even when no racer is in
        // range.
        if (chaseCooldown <= 0 && (keysPressed & 4224) != 0 && ammo > 0) {
            --ammo;
            int bestIdx = -1;
            // Range grows with type. Example: type 1 reaches (16 + 2) * 128 = 2304 units, and the
            // nearest racer beyond 128 units within that range is chosen.
            int bestDist = (16 + 2 * type) * 128;
            for (int i = 0; i < MissionScreen.racers.length; ++i) {
                if (this != MissionScreen.racers[i]) {
                    long delta = MissionScreen.racers[i].trackPos - trackPos;
                    // The remainder keeps the sign of delta, so abs measures the gap ahead or
                    // behind within one lap. >> 16 leaves whole units.
                    int dist = (int) (Math.abs(delta % 8589934592L) >> 16);
                    if (dist > 128 && dist < bestDist) {
                        bestIdx = i;
                        bestDist = dist;
                    }
                }
            }
            if (bestIdx >= 0) {
                setTarget(MissionScreen.racers[bestIdx]);
            }
        }

        boolean braking = false;
        // Nitro turns on only while some nitro remains. The brake mask then turns it off before it
        // can act as a brake.
        if ((keysHeld & 513) != 0 && nitro > 0) {
            nitroActive = true;
        }
        if ((keysHeld & 32770) != 0) {
            if (nitroActive) {
                nitroActive = false;
            } else {
                braking = true;
            }
        }

        // Priority order is nitro, then brake, then coasting toward cruiseSpeed.
        if (nitroActive) {
            nitro -= dt >> 1;
            if (nitro < 0) {
                nitro = 0;
                nitroActive = false;
            }
            if (speed < topSpeed) {
                speed += nitroAccel * dt;
                if (speed > topSpeed) {
                    speed = topSpeed;
                }
            }
        } else if (braking) {
            speed -= accelRate * dt;
            if (speed < 0) {
                speed = 0;
            }
        } else if (speed > cruiseSpeed) {
            speed -= (accelRate * dt) >> 1;
            if (speed < cruiseSpeed) {
                speed = cruiseSpeed;
            }
        } else if (speed < cruiseSpeed) {
            speed += accelRate * dt;
            if (speed > cruiseSpeed) {
                speed = cruiseSpeed;
            }
        }

        if (speed < 0) {
            speed = 0;
        }
        // This runs before steering, so a stopped car neither advances nor drifts sideways.
        trackPos += speed * dt;
        if (speed > 0) {
            if ((keysHeld & 2052) != 0) {
                yawRate -= steerRate * dt;
                if (yawRate < steerMinLimit) {
                    yawRate = steerMinLimit;
                }
            } else if ((keysHeld & 8200) != 0) {
                yawRate += steerRate * dt;
                if (yawRate > steerMaxLimit) {
                    yawRate = steerMaxLimit;
                }
            } else if (yawRate > 0) {
                yawRate -= (steerRate * dt) >> 1;
                if (yawRate < 0) {
                    yawRate = 0;
                }
            } else if (yawRate < 0) {
                yawRate += (steerRate * dt) >> 1;
                if (yawRate > 0) {
                    yawRate = 0;
                }
            }
            // Sideways drift is speed times yaw, minus four times speed times the road slope
            // sampled at the new trackPos.
            lateralForce = yawRate != 0 ? FixedMath.mul(speed, yawRate) : 0;
            int slope = Landscape.sampleSlope(trackPos);
            lateralForce -= 4 * FixedMath.mul(speed, slope);
            // render() passes lateralPos, the offset across the road, to screenXFor.
            lateralPos += lateralForce * dt;
            bounceOnEdges();
        }
    }

    /**
     * The road spans 300 units either side of the centre. Each limit is narrowed by half the car
     * width plus a 10-unit margin.
     */
    private void bounceOnEdges() {
        int leftLimit = -19660800 + halfWidth + 655360;
        int rightLimit = 19660800 - halfWidth - 655360;
        if (lateralPos <= leftLimit) {
            // Reflects the overshoot back inside, e.g. 3 units past the limit becomes 3 units
            // inside it.
            lateralPos = leftLimit - (lateralPos - leftLimit);
            lateralForce = -lateralForce;
            // Only yaw pointing into the wall is reversed and halved.
            if (yawRate < 0) {
                yawRate = -yawRate / 2;
            }
            if (speed > cruiseSpeed / 4) {
                speed -= speed >> 4;
            }
            // The arrow stays on the left pair for left hits and the right pair for right hits,
            // keeping any cell that is already flashing on that side.
            if (arrowIndex < 0 || arrowIndex >= 2) {
                arrowIndex = 0;
            }
        } else if (lateralPos >= rightLimit) {
            lateralPos = rightLimit - (lateralPos - rightLimit);
            lateralForce = -lateralForce;
            if (yawRate > 0) {
                yawRate = -yawRate / 2;
            }
            if (speed > cruiseSpeed / 4) {
                speed -= speed >> 4;
            }
            if (arrowIndex < 2) {
                arrowIndex = 2;
            }
        } else {
            return;
        }
        arrowTimer = 500;
        // A bounce never leaves the car stopped.
        if (speed <= 0) {
            speed = cruiseSpeed / 10;
        }
    }

    /**
     * Runs on every render, so the frameSequence cycling advances once per drawn frame.
     */
    private void updateSteerFrame() {
        if (frameIndex >= frames.length - 1) {
            steerDir = 0;
            return;
        }
        // Yaw beyond half the negative limit picks column 2, beyond half the positive limit picks
        // column 0, and anything in between picks column 1.
        steerDir = yawRate < steerMinLimit / 2 ? 2 : (yawRate > steerMaxLimit / 2 ? 0 : 1);
        if (!autoShift && frameIndex == 0 && steerDir == 1) {
            ++sequenceIndex;
            if (sequenceIndex >= frameSequence.length) {
                sequenceIndex = 0;
            }
            steerDir = frameSequence[sequenceIndex];
        }
    }

    /**
     * sortKey is read as depth. The frame tier comes from the raw depth, while projection uses a
     * depth clamped at 2048 units.
     */
    protected final void render(Graphics gfx) {
        int depth = sortKey;
        // Nothing is drawn at zero or negative depth or beyond 4096 units.
        if (depth <= 0 || depth > 268435456) {
            return;
        }
        if (depth <= tier1Scale) {
            frameIndex = 0;
        } else if (depth <= tier2Scale) {
            frameIndex = 1;
        } else if (depth <= tier3Scale) {
            frameIndex = 2;
        } else {
            frameIndex = 3;
        }
        updateSteerFrame();
        if (depth > 134217728) {
            depth = 134217728;
        }
        int projX;
        int projY;
        if (this != playerCar) {
            // Other cars add the road's own x and y at their depth. playerCar is projected from
            // lateralPos alone.
            projX = Landscape.screenXFor(lateralPos + Landscape.worldXAt(depth >> 16), depth);
            projY = Landscape.screenYFor(7864320 + Landscape.worldYAt(depth >> 16), depth);
        } else {
            projX = Landscape.screenXFor(lateralPos, depth);
            projY = Landscape.screenYFor(7864320, depth);
        }
        drawCar(gfx, projX, projY, frameIndex);
    }

    /**
     * Moves the car without touching speed, yaw or edge checks.
     */
    public final void shift(int deltaLateral, int deltaTrack) {
        lateralPos += deltaLateral;
        trackPos += deltaTrack;
    }

    /**
     * Returns false without changes when the cars do not overlap. maxTime bounds how far both cars
     * may be rewound.
     */
    final boolean collide(Car other, int maxTime) {
        // The shift applies after the addition, so each car adds a quarter of width plus depth.
        // Two large cars give 3276800 + 3276800, which is 100 units.
        int reach = (hitboxWidth + hitboxDepth >> 2) + (other.hitboxWidth + other.hitboxDepth >> 2);
        int dLateral = Math.abs(lateralPos - other.lateralPos);
        // The long track gap is reduced modulo the lap and capped at the largest int before the
        // box test.
        int dTrack = (int) Math.min(Math.abs((trackPos - other.trackPos) % 8589934592L), Integer.MAX_VALUE);
        if (dLateral > reach || dTrack > reach) {
            return false;
        }
        // After the box test, a circle test keeps only pairs whose squared gap is within reach
        // squared.
        int combined = FixedMath.mul(reach, reach);
        int current = FixedMath.mul(dLateral, dLateral) + FixedMath.mul(dTrack, dTrack) - combined;
        if (current > 0) {
            return false;
        }
        int lateralSep = -(lateralForce - other.lateralForce);
        int speedSep = -(speed - other.speed);
        int lateralSq = FixedMath.mul(lateralSep, lateralSep);
        int speedSq = FixedMath.mul(speedSep, speedSep);
        int denom = lateralSq + speedSq;
        // No relative motion means no contact time can be solved.
        if (denom == 0) {
            System.out.println(" ERROR PLACE CAR");
            return false;
        }
        int dLateralSq = FixedMath.mul(dLateral, dLateral) >> 16;
        int dTrackSq = FixedMath.mul(dTrack, dTrack) >> 16;
        int reachSq = FixedMath.mul(reach, reach) >> 16;
        int cross1 = FixedMath.mul(other.lateralPos - lateralPos, lateralSep);
        int cross2 = FixedMath.mul((int) ((other.trackPos - trackPos) % 8589934592L), speedSep);
        // time since first contact, solved from the quadratic in the other car's signed offset and
        // the relative motion
        int numer = -(FixedMath.div(
            -cross1 - cross2 - FixedMath.sqrt(
            (FixedMath.mul(cross1, cross2) << 1)
            + speedSq * reachSq + lateralSq * reachSq
            - speedSq * dLateralSq - lateralSq * dTrackSq), denom) >> 16);
        // The contact time is clamped to zero when negative. When it exceeds maxTime, a third of
        // maxTime is used instead.
        if (numer < 0) {
            System.out.println(" REPLASE tCollision < 0 :" + numer);
            numer = 0;
        } else if (numer > maxTime) {
            System.out.println(" REPLASE tCollision > time : " + maxTime + " < " + numer);
            numer = maxTime / 3;
        }
        // Both cars are rewound by the same time along their own velocities, to about where they
        // first touched.
        lateralPos -= lateralForce * numer;
        trackPos -= speed * numer;
        other.lateralPos -= other.lateralForce * numer;
        other.trackPos -= other.speed * numer;
        dLateral = Math.abs(lateralPos - other.lateralPos);
        dTrack = Math.abs((int) ((trackPos - other.trackPos) % 8589934592L));
        // With under one unit of sideways gap the hit is end-on, so the cars swap speeds. With
        // under one unit of track gap they swap sideways motion instead.
        if ((dLateral >> 16) == 0) {
            int tmp = other.speed;
            other.speed = speed;
            speed = tmp;
            System.out.println("A");
        } else if ((dTrack >> 16) == 0) {
            int tmp = other.lateralForce;
            other.lateralForce = lateralForce;
            lateralForce = tmp;
            System.out.println("B");
        } else {
            // Otherwise, the relative velocity is projected onto the unit line between the cars.
            // That share is added to this car and taken from the other, so the pair's totals are
            // unchanged.
            int norm = FixedMath.div((int) ((other.trackPos - trackPos) % 8589934592L), reach);
            int lat = FixedMath.div(other.lateralPos - lateralPos, reach);
            int normSq = FixedMath.mul(norm, norm);
            int latSq = FixedMath.mul(lat, lat);
            int norm2 = FixedMath.mul(norm, lat);
            int mix1 = FixedMath.mul(lateralSep, latSq) + FixedMath.mul(speedSep, norm2);
            int mix2 = FixedMath.mul(speedSep, normSq) + FixedMath.mul(lateralSep, norm2);
            lateralForce += mix1;
            speed += mix2;
            other.lateralForce -= mix1;
            other.speed -= mix2;
        }
        // The car further back along the track loses half its speed.
        Car lagging = trackPos < other.trackPos ? this : other;
        lagging.speed -= lagging.speed >> 1;
        // Replays the rewound time with the new velocities, so both cars end at the current
        // moment.
        int remaining = numer;
        if (remaining > 0) {
            lateralPos += lateralForce * remaining;
            trackPos += speed * remaining;
            other.lateralPos += other.lateralForce * remaining;
            other.trackPos += other.speed * remaining;
        }
        bounceOnEdges();
        other.bounceOnEdges();
        // The fastest top speed of any car index caps both results.
        int absMax = topSpeeds[topSpeeds.length - 1];
        if (speed > absMax) {
            speed = absMax;
        }
        if (other.speed > absMax) {
            other.speed = absMax;
        }
        return true;
    }
}
