// Stand-in for MTR's ObjectImmutableList: MTR's relocated copy of fastutil's ObjectImmutableList, here just the real one.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

import java.util.Collection;

/**
 * Unlike fastutil, only the collection constructor is offered here.
 */
public class ObjectImmutableList<K> extends it.unimi.dsi.fastutil.objects.ObjectImmutableList<K> {

    public ObjectImmutableList(Collection<? extends K> collection) {
        super(collection);
    }
}
