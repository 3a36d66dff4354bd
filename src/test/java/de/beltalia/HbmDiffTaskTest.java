package de.beltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HbmDiffTaskTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void printsOnlyWhatTheDatabaseLacks() throws Exception {
        // A file database inside the temporary folder, reachable both from this test and from the
        // Gradle process.
        String url = "jdbc:h2:" + dir.getRoot() + "/db";
        try (Connection connection = DriverManager.getConnection(url)) {
            // Author exists with only id, so the diff should add its name column and create Book,
            // but never recreate Author.
            connection.createStatement().execute("create table Author (id bigint not null, primary key (id))");
        }
        String entity = "package com.example;\nimport javax.persistence.*;\n@Entity public class ";
        write("src/main/java/com/example/Author.java", entity + "Author { @Id Long id; String name; }");
        write("src/main/java/com/example/Book.java", entity + "Book { @Id Long id; String title; }");
        Properties metadata = new Properties();
        metadata.load(getClass().getResourceAsStream("/plugin-under-test-metadata.properties"));
        // Joins the entries as Groovy string arguments: "a.jar:b.jar" becomes "a.jar', 'b.jar",
        // which sits inside files('...').
        String classpath = metadata.getProperty("implementation-classpath").replace(File.pathSeparator, "', '");
        // The generated build applies the plugin under test and fills its hbm2ddl properties with
        // the same database URL.
        write("build.gradle", "buildscript { dependencies { classpath files('" + classpath + "') } }\n"
                + "apply plugin: 'java'\napply plugin: 'de.beltalia.hibernate-schema-diff'\nrepositories { mavenCentral() }\n"
                + "dependencies { compileOnly 'org.hibernate.javax.persistence:hibernate-jpa-2.1-api:1.0.0.Final'\n"
                + "runtimeOnly 'com.h2database:h2:1.4.197' }\nhbm2ddl.properties.putAll(['hibernate.connection.url': '" + url
                + "', 'hibernate.connection.driver_class': 'org.h2.Driver', 'hibernate.dialect': 'org.hibernate.dialect.H2Dialect', "
                + "packagesToScan: 'com.example'])\n");

        // Needs a gradle executable on the path; stderr is merged so the whole log lands in one
        // stream.
        Process gradle = new ProcessBuilder("gradle", "--no-daemon", "-p", dir.getRoot().getPath(), "generateDiffSchema")
                .redirectErrorStream(true).start();
        // The \A delimiter returns the whole stream as one token, and reading it before waitFor
        // keeps the process from blocking on a full pipe.
        String output = new Scanner(gradle.getInputStream()).useDelimiter("\\A").next();

        // The output is the failure message, so a failed run shows the Gradle log.
        assertEquals(output, 0, gradle.waitFor());
        // (?s) lets .* cross lines, and \S* allows a schema prefix before the upper-case table
        // name H2 reports.
        assertTrue(output, output.matches("(?s).*alter table \\S*AUTHOR\\s+add column name .*"));
        assertTrue(output, output.contains("create table Book"));
        assertFalse(output, output.contains("create table Author"));
    }

    @Test
    public void closesItsConnectionsAfterARun() throws Exception {
        Properties properties = new Properties();
        properties.put("hibernate.connection.url", "jdbc:h2:mem:run");
        properties.put("packagesToScan", "com.example");
        // Holding this connection keeps the in-memory database alive while PrintDiffSchema runs
        // against it.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:run")) {
            new PrintDiffSchema(properties).execute();
            // Any session other than this one means the run left a connection open.
            assertFalse(connection.createStatement().executeQuery("select * from information_schema.sessions where id <> session_id()").next());
        }
    }

    private void write(String path, String text) throws Exception {
        File file = new File(dir.getRoot(), path);
        file.getParentFile().mkdirs();
        // getBytes uses the platform default charset.
        Files.write(file.toPath(), text.getBytes());
    }
}
