/*
 * Holds the print layout settings that Spring binds from an optional classpath properties file:
 * font sizes, header and footer column widths, and logo heights and paddings, each with an inline
 * default. After properties are injected, afterPropertiesSet reads the configured font and logo
 * paths into byte arrays through bytesFromResource, which tries the classpath first and then the
 * file system. The byte buffers exist only after Spring has finished initialising the bean, and
 * consumers read them through the generated getters. An empty path yields an empty buffer, while a
 * non-empty path that resolves nowhere stops startup.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

/**
 * ignoreResourceNotFound lets the context start without the properties file, and every field then
 * takes the default written after the colon in its placeholder.
 */
@ToString
@Configuration
@PropertySources(value = {
        @PropertySource(
                value = "classpath:/config/print-layout-config.properties",
                ignoreResourceNotFound = true)
})
public class PrintLayoutConfig implements InitializingBean {

    private static final Logger
            log = LogManager.getLogger(
            PrintLayoutConfig.class);


    // The empty default after the colon injects "" when the key is absent instead of failing
    // startup, and bytesFromResource treats "" as not configured.
    @Setter
    @Getter
    @Value(value = "${font.regular.path:}")
    private String fontRegularPath;
    @Setter
    @Getter
    @Value(value = "${font.bold.path:}")
    private String fontBoldPath;
    @Setter
    @Getter
    @Value(value = "${font.italic.path:}")
    private String fontItalicPath;

    // None of the shown methods assign the File fields, so they stay null unless a caller uses the
    // setter; afterPropertiesSet fills only the matching byte buffer.
    @Setter
    @Getter
    private File fontRegular;
    // Excluded from toString so the startup log line does not dump whole font files.
    @Setter
    @Getter
    @ToString.Exclude
    private byte[] fontRegularBuffer;
    @Setter
    @Getter
    private File fontBold;
    @Setter
    @Getter
    @ToString.Exclude
    private byte[] fontBoldBuffer;
    @Setter
    @Getter
    private File fontItalic;
    @Setter
    @Getter
    @ToString.Exclude
    private byte[] fontItalicBuffer;


    // Every font size key defaults to 7, so the default, smaller and smallest levels print at the
    // same size until the properties file overrides them.
    @Setter
    @Getter
    @Value(value = "${aggregation.font.size.default:7}")
    private Integer aggregationFontSize;

    @Setter
    @Getter
    @Value(value = "${details.font.size.default:7}")
    private Integer detailsFontSize;

    @Setter
    @Getter
    @Value(value = "${title.font.size.default:7}")
    private Integer titleFontSize;

    @Setter
    @Getter
    @Value(value = "${header.font.size.default:7}")
    private Integer headerFontSize;

    @Setter
    @Getter
    @Value(value = "${footer.font.size.default:7}")
    private Integer footerFontSize;

    @Setter
    @Getter
    @Value(value = "${meta.font.size.default:7}")
    private Integer metaFontSize;

    @Setter
    @Getter
    @Value(value = "${aggregation.font.size.smaller:7}")
    private Integer aggregationFontSizeSmaller;

    @Setter
    @Getter
    @Value(value = "${details.font.size.smaller:7}")
    private Integer detailsFontSizeSmaller;

    @Setter
    @Getter
    @Value(value = "${title.font.size.smaller:7}")
    private Integer titleFontSizeSmaller;

    @Setter
    @Getter
    @Value(value = "${header.font.size.smaller:7}")
    private Integer headerFontSizeSmaller;

    @Setter
    @Getter
    @Value(value = "${footer.font.size.smaller:7}")
    private Integer footerFontSizeSmaller;

    @Setter
    @Getter
    @Value(value = "${meta.font.size.smaller:7}")
    private Integer metaFontSizeSmaller;

    @Setter
    @Getter
    @Value(value = "${aggregation.font.size.smallest:7}")
    private Integer aggregationFontSizeSmallest;

    @Setter
    @Getter
    @Value(value = "${details.font.size.smallest:7}")
    private Integer detailsFontSizeSmallest;

