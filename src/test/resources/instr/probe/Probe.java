import java.io.File;

/** Tells whether a recording of this run exists: after a FLUSH directive, or while waiting. */
public class Probe {
    public static void main(String[] args) throws Exception {
        File db = new File(args[0]);
        // args[0] is the database path. Any mode other than flush waits for a recording instead.
        if (args[1].equals("flush")) {
            save();
            System.out.println("recorded " + recorded(db));
        } else {
            // Polls every 20 ms for at most 10 s, then reports whatever exists.
            long end = System.currentTimeMillis() + 10000;
            while (!recorded(db) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            System.out.println("recorded " + recorded(db));
        }
    }

    ///CLOVER:OFF
    static boolean recorded(File db) {
        // recorded sits between OFF and ON, so its polling loop adds no counts.
        String[] names = db.getParentFile().list();
        for (int i = 0; i < names.length; i++) {
            // A recording is any file in the database's folder whose name starts with the database
            // name but is not the database itself.
            if (names[i].startsWith(db.getName()) && !names[i].equals(db.getName())) {
                return true;
            }
        }
        return false;
    }
    ///CLOVER:ON

    /** No statement follows its FLUSH, which is written before the closing brace. */
    static void save() {
        System.out.println("saving");
        ///CLOVER:FLUSH
    }
}
