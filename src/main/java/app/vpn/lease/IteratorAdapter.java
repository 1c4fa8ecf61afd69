/*
 * Wraps a plain Java Iterator so libbox can consume it as either of its iterator types. The caller
 * must pass a source whose elements match the view libbox will use.
 */
package app.vpn.lease;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

// Exposes a Java iterator to libbox as either a network interface or a string iterator.
public final class IteratorAdapter implements NetworkInterfaceIterator, StringIterator {
    public final int kind;
    public final Iterator iterator;

    public IteratorAdapter(Iterator source, int kind) {
        this.kind = kind;
        // Both branches store the source unchanged, so kind only records which view the adapter
        // was built for.
        switch (kind) {
            case 0:
                this.iterator = source;
                return;
            default:
                this.iterator = source;
                return;
        }
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.iterator.hasNext();
            default:
                return this.iterator.hasNext();
        }
    }

    @Override
    public NetworkInterface next() {
        // Casts each element, so a source holding anything other than NetworkInterface values
        // throws ClassCastException here.
        return (NetworkInterface) this.iterator.next();
    }

    @Override
    public int len() {
        return 0;
    }

    @Override
    public String next_2() {
        // This is the String view of the same cursor; calling both next and next_2 on one adapter
        // advances the single shared iterator.
        return (String) this.iterator.next();
    }
}
