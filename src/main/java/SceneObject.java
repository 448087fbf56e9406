/*
 * Keeps every scene object in one static list, sorted by distance along the track from the player
 * car, and draws them from far to near. sortByKey must run first in each frame. render, drawDownTo
 * and drawAll then share drawIndex, so each call continues where the previous one stopped, and
 * other drawing can happen between key thresholds.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SceneObject {

	private static int count;
	private static SceneObject[] objects = new SceneObject[100];
	protected long trackPos;
	protected int lateralPos;
	protected int sortKey = 0;

	SceneObject() {
		// Holds at most 100 objects until clearAll resets the count.
		objects[count++] = this;
	}

	public static void clearAll() {
		count = 0;
		for (int i = 0; i < objects.length; i++) {
			objects[i] = null;
		}
	}

	public static void sortByKey() {
		long center = Car.playerCar.trackPos;
		// Расчёт приоритетов по удалённости
		for (int i = 0; i < count; i++) {
			// The key is the offset from the player car's trackPos, biased by 0x2000000 so
			// objects behind the player still get positive keys.
			objects[i].sortKey = 0x2000000 + (int) (objects[i].trackPos - center);
			if ((objects[i].sortKey < 0 ? -objects[i].sortKey : objects[i].sortKey) > 0x200000000L) {
				objects[i].sortKey %= 0x200000000L;
			}
		}
		// Insertion sort
		int j;
		SceneObject tmp;
		// Sorts by ascending key, so the object farthest ahead ends up last and is drawn first.
		for (int i = 1; i < count; i++) {
			tmp = objects[i];
			for (j = i - 1; j >= 0 && objects[j].sortKey > tmp.sortKey; j--) {
				objects[j + 1] = objects[j];
			}
			objects[j + 1] = tmp;
		}
	}

	private static int drawIndex = -1;

	public static void render(Graphics g, int priority) {
		drawIndex = count;
		// Stops at the first object at or below priority without drawing it; drawDownTo starts
		// from that same object.
		while (--drawIndex >= 0 && objects[drawIndex].sortKey > priority) {
			objects[drawIndex].render(g);
		}
	}

	public static void drawDownTo(Graphics g, int priority) {
		while (drawIndex >= 0 && objects[drawIndex].sortKey > priority) {
			objects[drawIndex].render(g);
			drawIndex--;
		}
	}

	public static void drawAll(Graphics g) {
		while (drawIndex >= 0) {
			objects[drawIndex].render(g);
			drawIndex--;
		}
	}

	protected abstract void render(Graphics g);
}