    @Setter
    @Getter
    @Value(value = "${title.font.size.smallest:7}")
    private Integer titleFontSizeSmallest;

    @Setter
    @Getter
    @Value(value = "${header.font.size.smallest:7}")
    private Integer headerFontSizeSmallest;

    @Setter
    @Getter
    @Value(value = "${footer.font.size.smallest:7}")
    private Integer footerFontSizeSmallest;

    @Setter
    @Getter
    @Value(value = "${meta.font.size.smallest:7}")
    private Integer metaFontSizeSmallest;

    // Widths default to 0 when the key is absent.
    @Setter
    @Getter
    @Value(value = "${footer.1.width:0}")
    private Float footer1Width;

    @Setter
    @Getter
    @Value(value = "${footer.2.width:0}")
    private Float footer2Width;

    @Setter
    @Getter
    @Value(value = "${footer.3.width:0}")
    private Float footer3Width;

    @Setter
    @Getter
    @Value(value = "${footer.4.width:0}")
    private Float footer4Width;

    @Setter
    @Getter
    @Value(value = "${footer.5.width:0}")
    private Float footer5Width;

    @Setter
    @Getter
    @Value(value = "${header.1.width:0}")
    private Float header1Width;

    @Setter
    @Getter
    @Value(value = "${header.2.width:0}")
    private Float header2Width;

    @Setter
    @Getter
    @Value(value = "${header.3.width:0}")
    private Float header3Width;

    @Setter
    @Getter
    @Value(value = "${header.4.width:0}")
    private Float header4Width;

    // Every logo kind defaults to a height of 100 and a padding of 0.
    @Setter
    @Getter
    @Value(value = "${invoice.logo.height:100}")
    private Integer invoiceLogoHeight;

    @Setter
    @Getter
    @Value(value = "${invoice.logo.paddding:0}")
    private Float invoiceLogoPadding;

    @Setter
    @Getter
    @Value(value = "${invoice.logo.path:}")
    private String invoiceLogoPath;

    @Setter
    @Getter
    private File invoiceLogoFile;

    @Setter
    @Getter
    @ToString.Exclude
    private byte[] invoiceLogoBuffer;

    @Setter
    @Getter
    @Value(value = "${measurement.logo.height:100}")
    private Integer measurementLogoHeight;

    @Setter
    @Getter
    @Value(value = "${measurement.logo.padding:0}")
    private Float measurementLogoPadding;

    @Setter
    @Getter
    @Value(value = "${measurement.logo.path:}")
    private String measurementLogoPath;

    @Setter
    @Getter
    private File measurementLogoFile;

    @Setter
    @Getter
    @ToString.Exclude
    private byte[] measurementLogoBuffer;


    @Setter
    @Getter
    @Value(value = "${measurement.cumulative.logo.height:100}")
    private Integer measurementCumulativeLogoHeight;

    @Setter
    @Getter
    @Value(value = "${measurement.cumulative.logo.padding:0}")
    private Float measurementCumulativeLogoPadding;

    @Setter
    @Getter
    @Value(value = "${measurement.cumulative.logo.path:}")
    private String measurementCumulativeLogoPath;

    @Setter
    @Getter
    private File measurementCumulativeLogoFile;

    @Setter
    @Getter
    @ToString.Exclude
    private byte[] measurementCumulativeLogoBuffer;


    @Setter
    @Getter
    @Value(value = "${payroll.logo.height:100}")
    private Integer payrollLogoHeight;

    @Setter
    @Getter
    @Value(value = "${payroll.logo.padding:0}")
    private Float payrollLogoPadding;

    @Setter
    @Getter
    @Value(value = "${payroll.logo.path:}")
    private String payrollLogoPath;

    @Setter
    @Getter
    private File payrollLogoFile;

    @Setter
    @Getter
    @ToString.Exclude
    private byte[] payrollLogoBuffer;


    @Setter
    @Getter
    @Value(value = "${stage.logo.height:100}")
    private Integer stageLogoHeight;

    @Setter
    @Getter
    @Value(value = "${stage.logo.padding:0}")
    private Float stageLogoPadding;

