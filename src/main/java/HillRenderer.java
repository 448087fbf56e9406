import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

    final class HillRenderer {

        private static byte[] heights = new byte[1024], slopes = new byte[1024], markers = new byte[1024];
        private static int segmentCount = 16;
        private static int[] segmentIds = new int[segmentCount], xOffsets = new int[segmentCount], yOffsets = new int[segmentCount], depths = new int[segmentCount], centerXs = new int[segmentCount], screenYs = new int[segmentCount], leftEdgeXs = new int[segmentCount], rightEdgeXs = new int[segmentCount], scales = new int[segmentCount];
        private static int originX, originY, zoomShift, offsetX, offsetY;
        private static int phase;
        private static final int segmentSpacing = 128 << 16;
        private static Image horizonImage;
        private static Image groundImage;
        public static Image[] barrelImages = {null, null, null}, crateImages = {null, null, null}, coinImages = {null, null, null}, boostImages = {null, null, null}, spikeImages = {null, null, null}, shieldImages = {null, null, null}, mineImages = {null, null, null};
        static final byte[] spawnCounts = {0, 20, 15, 0, 0, 0, 0, 0, 18, 15, 5, 0, 10, 0, 0, 15, 15, 4, 0, 10, 0, 5, 15, 15, 3, 0, 10, 5, 4, 15, 15, 2, 1, 10, 6, 3, 12, 14, 2, 2, 9, 7, 2, 12, 13, 2, 2, 8, 8, 2, 12, 12, 2, 2, 7, 9, 3, 10, 10, 2, 1, 6, 10, 5, 10, 10, 2, 2, 5, 11};
        private static int backgroundColor = 0xff000000;
        private static int[] bodyColors = {-5594966, -5723992, -5987164, -6118750, -6250336, -7303024, -8355712, -9408400, -10461088, -11513776, -12566464, -13619152, -14671840, -15724528, -16777216, -16777216}, edgeColors = {-1381654, -3620664, -4934476, -5066062, -6250336, -7303024, -8355712, -9408400, -10461088, -11513776, -12566464, -13619152, -14671840, -15724528, -16777216, -16777216};
        static String labelText;
        static int accentColor;
        static int translucentColor;
        static final int[] accentColors = {-16776961, -16711936, -65536, -256, -16711681, -20992};
        public static int clipX;
        public static int clipY;
        public static int clipWidth;
        public static int clipHeight;
        private static int tailX = 6553600;
        private static int tailZ = 150994944;
        int scrollX;
        boolean initialized = false;
        Racer[] sprites;
        static boolean nightMode;

        HillRenderer(int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY, int zoomShift) {
            accentColor = accentColors[GameState.level % accentColors.length];
            labelText = Strings.labels[52 + Math.abs(Racer.random.nextInt() % 10)];
            translucentColor = accentColor & 0xafffffff;

            byte[][] heightPatterns = {
                    {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0},
                    {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0},
                    {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}, {0, -1, -2, -1, 0, 0, 1, 2, 1, 0}};

            byte[][] slopePatterns = {{0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}, {0, -1, 0, -1, 0, 0, 1, 0, 1, 0}};

            // Height rows are picked per level and slope rows per pair of levels. Both tables
            // cover levels 0..9.
            byte[] heightRow = heightPatterns[GameState.level];
            byte[] slopeRow = slopePatterns[GameState.level / 2];
            int heightIndex = 0, slopeIndex = 0;
            for (int i = 0; i < heights.length; ++i) {
                heights[i] = heightRow[heightIndex];
                slopes[i] = slopeRow[slopeIndex];

                // i = 0 also matches, so the first pattern entry is used only for index 0. After
                // that, heights step every 20 entries and slopes every 10, wrapping to the pattern
                // start.
                if (i % 20 == 0) {
                    ++heightIndex;
                    if (heightIndex >= heightRow.length) {
                        heightIndex = 0;
                    }
                }
                if (i % 10 == 0) {
                    ++slopeIndex;
                    if (slopeIndex >= slopeRow.length) {
                        slopeIndex = 0;
                    }
                }
            }

            // marker byte: low nibble is the pickup kind, 16/32/64 mark the left/right/centre lane
            int i, slot;
            for (i = 0; i < markers.length; ++i) markers[i] = 0;
            for (byte kind = 0; kind < 7; ++kind) {
                // There are seven kinds per level, read from row level * 7. The 70 entries cover
                // levels 0..9.
                byte count = spawnCounts[GameState.level * 7 + kind];
                for (i = 0; i < count; ++i) {
                    // The start slot falls in 0..1003 and linear probing wraps at 1024, so a kind
                    // can land anywhere on the track. The probe ends only while at least one slot
                    // is still zero, which holds while the level's spawn counts sum below 1024.
                    slot = (16 + Math.abs(Racer.random.nextInt())) % 1004;
                    while (markers[slot] != 0) {
                        ++slot;
                        slot %= 1024;
                    }
                    markers[slot] = (byte) (kind + 1);
                    // The lane comes from slot % 3: remainder 0 gives the centre lane (64), 1 the
                    // left lane (16), 2 the right lane (32). This keeps the low nibble free for
                    // the kind, 1..7.
                    switch (slot % 3) {
                        case 0:
                            markers[slot] |= 64;
                            break;
                        case 1:
                            markers[slot] |= 16;
                            break;
                        default:
                            markers[slot] |= 32;
                    }
                }
            }

            // The backgrounds are reloaded only when none are loaded or the day/night choice
            // changes at level 5. scrollX is reset only then.
            if (horizonImage == null || GameState.level >= 5 != nightMode) {
                horizonImage = null;
                if (GameState.level >= 5) {
                    nightMode = true;
                    horizonImage = ImageLoader.loadImage(8127, 5039, 1);
                    groundImage = ImageLoader.loadImage(13842, 509, 1);
                }
                else {
                    nightMode = false;
                    horizonImage = ImageLoader.loadImage(0, 8127, 1);
                    groundImage = ImageLoader.loadImage(13166, 676, 1);
                }
                this.scrollX = 0;
            }
            // The two larger sprite sizes are loaded once and kept across races. Index 2 comes
            // from loadStaticImages.
            if (spikeImages[1] == null) {
                spikeImages[1] = ImageLoader.loadImage(19494, 155, 2);
            }
            if (spikeImages[0] == null) {
                spikeImages[0] = ImageLoader.loadImage(19649, 166, 2);
            }
            if (barrelImages[1] == null) {
                barrelImages[1] = ImageLoader.loadImage(19815, 149, 2);
            }
            if (barrelImages[0] == null) {
                barrelImages[0] = ImageLoader.loadImage(19964, 178, 2);
            }
            if (crateImages[1] == null) {
                crateImages[1] = ImageLoader.loadImage(20142, 231, 2);
            }
            if (crateImages[0] == null) {
                crateImages[0] = ImageLoader.loadImage(20373, 280, 2);
            }
            if (boostImages[1] == null) {
                boostImages[1] = ImageLoader.loadImage(20653, 201, 2);
            }
            if (boostImages[0] == null) {
                boostImages[0] = ImageLoader.loadImage(20854, 349, 2);
            }
            if (shieldImages[1] == null) {
                shieldImages[1] = ImageLoader.loadImage(21203, 134, 2);
            }
            if (shieldImages[0] == null) {
                shieldImages[0] = ImageLoader.loadImage(21337, 146, 2);
            }
            if (coinImages[1] == null) {
                coinImages[1] = ImageLoader.loadImage(21483, 143, 2);
            }
            if (coinImages[0] == null) {
                coinImages[0] = ImageLoader.loadImage(21626, 152, 2);
            }
            if (mineImages[1] == null) {
                mineImages[1] = ImageLoader.loadImage(21778, 156, 2);
            }
            if (mineImages[0] == null) {
                mineImages[0] = ImageLoader.loadImage(21934, 165, 2);
            }
            this.setClip(clipX, clipY, clipWidth, clipHeight);
            this.setOrigin(originX, originY, zoomShift);
            // The camera sits 60 units vertically from the road centre line, in 16.16.
            offsetY = -60 << 16;
        }

        static final void loadStaticImages() {
            if (spikeImages[2] == null) spikeImages[2] = ImageLoader.loadImage(18820, 137, 0);
            if (barrelImages[2] == null) barrelImages[2] = ImageLoader.loadImage(18957, 137, 0);
            if (crateImages[2] == null) crateImages[2] = ImageLoader.loadImage(19094, 190, 0);
            if (boostImages[2] == null) boostImages[2] = ImageLoader.loadImage(19284, 161, 0);
            if (shieldImages[2] == null) shieldImages[2] = ImageLoader.loadImage(19445, 124, 0);
            if (coinImages[2] == null) coinImages[2] = ImageLoader.loadImage(19569, 132, 0);
            if (mineImages[2] == null) mineImages[2] = ImageLoader.loadImage(19701, 138, 0);
        }

        final void setOrigin(int originX, int originY, int zoomShift) {
            HillRenderer.originX = originX;
            HillRenderer.originY = originY;
            // zoomShift is stored as 16.16 fixed point so it can be passed straight to
            // FixedMath.mul.
            HillRenderer.zoomShift = zoomShift << 16;
        }

        final void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
            HillRenderer.clipX = clipX;
            HillRenderer.clipY = clipY;
            HillRenderer.clipWidth = clipWidth;
            HillRenderer.clipHeight = clipHeight;
        }

        /**
         * This is a perspective projection: the offset is divided by depth, then scaled by
         * zoomShift + phase (16.16) and shifted back to whole pixels.
         */
        static final int screenX(int x, int depth) {
            x = FixedMath.div(x - offsetX, depth);
            x = HillRenderer.originX + (FixedMath.mul(x, HillRenderer.zoomShift + phase) >> 16);
            return x;
        }

        static final int screenY(int y, int depth) {
            y = FixedMath.div(y - offsetY, depth);
            y = HillRenderer.originY + (FixedMath.mul(y, HillRenderer.zoomShift + phase) >> 16);
            return y;
        }

        final int heightAt(long pos) {
            // Each segment spans 128 world units, and the index wraps at 1024 to match the height
            // table.
            int seg = (int) (pos >> 16) / 128;
            seg = heights[seg % 1024];
            seg *= FixedMath.unitX;
            return seg;
        }

        final boolean checkCollisions(int step) {
            boolean hit = false;
            // Each unordered pair of sprites is tested once. The result is true if any pair
            // collided.
            for (int first = 0; first < sprites.length - 1; ++first) {
                for (int second = first + 1; second < sprites.length; ++second) {
                    if (sprites[first].collide(sprites[second], step)) {
                        hit = true;
                    }
                }
            }
            return hit;
        }

        public final void update(int viewX, int viewY, int viewW, int viewH) {
            Racer.player.setViewport(viewX, viewY, viewW, viewH);
            // All sprites move before any pickups or collisions are resolved, so every check sees
            // positions from the same step.
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].update(viewX);
            }
            for (int i = 0; i < sprites.length; ++i) {
                this.applyPickup(sprites[i]);
            }

            this.checkCollisions(viewX);
            offsetX = Racer.player.x >> 1;
            // 33554432 is 512 << 16, so the view starts 512 world units behind the player's
            // worldX.
            long base = ((Scenery) Racer.player).worldX - 33554432L;
            long pos = base + zoomShift + phase;
            int firstSeg = (int) ((pos >> 16) / 128L);
            // The first drawn row is the next segment boundary ahead of pos. fraction is the
            // distance from pos to that boundary, between 0 and 128 units in 16.16 fixed point.
            firstSeg = firstSeg + 1;
            int fraction = (int) (((long) (firstSeg * 128) << 16) - pos);
            int seg = segmentIds[0] = firstSeg % 1024;
            int heightAcc = heights[seg], slopeAcc = slopes[seg];
            depths[0] = (int) (pos - base + fraction);
            // heightAcc and slopeAcc build up segment by segment, so the per-segment bytes act as
            // curvature. Each row's offset follows the lookup of the running sum, not of the
            // single byte.
            xOffsets[0] = FixedMath.mul(fraction, FixedMath.lookup(heightAcc * FixedMath.unitX));
            yOffsets[0] = FixedMath.mul(fraction, FixedMath.lookup(slopeAcc * FixedMath.unitY));
            int depth = depths[0];
            screenYs[0] = screenY(yOffsets[0] + 100 * 65536, depth);
            centerXs[0] = screenX(xOffsets[0], depth);
            leftEdgeXs[0] = screenX(xOffsets[0] - 300 * 65536, depth);
            // The road is symmetric, so the right edge mirrors the left edge about the centre
            // line.
            rightEdgeXs[0] = centerXs[0] + centerXs[0] - leftEdgeXs[0];
            // scales holds on-screen pixels per world unit in 16.16 fixed point. For example, a
            // half-width of 30 px over 300 units gives 0.1, which is 6553.
            scales[0] = FixedMath.div(centerXs[0] - leftEdgeXs[0] << 16, 300 * 65536);

            int i;
            for (i = 1; i < segmentCount; ++i) {
                seg = segmentIds[i] = (seg + 1) % 1024;
                heightAcc += heights[seg];
                slopeAcc += slopes[seg];
                // Rows after the first are a full segment (128 units) apart in depth. Their
                // offsets add one whole-segment step to the previous row.
                xOffsets[i] = xOffsets[i - 1] + FixedMath.mul(segmentSpacing, FixedMath.lookup(heightAcc * FixedMath.unitX));
                yOffsets[i] = yOffsets[i - 1] + FixedMath.mul(segmentSpacing, FixedMath.lookup(slopeAcc * FixedMath.unitY));
                depths[i] = depths[i - 1] + segmentSpacing;

                int rowDepth = depths[i];
                screenYs[i] = screenY(yOffsets[i] + 100 * 65536, rowDepth);
                centerXs[i] = screenX(xOffsets[i], rowDepth);
                leftEdgeXs[i] = screenX(xOffsets[i] - 300 * 65536, rowDepth);
                rightEdgeXs[i] = centerXs[i] + centerXs[i] - leftEdgeXs[i];
                scales[i] = FixedMath.div(centerXs[i] - leftEdgeXs[i] << 16, 300 * 65536);
            }

            // The tail point lies one spacing past the last row, minus the first row's fraction.
            // paintTerrain uses it as the horizon line.
            int nextSeg = (seg + 1) % 1024;
            int nextHeight = heightAcc + heights[nextSeg], nextSlope = slopeAcc + slopes[nextSeg];
            int tailFrac = segmentSpacing - fraction;
            tailX = yOffsets[15] + FixedMath.mul(tailFrac, FixedMath.lookup(nextSlope * FixedMath.unitY));
            tailZ = depths[15] + tailFrac;
            // The horizon scrolls against the player's speed times the curvature just ahead, so
            // the sky moves sideways through bends.
            this.scrollX -= Racer.player.speed * nextHeight * viewX >> 10;
            this.initialized = true;
            Scenery.prepare();
        }

        /**
         * pos is in world units from the first row, 128 per row. Results are clamped to row 0
         * below and to row 15 at or beyond 15 * 128.
         */
        final int xAt(int pos) {
            int index;
            if ((index = pos / 128) < 0) {
                return xOffsets[0];
            }
            if (index >= 15) {
                return xOffsets[15];
            }
            // t is the fraction through the row in 16.16 fixed point. For example, pos 192 gives
            // index 1 and t = 0.5, which is 32768.
            int t = FixedMath.div(pos % 128 << 16, segmentSpacing);
            return xOffsets[index] + FixedMath.mul(xOffsets[index + 1] - xOffsets[index], t);
        }

        final int yAt(int pos) {
            int index;
            if ((index = pos / 128) < 0) {
                return yOffsets[0];
            }
            if (index >= 15) {
                return yOffsets[15];
            }
            int t = FixedMath.div(pos % 128 << 16, segmentSpacing);
            return yOffsets[index] + FixedMath.mul(yOffsets[index + 1] - yOffsets[index], t);
        }

        public final void paint(Graphics graphics) {
            // The row arrays are empty until the first update, so nothing is painted before then.
            if (!this.initialized) {
                return;
            }
            this.paintTerrain(graphics);
            this.paintScenery(graphics);
        }

        public final void paintTerrain(Graphics graphics) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            int horizonY;
            int skyHeight;
            // Sky colour fills only the gap above the horizon image. When the image already
            // reaches the clip top, nothing is filled.
            if ((skyHeight = (horizonY = screenY(tailX + 100 * 65536, tailZ)) - clipY - horizonImage.getHeight()) > 0) {
                if (nightMode) {
                    graphics.setColor(1509127);
                }
                else {
                    graphics.setColor(3762927);
                }
                graphics.fillRect(clipX, clipY, clipWidth, skyHeight);
            }

            int hx;
            // These two loops bring hx into -width..0 so the tiles cover the 176 px width from the
            // left edge. The anchor 36 is BOTTOM|LEFT, so the tiles sit on the horizon line.
            for (hx = this.scrollX >> 16; hx > 0; hx -= horizonImage.getWidth()) {
            }
            for (; hx < -horizonImage.getWidth(); hx += horizonImage.getWidth()) {
            }
            for (; hx < 176; hx += horizonImage.getWidth()) {
                graphics.drawImage(horizonImage, hx, horizonY, 36);
            }

            graphics.setColor(backgroundColor);
            graphics.fillRect(clipX, horizonY, clipWidth, screenYs[segmentCount - 1] - horizonY);
            int x;
            // The anchor 20 is TOP|LEFT. The ground tiles start at the farthest row and hang below
            // it.
            for (x = 0; x < 176; x += groundImage.getWidth()) {
                graphics.drawImage(groundImage, x, screenYs[segmentCount - 1], 20);
            }

            // Rows are painted far to near, so nearer rows overwrite farther ones.
            for (int s = segmentCount - 2; s >= 0; s--) {
                int next = s + 1;
                int leftEdge;
                int[] quad = {leftEdgeXs[next], rightEdgeXs[next], rightEdgeXs[s], leftEdgeXs[s]},
                        quadY = {screenYs[next], screenYs[next], screenYs[s], screenYs[s]};
                quad = null;
                quadY = null;
                if ((leftEdge = (leftEdgeXs[next] >= leftEdgeXs[s] ? leftEdgeXs[s] : leftEdgeXs[next])) > clipX) {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(clipX, screenYs[next], leftEdge - clipX, screenYs[s] - screenYs[next]);
                }
                int rightEdge;
                if ((rightEdge = (rightEdgeXs[s + 1] <= rightEdgeXs[s] ? rightEdgeXs[s] : rightEdgeXs[s + 1])) < clipX + clipWidth) {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(rightEdge, screenYs[next], clipWidth - (rightEdge - clipX), screenYs[s] - screenYs[next]);
                }
                // Only odd segments draw a centre line, which gives a dashed stripe.
                if (segmentIds[s] % 2 != 0) {
                    graphics.setColor(bodyColors[s]);
                    graphics.drawLine(centerXs[next], screenYs[next], centerXs[s], screenYs[s]);
                }
                if (segmentIds[s] == 0) {
                    graphics.setColor(bodyColors[s]);
                    graphics.fillRect(leftEdgeXs[s], screenYs[next], rightEdgeXs[s] - leftEdgeXs[s], screenYs[s] - screenYs[next]);
                }
            }
        }

        final void paintScenery(Graphics graphics) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // prevTop and prevFarY carry the farther row's wall top and pole top, so each quad
            // joins the row painted before it.
            int prevTop = screenYs[segmentCount - 1] - (scales[segmentCount - 1] * 50 >> 16),
                    prevFarY = screenYs[segmentCount - 1] - (scales[segmentCount - 1] * 260 >> 16);
            Scenery.paintSky(graphics, depths[segmentCount - 1]);

            // The blink period and on-time vary with level % 3. For example, level 1 gives a
            // period of 90 with 4 segments lit.
            int blinkPeriod = 100 - GameState.level % 3 * 10, blinkOn = 5 - GameState.level % 3;
            for (int s = segmentCount - 2; s >= 0; s--) {
                int next = s + 1;
                int colorPair = s < 10 && segmentIds[s] % 4 == 0 ? edgeColors[s] & -65536 : bodyColors[s];
                int topY = screenYs[s] - (scales[s] * 50 >> 16);
                int[] ys = {screenYs[s], topY, prevTop, screenYs[next]};
                int equalFace = scales[s] * 20 >> 16;
                int poleHeight = scales[s] * 260 >> 16;
                int farY = screenYs[s] - poleHeight;
                int half = scales[s] * 100 >> 16;
                int[] shadowY = {topY, farY + (equalFace << 1), prevFarY + (equalFace << 1),
                        prevTop};
                // Every 20th segment gets a boxed sign unless it is lit. Every 4th segment, and
                // every lit one, gets a shared pole, but never both kinds on one segment.
                boolean edgeLit = segmentIds[s] % blinkPeriod < blinkOn;
                boolean boxed = segmentIds[s] % 20 == 0 && !edgeLit;
                boolean shared = (segmentIds[s] % 4 == 0 || edgeLit) && !boxed;
                // A side is skipped only when both ends of its wall are off that side of the
                // screen.
                if (leftEdgeXs[s] >= 0 || leftEdgeXs[next] >= 0) {
                    if (shared) {
                        graphics.setColor(bodyColors[s]);
                        graphics.fillRect(leftEdgeXs[s] - equalFace, farY, equalFace, poleHeight);
                        graphics.fillRect(leftEdgeXs[s], farY, half, equalFace >> 2);
                        graphics.setColor(-197452);
                        graphics.fillRect(leftEdgeXs[s] + (half >> 1), farY + (equalFace >> 2),
                                half >> 1, equalFace >> 2);
                    }
                    else if (boxed) {
                        graphics.setColor(bodyColors[s]);
                        graphics.fillRect(leftEdgeXs[s] - equalFace, farY - (equalFace << 2), equalFace,
                                poleHeight + (equalFace << 2));
                        graphics.setColor(edgeColors[s]);
                        graphics.fillRect(leftEdgeXs[s], farY - (equalFace << 2), half, equalFace >> 2);
                    }
                    int[] xs = {
                            leftEdgeXs[s], leftEdgeXs[s],
                            leftEdgeXs[next], leftEdgeXs[next]};
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, colorPair);
                    if (edgeLit) {
                        directGraphics.fillPolygon(xs, 0, shadowY, 0, 4, translucentColor);
                    }
                    graphics.setColor(edgeColors[s]);
                    graphics.drawLine(leftEdgeXs[s], topY, leftEdgeXs[next], prevTop);
                }

                if (rightEdgeXs[s] <= clipWidth || rightEdgeXs[next] <= clipWidth) {
                    if (shared) {
                        graphics.setColor(bodyColors[s]);
                        graphics.fillRect(rightEdgeXs[s], farY, equalFace, poleHeight);
                        graphics.fillRect(rightEdgeXs[s] - half, farY, half, equalFace >> 2);
                        graphics.setColor(-197452);
                        graphics.fillRect(rightEdgeXs[s] - half, farY + (equalFace >> 2), half >> 1,
                                equalFace >> 2);
                    }
                    else if (boxed) {
                        graphics.setColor(bodyColors[s]);
                        graphics.fillRect(rightEdgeXs[s], farY - (equalFace << 2), equalFace, poleHeight + (equalFace << 2));
                        graphics.setColor(edgeColors[s]);
                        graphics.fillRect(rightEdgeXs[s] - half, farY - (equalFace << 2), half, equalFace >> 2);
                    }
                    int[] lightX = {rightEdgeXs[s], rightEdgeXs[s], rightEdgeXs[next], rightEdgeXs[next]};
                    directGraphics.fillPolygon(lightX, 0, ys, 0, 4, colorPair);
                    if (edgeLit) {
                        directGraphics.fillPolygon(lightX, 0, shadowY, 0, 4, translucentColor);
                    }
                    graphics.setColor(edgeColors[s]);
                    graphics.drawLine(rightEdgeXs[s], topY, rightEdgeXs[next], prevTop);
                }

                byte markerCode;
                if ((markerCode = markers[segmentIds[s]]) != 0) {
                    int itemX = centerXs[s];
                    if ((markerCode & 16) != 0) {
                        // Side-lane items sit halfway between the centre line and that edge.
                        itemX = centerXs[s] + leftEdgeXs[s] >> 1;
                    }
                    else if ((markerCode & 32) != 0) {
                        itemX = centerXs[s] + rightEdgeXs[s] >> 1;
                    }

                    // nearer segments use the larger sprite variants
                    int sizeIndex = s / 5;
                    Image markerImage = null;
                    switch (markerCode & 15) {
                        case 1:
                            markerImage = spikeImages[sizeIndex];
                            break;
                        case 2:
                            markerImage = barrelImages[sizeIndex];
                            break;
                        case 3:
                            markerImage = crateImages[sizeIndex];
                            break;
                        case 4:
                            markerImage = boostImages[sizeIndex];
                            break;
                        case 5:
                            markerImage = shieldImages[sizeIndex];
                            break;
                        case 6:
                            markerImage = coinImages[sizeIndex];
                            break;
                        case 7:
                            markerImage = mineImages[sizeIndex];
                    }
                    if (markerImage != null) {
                        graphics.setColor(2105376);
                        int width = markerImage.getWidth();
                        graphics.fillRect(itemX - (width >> 1), screenYs[s], width, 2);
                        // The anchor 33 is BOTTOM|HCENTER. The item stands on its 2-pixel shadow,
                        // raised by one pixel per size step.
                        graphics.drawImage(markerImage, itemX, screenYs[s] - 2 - sizeIndex, 33);
                    }
                }

                if (boxed) {
                    graphics.setColor(bodyColors[s] & accentColor);
                    graphics.fillRect(leftEdgeXs[s] + half, farY - (equalFace << 2), rightEdgeXs[s] - leftEdgeXs[s] - (half << 1),
                            equalFace << 2);
                    graphics.setColor(edgeColors[s]);
                    graphics.drawRect(leftEdgeXs[s] + half, farY - (equalFace << 2), rightEdgeXs[s] - leftEdgeXs[s] - (half << 1),
                            equalFace << 2);
                    // Only the three nearest signs are large enough to hold the label text.
                    // Farther signs draw two bars instead.
                    if (s <= 2) {
                        graphics.setFont(ImageLoader.font);
                        graphics.drawString(labelText, leftEdgeXs[s] + rightEdgeXs[s] >> 1, farY - (equalFace << 1) - (ImageLoader.fontHeight >> 1), 17);
                    }
                    else {
                        int signX = leftEdgeXs[s] + half + equalFace;
                        int signY = farY - (equalFace << 1);
                        int signWidth = rightEdgeXs[s] - leftEdgeXs[s] - (half << 1) - (equalFace << 1);
                        int signHeight = equalFace - (equalFace >> 2);
                        graphics.fillRect(signX, signY, signWidth >> 1, signHeight);
                        graphics.fillRect(signX + (signWidth >> 1) + (signWidth >> 4), signY,
                                (signWidth >> 1) - (signWidth >> 4), signHeight);
                    }
                }

                prevTop = topY;
                prevFarY = farY;
                // Scenery is painted at each row's mid-depth, interleaved with the rows, so depth
                // order is kept.
                Scenery.paintSegment(graphics, depths[s] + depths[next] >> 1);
            }

            Scenery.paintOverlay(graphics);
        }

        final void releaseImages() {
            horizonImage = null;
            groundImage = null;
        }

        final void applyPickup(Racer racer) {
            // 8589934592 is 2^33, which is 1024 segments * 128 units in 16.16 fixed point. The sum
            // wraps at one full track length, so the segment index stays within 0..1023.
            int seg = (int) (((((Scenery) racer).worldX + racer.lapOffset) % 8589934592L >> 16) / 128L);
            byte markerCode;
            if ((markerCode = markers[seg]) == 0) {
                // The previous segment is also tested, so a racer that crosses a marker segment
                // between two updates still picks it up. When seg is 0 there is no previous
                // segment to test.
                if (seg > 0) {
                    markerCode = markers[--seg];
                }
                if (markerCode == 0) {
                    return;
                }
            }

            int lateral = racer.x >> 16;
            // A left-lane marker needs lateral < -75 and a right-lane marker needs lateral > 75. A
            // centre marker needs -75..75 inclusive, so every lateral position matches exactly one
            // lane.
            if ((markerCode & 16) != 0 && lateral < -75 || (markerCode & 32) != 0 && lateral > 75 || (markerCode & 64) != 0 && -75 <= lateral && lateral <= 75) {
                // The slot is cleared before the respawn search, which guarantees that search
                // finds a zero slot and ends.
                markers[seg] = 0;
                switch (markerCode & 15) {
                    case 1:
                        // The worldX offset of 33554432 is 512 << 16, so this moves the racer 512
                        // units forward and the mine case moves it 512 back.
                        this.setHudImage(racer, spikeImages[0]);
                        ((Scenery) racer).worldX += 33554432L;
                        break;
                    case 2:
                        this.setHudImage(racer, barrelImages[0]);
                        racer.playerSpeedScale += 3000;
                        // The speed scale is capped by the car type's limit.
                        if (racer.playerSpeedScale > GameState.boostLimits[racer.carType]) {
                            racer.playerSpeedScale = GameState.boostLimits[racer.carType];
                        }

                        racer.lastPickupTick = GameState.tick;
                        break;
                    case 3:
                        this.setHudImage(racer, crateImages[0]);
                        if (racer == Racer.player) {
                            // nextInt() % 10 can be negative, so this adds 1..19 points.
                            GameState.score += 10 + Math.abs(Racer.random.nextInt() % 10);
                        }
                        break;
                    case 4:
                        this.setHudImage(racer, boostImages[0]);
                        racer.fuel = GameState.fuelAmounts[racer.carType];
                        break;
                    case 5:
                        this.setHudImage(racer, shieldImages[0]);
                        racer.playerSpeedScale += 9000;
                        if (racer.playerSpeedScale > GameState.boostLimits[racer.carType]) {
                            racer.playerSpeedScale = GameState.boostLimits[racer.carType];
                        }

                        racer.lastPickupTick = GameState.tick;
                        break;
                    case 6:
                        this.setHudImage(racer, coinImages[0]);
                        // Health is capped by the player type's limit.
                        racer.playerLives += GameState.healthBoosts[racer.playerType];
                        if (racer.playerLives > GameState.healthLimits[racer.playerType]) {
                            racer.playerLives = GameState.healthLimits[racer.playerType];
                        }
                        racer.lastPickupTick = GameState.tick;
                        break;
                    case 7:
                        this.setHudImage(racer, mineImages[0]);
                        ((Scenery) racer).worldX -= 33554432L;
                        racer.speed = 0;
                }

                if (Racer.player == racer) {
                    Sound.play(2);
                }

                // respawn the collected marker in a free slot elsewhere on the track
                int free = seg > 64 ? seg - 32 : markers.length - 1 - seg;
                // The search wraps to 0 at the end of the array. It stops at the first free slot,
                // so the marker is placed exactly once.
                while (markers[free] != 0) {
                    ++free;
                    if (free >= markers.length) {
                        free = 0;
                    }
                }
                markers[free] = markerCode;
            }
        }

        final void setHudImage(Racer racer, Image image) {
            if (racer == Racer.player) {
                GameState.pickupImage = image;
                // The HUD shows pickup images only for the player, and the timer restarts on every
                // new pickup.
                GameState.pickupTimer = 800;
            }
        }

    }
