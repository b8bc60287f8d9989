/*
 * Turns a seed string into a repeatable shuffle of option indices, so the same seed always gives
 * the same order. It converts between 1-based picks and original indices, with 0 and -1 meaning
 * none.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class MatchingOrder {
    static List<Integer> choices(int length, String seed) {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            order.add(index);
        }
        Collections.shuffle(order, new Random(seed.hashCode()));
        return order;
    }

    static int answer(List<Integer> order, int selection) {
        // With order [2, 0, 1], pick 1 gives answer 2.
        return selection <= 0 ? -1 : order.get(selection - 1);
    }

    static int selection(List<Integer> order, int answer) {
        return answer < 0 ? 0 : order.indexOf(answer) + 1;
    }
}
