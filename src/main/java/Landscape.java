import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Landscape
{



    private static byte[] curveSlopes = new byte[1024];
    private static byte[] climbSlopes = new byte[1024];
    private static byte[] segmentFlags = new byte[1024];
    private static int[] segmentIndex = new int[16];
    private static int[] worldX = new int[16];
    private static int[] worldY = new int[16];
    private static int[] depth = new int[16];
    private static int[] midX = new int[16];
    private static int[] screenY = new int[16];
    private static int[] leftEdgeX = new int[16];
    private static int[] rightEdgeX = new int[16];
    private static int[] slope = new int[16];
    private static int originX;
    private static int originY;

    private static int phase;
    private static int viewOffset;
    private static int viewOffsetY;
    private static int pitch;
    private static Image hillImage;
    private static Image groundImage;
    public static Image repairImages[] = {
        null, null, null
    };
    public static Image coinImages[] = {
        null, null, null
    };
    public static Image healthImages[] = {
        null, null, null
    };
    public static Image nitroImages[] = {
        null, null, null
    };
    public static Image speedUpImages[] = {
        null, null, null
    };
    public static Image bigFuelImages[] = {
        null, null, null
    };
    public static Image slowImages[] = {
        null, null, null
    };
    static final byte spawnCounts[] =
    {
        0, 20, 15, 0, 0, 0, 0, 0, 18, 15,
        5, 0, 10, 0, 0, 15, 15, 4, 0, 10,
        0, 5, 15, 15, 3, 0, 10, 5, 4, 15,
        15, 2, 1, 10, 6, 3, 12, 14, 2, 2,
        9, 7, 2, 12, 13, 2, 2, 8, 8, 2,
        12, 12, 2, 2, 7, 9, 3, 10, 10, 2,
        1, 6, 10, 5, 10, 10, 2, 2, 5, 11
    };
    private static int darkColor = 2565669;
    private static int lightColor = 591621;
    private static int shadowColor = 0xff000000;
    private static int frontColors[] =
    {
        -5594966, -5723992, -5987164, -6118750, -6250336, -7303024, -8355712, -9408400, -10461088, -11513776,
        -12566464, -13619152, -14671840, -15724528, -16777216, -16777216
    };
    private static int backColors[] =
    {
        -1381654, -3620664, -4934476, -5066062, -6250336, -7303024, -8355712, -9408400, -10461088, -11513776,
        -12566464, -13619152, -14671840, -15724528, -16777216, -16777216
    };
    static String trackName;

    static int accentColor;
    static int shadeColor;
    static final int accentColors[] =
    {
        -16776961, -16711936, -65536, -256, -16711681, -20992
    };
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    boolean ready;
    Car racers[];
    private static int endWorldY = 7864320;
    private static int endDepth = 150994944;
    int scrollPos;
    static boolean nightMode;

    Landscape(int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY, int phase)
    {
        ready = false;
        accentColor = accentColors[MissionScreen.roundNumber % accentColors.length];
        // nextInt() % 10 lies in -9..9, so the index is 52..61.
        trackName = StringTable.strings[52 + Math.abs(Car.random.nextInt() % 10)];
        shadeColor = accentColor & 0xafffffff;
        byte curveTable[][] =
        {
            {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }, {
                0, -1, -2, -1, 0, 0, 1, 2, 1, 0
            }
        };
        byte climbTable[][] =
        {
            {
                0, -1, 0, -1, 0, 0, 1, 0, 1, 0
            }, {
                0, -1, 0, -1, 0, 0, 1, 0, 1, 0
            }, {
                0, -1, 0, -1, 0, 0, 1, 0, 1, 0
            }, {
                0, -1, 0, -1, 0, 0, 1, 0, 1, 0
            }, {
                0, -1, 0, -1, 0, 0, 1, 0, 1, 0
            }
        };
        // curveTable has 10 rows, climbTable has 5 (indexed by round / 2) and spawnCounts holds 7
        // counts per round (70 entries), so roundNumber must be 0..9.
        byte curves[] = curveTable[MissionScreen.roundNumber];
        byte climbs[] = climbTable[MissionScreen.roundNumber / 2];
        int i = 0;
        int j = 0;
        for(int k = 0; k < curveSlopes.length; k++)
        {
            curveSlopes[k] = curves[i];
            climbSlopes[k] = climbs[j];
            // k % 20 is true at k = 0, so segment 0 takes curves[0] and each later value covers 20
            // segments (1–20, 21–40, and so on). climbSlopes steps every 10.
            if(k % 20 == 0)
            {
                i++;
                if(i >= curves.length)
                    i = 0;
            }
            if(k % 10 == 0)
            {
                j++;
                if(j >= climbs.length)
                    j = 0;
            }
        }

        for(int l = 0; l < segmentFlags.length; l++)
            segmentFlags[l] = 0;

        for(byte type = 0; type < 7; type++)
        {
            byte count = spawnCounts[MissionScreen.roundNumber * 7 + type];
            for(int n = 0; n < count; n++)
            {
                // The first pick is taken modulo 1004 and every later probe modulo 1024, so
                // probing can wrap over the whole track. The loop ends only because each round
                // places far fewer than 1024 items; round 0 places 35.
                int pick = 16 + Math.abs(Car.random.nextInt());
                int slot;
                // on a taken segment, probe the following ones
                for(int limit = 1004; segmentFlags[slot = pick % limit] != 0; limit = 1024)
                    pick = slot + 1;

                // The low nibble is the item type 1..7 (type + 1), matching the cases in
                // paintTrack and collectItem. The lane bit comes from slot % 3.
                segmentFlags[slot] = (byte)(type + 1);
                switch(slot % 3)
                {
                case 0:
                default:
                    segmentFlags[slot] |= 0x40;
                    break;

                case 1:
                    segmentFlags[slot] |= 0x10;
                    break;

                case 2:
                    segmentFlags[slot] |= 0x20;
                    break;
                }
            }

        }

        // The hill and ground images reload only when missing or when day or night changes; rounds
        // 5 and up use the night set.
        if(hillImage == null || (MissionScreen.roundNumber >= 5) != nightMode)
        {
            hillImage = null;
            int k;
            int l;
            if(MissionScreen.roundNumber >= 5)
            {
                nightMode = true;
                hillImage = GameScreen.loadImage(8127, 5039, 1);
                k = 13878;
                l = 513;
            } else
            {
                nightMode = false;
                hillImage = GameScreen.loadImage(0, 8127, 1);
                k = 13166;
                l = 712;
            }
            groundImage = GameScreen.loadImage(k, l, 1);
            scrollPos = 0;
        }
        if(speedUpImages[1] == null)
            speedUpImages[1] = GameScreen.loadImage(19539, 155, 2);
        if(speedUpImages[0] == null)
            speedUpImages[0] = GameScreen.loadImage(19694, 166, 2);
        if(repairImages[1] == null)
            repairImages[1] = GameScreen.loadImage(19860, 149, 2);
        if(repairImages[0] == null)
            repairImages[0] = GameScreen.loadImage(20009, 178, 2);
        if(coinImages[1] == null)
            coinImages[1] = GameScreen.loadImage(20187, 231, 2);
        if(coinImages[0] == null)
            coinImages[0] = GameScreen.loadImage(20418, 280, 2);
        if(nitroImages[1] == null)
            nitroImages[1] = GameScreen.loadImage(20698, 201, 2);
        if(nitroImages[0] == null)
            nitroImages[0] = GameScreen.loadImage(20899, 349, 2);
        if(bigFuelImages[1] == null)
            bigFuelImages[1] = GameScreen.loadImage(21248, 134, 2);
        if(bigFuelImages[0] == null)
            bigFuelImages[0] = GameScreen.loadImage(21382, 146, 2);
        if(healthImages[1] == null)
            healthImages[1] = GameScreen.loadImage(21528, 143, 2);
        if(healthImages[0] == null)
            healthImages[0] = GameScreen.loadImage(21671, 152, 2);
        if(slowImages[1] == null)
            slowImages[1] = GameScreen.loadImage(21823, 156, 2);
        if(slowImages[0] == null)
            slowImages[0] = GameScreen.loadImage(21979, 165, 2);
        setViewport(clipX, clipY, clipWidth, clipHeight);
        setOrigin(originX, originY, phase);
        viewOffsetY = -3932160;
    }

    static void loadImageSet()
    {

        if(speedUpImages[2] == null)
            speedUpImages[2] = GameScreen.loadImage(30614, 137, 0);
        if(repairImages[2] == null)
            repairImages[2] = GameScreen.loadImage(30751, 137, 0);
        if(coinImages[2] == null)
            coinImages[2] = GameScreen.loadImage(30888, 190, 0);
        if(nitroImages[2] == null)
            nitroImages[2] = GameScreen.loadImage(31078, 161, 0);
        if(bigFuelImages[2] == null)
            bigFuelImages[2] = GameScreen.loadImage(31239, 124, 0);
        if(healthImages[2] == null)
            healthImages[2] = GameScreen.loadImage(31363, 132, 0);
        if(slowImages[2] == null)
            slowImages[2] = GameScreen.loadImage(31495, 138, 0);
    }

    private void setOrigin(int i, int j, int k)
    {
        originX = i;
        originY = j;
        // phase is kept in 16.16; screenXFor and screenYFor scale by phase + pitch.
        phase = k << 16;
    }

    private void setViewport(int i, int j, int k, int l)
    {
        clipX = i;
        clipY = j;
        clipWidth = k;
        clipHeight = l;
    }

    static int screenXFor(int i, int j)
    {
        // The world offset is divided by depth, scaled, and shifted by 16 back to whole pixels.
        int k = FixedMath.div(i - viewOffset, j);
        return originX + (FixedMath.mul(k, phase + pitch) >> 16);
    }

    static int screenYFor(int i, int j)
    {
        int k = FixedMath.div(i - viewOffsetY, j);
        return originY + (FixedMath.mul(k, phase + pitch) >> 16);
    }

    static int sampleSlope(long l)
    {
        // A segment is 128 units long, and the index wraps at 1024.
        int i = (int)(l >> 16) / 128;
        return curveSlopes[i % 1024] * FixedMath.DEGREE;
    }

    private boolean collideRacers(int i)
    {
        boolean flag = false;
        // Each unordered pair is tested once; update ignores the result.
        for(int j = 0; j < racers.length - 1; j++)
        {
            for(int k = j + 1; k < racers.length; k++)
                if(racers[j].collide(racers[k], i))
                    flag = true;

        }

        return flag;
    }

    public final void update(int delta, int keysHeld, int keysPressed, int keysReleased)
    {
        // The cars move, take items and collide first; the view is then built from the player's
        // resulting trackPos, so the frame shows this update's state.
        Car.playerCar.step(delta, keysHeld, keysPressed);
        for(int i = 0; i < racers.length; i++)
            racers[i].update(delta);

        for(int i = 0; i < racers.length; i++)
            collectItem(racers[i]);

        collideRacers(delta);
        // The camera shifts by half the player's lateral position.
        viewOffset = Car.playerCar.lateralPos >> 1;
        // base is 512 units (33554432 = 512 << 16, four segments) behind the player's trackPos,
        // and all depths below are measured from it.
        long base = Car.playerCar.trackPos - 33554432L;
        long viewPos = base + phase + pitch;
        int nextSegment = (int)((viewPos >> 16) / 128L + 1L);
        // toBoundary is the 16.16 distance from the view plane to the next segment boundary, in
        // 1..128 units and never 0. For example, viewPos >> 16 = 300 gives nextSegment = 3, a
        // boundary at 384 and toBoundary = 84 << 16. Exactly 256 gives nextSegment = 3 and
        // toBoundary = 128 << 16.
        int toBoundary = (int)(((long)(nextSegment * 128) << 16) - viewPos);
        int nearDepth;
        // The segment index wraps at 1024. heading and climb accumulate slope values segment by
        // segment, so sin(heading * DEGREE) follows the road's heading and curves build up.
        int segment = segmentIndex[0] = nextSegment % 1024;
        int heading = curveSlopes[segment];
        int climb = climbSlopes[segment];
        depth[0] = (int)((viewPos - base) + toBoundary);
        worldX[0] = FixedMath.mul(toBoundary, FixedMath.sin(heading * FixedMath.DEGREE));
        worldY[0] = FixedMath.mul(toBoundary, FixedMath.sin(climb * FixedMath.HALF_DEGREE));
        nearDepth = depth[0];
        screenY[0] = screenYFor(worldY[0] + 7864320, nearDepth);
        midX[0] = screenXFor(worldX[0], nearDepth);
        // Only the left edge is projected; the right edge is mirrored around midX.
        leftEdgeX[0] = screenXFor(worldX[0] - 19660800, nearDepth);
        rightEdgeX[0] = (midX[0] + midX[0]) - leftEdgeX[0];
        // slope is screen pixels per world unit in 16.16, taken from the half-width of 300 units
        // (19660800 = 300 << 16). A 60 px half-width gives 13107 (0.2), so a 50-unit wall is 10 px
        // tall.
        slope[0] = FixedMath.div(midX[0] - leftEdgeX[0] << 16, 19660800);
        for(int row = 1; row < 16; row++)
        {
            segment = segmentIndex[row] = (segment + 1) % 1024;
            heading += curveSlopes[segment];
            climb += climbSlopes[segment];
            worldX[row] = worldX[row - 1] + FixedMath.mul(0x800000, FixedMath.sin(heading * FixedMath.DEGREE));
            worldY[row] = worldY[row - 1] + FixedMath.mul(0x800000, FixedMath.sin(climb * FixedMath.HALF_DEGREE));
            depth[row] = depth[row - 1] + 0x800000;
            int rowDepth = depth[row];
            screenY[row] = screenYFor(worldY[row] + 7864320, rowDepth);
            midX[row] = screenXFor(worldX[row], rowDepth);
            leftEdgeX[row] = screenXFor(worldX[row] - 19660800, rowDepth);
            rightEdgeX[row] = (midX[row] + midX[row]) - leftEdgeX[row];
            slope[row] = FixedMath.div(midX[row] - leftEdgeX[row] << 16, 19660800);
        }

        int farSegment = (segment + 1) % 1024;
        heading += curveSlopes[farSegment];
        climb += climbSlopes[farSegment];
        // lastStep tops up the last segment so that toBoundary cancels: endDepth is always phase +
        // pitch + 2048 units (16 whole segments of 128), whatever the car's position. This keeps
        // the horizon and hill line from jittering as the car crosses segment boundaries.
        int lastStep = 0x800000 - toBoundary;
        endWorldY = worldY[15] + FixedMath.mul(lastStep, FixedMath.sin(climb * FixedMath.HALF_DEGREE));
        endDepth = depth[15] + lastStep;
        // The hills scroll by speed times the heading accumulated at the far end, times delta.
        scrollPos -= (Car.playerCar.speed * heading * delta) >> 10;
        ready = true;
        // paint draws nothing until ready is set here.
        SceneObject.sortByKey();
    }

    static int worldXAt(int i)
    {
        int j;
        // Java division truncates toward zero, so -127..-1 give j = 0 with a negative remainder
        // and extrapolate before worldX[0]; only i <= -128 clamps. For i = 200: j = 1 and the
        // fraction is 72/128.
        if((j = i / 128) < 0)
            return worldX[0];
        if(j >= 15)
            return worldX[15];
        int k = FixedMath.div((i % 128) << 16, 0x800000);
        return worldX[j] + FixedMath.mul(worldX[j + 1] - worldX[j], k);
    }

    static int worldYAt(int i)
    {
        int j;
        if((j = i / 128) < 0)
            return worldY[0];
        if(j >= 15)
            return worldY[15];
        int k = FixedMath.div((i % 128) << 16, 0x800000);
        return worldY[j] + FixedMath.mul(worldY[j + 1] - worldY[j], k);
    }

    public final void paint(Graphics graphics)
    {
        if(!ready)
            return;
        else
        {
            paintHills(graphics);
            paintTrack(graphics);
            return;
        }
    }

    private void paintHills(Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int i = screenYFor(endWorldY + 7864320, endDepth);
        int j;
        if((j = i - clipY - hillImage.getHeight()) > 0)
        {
            int k;
            if(nightMode)
                k = 1509127;
            else
                k = 4162;
            graphics.setColor(k);
            graphics.fillRect(clipX, clipY, clipWidth, j);
        }
        int l;
        int i1 = scrollPos >> 16;
        // These loops bring the tile start into [-width, 0] for any scrollPos, so the tiles always
        // cover 0..240. The hills sit on horizon y i.
        for(l = i1; l > 0; l -= hillImage.getWidth());
        for(; l < -hillImage.getWidth(); l += hillImage.getWidth());
        for(; l < 240; l += hillImage.getWidth())
            graphics.drawImage(hillImage, l, i, Graphics.BOTTOM | Graphics.LEFT);

        int j1;
        if(nightMode)
            j1 = lightColor;
        else
            j1 = darkColor;
        graphics.setColor(j1);
        graphics.fillRect(clipX, i, clipWidth, screenY[15] - i);
        // The ground strip hangs below the farthest road edge.
        for(int k1 = 0; k1 < 240; k1 += groundImage.getWidth())
            graphics.drawImage(groundImage, k1, screenY[15], Graphics.TOP | Graphics.LEFT);

        // Drawing far to near lets nearer bands overwrite farther ones. Odd segments draw a centre
        // line, giving dashes, and track segment 0 gets a filled band.
        for(int l1 = 14; l1 >= 0; l1--)
        {
            int ai[] =
            {
                leftEdgeX[l1 + 1], rightEdgeX[l1 + 1], rightEdgeX[l1], leftEdgeX[l1]
            };
            int ai1[] =
            {
                screenY[l1 + 1], screenY[l1 + 1], screenY[l1], screenY[l1]
            };
            int i2;
            if((i2 = leftEdgeX[l1 + 1] >= leftEdgeX[l1] ? leftEdgeX[l1] : leftEdgeX[l1 + 1]) > clipX)
            {
                graphics.setColor(shadowColor);
                graphics.fillRect(clipX, screenY[l1 + 1], i2 - clipX, screenY[l1] - screenY[l1 + 1]);
            }
            if((i2 = rightEdgeX[l1 + 1] > rightEdgeX[l1] ? rightEdgeX[l1 + 1] : rightEdgeX[l1]) < clipX + clipWidth)
            {
                graphics.setColor(shadowColor);
                graphics.fillRect(i2, screenY[l1 + 1], clipWidth - (i2 - clipX), screenY[l1] - screenY[l1 + 1]);
            }
            if(segmentIndex[l1] % 2 != 0)
            {
                graphics.setColor(frontColors[l1]);
                graphics.drawLine(midX[l1 + 1], screenY[l1 + 1], midX[l1], screenY[l1]);
            }
            if(segmentIndex[l1] == 0)
            {
                graphics.setColor(frontColors[l1]);
                graphics.fillRect(leftEdgeX[l1], screenY[l1 + 1], rightEdgeX[l1] - leftEdgeX[l1], screenY[l1] - screenY[l1 + 1]);
            }
        }

    }

    private static void paintTrack(Graphics graphics)
    {
        int i = screenY[15] - ((slope[15] * 50) >> 16);
        int j = screenY[15] - ((slope[15] * 260) >> 16);
        SceneObject.render(graphics, depth[15]);
        // In a shaded stretch, the first l of every k segments is shaded: round % 3 = 0 gives 5 of
        // 100, 1 gives 4 of 90 and 2 gives 3 of 80.
        int k = 100 - (MissionScreen.roundNumber % 3) * 10;
        int l = 5 - MissionScreen.roundNumber % 3;
        // Segments are drawn far to near. i and j carry the wall top and post top of the farther
        // segment, seeded from segment 15.
        for(int i1 = 14; i1 >= 0; i1--)
        {
            int i3 = i1 < 10 && segmentIndex[i1] % 4 == 0 ? backColors[i1] & 0xffff0000 : frontColors[i1];
            int k3 = screenY[i1] - ((slope[i1] * 50) >> 16);
            int ai[] =
            {
                screenY[i1], k3, i, screenY[i1 + 1]
            };
            int j1 = (slope[i1] * 20) >> 16;
            int k1 = (slope[i1] * 260) >> 16;
            int l1 = screenY[i1] - k1;
            int i2 = (slope[i1] * 100) >> 16;
            int ai3[] =
            {
                k3, l1 + (j1 << 1), j + (j1 << 1), i
            };
            // j2: shaded wall stretch, l2: sign gantry, k2: side post
            int j2 = segmentIndex[i1] % k < l ? 1 : 0;
            int l2 = segmentIndex[i1] % 20 == 0 && j2 == 0 ? 1 : 0;
            // A post stands on every 4th segment and throughout a shaded stretch, never on a
            // gantry; a gantry never stands in a shaded stretch.
            int k2 = segmentIndex[i1] % 4 != 0 && j2 == 0 || l2 != 0 ? 0 : 1;
            // A side is skipped only when both ends of its edge are off-screen.
            if(leftEdgeX[i1] >= 0 || leftEdgeX[i1 + 1] >= 0)
            {
                if(k2 != 0)
                {
                    graphics.setColor(frontColors[i1]);
                    graphics.fillRect(leftEdgeX[i1] - j1, l1, j1, k1);
                    graphics.fillRect(leftEdgeX[i1], l1, i2, j1 >> 2);
                    graphics.setColor(-197452);
                    graphics.fillRect(leftEdgeX[i1] + (i2 >> 1), l1 + (j1 >> 2), i2 >> 1, j1 >> 2);
                } else
                if(l2 != 0)
                {
                    graphics.setColor(frontColors[i1]);
                    graphics.fillRect(leftEdgeX[i1] - j1, l1 - (j1 << 2), j1, k1 + (j1 << 2));
                    graphics.setColor(backColors[i1]);
                    graphics.fillRect(leftEdgeX[i1], l1 - (j1 << 2), i2, j1 >> 2);
                }
                int ai2[] =
                {
                    leftEdgeX[i1], leftEdgeX[i1], leftEdgeX[i1 + 1], leftEdgeX[i1 + 1]
                };
                graphics.setColor(i3);
                // The wall quad (near bottom, near top, far top, far bottom) is drawn as two
                // triangles because fillTriangle is the only filled polygon call in MIDP Graphics.
                graphics.fillTriangle(ai2[0], ai[0], ai2[1], ai[1], ai2[2], ai[2]);
                graphics.fillTriangle(ai2[0], ai[0], ai2[2], ai[2], ai2[3], ai[3]);
                if(j2 != 0)
                {
                    graphics.setColor(shadeColor);
                    graphics.fillTriangle(ai2[0], ai3[0], ai2[1], ai3[1], ai2[2], ai3[2]);
                    graphics.fillTriangle(ai2[0], ai3[0], ai2[2], ai3[2], ai2[3], ai3[3]);
                }
                graphics.setColor(backColors[i1]);
                graphics.drawLine(leftEdgeX[i1], k3, leftEdgeX[i1 + 1], i);
            }
            if(rightEdgeX[i1] <= clipWidth || rightEdgeX[i1 + 1] <= clipWidth)
            {
                if(k2 != 0)
                {
                    graphics.setColor(frontColors[i1]);
                    graphics.fillRect(rightEdgeX[i1], l1, j1, k1);
                    graphics.fillRect(rightEdgeX[i1] - i2, l1, i2, j1 >> 2);
                    graphics.setColor(-197452);
                    graphics.fillRect(rightEdgeX[i1] - i2, l1 + (j1 >> 2), i2 >> 1, j1 >> 2);
                } else if(l2 != 0)
                {
                    graphics.setColor(frontColors[i1]);
                    graphics.fillRect(rightEdgeX[i1], l1 - (j1 << 2), j1, k1 + (j1 << 2));
                    graphics.setColor(backColors[i1]);
                    graphics.fillRect(rightEdgeX[i1] - i2, l1 - (j1 << 2), i2, j1 >> 2);
                }
                int ai2[] =
                {
                    rightEdgeX[i1], rightEdgeX[i1], rightEdgeX[i1 + 1], rightEdgeX[i1 + 1]
                };
                graphics.setColor(i3);
                graphics.fillTriangle(ai2[0], ai[0], ai2[1], ai[1], ai2[2], ai[2]);
                graphics.fillTriangle(ai2[0], ai[0], ai2[2], ai[2], ai2[3], ai[3]);
                if(j2 != 0)
                {
                    graphics.setColor(shadeColor);
                    graphics.fillTriangle(ai2[0], ai3[0], ai2[1], ai3[1], ai2[2], ai3[2]);
                    graphics.fillTriangle(ai2[0], ai3[0], ai2[2], ai3[2], ai2[3], ai3[3]);
                }
                graphics.setColor(backColors[i1]);
                graphics.drawLine(rightEdgeX[i1], k3, rightEdgeX[i1 + 1], i);
            }
            int j3;
            if((j3 = segmentFlags[segmentIndex[i1]]) != 0)
            {
                int l3 = midX[i1];
                // + binds tighter than >>, so this is the average of midX and the edge, the lane
                // centre. The same holds for the gantry text x and the depth passed to drawDownTo.
                if((j3 & 0x10) != 0)
                    l3 = midX[i1] + leftEdgeX[i1] >> 1;
                else
                if((j3 & 0x20) != 0)
                    l3 = midX[i1] + rightEdgeX[i1] >> 1;
                Image image = null;
                switch(j3 & 0xf)
                {
                case 1:
                    // i1 / 5 picks image 0 for segments 0–4, 1 for 5–9 and 2 for 10–14. Index 2
                    // loads only in loadImageSet; until then far items are skipped by the null
                    // check.
                    image = speedUpImages[i1 / 5];
                    break;

                case 2:
                    image = repairImages[i1 / 5];
                    break;

                case 3:
                    image = coinImages[i1 / 5];
                    break;

                case 4:
                    image = nitroImages[i1 / 5];
                    break;

                case 5:
                    image = bigFuelImages[i1 / 5];
                    break;

                case 6:
                    image = healthImages[i1 / 5];
                    break;

                case 7:
                    image = slowImages[i1 / 5];
                    break;
                }
                if(image != null)
                {
                    graphics.setColor(2105376);
                    int width = image.getWidth();
                    graphics.fillRect(l3 - (width >> 1), screenY[i1], width, 2);
                    // The item is raised by i1 / 5 above a 2 px dark bar.
                    graphics.drawImage(image, l3, screenY[i1] - 2 - i1 / 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            if(l2 != 0)
            {
                graphics.setColor(frontColors[i1] & accentColor);
                graphics.fillRect(leftEdgeX[i1] + i2, l1 - (j1 << 2), rightEdgeX[i1] - leftEdgeX[i1] - (i2 << 1), j1 << 2);
                graphics.setColor(backColors[i1]);
                graphics.drawRect(leftEdgeX[i1] + i2, l1 - (j1 << 2), rightEdgeX[i1] - leftEdgeX[i1] - (i2 << 1), j1 << 2);
                // Only the three nearest gantries show trackName; farther ones draw two bars
                // instead.
                if(i1 <= 2)
                {
                    graphics.setFont(GameScreen.menuFont);
                    graphics.drawString(trackName, leftEdgeX[i1] + rightEdgeX[i1] >> 1, l1 - (j1 << 1) - (GameScreen.smallFontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    int k4 = leftEdgeX[i1] + i2 + j1;
                    int l4 = l1 - (j1 << 1);
                    int i5 = (rightEdgeX[i1] - leftEdgeX[i1]) - (i2 << 1) - (j1 << 1);
                    int j5 = j1 - (j1 >> 2);
                    graphics.fillRect(k4, l4, i5 >> 1, j5);
                    graphics.fillRect(k4 + (i5 >> 1) + (i5 >> 4), l4, (i5 >> 1) - (i5 >> 4), j5);
                }
            }
            i = k3;
            j = l1;
            // Scene objects are drawn after this segment at its mid depth, before nearer segments
            // paint over them.
            SceneObject.drawDownTo(graphics, depth[i1] + depth[i1 + 1] >> 1);
        }

        SceneObject.drawAll(graphics);
    }

    static void releaseImages()
    {
        hillImage = null;
        groundImage = null;
    }

    private void collectItem(Car car)
    {
        // The wrap uses 0x200000000L, which is 1024 segments of 128 units in 16.16, so a
        // non-negative sum maps to a segment 0..1023 under the car's front.
        int i = (int)(((car.trackPos + car.hitboxDepth) % 0x200000000L >> 16) / 128L);
        int j;
        if((j = segmentFlags[i]) == 0)
            return;
        // 0x10: left side, 0x20: right side, 0x40: middle; the low bits select the item
        int k = car.lateralPos >> 16;
        // k is the lateral position in whole units. A left item needs k < -75, a right item k >
        // 75, and a middle item -75..75; otherwise the car misses it.
        if(((j & 0x10) == 0 || k >= -75) && ((j & 0x20) == 0 || k <= 75) && ((j & 0x40) == 0 || k < -75 || k > 75))
            return;
        // The flag is cleared before the effect so another racer in the same update cannot take
        // the item again.
        segmentFlags[i] = 0;
        switch(j & 0xf)
        {
        // Speed-up jumps the car 512 units (four segments) ahead; the slow item moves it back 512
        // and zeroes its speed.
        case 1:
            setHudImage(car, speedUpImages[0]);
            car.trackPos += 0x2000000L;
            break;

        case 2:
            setHudImage(car, repairImages[0]);
            car.nitro += 3000;
            if(car.nitro > MissionScreen.maxNitro[car.carIndex])
                car.nitro = MissionScreen.maxNitro[car.carIndex];
            car.rechargeTimer = MissionScreen.timeLimit;
            break;

        case 3:
            setHudImage(car, coinImages[0]);
            if(car == Car.playerCar)
                MissionScreen.money += 10 + Math.abs(Car.random.nextInt() % 10);
            break;

        case 4:
            setHudImage(car, nitroImages[0]);
            car.armour = MissionScreen.maxArmour[car.carIndex];
            break;

        case 5:
            setHudImage(car, bigFuelImages[0]);
            car.nitro += 9000;
            if(car.nitro > MissionScreen.maxNitro[car.carIndex])
                car.nitro = MissionScreen.maxNitro[car.carIndex];
            car.rechargeTimer = MissionScreen.timeLimit;
            break;

        case 6:
            // Health indexes by car.type, while repair, bigFuel and nitro index by carIndex.
            setHudImage(car, healthImages[0]);
            car.ammo += MissionScreen.ammoRefills[car.type];
            if(car.ammo > MissionScreen.maxAmmo[car.type])
                car.ammo = MissionScreen.maxAmmo[car.type];
            car.rechargeTimer = MissionScreen.timeLimit;
            break;

        case 7:
            setHudImage(car, slowImages[0]);
            car.trackPos -= 0x2000000L;
            car.speed = 0;
            break;
        }
        if(Car.playerCar == car)
            SoundManager.play(2);
        // put the collected item back on the next free segment, wrapping to the start
        int l;
        // An item taken past segment 64 goes back 32 segments behind. Otherwise it is mirrored to
        // length - 1 - i (959..1023 for i 0..64). j keeps its lane bits, so the lane no longer
        // follows index % 3.
        if(i > 64)
            l = i - 32;
        else
            l = segmentFlags.length - 1 - i;
        while(segmentFlags[l] != 0)
        {
            l++;
            if(l >= segmentFlags.length)
                l = 0;
        }
        segmentFlags[l] = (byte)j;
    }

    private static void setHudImage(Car car, Image image)
    {
        // Only the player's pickups show a HUD image, held for 800 on bounceTimer.
        if(car == Car.playerCar)
        {
            MissionScreen.backdrop = image;
            MissionScreen.bounceTimer = 800;
        }
    }
}
