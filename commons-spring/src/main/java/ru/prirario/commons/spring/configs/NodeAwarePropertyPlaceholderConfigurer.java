/*
 * Resolves placeholders per cluster node. The first line of a classpath resource is read as the
 * node name and cached, and each placeholder is then looked up with a node suffix appended. When
 * no node name can be read, placeholders are looked up unchanged through the parent class.
 */
package ru.prirario.commons.spring.configs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

/**
 * Использует ${file.name}.for.node.${cluster.node.name},
 * если в classpath присутствует файл cluster.node.name, первая строка
 * которого считывается как идентификатор ноды.
 * <br>
 * Если идентификатор ноды не определён, считывает свойство ${file.name} само по себе,
 * согласно поведению сущности-предка.
 */
public class NodeAwarePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(EncodableDatabaseConfiguration.class);

    public static final String SUFFIX_BY_NAME = ".for.node.";


    private String nodeNameClassPathResourceName = "cluster.node.name";


    private String nodeNameResolved;

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {

        // Fills the cache first. With node "n1", placeholder "db.url" is looked up as
        // "db.url.for.node.n1", and only that key is passed to the parent.
        resolveThisNodeName();

        if (nodeNameResolved != null) {
            return super.resolvePlaceholder(placeholder + SUFFIX_BY_NAME + resolveThisNodeName(), props);
        } else {
            return super.resolvePlaceholder(placeholder, props);
        }
    }

    private String resolveThisNodeName() {
        // Only a non-null name is cached, so a missing resource, an empty file or a read error
        // makes each later call check the classpath again.
        if (nodeNameResolved != null) {
            return nodeNameResolved;
        }

        ClassPathResource nodeNameMarker = new ClassPathResource(
                nodeNameClassPathResourceName
        );

        if (nodeNameMarker.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(nodeNameMarker.getInputStream()))) {
                nodeNameResolved = reader.readLine();
            } catch (IOException e) {
                logger.error("Failed to read cluster node name", e);
                return null;
            }
        }

        return nodeNameResolved;
    }


    public String getNodeNameClassPathResourceName() {
        return nodeNameClassPathResourceName;
    }

    /**
     * Takes effect only until a node name has been read and cached.
     */
    public void setNodeNameClassPathResourceName(String nodeNameClassPathResourceName) {
        this.nodeNameClassPathResourceName = nodeNameClassPathResourceName;
    }


}
