// Stand-in for MTR's ObjectIntImmutablePair: MTR's relocated copy of fastutil's object-int pair, here just the real one.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

public class ObjectIntImmutablePair<K> extends it.unimi.dsi.fastutil.objects.ObjectIntImmutablePair<K> {

    public ObjectIntImmutablePair(K left, int right) {
        super(left, right);
    }
}
