/*
 * Collects figure objects and draws them in depth order through one shared FigureLayout. Callers
 * reset the queue, add up to 40 objects and 5 overlays, then call renderAll, which sorts the
 * objects if they are not yet sorted and draws the overlays before the objects, the objects from
 * the largest depth key to the smallest. setupCamera sets the layout's perspective and screen
 * centre from Screen values. The sort works on separate copies of the depth keys and object
 * indices, so the objects array keeps its insertion order.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class RenderQueue {
    static FigureLayout figureLayout = new FigureLayout();
    private static FigureObject[] objects = new FigureObject[40];
    private static FigureObject[] overlays = new FigureObject[5];
    private static int objectCount;
    private static int overlayCount;
    private static boolean sorted;
    /**
     * depthKeys holds copies of the depths and sortIndex the matching object indices; both are
     * reordered together.
     */
    private static int[] depthKeys = new int[40];
    private static int[] sortIndex = new int[40];
    /**
     * Pending ranges for the quicksort, 32 slots.
     */
    private static int[] stackStart = new int[32];
    private static int[] stackEnd = new int[32];

    RenderQueue() {
    }

    static void setupCamera() {
        figureLayout.setPerspective(Screen.clipNear, 32767, 500);
        figureLayout.setCenter(Screen.centerX, Screen.bottomY);
    }

    /**
     * Forgets queued items and marks the order stale; old references stay in the arrays until
     * overwritten.
     */
    public static void reset() {
        objectCount = 0;
        sorted = false;
        overlayCount = 0;
    }

    /**
     * Holds at most 40 objects between resets, the array size. Adding does not clear sorted, so
     * once renderAll has sorted, later additions are not re-sorted until reset.
     */
    public static void addObject(FigureObject obj) {
        if (objectCount >= 40) {
        }
        objects[objectCount++] = obj;
    }

    /**
     * At most 5 overlays between resets.
     */
    public static void addOverlay(FigureObject obj) {
        if (overlayCount >= 5) {
        }
        overlays[overlayCount++] = obj;
    }

    /**
     * Compares by identity, newest first.
     */
    public static boolean containsObject(FigureObject obj) {
        boolean found = false;
        for (int i = objectCount - 1; i >= 0; i--) {
            if (objects[i] == obj) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Same identity search over the overlays.
     */
    public static boolean containsOverlay(FigureObject obj) {
        boolean found = false;
        for (int i = overlayCount - 1; i >= 0; i--) {
            if (overlays[i] == obj) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Sorts the queued objects by depth: quicksort on large ranges, finished by an insertion sort.
    public static synchronized void sortObjects() {
        if (objectCount == 0) {
            return;
        }
        // Fills the working arrays from the current objects.
        for (int i = 0; i < objectCount; i++) {
            sortIndex[i] = i;
            depthKeys[i] = objects[i].depth;
        }
        int lo = 0;
        int hi = objectCount - 1;
        int sp = 0;
        while (true) {
            // Ranges of 10 or fewer are left for the final pass; once no range is pending, one
            // insertion sort over the whole array leaves the keys in ascending order and sets
            // sorted.
            if (hi - lo < 10) {
                if (sp == 0) {
                    for (int i = 1; i < objectCount; i++) {
                        int key = depthKeys[i];
                        int idx = sortIndex[i];
                        int j;
                        for (j = i - 1; j >= 0 && depthKeys[j] > key; j--) {
                            depthKeys[j + 1] = depthKeys[j];
                            sortIndex[j + 1] = sortIndex[j];
                        }
                        depthKeys[j + 1] = key;
                        sortIndex[j + 1] = idx;
                    }
                    sorted = true;
                    return;
                }
                sp--;
                lo = stackStart[sp];
                hi = stackStart[sp];
            }
            // Partitions around the middle key, swapping a key of at least the pivot on the left
            // with one of at most the pivot on the right.
            int pivot = depthKeys[(lo + hi) / 2];
            int left = lo;
            int right = hi;
            while (true) {
                if (depthKeys[left] < pivot) {
                    left++;
                    continue;
                }
                for (; depthKeys[right] > pivot; right--) {
                }
                if (left >= right) {
                    // The larger side is pushed when it is over 10 long and the loop goes on with
                    // the smaller, which keeps the stack shallow.
                    if (left - lo > hi - right) {
                        if (left - lo > 10) {
                            stackStart[sp] = lo;
                            stackEnd[sp] = left - 1;
                            sp++;
                        }
                        lo = right + 1;
                        break;
                    } else {
                        if (hi - right > 10) {
                            stackStart[sp] = right + 1;
                            stackEnd[sp] = hi;
                            sp++;
                        }
                        hi = left - 1;
                        break;
                    }
                } else {
                    int temp = depthKeys[left];
                    depthKeys[left] = depthKeys[right];
                    depthKeys[right] = temp;
                    int tempIdx = sortIndex[left];
                    sortIndex[left] = sortIndex[right];
                    sortIndex[right] = tempIdx;
                    left++;
                    right--;
                }
            }
        }
    }

    // Draws the overlays, then the objects from the largest depth key down.
    public static void renderAll(Graphics3D graphics3d) {
        // With no objects nothing is drawn, overlays included.
        if (objectCount == 0) {
            return;
        }
        if (!sorted) {
            sortObjects();
        }
        // Overlays go first, the last added first.
        for (int i = overlayCount - 1; i >= 0; i--) {
            overlays[i].draw(graphics3d, figureLayout);
        }
        for (int i = 0; i < objectCount; i++) {
            objects[sortIndex[objectCount - i - 1]].draw(graphics3d, figureLayout);
        }
    }
}
