/*
 * A cat with a fixed sound, and a nested Kitten whose sound depends on how many animals have been
 * built.
 */
package zoo;

public class Cat extends Animal {
    public Cat(String name) {
        super(name);
    }

    public String sound() {
        return "meow";
    }

    public static class Kitten extends Cat {
        public Kitten() {
            super("kitten");
        }

        public String sound() {
            return count > 2 ? "mew" : "mrr";
        }
    }
}
