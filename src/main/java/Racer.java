import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Racer extends Scenery
{
    int level = 0;
    int cash = 0;
    int kind = 0;
    public static boolean demoMode = false;
    static Random random = new Random();
    public static Racer playerCar;
    public static Image carFrames[][] = {
        null, null, null, null
    };
    public static Image shadowImages[] = {
        null, null, null, null
    };
    public static Image brakeImages[] = {
        null, null, null, null
    };
    public static Image skidImage = null;
    public static Image flameImage = null;
    public static Image missileImages[] = {
        null, null, null, null, null
    };
    public static final int slotWidths[] = {
        7, 12, 19, 16
    };
    int flameStage;
    int flameTimer;
    private static final int imageCoords[] = {
        0, 1785, 1785, 1215, 3000, 788, 3788, 309, 4097, 1630, 
        5727, 1032, 6759, 706, 7465, 300, 7765, 1884, 9649, 1198, 
        10847, 765, 11612, 320, 11932, 1965, 13897, 1251, 15148, 822, 
        15970, 307
    };
    private static final int shadowCoords[] = {
        17388, 178, 17566, 161, 17727, 147, 17874, 191
    };
    private static final int skidOffsets[] = {
        0, 19, 33, 47, 66
    };
    private static final int baseOffsets[] = {
        11, 11, 9, 0, 0, 11
    };
    private static final int allFrameOffsets[][][] = {
        {
            {
                0, 58, 104, 162, 208, 254
            }, {
                0, 41, 74, 115
            }, {
                0, 29, 52, 81
            }, {
                0, 16
            }
        }, {
            {
                0, 45, 93, 138, 186, 234
            }, {
                0, 32, 66, 98
            }, {
                0, 23, 47, 70
            }, {
                0, 17
            }
        }, {
            {
                0, 58, 111, 169, 222, 275
            }, {
                0, 41, 78, 119
            }, {
                0, 29, 55, 84
            }, {
                0, 19
            }
        }, {
            {
                0, 58, 111, 169, 222, 275
            }, {
                0, 41, 78, 119
            }, {
                0, 29, 55, 84
            }, {
                0, 19
            }
        }
    };
    private static final byte verticalOffsets[] = {
        0, 0, 0, 0
    };
    private static final int shadowOffsets[][] = {
        {
            0, 50, 94, 144
        }, {
            0, 42, 88, 130
        }, {
            0, 49, 98, 147
        }, {
            0, 54, 104, 158
        }
    };
    private static final int brakeOffsets[][] = {
        {
            0, 14, 24, 38
        }, {
            0, 10, 17, 27
        }, {
            0, 7, 11, 18
        }, {
            0, 7
        }
    };
    private static final byte frontXOffsets[][][] = {
        {
            {
                -25, -15, -7
            }, {
                -15, -10, -3
            }, {
                -11, -6, -2
            }, {
                -4
            }
        }, {
            {
                -13, -4, -2
            }, {
                -10, -4, -2
            }, {
                -6, -2, -1
            }, {
                -1
            }
        }, {
            {
                -23, -11, -4
            }, {
                -17, -8, -3
            }, {
                -13, -6, -3
            }, {
                -4
            }
        }, {
            {
                -32, -22, -16
            }, {
                -21, -14, -10
            }, {
                -14, -10, -8
            }, {
                -6
            }
        }
    };
    private static final byte rearXOffsets[][][] = {
        {
            {
                -9, 5, 13
            }, {
                -5, 3, 7
            }, {
                -4, 3, 1
            }, {
                2
            }
        }, {
            {
                -13, -4, -2
            }, {
                -10, -4, -2
            }, {
                -6, -2, -1
            }, {
                -1
            }
        }, {
            {
                -9, 2, 7
            }, {
                -6, 0, 6
            }, {
                -5, 2, 3
            }, {
                1
            }
        }, {
            {
                1, 13, 17
            }, {
                -1, 8, 11
            }, {
                0, 5, 7
            }, {
                3
            }
        }
    };
    private static final byte frontYOffsets[][][] = {
        {
            {
                -11, -8, -11
            }, {
                -7, -6, -7
            }, {
                -5, -4, -5
            }, {
                -4
            }
        }, {
            {
                -8, -8, -8
            }, {
                -5, -5, -5
            }, {
                -3, -3, -3
            }, {
                -2
            }
        }, {
            {
                -13, -11, -12
            }, {
                -9, -8, -9
            }, {
                -7, -6, -7
            }, {
                -5
            }
        }, {
            {
                -7, -9, -11
            }, {
                -6, -7, -8
            }, {
                -5, -5, -6
            }, {
                -3
            }
        }
    };
    private static final byte rearYOffsets[][][] = {
        {
            {
                -11, -8, -11
            }, {
                -7, -6, -7
            }, {
                -5, -4, -5
            }, {
                -4
            }
        }, {
            {
                -8, -8, -8
            }, {
                -5, -5, -5
            }, {
                -3, -3, -3
            }, {
                -2
            }
        }, {
            {
                -11, -11, -11
            }, {
                -9, -8, -9
            }, {
                -7, -6, -7
            }, {
                -5
            }
        }, {
            {
                -10, -9, -8
            }, {
                -8, -7, -6
            }, {
                -6, -5, -5
            }, {
                -3
            }
        }
    };
    static final int cycleSequence[] = {
        1, 1, 3, 1, 4, 1
    };
    int frameOffsets[][];
    int lodIndex;
    int cycleIndex;
    static final int wheelYAdjust[] = {
        0, 0, 0, -2, 2
    };
    static final int wheelYAdjustAlt[] = {
        0, 0, 0, -2, 1
    };
    private int skidSide;
    private int skidTimer = 0;
    boolean flameActive;
    int cooldown;
    private static final int maxSpeeds[] = {
        FixedMath.div(42598400, 65536000), FixedMath.div(42598400, 65536000), FixedMath.div(45875200, 65536000), FixedMath.div(49152000, 65536000), FixedMath.div(52428800, 65536000), FixedMath.div(55705600, 65536000)
    };
    private static final int boostSpeeds[] = {
        FixedMath.div(68812800, 65536000), FixedMath.div(68812800, 65536000), FixedMath.div(72089600, 65536000), FixedMath.div(75366400, 65536000), FixedMath.div(78643200, 65536000), FixedMath.div(81920000, 65536000)
    };
    private int maxSpeed;
    private int boostLimit;
    private static final int brakeRate = FixedMath.div(65536, 655360000);
    private static final int nitroRate = FixedMath.div(65536, 131072000);
    private static final int steerRate = FixedMath.div(65536, 65536000);
    private static final int maxSteer = FixedMath.div(262144, 655360);
    private static final int minSteer = -FixedMath.div(262144, 655360);
    public int hitWidth;
    public int hitLength;
    public int hitHalfWidth;
    int modelIndex;
    private static HillRenderer track;
    int screenX;
    int screenY;
    private int animFrame;
    int angularVelocity;
    int trackSpeed;
    int speed;
    public boolean stunned;
    public int stunTimer;
    private Image frames[];
    private Image shadowImage;
    private Image wheelImage;
    static final int missileWidths[] = {
        3, 5, 7, 10, 10
    };
    static final int missileOffsets[] = {
        0, 6, 15, 29
    };
    private Racer target;
    private int targetTimer;
    public int lockTimer;
    final long stage1Dist;
    final long stage2Dist;
    final long stage3Dist;

    /**
     * model must be 0..3, because carFrames and the frame tables hold four models.
     */
    Racer(HillRenderer hills, int model, int kind)
    {
        skidSide = 0;
        flameStage = 4;
        target = null;
        stage1Dist = 768L << 16;
        stage2Dist = 1152L << 16;
        stage3Dist = 1536L << 16;
        cooldown = GameState.roundTime;
        flameTimer = 0;
        flameActive = false;
        animFrame = 0;
        modelIndex = model;
        // track is static, so every racer uses the renderer passed to the most recent constructor.
        track = hills;
        this.kind = kind;
        // level is spent one per missile. When unlockedLevel is 0 it starts at zero.
        level = GameState.unlockedLevel == 0 ? 0 : GameState.speedLevels[kind];
        // Images live in static arrays, loaded once per model and shared by all racers.
        if(carFrames[model] == null)
        {
            carFrames[model] = new Image[4];
            for(int i = 0; i < carFrames[model].length; i++)
                carFrames[model][i] = ImageLoader.load(imageCoords[(model << 3) + i * 2], imageCoords[(model << 3) + i * 2 + 1], 2);

        }
        if(shadowImages[model] == null)
            shadowImages[model] = ImageLoader.load(shadowCoords[model * 2], shadowCoords[model * 2 + 1], 2);
        shadowImage = shadowImages[model];
        if(skidImage == null)
            skidImage = ImageLoader.load(18065, 280, 2);
        if(flameImage == null)
            flameImage = ImageLoader.load(18345, 430, 2);
        if(brakeImages[0] == null)
        {
            brakeImages[0] = ImageLoader.load(16277, 437, 2);
            brakeImages[1] = ImageLoader.load(16714, 308, 2);
            brakeImages[2] = ImageLoader.load(17022, 219, 2);
            brakeImages[3] = ImageLoader.load(17241, 147, 2);
        }
        if(missileImages[0] == null)
        {
            missileImages[0] = ImageLoader.load(16362, 964, 1);
            missileImages[1] = ImageLoader.load(17326, 1005, 1);
            missileImages[2] = ImageLoader.load(18331, 1031, 1);
            missileImages[3] = ImageLoader.load(19362, 1286, 1);
            // Kinds 3 and 4 share the same missile sheet.
            missileImages[4] = missileImages[3];
        }
        switch(model)
        {
        case 2:
        case 3:
        case 4:
            hitWidth = 5242880;
            hitLength = 3932160;
            break;

        default:
            hitWidth = 7864320;
            hitLength = 5242880;
            break;
        }
        hitHalfWidth = hitWidth / 2;
        frames = carFrames[model];
        frameOffsets = allFrameOffsets[model];
        maxSpeed = maxSpeeds[model];
        boostLimit = boostSpeeds[model];
        // Equals the period used by the % 0x200000000L distance checks, so against other cars it
        // acts like zero.
        worldPos = 0x200000000L;
        lateral = 0;
        speed = 0;
        angularVelocity = 0;
        stunned = false;
        stunTimer = 0;
        screenY = 50;
        screenX = 50;
    }

    /**
     * Sprites are horizontal strips: offs[n] is the x of frame n, and its width is offs[n + 1] -
     * offs[n]. Each piece is drawn by clipping to its frame, intersecting with the viewport, and
     * shifting the strip left. Anchor 20 is TOP | LEFT.
     */
    final void drawCar(Graphics g, int x, int y, int scale)
    {
        if(target != null && targetTimer > 0)
            drawMissile(g, x, y);
        if(scale >= frames.length)
            scale = frames.length - 1;
        int idx;
        int area;
        int height;
        if(scale == 0 && shadowImage != null)
        {
            int offs[] = shadowOffsets[modelIndex];
            int sx = verticalOffsets[modelIndex] + shadowImage.getHeight();
            // The shadow strip has three frames, so animFrame 3 and 4 reuse frame 1.
            idx = animFrame > 2 ? 1 : animFrame;
            area = offs[idx + 1] - offs[idx];
            height = shadowImage.getHeight();
            screenX = x - area / 2;
            screenY = y - sx;
            g.setClip(screenX, screenY, area, height);
            g.clipRect(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
            g.drawImage(shadowImage, screenX - offs[idx], screenY, 20);
        }
        Image carImg = frames[scale];
        int offs[] = frameOffsets[scale];
        idx = offs[animFrame + 1] - offs[animFrame];
        height = carImg.getHeight();
        screenX = x - idx / 2;
        screenY = y - height;
        g.setClip(screenX, screenY, idx, height);
        g.clipRect(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
        g.drawImage(carImg, screenX - offs[animFrame], screenY, 20);
        // skidSide 0/1 draw the left pair beside the car, 2/3 the right pair. Each draw flips
        // between the two frames of a pair.
        if(scale == 0 && skidTimer > 0 && skidSide >= 0)
        {
            area = skidOffsets[skidSide + 1] - skidOffsets[skidSide];
            int skidHeight = skidImage.getHeight();
            int sx = skidSide < 2 ? screenX - area : screenX + idx;
            int sy = (screenY + height) - baseOffsets[modelIndex];
            g.setClip(sx, sy, area, skidHeight);
            g.clipRect(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
            g.drawImage(skidImage, sx - skidOffsets[skidSide], sy, 20);
            if((skidSide & 1) != 0)
                skidSide--;
            else
                skidSide++;
        }
        if(flameActive && flameStage >= 0 && flameStage < 4)
        {
            // slotWidths are the four flame frame widths laid end to end. For example, stage 2
            // starts at 7 + 12 = 19 and is 19 wide.
            int sx = (screenX + (idx >> 1)) - (slotWidths[flameStage] >> 1);
            int sy = (screenY + (height >> 1)) - 9;
            // nextInt() % 8 can be negative, so the jitter spans -7..7 across and -3..3 down.
            sx += random.nextInt() % 8;
            sy += random.nextInt() % 4;
            int xOffset = 0;
            for(int i = 0; i < flameStage; i++)
                xOffset += slotWidths[i];

            g.setClip(sx, sy, slotWidths[flameStage], 19);
            g.drawImage(flameImage, sx - xOffset, sy, 20);
        }
        // wheelIdx follows the same rule as the shadow. At LOD 3 only frame 0 exists.
        if(stunned && scale >= 0 && scale < brakeImages.length)
        {
            wheelImage = brakeImages[scale];
            int wheelIdx = animFrame > 2 ? 1 : animFrame;
            if(scale > 2)
                wheelIdx = 0;
            int wheelOffs[] = brakeOffsets[scale];
            int wheelArea = wheelOffs[wheelIdx + 1] - wheelOffs[wheelIdx];
            int wheelHeight = wheelImage.getHeight();
            // Model 1 draws a single wheel sprite from the front tables. The other models draw
            // front, then rear.
            if(modelIndex != 1)
            {
                for(int i = 0; i < 2; i++)
                {
                    int wy = (screenY + height) + (i != 0 ? rearYOffsets[modelIndex][scale][wheelIdx] : frontYOffsets[modelIndex][scale][wheelIdx]);
                    int wx = (screenX + (idx >> 1)) + (i != 0 ? rearXOffsets[modelIndex][scale][wheelIdx] : frontXOffsets[modelIndex][scale][wheelIdx]);
                    if(scale == 0)
                        wy += wheelYAdjust[animFrame];
                    g.setClip(wx, wy + 0, wheelArea, wheelHeight);
                    g.clipRect(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
                    g.drawImage(wheelImage, wx - wheelOffs[wheelIdx], wy + 0, 20);
                }

            } else
            {
                int wy = (screenY + height) + frontYOffsets[modelIndex][scale][wheelIdx];
                int wx = (screenX + (idx >> 1)) + frontXOffsets[modelIndex][scale][wheelIdx];
                if(wheelIdx != 1)
                    wy--;
                if(scale == 0)
                    wy += wheelYAdjustAlt[animFrame];
                g.setClip(wx, wy, wheelArea, wheelHeight);
                g.clipRect(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
                g.drawImage(wheelImage, wx - wheelOffs[wheelIdx], wy, 20);
            }
        }
        // Restores the viewport clip and leaves screenX/screenY at the car's visual centre, which
        // other racers' missiles aim at.
        g.setClip(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
        screenX = x;
        screenY = y - frames[scale].getHeight() / 2;
    }

    public final void update(int dt)
    {
        // flameStage 0..3 advances one stage per 150 of dt. Stage 4 means idle and clears
        // flameActive, so the flame shows for about 600.
        if(flameStage < 4)
        {
            flameTimer += dt;
            if(flameTimer > 150)
            {
                flameTimer -= 150;
                flameStage++;
            }
        } else
        {
            flameActive = false;
        }
        if(skidTimer > 0)
            skidTimer -= dt;
        // Non-player cars build their own button masks and call integrate once per update. The
        // early returns set which action wins.
        if(this != playerCar)
        {
            // Each roundTime of cooldown adds 3000 to stunTimer and one level, up to the cap for
            // this kind.
            if(stunTimer <= 0)
            {
                cooldown -= dt;
                if(cooldown <= 0)
                {
                    stunTimer += 3000;
                    if(level < GameState.speedLevelCaps[kind])
                        level++;
                    cooldown = GameState.roundTime;
                }
            }
            // More than 0x8000000 behind the player: 513 (0x201) enters stunned.
            if(!stunned && stunTimer > 0 && playerCar.worldPos > worldPos + 0x8000000L)
            {
                integrate(dt, 513, 0, 0);
                return;
            }
            // More than 0x8000000 ahead of the player while stunned: 32770 (0x8002) leaves it.
            if(stunned && playerCar.worldPos + 0x8000000L < worldPos)
            {
                integrate(dt, 32770, 0, 0);
                return;
            }
            // Near the left edge, 8200 (0x2008) steers toward positive lateral. Near the right
            // edge, 2052 (0x804) steers back.
            if(lateral < -9830400)
            {
                integrate(dt, 8200, 0, 0);
                return;
            }
            if(lateral > 9830400)
            {
                integrate(dt, 2052, 0, 0);
                return;
            }
            // Fires at the player only when within 0x8000000 behind it, with the lock expired and
            // no flame running.
            if(lockTimer <= 0 && level > 0 && !flameActive && worldPos < playerCar.worldPos && worldPos + 0x8000000L > playerCar.worldPos)
            {
                level--;
                setTarget(playerCar);
                Sound.play(3);
            }
            integrate(dt, 0, 0, 0);
        }
    }

    /**
     * Called on the car that was hit; kind is the shooter's kind. If cash covers levelSteps[kind],
     * the car pays it and loses 1/8 of its speed. Otherwise cash drops to zero and it loses (kind
     * + 1)/8, e.g. 3/8 for kind 2.
     */
    final void activateFlame(int kind)
    {
        if(cash >= GameState.levelSteps[kind])
        {
            cash -= GameState.levelSteps[kind];
            speed -= speed >> 3;
        } else
        {
            speed -= (speed >> 3) * (kind + 1);
            cash = 0;
        }
        flameActive = true;
        flameStage = 0;
    }

    /**
     * Starts a 1200 missile flight under a 2000 lock. The 800 gap keeps target set when the flight
     * ends.
     */
    public final void setTarget(Racer racer)
    {
        target = racer;
        lockTimer = 2000;
        targetTimer = 1200;
    }

    /**
     * The missile moves in a straight line from this car's centre to the target's last drawn
     * centre over 1200. drawCar leaves that centre in target.screenX/screenY.
     */
    final void drawMissile(Graphics g, int x, int y)
    {
        if(target == null)
            return;
        int x1 = x;
        int y1 = (y - frames[lodIndex].getHeight() / 2) + 0;
        int x2 = target.screenX;
        int y2 = target.screenY;
        int timeToTarget = 1200 - targetTimer;
        // Frame 2 shows for the first 400 of the flight, frame 0 after that.
        int frame = 2;
        if(timeToTarget > 400)
            if(timeToTarget > 800)
                frame = 0;
            else
                frame = 0;
        x = x1 + ((x2 - x1) * timeToTarget) / 1200;
        y = y1 + ((y2 - y1) * timeToTarget) / 1200;
        Image img = missileImages[kind];
        int width = missileWidths[kind];
        int h = width;
        int frameOffset = frame * width;
        int xOffset = 0;
        // Kinds 0..2 use a vertical strip of square frames, each width pixels apart. Kinds 3 and 4
        // take frame rows from missileOffsets and pick one of three columns: 0 when moving mostly
        // right, two widths when moving mostly left, one width otherwise.
        if(kind >= 3)
        {
            width = missileOffsets[frame + 1] - missileOffsets[frame];
            frameOffset = missileOffsets[frame];
            xOffset = missileWidths[kind];
            if(Math.abs(x2 - x1) > Math.abs(y2 - y1))
            {
                if(x2 > x1)
                {
                    xOffset = 0;
                } else
                {
                    xOffset += xOffset;
                }
            }
        }
        g.setClip(x, y, h, width);
        g.clipRect(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
        g.drawImage(img, x - xOffset, y - frameOffset, 20);
        g.setClip(HillRenderer.clipX, HillRenderer.clipY, HillRenderer.clipWidth, HillRenderer.clipHeight);
    }

    public final void integrate(int dt, int leftBtn, int rightBtn, int accelBtn)
    {
        if(lockTimer > 0)
            lockTimer -= dt;
        else
            target = null;
        // setTarget starts lockTimer 800 above targetTimer. So target is still non-null when the
        // flight ends here and the hit lands.
        if(targetTimer > 0)
        {
            targetTimer -= dt;
            if(targetTimer <= 0)
                target.activateFlame(kind);
        }
        // Mask 0x1080 fires a missile. One level is spent even when no car is in range.
        if(lockTimer <= 0 && (rightBtn & 0x1080) != 0 && level > 0)
        {
            level--;
            int ni = -1;
            // The range is in whole units: kind 0 gives 2048, kind 2 gives 2560. The loop keeps
            // the nearest car farther away than 128.
            int maxdist = (16 + (kind << 1)) * 128;
            for(int i = 0; i < GameState.units.length; i++)
            {
                if(this == GameState.units[i])
                    continue;
                int dist = (int)(Math.abs((GameState.units[i].worldPos - worldPos) % 0x200000000L) >> 16);
                if(dist > 128 && dist < maxdist)
                {
                    ni = i;
                    maxdist = dist;
                }
            }

            if(ni >= 0)
            {
                setTarget(GameState.units[ni]);
            }
        }
        boolean brake = false;
        // 0x201 enters stunned only while stunTimer has time left. 0x8002 leaves stunned, or
        // brakes when the car is not stunned.
        if((leftBtn & 0x201) != 0 && stunTimer > 0)
            stunned = true;
        if((leftBtn & 0x8002) != 0)
        {
            if(stunned)
                stunned = false;
            else
                brake = true;
        }
        // While stunned, speed climbs toward boostLimit and stunTimer drains at half of dt.
        if(stunned)
        {
            stunTimer -= dt >> 1;
            if(stunTimer < 0)
            {
                stunTimer = 0;
                stunned = false;
            }
            if(speed < boostLimit)
            {
                speed += nitroRate * dt;
                if(speed > boostLimit)
                    speed = boostLimit;
            }
        } else
        if(brake)
        {
            speed -= brakeRate * dt;
            if(speed < 0)
                speed = 0;
        } else
        if(speed > maxSpeed)
        {
            // Above maxSpeed (after stunned ends), speed eases down at half the brake rate rather
            // than dropping at once.
            speed -= brakeRate * dt >> 1;
            if(speed < maxSpeed)
                speed = maxSpeed;
        } else
        if(speed < maxSpeed)
        {
            speed += brakeRate * dt;
            if(speed > maxSpeed)
                speed = maxSpeed;
        }
        if(speed < 0)
            speed = 0;
        worldPos += speed * dt;
        // Steering and lateral drift apply only while the car is moving.
        if(speed > 0)
        {
            if((leftBtn & 0x804) != 0)
            {
                angularVelocity -= steerRate * dt;
                if(angularVelocity < minSteer)
                    angularVelocity = minSteer;
            } else
            if((leftBtn & 0x2008) != 0)
            {
                angularVelocity += steerRate * dt;
                if(angularVelocity > maxSteer)
                    angularVelocity = maxSteer;
            } else
            if(angularVelocity > 0)
            {
                angularVelocity -= steerRate * dt >> 1;
                if(angularVelocity < 0)
                    angularVelocity = 0;
            } else
            if(angularVelocity < 0)
            {
                angularVelocity += steerRate * dt >> 1;
                if(angularVelocity > 0)
                    angularVelocity = 0;
            }
            // Lateral speed is speed times steering, minus four times speed times the track value
            // at worldPos. So cars drift on that value unless steered against it.
            trackSpeed = angularVelocity == 0 ? 0 : FixedMath.mul(speed, angularVelocity);
            int fwd = track.heightAt(worldPos);
            trackSpeed -= 4 * FixedMath.mul(speed, fwd);
            lateral += trackSpeed * dt;
            bounceOffEdges();
        }
    }

    /**
     * The edges sit inside ±19660800 by half the car width plus 655360. A car past an edge is
     * mirrored back inside and its lateral speed is reversed.
     */
    final void bounceOffEdges()
    {
        int leftEdge = -19660800 + hitHalfWidth + 655360;
        int rightEdge = 19660800 - hitHalfWidth - 655360;
        if(lateral <= leftEdge)
        {
            lateral = leftEdge - (lateral - leftEdge);
            trackSpeed = -trackSpeed;
            // Steering is halved and reversed only when it points into the wall.
            if(angularVelocity < 0)
                angularVelocity = -angularVelocity / 2;
            if(speed > maxSpeed / 4)
                speed -= speed >> 4;
            // Keeps a skid flicker already running on this side rather than restarting it.
            if(skidSide < 0 || skidSide >= 2)
                skidSide = 0;
        } else
        if(lateral >= rightEdge)
        {
            lateral = rightEdge - (lateral - rightEdge);
            trackSpeed = -trackSpeed;
            if(angularVelocity > 0)
                angularVelocity = -angularVelocity / 2;
            if(speed > maxSpeed / 4)
                speed -= speed >> 4;
            if(skidSide < 2)
                skidSide = 2;
        } else
        {
            return;
        }
        skidTimer = 500;
        // A stopped car gets a tenth of maxSpeed so it cannot stay pinned against the wall.
        if(speed <= 0)
            speed = maxSpeed / 10;
    }

    /**
     * animFrame 0 and 2 are the turned poses, used past half of full steer; 1 is straight. Frames
     * 3 and 4 come only from cycleSequence at LOD 0, the only strip with five frames. The farthest
     * LOD has a single frame.
     */
    private void updateAnimation()
    {
        if(lodIndex >= frames.length - 1)
        {
            animFrame = 0;
            return;
        }
        int turnRate = angularVelocity;
        if(turnRate < minSteer / 2)
            animFrame = 2;
        else
        if(turnRate > maxSteer / 2)
            animFrame = 0;
        else
            animFrame = 1;
        if(!demoMode && lodIndex == 0 && animFrame == 1)
        {
            if(++cycleIndex >= cycleSequence.length)
                cycleIndex = 0;
            animFrame = cycleSequence[cycleIndex];
        }
    }

    protected final void paint(Graphics g)
    {
        int depth;
        // Only depths in (0, 0x10000000] are drawn. LOD switches at 768, 1152 and 1536 whole
        // units.
        if((depth = this.depth) > 0 && depth <= 0x10000000)
        {
            if(depth <= stage1Dist)
            {
                lodIndex = 0;
            } else
            if(depth <= stage2Dist)
            {
                lodIndex = 1;
            } else
            if(depth <= stage3Dist)
            {
                lodIndex = 2;
            } else
            {
                lodIndex = 3;
            }
            updateAnimation();
            // Projection depth is capped at 0x8000000, while the LOD still follows the real depth.
            if(depth > 0x8000000)
                depth = 0x8000000;
            int x, y;
            // Other cars are offset by the track's curve at their depth. The player car is
            // projected without it.
            if(this != playerCar)
            {
                x = HillRenderer.screenX(lateral + track.xAt(depth >> 16), depth);
                y = HillRenderer.screenY(6553600 + track.yAt(depth >> 16), depth);
            } else
            {
                x = HillRenderer.screenX(lateral, depth);
                y = HillRenderer.screenY(6553600, depth);
            }
            drawCar(g, x, y, lodIndex);
        }
    }

    public final void nudge(int lat, int lon)
    {
        lateral += lat;
        worldPos += lon;
    }

    /**
     * Tests the two cars as circles. On contact it rewinds both to the moment they touched,
     * exchanges or splits their velocities, then replays the rewound time. Returns true only when
     * that response was applied.
     */
    final boolean collide(Racer car, int dt)
    {
        // The contact radius adds each car's mean half-extent, (width + length) / 4. For example,
        // two cars of 7864320 by 5242880 give 3276800 each, 6553600 in total.
        int rr = ((hitWidth + hitLength) >> 2) + ((car.hitWidth + car.hitLength) >> 2);
        int la = Math.abs(lateral - car.lateral);
        // The along-track gap is taken modulo the same period that worldPos wraps at.
        int lon = (int)Math.min(Math.abs((worldPos - car.worldPos) % 0x200000000L), Integer.MAX_VALUE);
        // A cheap box check rejects most pairs before any multiplication.
        if(la > rr || lon > rr)
            return false;
        int rr2fp = FixedMath.mul(rr, rr);
        int d2fp = FixedMath.mul(la, la) + FixedMath.mul(lon, lon) - rr2fp;
        if(d2fp > 0)
            return false;
        int vlat = trackSpeed;
        int vlon = speed;
        int tvlat = car.trackSpeed;
        int tvlon = car.speed;
        vlat = -(vlat - tvlat);
        vlon = -(vlon - tvlon);
        int Av = FixedMath.mul(vlat, vlat);
        int Bv = FixedMath.mul(vlon, vlon);
        int rv = 0;
        int A = Av + Bv;
        // With zero relative velocity the contact time cannot be solved, so the overlap is left as
        // it is.
        if(A == 0)
        {
            System.out.println(" ERROR PLACE CAR");
            return false;
        }
        // solve for how long ago the cars first touched, then rewind both to that moment
        int la2lp = FixedMath.mul(la, la) >> 16;
        int lon2lp = FixedMath.mul(lon, lon) >> 16;
        int rr2lp2 = FixedMath.mul(rr, rr) >> 16;
        // The cross terms take the other car's signed offset from this one.
        int vlat_la = FixedMath.mul(car.lateral - lateral, vlat);
        int vlon_lon = FixedMath.mul((int)((car.worldPos - worldPos) % 0x200000000L), vlon);
        int B = -vlat_la - vlon_lon;
        B -= FixedMath.sqrt((FixedMath.mul(vlat_la, vlon_lon) << 1) + Bv * rr2lp2 + Av * rr2lp2 - Bv * la2lp - Av * lon2lp);
        B = FixedMath.div(B, A);
        // rv is the rewind time in dt units. Values outside 0..dt come from rounding, or from an
        // overlap that began before this frame.
        rv = -(B >> 16);
        if(rv < 0)
        {
            System.out.println(" REPLASE tCollision < 0 :" + rv);
            rv = 0;
        } else
        if(rv > dt)
        {
            System.out.println(" REPLASE tCollision > time : " + dt + " < " + rv);

            // When the contact is older than this frame, only a third of dt is rewound.
            rv = dt / 3;
        }
        lateral -= trackSpeed * rv;
        worldPos -= speed * rv;
        car.lateral -= car.trackSpeed * rv;
        car.worldPos -= car.speed * rv;
        la = Math.abs(lateral - car.lateral);
        lon = Math.abs((int)((worldPos - car.worldPos) % 0x200000000L));
        // If the side gap is under one whole unit, this counts as an along-track hit and the
        // forward speeds are swapped.
        if((la >> 16) == 0)
        {
            int tmp = car.speed;
            car.speed = speed;
            speed = tmp;

            System.out.println("A");
        } else
        if((lon >> 16) == 0)
        {
            int tmp = car.trackSpeed;
            car.trackSpeed = trackSpeed;
            trackSpeed = tmp;

            System.out.println("B");
        } else
        {
            // z and q are the contact direction scaled by rr. The relative velocity projected onto
            // that direction is added to this car and taken from the other, so the pair's summed
            // speed is unchanged.
            int z = FixedMath.div((int)((car.worldPos - worldPos) % 0x200000000L), rr);
            int q = FixedMath.div(car.lateral - lateral, rr);
            int z2 = FixedMath.mul(z, z);
            int q2 = FixedMath.mul(q, q);
            int zq = FixedMath.mul(z, q);
            int vlatN = FixedMath.mul(vlat, q2) + FixedMath.mul(vlon, zq);
            int vlonN = FixedMath.mul(vlon, z2) + FixedMath.mul(vlat, zq);
            trackSpeed += vlatN;
            speed += vlonN;
            car.trackSpeed -= vlatN;
            car.speed -= vlonN;

        }
        // The car behind always loses half its forward speed.
        if(worldPos < car.worldPos)
            speed -= speed >> 1;
        else
            car.speed -= car.speed >> 1;
        // Replays the rewound time with the new velocities, so both cars end at the time they had
        // on entry.
        int rv2 = rv;
        if(rv2 > 0)
        {
            lateral += trackSpeed * rv2;
            worldPos += speed * rv2;
            car.lateral += car.trackSpeed * rv2;
            car.worldPos += car.speed * rv2;
        }
        bounceOffEdges();
        car.bounceOffEdges();
        // An exchange can push a car past its own limits, so both are capped at the fastest boost
        // speed of any model.
        int _bSpeed = boostSpeeds[boostSpeeds.length - 1];
        if(speed > _bSpeed)
            speed = _bSpeed;
        if(car.speed > _bSpeed)
            car.speed = _bSpeed;
        if(Racer.playerCar == car || Racer.playerCar == this)
            Sound.play(3);
        return true;
    }
}
