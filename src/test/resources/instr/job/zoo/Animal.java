/*
 * Abstract base that counts constructed animals in the static count field, which Kitten's sound
 * reads.
 */
package zoo;

public abstract class Animal {
    static int count;
    static {
        count = 0;
    }
    protected final String name;

    protected Animal(String name) {
        this.name = name;
        count++;
    }

    public abstract String sound();
}
