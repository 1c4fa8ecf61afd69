package com.belsarix.vipxxqq;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class VpnChannelTest extends VpnTestBase {
    @Test
    public void initializeAnswersTrue() {
        assertEquals(List.of(true), call("initialize", null));
    }
}
