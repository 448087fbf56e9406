/*
 * Builds, animates and draws a pseudo-3D looping road for one round of racing. The constructor
 * fills per-segment curve, climb and item tables from MissionScreen.roundNumber and loads the
 * images it needs. Each update moves the cars, applies item pickups and car collisions, then
 * projects the 16 segments ahead of the player into per-row screen coordinates held in static
 * arrays. paint reads those arrays to draw sky, hills, ground and road shoulders, then walls,
 * posts, gantries and items far to near, drawing SceneObject entries between rows. Most state is
 * static, so every instance shares it, and paint draws nothing until update has run once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions and depths are 16.16 fixed-point values handled through FixedMath. A segment is 128
 * units long (0x800000 in 16.16), and the track is a loop of 1024 segments.
 */
final class Landscape
{



    /**
     * Heading change per segment, read as a running sum in update and singly by sampleSlope; it is
     * scaled by FixedMath.DEGREE.
     */
    private static byte[] curveSlopes = new byte[1024];
    /**
     * Climb change per segment, also summed in update but scaled by FixedMath.HALF_DEGREE.
     */
    private static byte[] climbSlopes = new byte[1024];
    /**
     * Item flags per segment: 0 means empty, the low nibble holds the item type 1..7 and one of
     * 0x10, 0x20 or 0x40 holds its lane.
     */
    private static byte[] segmentFlags = new byte[1024];
    /**
     * The arrays of 16 describe the rows of the current view, row 0 nearest and row 15 farthest.
     * They are rebuilt on every update. This one holds the track segment (0..1023) shown in each
     * row.
     */
    private static int[] segmentIndex = new int[16];
    /**
     * Lateral offset of the road centre in each row, in 16.16 units, built by adding the sine of
     * the running heading once per segment.
     */
    private static int[] worldX = new int[16];
    private static int[] worldY = new int[16];
    /**
     * Distance of each row from update's base point, 16.16. Neighbouring rows are 128 units apart.
     */
    private static int[] depth = new int[16];
    /**
     * Projected screen X of the road centre in each row.
     */
    private static int[] midX = new int[16];
    private static int[] screenY = new int[16];
    /**
     * Projected left road edge, 300 units left of the centre. rightEdgeX is the mirror of this
     * about midX.
     */
    private static int[] leftEdgeX = new int[16];
    private static int[] rightEdgeX = new int[16];
    /**
     * Per-row scale: the projected half-width divided by 300 units. paintTrack computes (slope *
     * n) >> 16 to get a pixel size for n units at that row's depth.
     */
    private static int[] slope = new int[16];
    /**
     * Screen point that screenXFor and screenYFor add their results to.
     */
    private static int originX;
    private static int originY;

    private static int focalLength;
    /**
     * Lateral camera offset that screenXFor subtracts before the divide. update sets it to half
     * the player's lateralPos.
     */
    private static int viewOffset;
    /**
     * Vertical camera offset that screenYFor subtracts. The constructor sets it to -3932160 (-60
     * << 16).
     */
    private static int viewOffsetY;
    /**
     * Added to focalLength wherever the projection or the view plane uses focalLength.
     */
    private static int pitch;
    /**
     * Hill and ground images are shared by all instances. The constructor reloads them only when
     * hillImage is null or the day or night choice changes.
     */
    private static Image hillImage;
    private static Image groundImage;
    /**
     * Each item array holds three sizes. Index 0 is drawn in rows 0–4 and also serves as the HUD
     * image. Index 1 is drawn in rows 5–9. Index 2 is drawn in rows 10–14 and comes only from
     * loadImageSet.
     */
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
    /**
     * Seven counts per round, read at roundNumber * 7 + type. Count t is the number of items of
     * type t + 1 placed on the track. For example, round 1 places 15 of type 1 and 18 of type 6.
     */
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
    /**
     * darkColor fills the ground band by day and lightColor fills it at night.
     */
    private static int darkColor = 2565669;
    private static int lightColor = 591621;
    private static int shadowColor = 0xff000000;
    /**
     * Colours indexed by row number, so far rows fade along the array. The last two entries are
     * equal.
     */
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
    /**
     * Shown on the nearest gantries; the constructor picks it at random.
     */
    static String trackName;

