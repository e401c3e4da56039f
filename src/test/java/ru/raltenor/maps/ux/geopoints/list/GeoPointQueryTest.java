/*
 * Robolectric test of GeoPointQuery equality when a TypeQuery is built with null settings: it is
 * compared once with an equal null one and once from a query holding default GeoPointSettings.
 */
package ru.raltenor.maps.ux.geopoints.list;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raltenor.prefs.GeoPointStore.GeoPointSettings;

@RunWith(RobolectricTestRunner.class)
public class GeoPointQueryTest {

    /** A query with no selection (a type query with no settings) equals its like and differs from one with a selection. */
    @Test
    public void aQueryWithNoSelectionComparesWithoutFailing() {
        GeoPointQuery none = new GeoPointQuery.TypeQuery(null);
        assertTrue(none.equals(new GeoPointQuery.TypeQuery(null)));
        // Here equals runs on the query with settings and is given the null one, the reverse of
        // the comparison above, so both sides of equals meet a null selection.
        assertFalse(new GeoPointQuery.TypeQuery(new GeoPointSettings()).equals(none));
    }
}
