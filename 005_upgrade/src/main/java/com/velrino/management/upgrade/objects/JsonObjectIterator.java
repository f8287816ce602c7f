/*
 * Adapts either a Jackson node iterator or an ArrayNode to Iterator<JsonObject>, wrapping each
 * node without copying it. In array mode it walks by index and removes elements from the array
 * itself. In the other mode it hands next and remove to the wrapped iterator.
 */
package com.velrino.management.upgrade.objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates JSON values as JsonObjects: the values of a JSON file or text, or the elements of an
 * array (where remove() takes the last returned element out of the array).
 */
public class JsonObjectIterator implements Iterator<JsonObject> {

    private final Iterator<JsonNode> nodes;
    private final ArrayNode array;
    /**
     * index is the position of the next element to return.
     */
    private int index;
    /**
     * removable is true only between a next() call and the following remove() call.
     */
    private boolean removable;

    public JsonObjectIterator(Iterator<JsonNode> nodes) {
        this.nodes = nodes;
        this.array = null;
    }

    public JsonObjectIterator(JsonNode container) {
        if (container instanceof ArrayNode) {
            this.array = (ArrayNode) container;
            this.nodes = null;
        } else {
            this.array = null;
            // A null container gives an empty iterator; for an object node, elements() yields its
            // field values.
            this.nodes = container == null ? Collections.<JsonNode>emptyIterator() : container.elements();
        }
    }

    @Override
    public boolean hasNext() {
        return array != null ? index < array.size() : nodes.hasNext();
    }

    @Override
    public JsonObject next() {
        // In iterator mode, end of input and remove rules are those of the wrapped iterator.
        if (array == null) {
            return new JsonObject(nodes.next());
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        removable = true;
        return new JsonObject(array.get(index++));
    }

    @Override
    public void remove() {
        if (array == null) {
            nodes.remove();
            return;
        }
        if (!removable) {
            throw new IllegalStateException();
        }
        removable = false;
        // Decrementing first removes the element just returned and leaves the cursor on the one
        // shifted into its place. For example, after next() returns element 2, index is 3;
        // remove() deletes element 2 and sets index to 2, so the next call returns the old element
        // 3.
        array.remove(--index);
    }
}
