/*
 * Round-trips a BundleModel subclass through toBundle and BundleModel.create and reads the rebuilt
 * fields with their declared types. A field declared only as Object must come back as an Item
 * instance. A list typed ArrayList<Item> must yield elements whose name field reads as on an Item.
 */
package ru.raltenor.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a model's object fields come back from its bundle: as the class they held, their elements too. */
@RunWith(RobolectricTestRunner.class)
public class BundleModelTest {

    public static class Item {
        public String name;

        Item(String name) {
            this.name = name;
        }
    }

    public static class Model extends BundleModel {
        public Object item;
        public ArrayList<Item> items;
    }

    /**
     * Saves the model to a bundle and builds a fresh Model from it, so each test sees only what
     * the bundle carried.
     */
    private static Model restored(Model model) {
        return BundleModel.create(model.toBundle(), Model.class);
    }

    @Test
    public void aNestedClassValueComesBackAsItsClass() {
        Model model = new Model();
        model.item = new Item("a");
        assertTrue(restored(model).item instanceof Item);
    }

    @Test
    public void aGenericListComesBackWithItsElementsClass() {
        Model model = new Model();
        model.items = new ArrayList<>();
        model.items.add(new Item("a"));
        // Reading name from the first element needs that element to be an Item; any other element
        // class fails here with a cast error.
        assertEquals("a", restored(model).items.get(0).name);
    }
}