    /**
     * Picked per round by cycling through the six accentColors. paintTrack ANDs it with the row
     * colour to get the gantry banner fill.
     */
    static int accentColor;
    /**
     * Colour of the shaded wall strips in paintTrack.
     */
    static int shadeColor;
    static final int accentColors[] =
    {
        -16776961, -16711936, -65536, -256, -16711681, -20992
    };
    /**
     * The clip rectangle is written by setViewport. paintHills clips to it and uses it for its
     * fills.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Stays false until the first update has filled the row arrays; paint returns early until
     * then.
     */
    boolean ready;
    /**
     * update and collectItem read every element, so this must hold the cars, with no nulls, before
     * the first update.
     */
    Car racers[];
    /**
     * Track point at the far end of the view, recomputed every update. paintHills projects it to
     * place the horizon. 7864320 is 120 << 16 and 150994944 is 2304 << 16.
     */
    private static int endWorldY = 7864320;
    private static int endDepth = 150994944;
    /**
     * Horizontal hill scroll in 16.16 pixels. update moves it and the constructor resets it
     * whenever it reloads the hill images.
     */
    int scrollPos;
    /**
     * True for rounds 5 and above. It selects the night hill and ground images, sky and ground
     * colours.
     */
    static boolean nightMode;

    /**
     * Prepares one round from MissionScreen.roundNumber. The constructor draws values from
     * Car.random for the track name and for every item placement, so the layout depends on that
     * generator's state. It also sets the static viewport and projection that every instance
     * shares.
     */
    Landscape(int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY, int focalLength)
    {
        ready = false;
        accentColor = accentColors[MissionScreen.roundNumber % accentColors.length];
        // Math.abs of nextInt() % 10 lies in 0..9, so the name is one of StringTable entries
        // 52..61.
        trackName = StringTable.strings[52 + Math.abs(Car.random.nextInt() % 10)];
        shadeColor = accentColor & 0xafffffff;
        // Every row sums to zero, and so do the climbTable rows. After one full pass of the 10
        // values, which takes 200 segments, the running heading and climb are back where they
        // started.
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
        // Climb patterns change only every second round: rounds 0–1 share row 0, and rounds 8–9
        // share row 4.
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

        // Items from an earlier round are wiped before placing new ones.
        for(int l = 0; l < segmentFlags.length; l++)
            segmentFlags[l] = 0;

        for(byte type = 0; type < 7; type++)
        {
            // Items are placed type by type, so lower types claim free segments first.
            byte count = spawnCounts[MissionScreen.roundNumber * 7 + type];
            for(int n = 0; n < count; n++)
            {
                int pick = 16 + Math.abs(Car.random.nextInt());
                // The first probe uses pick % 1004, so a new item starts in 0..1003. Later probes
                // use % 1024, so a run of taken segments can spill into 1004..1023 and wrap past
                // 1023 to 0. For example, if pick % 1004 is 500 and segment 500 is taken but 501
                // is free, the item goes to 501.
                int slot;
                // on a taken segment, probe the following ones
                for(int limit = 1004; segmentFlags[slot = pick % limit] != 0; limit = 1024)
                    pick = slot + 1;

                // The low nibble is the item type 1..7 (type + 1), matching the cases in
                // paintTrack and collectItem. The lane bit comes from slot % 3.
                segmentFlags[slot] = (byte)(type + 1);
                // Lane by slot % 3: 0 gives 0x40 (middle), 1 gives 0x10 (left), 2 gives 0x20
                // (right). For example, a type-3 item at slot 500 has 500 % 3 = 2, so its flags
                // are 3 | 0x20.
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

        // Reload happens only when no hill image is cached or the round's day or night state
        // differs from the cached one. Otherwise the images and scrollPos carry over from the last
        // instance.
        if(hillImage == null || (MissionScreen.roundNumber >= 5) != nightMode)
        {
            hillImage = null;
            int k;
            int l;
            if(MissionScreen.roundNumber >= 5)
            {
                nightMode = true;
                hillImage = GameScreen.loadImage(8127, 5039, 1);
                // k and l are the loadImage arguments for the ground strip that matches the chosen
                // mode.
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
        // Sizes 0 and 1 of every item image load only while null, so they are fetched once and
        // kept by later instances.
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
        // Both calls write static fields, so creating a new instance changes the projection for
        // every instance.
        setViewport(clipX, clipY, clipWidth, clipHeight);
        setOrigin(originX, originY, focalLength);
        // screenYFor subtracts this, so a road point at worldY + 120 units (the offset callers
        // add) projects as if 180 units below the view line.
        viewOffsetY = -3932160;
    }

    /**
     * Loads the far-row size (index 2) of each item image. Each slot loads only while null, so
     * repeated calls do nothing more.
     */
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

    /**
     * i and j become the screen origin; k is the focal length in whole units.
     */
    private void setOrigin(int i, int j, int k)
    {
        originX = i;
        originY = j;
        // focalLength is kept in 16.16; screenXFor and screenYFor scale by focalLength + pitch.
        focalLength = k << 16;
    }

    private void setViewport(int i, int j, int k, int l)
    {
        clipX = i;
        clipY = j;
        clipWidth = k;
        clipHeight = l;
    }

    /**
     * Perspective projection: the lateral offset from the camera is divided by depth j, scaled by
     * focalLength + pitch, then shifted down to whole pixels. Example: i - viewOffset = 300 << 16,
     * j = 600 << 16 and focalLength + pitch = 120 << 16 give 0.5 × 120 = 60, so the result is
     * originX + 60. j must not be zero.
     */
    static int screenXFor(int i, int j)
    {
        int k = FixedMath.div(i - viewOffset, j);
        return originX + (FixedMath.mul(k, focalLength + pitch) >> 16);
    }

    /**
     * Same projection for the vertical axis, measured from viewOffsetY.
     */
    static int screenYFor(int i, int j)
    {
        int k = FixedMath.div(i - viewOffsetY, j);
        return originY + (FixedMath.mul(k, focalLength + pitch) >> 16);
    }

    /**
     * l is a 16.16 track position. Its whole part divided by 128 is the segment, wrapped to 1024.
     * This returns the single segment's curve value in DEGREE steps, not the running heading.
     * Example: l = 300 << 16 gives segment 2.
     */
    static int sampleSlope(long l)
    {
        int i = (int)(l >> 16) / 128;
        return curveSlopes[i % 1024] * FixedMath.DEGREE;
    }

    /**
     * Tests each unordered pair of racers once, n(n-1)/2 calls for n racers, and reports whether
     * any pair collided. update ignores the result. With fewer than two racers no test runs.
     */
    private boolean collideRacers(int i)
    {
        boolean flag = false;
        for(int j = 0; j < racers.length - 1; j++)
        {
            for(int k = j + 1; k < racers.length; k++)
                if(racers[j].collide(racers[k], i))
                    flag = true;

        }

        return flag;
    }

    /**
     * Runs once per frame. It must run before paint, because paint relies on the row arrays and
     * the ready flag set here.
     */
    public final void update(int delta, int keysHeld, int keysPressed, int keysReleased)
    {
        // The cars move, take items and collide first; the view is then built from the player's
        // resulting trackPos, so the frame shows this update's state.
        Car.playerCar.step(delta, keysHeld, keysPressed);
        // Every racer advances by the same delta after the player's input step.
        for(int i = 0; i < racers.length; i++)
            racers[i].update(delta);

        // Racers are checked in array order, so an earlier racer takes an item shared with a later
        // one on the same frame.
        for(int i = 0; i < racers.length; i++)
            collectItem(racers[i]);

        collideRacers(delta);
        // The camera shifts by half the player's lateral position.
        viewOffset = Car.playerCar.lateralPos >> 1;
        // base is 512 units (33554432 = 512 << 16, four segments) behind the player's trackPos,
        // and all depths below are measured from it.
        long base = Car.playerCar.trackPos - 33554432L;
        // viewPos is the view plane: focalLength + pitch ahead of base.
        long viewPos = base + focalLength + pitch;
        // Index of the first segment boundary strictly beyond viewPos, before wrapping at 1024.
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
        // heading and climb start from the first visible segment's own slope; each later row adds
        // its segment's slope.
        int heading = curveSlopes[segment];
        int climb = climbSlopes[segment];
        // depth[0] always equals focalLength + pitch + toBoundary, measured from base.
        depth[0] = (int)((viewPos - base) + toBoundary);
        // The first row covers only the partial distance toBoundary; later rows step a full 128
        // units (0x800000).
        worldX[0] = FixedMath.mul(toBoundary, FixedMath.sin(heading * FixedMath.DEGREE));
        worldY[0] = FixedMath.mul(toBoundary, FixedMath.sin(climb * FixedMath.HALF_DEGREE));
        nearDepth = depth[0];
        // Every road point, here and in paintHills, is projected 120 units (7864320 = 120 << 16)
        // lower than its worldY, which puts the road surface below the camera.
        screenY[0] = screenYFor(worldY[0] + 7864320, nearDepth);
        midX[0] = screenXFor(worldX[0], nearDepth);
        // The left edge lies 300 units (19660800 = 300 << 16) left of the centre line.
        leftEdgeX[0] = screenXFor(worldX[0] - 19660800, nearDepth);
        // The projection is linear in x at a fixed depth, so the right edge is the left edge
        // mirrored about midX. This avoids a third projection.
        rightEdgeX[0] = (midX[0] + midX[0]) - leftEdgeX[0];
        // The pixel half-width divided by 300 units gives this row's scale, which paintTrack uses
        // to size walls, posts and items.
        slope[0] = FixedMath.div(midX[0] - leftEdgeX[0] << 16, 19660800);
        for(int row = 1; row < 16; row++)
        {
            // Segments wrap, so the view continues across the loop's end at 1023 back to 0.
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

        // The 17th segment is used only for the horizon point and the hill scroll; it gets no row.
        int farSegment = (segment + 1) % 1024;
        heading += curveSlopes[farSegment];
        climb += climbSlopes[farSegment];
        // lastStep tops up the last segment so that toBoundary cancels: endDepth is always
        // focalLength + pitch + 2048 units (16 whole segments of 128), whatever the car's
        // position. This keeps the horizon and hill line from jittering as the car crosses segment
        // boundaries.
        int lastStep = 0x800000 - toBoundary;
        endWorldY = worldY[15] + FixedMath.mul(lastStep, FixedMath.sin(climb * FixedMath.HALF_DEGREE));
        endDepth = depth[15] + lastStep;
        // The hills scroll by speed times the heading accumulated at the far end, times delta.
        scrollPos -= (Car.playerCar.speed * heading * delta) >> 10;
        // ready is set only after all row arrays are filled, so a paint never sees half-built rows
        // from the first update.
        ready = true;
        // SceneObject entries are sorted here, after the view is built, so paintTrack's drawDownTo
        // calls can interleave them with rows far to near.
        SceneObject.sortByKey();
    }

    /**
     * Linear interpolation of the road centre's worldX at distance i, in whole units, with rows
     * taken as 128 units apart. Example: i = 320 gives row 2 and fraction 64/128 = 0.5, so the
     * result is worldX[2] + half of worldX[3] - worldX[2]. i of -128 or less clamps to row 0, and
     * 1920 or more clamps to row 15.
     */
    static int worldXAt(int i)
    {
        int j;
        if((j = i / 128) < 0)
            return worldX[0];
        if(j >= 15)
            return worldX[15];
        // Fraction within the row in 16.16: (i % 128) << 16 divided by 128 << 16.
        int k = FixedMath.div((i % 128) << 16, 0x800000);
        return worldX[j] + FixedMath.mul(worldX[j + 1] - worldX[j], k);
    }

    /**
     * Same interpolation as worldXAt, applied to the row heights.
     */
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
            // Hills and ground go first because paintTrack draws walls and items over them.
            paintHills(graphics);
            paintTrack(graphics);
            return;
        }
    }

    private void paintHills(Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The horizon is the projected far end of the road, so it rises and falls with the climb
        // ahead.
        int horizonY = screenYFor(endWorldY + 7864320, endDepth);
        int skyHeight;
        // Flat sky is filled only where the hill image does not reach the top of the clip. A hill
        // taller than the space left above the horizon leaves no fill.
        if((skyHeight = horizonY - clipY - hillImage.getHeight()) > 0)
        {
            int skyColor;
            if(nightMode)
                skyColor = 1509127;
            else
                skyColor = 4162;
            graphics.setColor(skyColor);
            graphics.fillRect(clipX, clipY, clipWidth, skyHeight);
        }
        int tileX;
        // Whole-pixel scroll offset; the fraction stays in scrollPos.
        int scrollX = scrollPos >> 16;
        // These loops bring the tile start into [-width, 0] for any scrollPos, so the tiles always
        // cover 0..240. The hills sit on the horizon, horizonY.
        for(tileX = scrollX; tileX > 0; tileX -= hillImage.getWidth());
        // Example with a 100-pixel hill image: scrollX = 250 steps down 150, 50, -50 and stops at
        // -50. scrollX = -330 skips the first loop and steps up -230, -130, -30. The draw loop
        // then places tiles at -30, 70 and 170.
        for(; tileX < -hillImage.getWidth(); tileX += hillImage.getWidth());
        // Tiles are placed up to x = 240, independent of clipWidth.
        for(; tileX < 240; tileX += hillImage.getWidth())
            graphics.drawImage(hillImage, tileX, horizonY, Graphics.BOTTOM | Graphics.LEFT);

        int groundColor;
        if(nightMode)
            groundColor = lightColor;
        else
            groundColor = darkColor;
        graphics.setColor(groundColor);
        // The ground colour fills from the horizon down to the farthest road row; the ground strip
        // image is drawn just below that.
        graphics.fillRect(clipX, horizonY, clipWidth, screenY[15] - horizonY);
        // The ground strip hangs below the farthest road edge.
        for(int groundX = 0; groundX < 240; groundX += groundImage.getWidth())
            graphics.drawImage(groundImage, groundX, screenY[15], Graphics.TOP | Graphics.LEFT);

        // Each pass fills the band between two neighbouring rows outside the road, far to near.
        for(int row = 14; row >= 0; row--)
        {
            int edgeX;
            // The smaller of the two left edges is used, so the fill stops at the outermost edge
            // point and the road's slanted border is left for paintTrack's walls. If that edge is
            // at or left of clipX, nothing is filled.
            if((edgeX = leftEdgeX[row + 1] >= leftEdgeX[row] ? leftEdgeX[row] : leftEdgeX[row + 1]) > clipX)
            {
                graphics.setColor(shadowColor);
                graphics.fillRect(clipX, screenY[row + 1], edgeX - clipX, screenY[row] - screenY[row + 1]);
            }
            // The same rule on the right, using the larger of the two right edges.
            if((edgeX = rightEdgeX[row + 1] > rightEdgeX[row] ? rightEdgeX[row + 1] : rightEdgeX[row]) < clipX + clipWidth)
            {
                graphics.setColor(shadowColor);
                graphics.fillRect(edgeX, screenY[row + 1], clipWidth - (edgeX - clipX), screenY[row] - screenY[row + 1]);
            }
            // A centre line is drawn only for odd segments, which gives a dashed line that moves
            // with the track.
            if(segmentIndex[row] % 2 != 0)
            {
                graphics.setColor(frontColors[row]);
                graphics.drawLine(midX[row + 1], screenY[row + 1], midX[row], screenY[row]);
            }
            // Segment 0 of the loop is marked with a band filled across the full road width.
            if(segmentIndex[row] == 0)
            {
                graphics.setColor(frontColors[row]);
                graphics.fillRect(leftEdgeX[row], screenY[row + 1], rightEdgeX[row] - leftEdgeX[row], screenY[row] - screenY[row + 1]);
            }
        }

    }

    /**
     * Draws the walls, posts, gantries and items of rows 14 down to 0, each between its own screen
     * row and the next farther one, so nearer rows overdraw farther ones.
     */
    private static void paintTrack(Graphics graphics)
    {
        // Walls are 50 units high and posts 260 units, scaled by each row's slope. Row 15 seeds
        // the far ends of the first quads.
        int farWallTop = screenY[15] - ((slope[15] * 50) >> 16);
        int farPostTop = screenY[15] - ((slope[15] * 260) >> 16);
        // Runs before any row, with the farthest row depth.
        SceneObject.render(graphics, depth[15]);
        // In a shaded stretch, the first shadeLength of every shadePeriod segments is shaded: round
        // % 3 = 0 gives 5 of 100, 1 gives 4 of 90 and 2 gives 3 of 80.
        int shadePeriod = 100 - (MissionScreen.roundNumber % 3) * 10;
        int shadeLength = 5 - MissionScreen.roundNumber % 3;
        // Segments are drawn far to near. farWallTop and farPostTop carry the wall top and post top
        // of the farther segment, seeded from segment 15.
        for(int row = 14; row >= 0; row--)
        {
            // Rows 0–9 whose segment is a multiple of 4 use backColors masked with 0xffff0000,
            // which keeps the top two bytes and clears the low two. All others use frontColors.
            int wallColor = row < 10 && segmentIndex[row] % 4 == 0 ? backColors[row] & 0xffff0000 : frontColors[row];
            int wallTop = screenY[row] - ((slope[row] * 50) >> 16);
            // Wall quad corners in order: near bottom, near top, far top, far bottom.
            int wallY[] =
            {
                screenY[row], wallTop, farWallTop, screenY[row + 1]
            };
            // Post width 20 units, post height 260 units and bar length 100 units, all at this
            // row's scale.
            int postWidth = (slope[row] * 20) >> 16;
            int postHeight = (slope[row] * 260) >> 16;
            int postTop = screenY[row] - postHeight;
            int barWidth = (slope[row] * 100) >> 16;
            // The shaded strip runs from the wall top up to two post widths below the post tops.
            int shadeY[] =
            {
                wallTop, postTop + (postWidth << 1), farPostTop + (postWidth << 1), farWallTop
            };
            int shaded = segmentIndex[row] % shadePeriod < shadeLength ? 1 : 0;
            // Every 20th segment carries a gantry unless it is in a shaded stretch.
            int gantry = segmentIndex[row] % 20 == 0 && shaded == 0 ? 1 : 0;
            // A post appears where the segment is a multiple of 4 or shaded, unless a gantry is
            // there. With shadePeriod 100 and shadeLength 5: segment 2 is shaded and gets a post,
            // segment 40 gets a gantry and no post, segment 44 gets a post, and segment 45 gets
            // neither.
            int post = segmentIndex[row] % 4 != 0 && shaded == 0 || gantry != 0 ? 0 : 1;
            // The left side is drawn only when at least one of its two edge points has x of 0 or
            // more.
            if(leftEdgeX[row] >= 0 || leftEdgeX[row + 1] >= 0)
            {
                if(post != 0)
                {
                    graphics.setColor(frontColors[row]);
                    graphics.fillRect(leftEdgeX[row] - postWidth, postTop, postWidth, postHeight);
                    graphics.fillRect(leftEdgeX[row], postTop, barWidth, postWidth >> 2);
                    graphics.setColor(-197452);
                    graphics.fillRect(leftEdgeX[row] + (barWidth >> 1), postTop + (postWidth >> 2), barWidth >> 1, postWidth >> 2);
                } else
                if(gantry != 0)
                {
                    graphics.setColor(frontColors[row]);
                    // A gantry pillar extends four post widths above postTop to hold the banner.
                    graphics.fillRect(leftEdgeX[row] - postWidth, postTop - (postWidth << 2), postWidth, postHeight + (postWidth << 2));
                    graphics.setColor(backColors[row]);
                    graphics.fillRect(leftEdgeX[row], postTop - (postWidth << 2), barWidth, postWidth >> 2);
                }
                int wallX[] =
                {
                    leftEdgeX[row], leftEdgeX[row], leftEdgeX[row + 1], leftEdgeX[row + 1]
                };
                graphics.setColor(wallColor);
                // The two triangles together fill the four-point wall quad.
                graphics.fillTriangle(wallX[0], wallY[0], wallX[1], wallY[1], wallX[2], wallY[2]);
                graphics.fillTriangle(wallX[0], wallY[0], wallX[2], wallY[2], wallX[3], wallY[3]);
                if(shaded != 0)
                {
                    graphics.setColor(shadeColor);
                    graphics.fillTriangle(wallX[0], shadeY[0], wallX[1], shadeY[1], wallX[2], shadeY[2]);
                    graphics.fillTriangle(wallX[0], shadeY[0], wallX[2], shadeY[2], wallX[3], shadeY[3]);
                }
                graphics.setColor(backColors[row]);
                // The wall's top edge is outlined in the row's back colour.
                graphics.drawLine(leftEdgeX[row], wallTop, leftEdgeX[row + 1], farWallTop);
            }
            // The right side is drawn only when at least one edge point has x no greater than
            // clipWidth.
            if(rightEdgeX[row] <= clipWidth || rightEdgeX[row + 1] <= clipWidth)
            {
                if(post != 0)
                {
                    graphics.setColor(frontColors[row]);
                    graphics.fillRect(rightEdgeX[row], postTop, postWidth, postHeight);
                    graphics.fillRect(rightEdgeX[row] - barWidth, postTop, barWidth, postWidth >> 2);
                    graphics.setColor(-197452);
                    graphics.fillRect(rightEdgeX[row] - barWidth, postTop + (postWidth >> 2), barWidth >> 1, postWidth >> 2);
                } else if(gantry != 0)
                {
                    graphics.setColor(frontColors[row]);
                    graphics.fillRect(rightEdgeX[row], postTop - (postWidth << 2), postWidth, postHeight + (postWidth << 2));
                    graphics.setColor(backColors[row]);
                    graphics.fillRect(rightEdgeX[row] - barWidth, postTop - (postWidth << 2), barWidth, postWidth >> 2);
                }
                int wallX[] =
                {
                    rightEdgeX[row], rightEdgeX[row], rightEdgeX[row + 1], rightEdgeX[row + 1]
                };
                graphics.setColor(wallColor);
                graphics.fillTriangle(wallX[0], wallY[0], wallX[1], wallY[1], wallX[2], wallY[2]);
                graphics.fillTriangle(wallX[0], wallY[0], wallX[2], wallY[2], wallX[3], wallY[3]);
                if(shaded != 0)
                {
                    graphics.setColor(shadeColor);
                    graphics.fillTriangle(wallX[0], shadeY[0], wallX[1], shadeY[1], wallX[2], shadeY[2]);
                    graphics.fillTriangle(wallX[0], shadeY[0], wallX[2], shadeY[2], wallX[3], shadeY[3]);
                }
                graphics.setColor(backColors[row]);
                graphics.drawLine(rightEdgeX[row], wallTop, rightEdgeX[row + 1], farWallTop);
            }
            int flags;
            // Items are drawn after both walls of the row, so the walls do not cover them.
            if((flags = segmentFlags[segmentIndex[row]]) != 0)
            {
                int itemX = midX[row];
                // + binds tighter than >>, so left items sit halfway between the centre line and
                // the left edge, and right items halfway to the right edge. Middle items stay on
                // midX.
                if((flags & 0x10) != 0)
                    itemX = midX[row] + leftEdgeX[row] >> 1;
                else
                if((flags & 0x20) != 0)
                    itemX = midX[row] + rightEdgeX[row] >> 1;
                Image image = null;
                switch(flags & 0xf)
                {
                case 1:
                    // row / 5 picks image 0 for segments 0–4, 1 for 5–9 and 2 for 10–14. Index 2
                    // loads only in loadImageSet; until then far items are skipped by the null
                    // check.
                    image = speedUpImages[row / 5];
                    break;

                case 2:
                    image = repairImages[row / 5];
                    break;

                case 3:
                    image = coinImages[row / 5];
                    break;

                case 4:
                    image = nitroImages[row / 5];
                    break;

                case 5:
                    image = bigFuelImages[row / 5];
                    break;

                case 6:
                    image = healthImages[row / 5];
                    break;

                case 7:
                    image = slowImages[row / 5];
                    break;
                }
                if(image != null)
                {
                    graphics.setColor(2105376);
                    int width = image.getWidth();
                    // A 2-pixel dark bar as wide as the image is drawn at the road line under the
                    // item.
                    graphics.fillRect(itemX - (width >> 1), screenY[row], width, 2);
                    // The item is raised by row / 5 above a 2 px dark bar.
                    graphics.drawImage(image, itemX, screenY[row] - 2 - row / 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            if(gantry != 0)
            {
                // The banner spans between the two gantry bars and is four post widths tall.
                graphics.setColor(frontColors[row] & accentColor);
                graphics.fillRect(leftEdgeX[row] + barWidth, postTop - (postWidth << 2), rightEdgeX[row] - leftEdgeX[row] - (barWidth << 1), postWidth << 2);
                graphics.setColor(backColors[row]);
                graphics.drawRect(leftEdgeX[row] + barWidth, postTop - (postWidth << 2), rightEdgeX[row] - leftEdgeX[row] - (barWidth << 1), postWidth << 2);
                // Only the three nearest rows print the track name. Farther gantries show two
                // filled blocks in its place.
                if(row <= 2)
                {
                    graphics.setFont(GameScreen.menuFont);
                    graphics.drawString(trackName, leftEdgeX[row] + rightEdgeX[row] >> 1, postTop - (postWidth << 1) - (GameScreen.smallFontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    int barX = leftEdgeX[row] + barWidth + postWidth;
                    int barY = postTop - (postWidth << 1);
                    int barSpan = (rightEdgeX[row] - leftEdgeX[row]) - (barWidth << 1) - (postWidth << 1);
                    int barHeight = postWidth - (postWidth >> 2);
                    graphics.fillRect(barX, barY, barSpan >> 1, barHeight);
                    // The gap between the two blocks is barSpan / 16. Example: barSpan = 160 gives
                    // a block of 80, a gap of 10 and a second block of 70 ending at 160.
                    graphics.fillRect(barX + (barSpan >> 1) + (barSpan >> 4), barY, (barSpan >> 1) - (barSpan >> 4), barHeight);
                }
            }
            // These values become the far ends of the next, nearer row's wall and shade quads.
            farWallTop = wallTop;
            farPostTop = postTop;
            // The midpoint depth between this row and the farther one bounds the SceneObject
            // drawing done after this row.
            SceneObject.drawDownTo(graphics, depth[row] + depth[row + 1] >> 1);
        }

        // Remaining SceneObject entries are drawn after the nearest row.
        SceneObject.drawAll(graphics);
    }

    /**
     * Drops only the hill and ground images. The next constructor sees hillImage null and reloads
     * both. Item images are kept.
     */
    static void releaseImages()
    {
        hillImage = null;
        groundImage = null;
    }

    /**
     * Gives the item under a car's hitbox front to that car, then moves the item elsewhere instead
     * of removing it, so the item count stays the same.
     */
    private void collectItem(Car car)
    {
        // 0x200000000 is 1024 segments × 128 units in 16.16, so the position wraps once per lap
        // before the segment index is taken. Example: 131200 << 16 wraps to 128 << 16, which is
        // segment 1.
        int segment = (int)(((car.trackPos + car.hitboxDepth) % 0x200000000L >> 16) / 128L);
        int flags;
        if((flags = segmentFlags[segment]) == 0)
            return;
        // 0x10: left side, 0x20: right side, 0x40: middle; the low bits select the item
        int lane = car.lateralPos >> 16;
        // lane is the lateral position in whole units. A left item needs lane < -75, a right item
        // lane > 75, and a middle item -75..75; otherwise the car misses it.
        if(((flags & 0x10) == 0 || lane >= -75) && ((flags & 0x20) == 0 || lane <= 75) && ((flags & 0x40) == 0 || lane < -75 || lane > 75))
            return;
        // The segment is cleared before the effects and before relocation, so no other racer can
        // take the same item on this frame.
        segmentFlags[segment] = 0;
        switch(flags & 0xf)
        {
        case 1:
            setHudImage(car, speedUpImages[0]);
            // Moves the car 512 units (0x2000000 = 512 << 16), four segments, forward along the
            // track.
            car.trackPos += 0x2000000L;
            break;

        case 2:
            setHudImage(car, repairImages[0]);
            // Adds 3000 nitro, capped at the car's maxNitro, and restarts rechargeTimer.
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
            // Restores armour to the maximum for this car.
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
            setHudImage(car, healthImages[0]);
            // Ammo limits are indexed by car.type, not carIndex as nitro and armour are.
            car.ammo += MissionScreen.ammoRefills[car.type];
            if(car.ammo > MissionScreen.maxAmmo[car.type])
                car.ammo = MissionScreen.maxAmmo[car.type];
            car.rechargeTimer = MissionScreen.timeLimit;
            break;

        case 7:
            setHudImage(car, slowImages[0]);
            // Moves the car 512 units back along the track and stops it.
            car.trackPos -= 0x2000000L;
            car.speed = 0;
            break;
        }
        if(Car.playerCar == car)
            SoundManager.play(2);
        // put the collected item back on the next free segment, wrapping to the start
        int slot;
        // An item taken past segment 64 goes back 32 segments behind. Otherwise it is mirrored to
        // length - 1 - segment (959..1023 for segment 0..64). flags keeps its lane bits, so the
        // lane no longer follows index % 3.
        if(segment > 64)
            slot = segment - 32;
        else
            slot = segmentFlags.length - 1 - segment;
        // segmentFlags[segment] was cleared above, so this probe always ends, at worst back at
        // segment. Example: segment 100 starts the probe at 68, and segment 10 starts it at 1013.
        while(segmentFlags[slot] != 0)
        {
            slot++;
            if(slot >= segmentFlags.length)
                slot = 0;
        }
        segmentFlags[slot] = (byte)flags;
    }

    /**
     * Only the player's pickups change the HUD: the item image goes to MissionScreen.backdrop and
     * bounceTimer restarts at 800.
     */
    private static void setHudImage(Car car, Image image)
    {
        if(car == Car.playerCar)
        {
            MissionScreen.backdrop = image;
            MissionScreen.bounceTimer = 800;
        }
    }
}
