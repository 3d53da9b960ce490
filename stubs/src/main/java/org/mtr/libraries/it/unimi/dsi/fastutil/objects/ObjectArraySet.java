// Stand-in for MTR's ObjectArraySet: MTR's relocated copy of fastutil's ObjectArraySet, here just the real one.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

/**
 * Unlike fastutil, only the empty constructor is offered here.
 */
public class ObjectArraySet<K> extends it.unimi.dsi.fastutil.objects.ObjectArraySet<K> {

    public ObjectArraySet() {
        super();
    }
}
