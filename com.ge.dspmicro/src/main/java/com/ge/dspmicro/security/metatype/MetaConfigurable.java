package com.ge.dspmicro.security.metatype;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

/**
 * Makes a typed view of a configuration from its metatype interface.
 */
public class MetaConfigurable {

    /**
     * @param c the metatype interface
     * @param properties the configuration's properties, may be null
     * @param useDefaults when true, an attribute missing from the properties takes the default its
     *            {@link Meta.AD} declares, even a required one
     * @return the typed view
     */
    public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean useDefaults) {
        Dictionary<Object, Object> props = new Hashtable<>();
        if (properties != null) {
            for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                props.put(key, properties.get(key));
            }
        }
        if (useDefaults) {
            for (Method method : c.getMethods()) {
                Meta.AD ad = method.getAnnotation(Meta.AD.class);
                if (ad == null || Meta.NULL.equals(ad.deflt())) {
                    continue;
                }
                String id = Meta.NULL.equals(ad.id()) ? method.getName().replace('_', '.') : ad.id();
                if (props.get(id) == null) {
                    props.put(id, ad.deflt());
                }
            }
        }
        return Configurable.createConfigurable(c, props);
    }
}
