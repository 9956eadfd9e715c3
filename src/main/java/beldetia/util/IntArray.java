package beldetia.util;

/**
 * A growable list of ints.
 */
public class IntArray {

    private int[] data = new int[16];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            int[] newData = new int[data.length * 2];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
        data[size++] = value;
    }

    public int size() {
        return size;
    }

    /**
     * Returns a new array holding the values added so far.
     */
    public int[] toArray() {
        int[] result = new int[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }
}