    @Setter
    @Getter
    @Value(value = "${stage.logo.path:}")
    private String stageLogoPath;

    @Setter
    @Getter
    private File stageLogoFile;

    @Setter
    @Getter
    @ToString.Exclude
    private byte[] stageLogoFileBuffer;


    @PostConstruct
    public void postConstruct() throws IOException {
    }

    @SneakyThrows
    @Override
    public void afterPropertiesSet() {
        // The loads run in this order, fonts first and then logos. The first path that fails
        // throws, which leaves the later buffers null and aborts creation of this bean;
        // @SneakyThrows lets the checked IOException escape without being declared.
        this.fontRegularBuffer = bytesFromResource(this.fontRegularPath);
        this.fontItalicBuffer = bytesFromResource(this.fontItalicPath);
        this.fontBoldBuffer = bytesFromResource(this.fontBoldPath);
        this.invoiceLogoBuffer = bytesFromResource(this.invoiceLogoPath);
        this.measurementLogoBuffer = bytesFromResource(this.measurementLogoPath);
        this.measurementCumulativeLogoBuffer = bytesFromResource(this.measurementCumulativeLogoPath);
        this.payrollLogoBuffer = bytesFromResource(this.payrollLogoPath);
        this.stageLogoFileBuffer = bytesFromResource(this.stageLogoPath);
        // Reached only after every load succeeded. Because the buffers are excluded from toString,
        // the line shows paths, sizes and widths.
        log.info("Loaded PrintConfig: {}", this);
    }

    // Resolves a path to a File. A classpath hit becomes a File built from the URL's URI; a
    // classpath miss or a failed conversion falls back to treating the value as a file system
    // path. For a resource packed inside a jar the URI is not a file URI, so new File(uri) throws
    // IllegalArgumentException and the fallback applies.
    @Nonnull
    private File fileFromResource(@NonNull final String value) {
        try {
            // A name without a leading slash resolves relative to this class's package, so
            // "logo.png" becomes de/minerel/erp/service/configuration/logo.png, while "/logo.png"
            // starts at the classpath root.
            final URL resource = getClass().getResource(value);
            if (null != resource) {
                URI uri = resource.toURI();
                return new File(uri);
            }
        } catch (final Exception e) {
            log.warn("Cannot Read from Resource: {}, e: {} - Falling back to native File Access to: {}",
                    value, e.getMessage(), value);
        }
        // The File is returned without checking that it exists, so a wrong path shows up only when
        // the file is read.
        return new File(value);
    }

    // Reads from the classpath first, falls back to the file system
    @Nonnull
    private byte[] bytesFromResource(@NonNull final String value) throws IOException {
        // An unset path means the optional font or logo is not configured.
        if (value.isEmpty()) {
            // Callers always get a non-null array, and a zero length is the sign that nothing was
            // configured.
            return new byte[0];
        }
        // getResourceAsStream returns null when the resource is absent, and try-with-resources
        // accepts a null resource and simply skips closing it.
        try (InputStream is = PrintLayoutConfig.class.getResourceAsStream(value)) {

            // On a null stream this dereference throws NullPointerException, which the catch below
            // turns into the file system fallback. A classpath miss and a read error therefore
            // take the same route.
            byte[] bytes = is.readAllBytes();
            return bytes;
        } catch (final Exception e) {
            // Logged at warn even when the file system read then succeeds, so a path meant for the
            // file system produces this warning on every startup.
            log.warn("Cannot Read from Resource: {}, e: {} - Falling back to native File Access to: {}",
                    value, e.getMessage(), value);
            // A relative path resolves against the process working directory, so "config/logo.png"
            // started from /opt/app reads /opt/app/config/logo.png.
            final File file = new File(value);
            if (!file.exists()) {
                throw new RuntimeException("File path does not exist: " + value);
            }
            // Reads the whole file into memory. An IOException here propagates to the caller,
            // because it is thrown from inside the catch block rather than the try.
            return Files.readAllBytes(file.toPath());

        }
    }

}
