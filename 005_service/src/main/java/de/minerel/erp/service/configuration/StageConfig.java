/*
 * Binds the stage file settings from Spring properties and, once they are injected, turns the raw
 * strings into Path values that other beans read through the Lombok getters. Spring runs the
 * PostConstruct method before afterPropertiesSet, so the logged string shows the raw property
 * values before the derived path fields are filled.
 */
package de.minerel.erp.service.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class StageConfig implements InitializingBean {

  private static final Logger log = LogManager.getLogger(StageConfig.class);

  /**
   * Splits on commas, trims each piece and drops empty ones, so " a, ,b " gives "a" and "b", and
   * an empty property gives no folders.
   */
  private static final Splitter FOLDERS_DEFAULT_SPLITTER = Splitter.on(',')
                                                                   .trimResults()
                                                                   .omitEmptyStrings();

  /**
   * None of these placeholders has a default, so a missing key makes Spring fail while creating
   * this bean.
   */
  @Value("${stage.files.enabled}")
  private boolean enabled;
  @Value("${stage.files.client.home.folder}")
  private String  clientHomeFolder;
  @Value("${stage.files.server.home.folder}")
  private String  serverHomeFolder;
  @Value("${stage.files.folders.all}")
  private String  stageFilesFoldersAll;

  /**
   * The three derived fields stay null until afterPropertiesSet has run.
   */
  private Path            serverHomeFolderPath;
  private Path            clientHomeFolderPath;
  private Iterable<Path>  stageFilesFoldersAllPaths;

  @Override
  public void afterPropertiesSet() {

    // Path.of throws on a null property and on a string the file system cannot parse, which aborts
    // startup.
    final Path  serverHomeFolderPath = Path.of(this.serverHomeFolder);
    final Path  clientHomeFolderPath = Path.of(this.clientHomeFolder);

    // A missing server folder is only logged and startup goes on; the client folder is not checked
    // at all.
    if (!serverHomeFolderPath.toFile()
                             .exists())
    {
      log.error("ERROR: Server Home Folder Path: {} for QEntity/Stage is not accessible", this.serverHomeFolder);
    }

    this.clientHomeFolderPath = clientHomeFolderPath;
    this.serverHomeFolderPath = serverHomeFolderPath;

    // Copying into an ImmutableSet drops repeated names and keeps first-seen order, so "a,b,a"
    // yields a then b.
    final Set<String> uniqueFoldersAll = ImmutableSet.copyOf(
    StageConfig.FOLDERS_DEFAULT_SPLITTER.split(this.stageFilesFoldersAll));

    this.stageFilesFoldersAllPaths = uniqueFoldersAll.stream()
                                                     .map(folder -> Path.of(folder))
                                                     .collect(
    ImmutableSet.toImmutableSet());
  }

  @PostConstruct
  public void postConstruct() {

    log.info("Loaded StageConfig: {}", this);
  }

}
