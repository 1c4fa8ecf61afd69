/*
 * Tests engine pieces directly: the restoration channel through dispatchMessage, the ChannelResult
 * reply modes, key event replies, clipboard format lookup, the job scheduler namespace, and
 * SafeIterableMap lookup, removal during iteration, equality and hashing. The linked helper builds
 * the maps by hand, so each test controls the order and the links exactly.
 */
package com.belsarix.vipxxqq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.os.Looper;

import app.channel.ChannelResult;
import app.channel.ClipboardContentFormat;
import app.channel.JobSchedulerNamespace;
import app.channel.RestorationState;
import app.channel.VpnChannelHandler;

import collections.EntryKey;
import collections.EntryValue;
import collections.FastSafeIterableMap;
import collections.LinkedEntry;
import collections.SafeIterableMap;

import engine.BinaryReply;
import engine.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import messaging.StandardCodec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import platform.KeyEventCallback;

import shared.Key;
import shared.MethodCall;
import shared.MethodChannel;

/** The Flutter engine pieces: restoration, reply modes, key events and the linked map. */
public class EnginePiecesTest extends VpnTestBase {
    /**
     * Encodes a method call, dispatches it on the restoration channel and collects the decoded
     * replies. An empty list means that no reply had come back when dispatch returned.
     */
    private List<Object> restore(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        activity.dartExecutor.dispatchMessage("flutter/restoration",
                StandardCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), reply -> replies.add(decode(reply)));
        return replies;
    }

    @Test
    public void restorationChannelStoresAndReturnsTheBytes() {
        byte[] bytes = {1, 2, 3};
        // Arrays.asList is used because List.of rejects the null that put replies with.
        assertEquals(Arrays.asList((Object) null), restore("put", bytes));
        // An immediate reply shows that the state is restored or not restorable, so get did not
        // keep the result for later.
        Map<?, ?> got = (Map<?, ?>) restore("get", null).get(0);
        assertEquals(true, got.get("enabled"));
        assertArrayEquals(bytes, (byte[]) got.get("data"));
        assertTrue(activity.restorationState.enabled);
        // A method the handler does not know gets a notImplemented reply.
        assertEquals(List.of("notImplemented"), restore("delete", null));
    }

    @Test
    public void channelResultModes() throws Exception {
        RestorationState state = activity.restorationState;
        byte[] bytes = {7};
        // Mode 0 writes to the restoration state only on success. The error leaves data null, and
        // success stores the very array it was given.
        ChannelResult restoring = new ChannelResult(0, state, bytes);
        restoring.sendError("E", "m", null);
        assertNull(state.data);
        restoring.sendSuccess(null);
        assertSame(bytes, state.data);

        List<Object> replies = new ArrayList<>();
        // The inner mode-1 result wraps a binary reply for channel x, and the outer result posts
        // every answer to the main looper.
        Key key = new Key(new MethodChannel(new DartExecutor(), "x", StandardCodec.INSTANCE), null);
        ChannelResult main = new ChannelResult(new ChannelResult(1, key, (BinaryReply) reply ->
                replies.add(Looper.myLooper() == Looper.getMainLooper() ? decode(reply) : "off main")));
        Thread worker = new Thread(() -> {
            main.sendSuccess(5);
            main.sendError("E", "m", null);
            main.sendNotImplemented();
        });
        worker.start();
        worker.join();
        // Nothing arrives until the main looper runs, even though the worker thread has already
        // finished.
        assertTrue(replies.isEmpty());
        ShadowLooper.idleMainLooper();
        // The order is kept: success 5, then the error as code and message, then notImplemented.
        assertEquals(List.of(5, "E: m", "notImplemented"), replies);
    }

    @Test
    public void keyEventReplyReadsHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // The outer handler wraps one that passes each result to handled::add.
        VpnChannelHandler listener = new VpnChannelHandler(new VpnChannelHandler((KeyEventCallback) handled::add));
        listener.onMessage(new JSONObject("{\"handled\":true}"));
        // A null message and one without a handled field both count as not handled.
        listener.onMessage(null);
        listener.onMessage(new JSONObject("{}"));
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void clipboardFormatAndJobNamespace() throws Exception {
        assertEquals(ClipboardContentFormat.PLAIN_TEXT, ClipboardContentFormat.fromMimeType("text/plain"));
        // An unknown type and null both fail, and the message includes the type.
        for (String type : new String[] {"text/html", null}) {
            Exception e = assertThrows(NoSuchFieldException.class, () -> ClipboardContentFormat.fromMimeType(type));
            assertEquals("No such ClipboardContentFormat: " + type, e.getMessage());
        }
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        assertEquals("androidx.work.systemjobscheduler", JobSchedulerNamespace.getSystemNamespace(scheduler).getNamespace());
    }

    /**
     * The helpers override only toString, so equals is identity and each call makes a new key that
     * equals no other.
     */
    private static EntryKey key(String name) {
        return new EntryKey() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static EntryValue value(String name) {
        return new EntryValue() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    /**
     * Appends each entry at the tail and keeps start, end, both links and size consistent.
     */
    private static SafeIterableMap linked(SafeIterableMap map, LinkedEntry... entries) {
        for (LinkedEntry entry : entries) {
            if (map.end == null) {
                map.start = entry;
            } else {
                map.end.next = entry;
                entry.previous = map.end;
            }
            map.end = entry;
            map.size++;
        }
        return map;
    }

    @Test
    public void linkedMapLooksUpAndRemoves() {
        EntryKey a = key("a"), b = key("b"), c = key("c"), d = key("d");
        LinkedEntry ea = new LinkedEntry(a, value("1")), eb = new LinkedEntry(b, value("2")), ec = new LinkedEntry(c, value("3")), ed = new LinkedEntry(d, value("4"));
        SafeIterableMap map = linked(new SafeIterableMap(), ea, eb, ec, ed);
        assertSame(ec, map.get(c));
        // A new key named a is a different object, so it is not found.
        assertNull(map.get(key("a")));
        Iterator<?> it = map.iterator();
        // After this call the iterator's next entry is b.
        assertSame(ea, it.next());
        // Removing the iterator's next entry moves the iterator on to c.
        assertSame(eb.value, map.remove(b));
        assertSame(ec, ea.next);
        assertSame(ea, ec.previous);
        // A removed entry loses its links.
        assertNull(eb.next);
        // c comes next because the iterator was moved past b.
        assertSame(ec, it.next());
        // Removing the head a makes c the new start.
        map.remove(a);
        assertSame(ec, map.start);
        assertNull(ec.previous);
        // d is both the iterator's next entry and its end, so removing it clears the iterator and
        // hasNext below returns false.
        map.remove(d);
        assertSame(ec, map.end);
        assertNull(ec.next);
        assertEquals(1, map.size);
        assertFalse(it.hasNext());
        // A missing key returns null and leaves size at 1.
        assertNull(map.remove(key("x")));
        assertEquals("[c=3]", map.toString());
        // The NullPointerException comes from the throw in FastSafeIterableMap.remove, whatever
        // the key.
        assertThrows(NullPointerException.class, () -> new FastSafeIterableMap().remove(a));
    }

    @Test
    public void linkedMapEqualityFollowsOrder() {
        EntryValue one = value("1"), two = value("2");
        EntryKey a = key("a"), b = key("b");
        // The maps share key and value objects because equality is by identity.
        SafeIterableMap map = linked(new SafeIterableMap(), new LinkedEntry(a, one), new LinkedEntry(b, two));
        SafeIterableMap same = linked(new SafeIterableMap(), new LinkedEntry(a, one), new LinkedEntry(b, two));
        SafeIterableMap reversed = linked(new SafeIterableMap(), new LinkedEntry(b, two), new LinkedEntry(a, one));
        assertEquals(map, same);
        // The same entries in another order make the maps unequal.
        assertNotEquals(map, reversed);
        // The hash is a sum of entry hashes, so the order does not change it.
        assertEquals(map.hashCode(), reversed.hashCode());
        assertEquals("[a=1, b=2]", map.toString());
    }
}
