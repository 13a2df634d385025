/**
 * Fixed-size string array; setItem rejects indexes outside 0..size-1 with ArrayStoreException.
 */
public final class StringList {
    String[] items;

    int size;

    StringList(int size) {
        this.size = size;
        items = new String[size];
    }

    public final void setItem(int index, String item) {
        if ((index < 0) || (index > (size - 1))) {
            throw new ArrayStoreException();
        }
        items[index] = item;
    }
}
