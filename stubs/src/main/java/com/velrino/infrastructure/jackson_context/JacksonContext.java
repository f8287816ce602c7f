/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.jackson_context;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleValueInstantiators;

import java.lang.reflect.Modifier;

/** The server's JSON mappers. */
public final class JacksonContext {

    /** Creates the objects of a type (and its sub-types) when a mapper reads them. */
    public interface Instantiator<T> {
        T createInstance(Class<T> type);
    }

    private static final ObjectMapper SHARED = newMapperInstance();

    private JacksonContext() {
    }

    /** The mapper shared by the server. */
    public static ObjectMapper getObjectMapper() {
        return SHARED;
    }

    /** A new mapper, set up like the shared one. */
    public static ObjectMapper newMapperInstance() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Makes the mapper create the concrete objects of type base and its sub-types through the
     * instantiator.
     */
    public static <T> void registerInstantiator(ObjectMapper mapper, final Class<T> base, final Instantiator<T> instantiator) {
        SimpleModule module = new SimpleModule();
        module.setValueInstantiators(new SimpleValueInstantiators() {
            private static final long serialVersionUID = 1L;

            @Override
            public ValueInstantiator findValueInstantiator(DeserializationConfig config, BeanDescription beanDesc,
                                                           ValueInstantiator defaultInstantiator) {
                final Class<?> type = beanDesc.getBeanClass();
                if (!base.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers())
                        || !(defaultInstantiator instanceof StdValueInstantiator)) {
                    return defaultInstantiator;
                }
                return new StdValueInstantiator((StdValueInstantiator) defaultInstantiator) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public boolean canCreateUsingDefault() {
                        return true;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public Object createUsingDefault(DeserializationContext context) {
                        return instantiator.createInstance((Class<T>) type);
                    }
                };
            }
        });
        mapper.registerModule(module);
    }
}
