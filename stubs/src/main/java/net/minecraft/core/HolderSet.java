// Stand-in for Minecraft's HolderSet: only what the mod calls, plain host behaviour.
package net.minecraft.core;

import java.util.Iterator;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    @Override Iterator<Holder<T>> iterator();
}
