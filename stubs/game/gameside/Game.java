// Stand-in for the game's native side: what reaches it through the extensions' native methods
// is printed and kept here, in order, for the example and the tests to read.
package gameside;

import java.util.ArrayList;
import java.util.List;

public class Game {
    public static final List<String> calls = new ArrayList<>();

    static synchronized void receive(String call) {
        System.out.println("game <- " + call);
        calls.add(call);
    }
}
