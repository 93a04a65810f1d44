/*
 * Builds one Kitten and three Cats, then drives a local Tally class through a labeled continue, a
 * switch, a caught NullPointerException and a finally block. It prints the tally and the first
 * animal's sound.
 */
package zoo;

public class Main {
    public static void main(String[] args) {
        Animal[] animals = new Animal[4];
        for (int i = 0; i < animals.length; i++) {
            if (i == 0) animals[i] = new Cat.Kitten();
            else if (i == 1) animals[i] = new Cat("tom");
            else animals[i] = new Cat("cat" + i);
        }
        class Tally {
            int n;
            void add(int k) { n += k; }
        }
        Tally tally = new Tally();
        outer:
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Once j passes i, the rest of the inner loop is skipped, so the loops add 1 + 2 +
                // 3 = 6 and case 6 is taken.
                if (j > i) continue outer;
                tally.add(1);
            }
        }
        switch (tally.n) {
            case 6: tally.add(10); break;
            default: tally.add(100);
        }
        try {
            Object o = null;
            o.hashCode();
        } catch (NullPointerException e) {
            tally.add(1000);
        } finally {
            tally.add(10000);
        }
        System.out.println(tally.n + " " + animals[0].sound());
    }
}
