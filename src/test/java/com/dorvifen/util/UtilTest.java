/*
 * Unit tests for two helpers: ArrayUtils.convert, which maps a String array through a Function
 * into a Number array, and LongOperationState's listener list, including a listener that removes
 * itself while it is being notified.
 */
package com.dorvifen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The helpers the storage and the long operations rest on. */
public class UtilTest {

    @Test
    public void convertedArrayHoldsResultsOfSeveralClasses() {
        Number[] numbers = ArrayUtils.convert(new String[] {"1", "2.5"}, new Function<Number, String>() {
            @Override
            public Number get(String text) {
                // The casts keep the conditional from promoting both branches to double, which
                // would turn "1" into 1.0 and fail against Integer 1.
                return text.contains(".") ? (Number) Double.valueOf(text) : (Number) Integer.valueOf(text);
            }
        });
        assertArrayEquals(new Number[] {1, 2.5}, numbers);
    }

    @Test
    public void listenerMayUnregisterItselfWhenTold() {
        LongOperationState operation = new LongOperationState();
        List<String> seen = new ArrayList<>();
        operation.registerStateListener(new LongOperationState.StateListener() {
            @Override
            public void onChange(LongOperationState op) {
                seen.add("once " + op.getState());
                if (op.getState() == LongOperationState.State.RUNNING) op.unregisterStateListener(this);
            }
        });
        operation.registerStateListener(op -> seen.add("always " + op.getState()));
        operation.setState(LongOperationState.State.RUNNING);
        operation.setState(LongOperationState.State.FINISHED);
        // Registering calls a listener at once with the current state, PENDING. Removing itself
        // during the RUNNING call neither skips the other listener nor lets it hear FINISHED.
        assertEquals(List.of("once PENDING", "always PENDING", "once RUNNING", "always RUNNING", "always FINISHED"), seen);
    }
}
