/*
 * Maps an entity class to a table using the unchanged TableMapper behaviour.
 */
package ru.raltenor.maps.providers.adapters;

import ru.raltenor.base.database.TableMapper;

public class EntityAdapter extends TableMapper {

    public EntityAdapter(Class clazz) {
        super(clazz);
    }
}
