/*
 * Registers a Gradle plugin that adds the hbm2ddlConfig dependency configuration, the hbm2ddl
 * extension and the generateDiffSchema task. The task gets the extension's properties as its
 * Hibernate settings and the configuration as its classpath, and it runs after the classes task.
 */
package de.beltalia;

import java.util.Properties;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;

public class HibernateSchemaDiffGradlePlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        Configuration configuration = project.getConfigurations().create("hbm2ddlConfig")
                .setVisible(true)
                .setDescription("Description");
        // Gradle adds these default dependencies only when the build declares none on this
        // configuration; declaring any dependency there replaces both.
        configuration.defaultDependencies(dependencies -> {
            dependencies.add(project.getDependencies().create("org.hibernate:hibernate-core:5.2.16.Final"));
            dependencies.add(project.getDependencies().create("org.springframework.boot:spring-boot:2.0.1.RELEASE"));
        });

        HibernateSchemaExtension hbm2ddl = project.getExtensions().create("hbm2ddl", HibernateSchemaExtension.class, project);
        HbmDiffTask task = project.getTasks().create("generateDiffSchema", HbmDiffTask.class);
        task.setHibernateProperties(buildProperties(hbm2ddl));
        task.setClasspath(configuration);
        // This dependency makes the project's compiled classes exist before the task runs.
        task.dependsOn("classes");
    }

    private Properties buildProperties(HibernateSchemaExtension extension) {
        return extension.getProperties();
    }
}
