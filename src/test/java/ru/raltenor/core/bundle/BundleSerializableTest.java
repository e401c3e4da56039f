/*
 * Round-trips screen params through toBundle and fromBundle into a new instance, and checks that
 * the object fields keep their classes. The two cases are a field typed Object that holds a nested
 * class, and an ArrayList of that class whose element is read back by name. Only the bundle links
 * the two instances.
 */
package ru.raltenor.core.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the object fields of screen params come back from their bundle: as the class they held, their elements too. */
@RunWith(RobolectricTestRunner.class)
public class BundleSerializableTest {

    public static class Item {
        public String name;

        Item(String name) {
            this.name = name;
        }
    }

    public static class Params extends BundleSerializable {
        public Object item;
        public ArrayList<Item> items;
    }

    private static Params restored(Params params) {
        Params result = new Params();
        result.fromBundle(params.toBundle());
        return result;
    }

    @Test
    public void aNestedClassValueComesBackAsItsClass() {
        Params params = new Params();
        params.item = new Item("a");
        assertTrue(restored(params).item instanceof Item);
    }

    @Test
    public void aGenericListComesBackWithItsElementsClass() {
        Params params = new Params();
        params.items = new ArrayList<>();
        params.items.add(new Item("a"));
        // Reading name through the element's static type casts it to Item, so an element restored
        // as another class fails here.
        assertEquals("a", restored(params).items.get(0).name);
    }
}
