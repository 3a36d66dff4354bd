/*
 * Runs PrintDiffSchema with the configured Hibernate properties under a class loader built from
 * the configured classpath plus the main source set's runtime classpath. Both setters must be
 * called before the action runs, since the classpath is merged and the properties are passed
 * through as they are.
 */
package de.beltalia;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.FileCollection;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.TaskAction;

public class HbmDiffTask extends DefaultTask {

    private Properties hibernateProperties;
    private FileCollection classpath;

    @TaskAction
    public void generate() throws Exception {
        // The runtime classpath brings in the project's compiled classes and runtime dependencies,
        // such as a JDBC driver.
        FileCollection runtime = getProject().getConvention().getPlugin(JavaPluginConvention.class)
                .getSourceSets().getByName("main").getRuntimeClasspath();
        List<URL> urls = new ArrayList<>();
        for (File file : classpath.plus(runtime)) {
            urls.add(file.toURI().toURL());
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The plugin's own loader is the parent, and the context loader is swapped so code that
        // looks up classes through it can see project classes.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader())) {
            thread.setContextClassLoader(loader);
            new PrintDiffSchema(hibernateProperties).execute();
        } finally {
            // Restored in finally, so the thread never keeps the closed loader even if execute
            // throws.
            thread.setContextClassLoader(previous);
        }
    }

    public void setHibernateProperties(Properties hibernateProperties) {
        this.hibernateProperties = hibernateProperties;
    }

    public void setClasspath(FileCollection classpath) {
        this.classpath = classpath;
    }
}
