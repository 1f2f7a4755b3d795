/*
 * Writes a stage bucket's ER2 bytes as one file into the configured standard DIAMANT folder and
 * reports the outcome as a StageER2Result. push checks that output is enabled, builds a sanitized
 * file name from stage number and id, checks that the folder exists, and only then writes.
 * pushSilent wraps push and turns an IOException into a failed result. The only shared state is
 * the immutable file name matcher and the injected DiamantConfig.
 */
package de.minerel.erp.service.service.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;

import de.minerel.erp.service.configuration.DiamantConfig;
import de.minerel.erp.service.model.internal.quotation.StageER2Bucket;
import de.minerel.erp.service.model.internal.quotation.StageER2Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class DiamantER2Service implements ER2Service {

    /**
     * Characters allowed in written file names are ASCII letters, digits, underscore and dot;
     * fileName replaces every other character with an underscore.
     */
    private static final CharMatcher FILE_NAME = CharMatcher
            .inRange('a', 'z')
            .or(CharMatcher.inRange('A', 'Z'))
            .or(CharMatcher.inRange('0', '9'))
            .or(CharMatcher.anyOf("_."))
            .precomputed();

    /**
     * Supplies the enabled switch and the target folder, and is read again on every push.
     */
    private final DiamantConfig diamantConfig;

    @Override
    @Nonnull
    public StageER2Result pushSilent(@NonNull final StageER2Bucket bucket) {
        try {
            // Only IOException is caught here; any runtime exception from push still reaches the
            // caller.
            return this.push(bucket);
        } catch (final IOException e) {
            log.error("Error writing ER2 File: {}, Error: {}", bucket, e.getMessage(), e);
            // Unlike the failures that push returns, this failed result carries no timestamp, only
            // the exception message.
            return StageER2Result.of(
                    false,
                    null,
                    "",
                    "",
                    e.getMessage()
            );
        }
    }

    @Override
    @Nonnull
    public StageER2Result push(@NonNull final StageER2Bucket bucket) throws IOException {
        log.info("Processing Stage Bucket: {}", bucket);

        // Disabled output is returned as a failed result rather than thrown, so push and
        // pushSilent both report it without writing anything.
        if (!this.diamantConfig.isEnabled()) {
            final String msg = "DIAMANT Output NOT enabled";

            log.error("DIAMANT Output NOT enabled");

            return StageER2Result.of(
                    false,
                    LocalDateTime.now(),
                    "",
                    "",
                    "DIAMANT Output NOT enabled"
            );
        }

        final String fileName = fileName(bucket, "er2");
        final byte[] er2Content = bucket.getEr2Content();

        final Path folderPath = this.diamantConfig.getFolderPathStandard();
        final File directory = folderPath.toFile();

        // Only the existence of the path is checked; a missing folder yields a failed result that
        // still names the computed file.
        if (!directory.exists()) {
            final String msg = String.format("Cannot write File as Folder does not Exist: %s", folderPath);

            log.error(msg);

            return StageER2Result.of(
                    false,
                    LocalDateTime.now(),
                    "",
                    fileName,
                    msg
            );
        }

        final Path filePath = Path.of(folderPath.toString(), fileName);
        // Files.write with default options creates the file or truncates an existing one, so
        // pushing the same stage number and id again overwrites the earlier file.
        Files.write(filePath, er2Content);

        final String fullPath = filePath.toString();

        return StageER2Result.of(
                true,
                LocalDateTime.now(),
                fullPath,
                fileName,
                ""
        );
    }

    @VisibleForTesting
    static String fileName(@NonNull final StageER2Bucket bucket, @NonNull final String suffix) {
        final long id = bucket.getId();
        final String stageNumber = bucket.getStageNumber();
        // Example: stage number "ST 12/3", id 42 and suffix er2 give "ST 12/3_42.er2", and the
        // replacement below turns it into "ST_12_3_42.er2".
        final String fileName = StringUtils.trimToEmpty(String.format("%s_%s.%s", stageNumber, id, suffix));

        return FILE_NAME.negate().replaceFrom(fileName, "_");
    }
}
