package com.belvoria.prophawk;

import com.belvoria.prophawk.propertyInfo.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeFlowTest {
    @Test
    public void paidUserReachesHomeOnTheFirstMenuScreen() {
        HomeActivity home = Flow.home("agent", "agent123");
        assertTrue(Flow.top(home) instanceof Search);
    }
}
