/*
 * Prints the SQL that Hibernate's SchemaUpdate derives by comparing the database described by the
 * given properties with the entity classes. The execute method applies every property as a
 * Hibernate setting and registers each @Entity class found under the packagesToScan property. It
 * then builds the metadata, writes the formatted script to standard output, logs the collected
 * exceptions and destroys the service registry.
 */
package de.beltalia;

import java.beans.ConstructorProperties;
import java.util.EnumSet;
import java.util.Properties;
import java.util.logging.Logger;

import javax.persistence.Entity;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;
import org.reflections.Reflections;

public class PrintDiffSchema {

    private static final Logger log = Logger.getLogger(PrintDiffSchema.class.getName());

    private final Properties properties;


	public void execute() {
		MetadataSources metadataSources = getHibernateConfiguration(properties);
		scanForClassesAndAddToConfig(properties, metadataSources);

		SchemaUpdate schemaUpdate = new SchemaUpdate();

		Metadata metadata = metadataSources.buildMetadata();

		schemaUpdate.setDelimiter(";");
		schemaUpdate.setFormat(true);
		// Print the update script to standard output
		log.info("Schema update\n");
		// The only target is STDOUT, so the script is printed and not applied to the database.
		schemaUpdate.execute(EnumSet.of(TargetType.STDOUT), metadata);

		log.info("\nExceptions:");
		// Errors gathered during the update are logged after the script, not thrown.
		schemaUpdate.getExceptions().forEach(exception -> log.info(String.valueOf(exception)));
		StandardServiceRegistryBuilder.destroy(metadataSources.getServiceRegistry());
	}

	private MetadataSources getHibernateConfiguration(Properties properties) {
		StandardServiceRegistryBuilder serviceRegistryBuilder = new StandardServiceRegistryBuilder();
		// Each key is converted to a string, so packagesToScan is also passed as a Hibernate
		// setting.
		properties.forEach((key, value) -> serviceRegistryBuilder.applySetting(key.toString(), value));

		return new MetadataSources(serviceRegistryBuilder.build());
	}

	private void scanForClassesAndAddToConfig(Properties properties,
											  MetadataSources configuration) {
		Reflections reflections = new Reflections(properties.get("packagesToScan"));
		reflections.getTypesAnnotatedWith(Entity.class).forEach(configuration::addAnnotatedClass);
	}

    @ConstructorProperties("properties")
    public PrintDiffSchema(Properties properties) {
        this.properties = properties;

    }
}
