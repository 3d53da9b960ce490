// Stand-in for MTR's ObjectObjectImmutablePair: MTR's relocated copy of fastutil's pair, here just the real one.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

public class ObjectObjectImmutablePair<K, V> extends it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair<K, V> {

    public ObjectObjectImmutablePair(K left, V right) {
        super(left, right);
    }
}
