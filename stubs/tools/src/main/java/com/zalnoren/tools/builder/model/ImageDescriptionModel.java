/*
 * Stand-in for the IDE builder tool's ImageDescriptionModel (com.zalnoren.tools.builder.model), which no registry
 * serves: the components that the image being edited already holds.
 */
package com.zalnoren.tools.builder.model;

import java.util.ArrayList;
import java.util.List;

public class ImageDescriptionModel {

    private final List<ComponentModel> components = new ArrayList<>();

    public void addComponent(ComponentModel component) {
        components.add(component);
    }

    public <T extends ComponentModel> List<T> getComponents(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (ComponentModel component : components) {
            if (type.isInstance(component)) {
                list.add(type.cast(component));
            }
        }
        return list;
    }
}
