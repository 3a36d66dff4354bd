/*
 * Holds one mutable Properties object that build scripts fill and callers read back live.
 */
package de.beltalia;

import java.util.Properties;

import org.gradle.api.Project;

public class HibernateSchemaExtension {

    private final Properties properties = new Properties();

    public HibernateSchemaExtension(Project project) {
    }

    public Properties getProperties() {
        return properties;
    }
}
