/*
 * Holds two arbitrary objects as public fields in one Serializable value, with a fixed
 * serialVersionUID.
 */
package ru.zennorix.mafiamultiplayer.Trash;

import java.io.Serializable;

public class SerializablePair implements Serializable {
    static final long serialVersionUID = -8178793415070122317L;

    public Object first;
    public Object second;

    public SerializablePair(Object one, Object two) {
        this.first = one;
        this.second = two;
    }
}
