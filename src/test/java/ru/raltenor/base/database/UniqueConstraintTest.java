/*
 * Checks that UniqueConstraint picks up a lookup column declared on an untabled superclass. Entity
 * declares only name, yet the expected clause lists code, which comes from Base.
 */
package ru.raltenor.base.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A table's unique key is made of its lookup columns, those its entity inherits too. */
@RunWith(RobolectricTestRunner.class)
public class UniqueConstraintTest {

    public static class Base {
        @Column(lookupKey = true)
        public String code;
    }

    @Table
    public static class Entity extends Base {
        @Column
        public String name;
    }

    @Test
    public void anInheritedLookupColumnIsTheUniqueKey() {
        assertEquals("UNIQUE ( code ) ON CONFLICT REPLACE", new UniqueConstraint(Entity.class).buildUniqueClause());
    }
}
