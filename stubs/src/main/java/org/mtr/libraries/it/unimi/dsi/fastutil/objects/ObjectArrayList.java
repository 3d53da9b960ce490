// Stand-in for MTR's ObjectArrayList: MTR's relocated copy of fastutil's ObjectArrayList, here just the real one.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

import java.util.Collection;

/**
 * Unlike fastutil, there are no capacity or array constructors here.
 */
public class ObjectArrayList<K> extends it.unimi.dsi.fastutil.objects.ObjectArrayList<K> {

    public ObjectArrayList() {
        super();
    }

    public ObjectArrayList(Collection<? extends K> collection) {
        super(collection);
    }
}
