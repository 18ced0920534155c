/**
 * Fixed-capacity int stack with a second, independent read cursor. init allocates the array and
 * must precede every other call. push and pop move top, while readNext walks upward from index 0
 * whatever has been popped. There are no bounds checks, so overflow or underflow throws
 * ArrayIndexOutOfBoundsException, and ready is set only by init.
 */
public final class IntStack {
    private int[] data;
    private int capacity;
    private int top;
    private int readPos;
    boolean ready;

    public final void init(int cap) {
        top = -1;
        capacity = cap;
        this.readPos = 0;
        this.data = new int[capacity];
        this.ready = false;
    }

    public final void push(int value) {
        this.data[++this.top] = value;
    }

    public final int pop() {
        int val = this.data[this.top];
        this.data[this.top] = 0;
        this.top--;
        return val;
    }

    public final int readNext() {
        int val = this.data[this.readPos];
        this.readPos++;
        return val;
    }

    public final int size() {
        return top + 1;
    }

    public final int peek() {
        return data[top];
    }
}
