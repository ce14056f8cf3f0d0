/*
 * Reads the pixel size of an image file and scales a size while keeping its aspect ratio.
 * getDimensions sends SVG text to a regex read of the root tag and sends other files to the first
 * ImageIO reader that accepts the stream; any IOException becomes null. The private helpers pull
 * one attribute out of the root tag and take the leading number of its value.
 */
package nebula.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.Nullable;

public final class ImageUtils {
    private static final Pattern SVG_ROOT = Pattern.compile("<svg\\b[^>]*>", Pattern.DOTALL);
    private static final Pattern NUMBER = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+");

    private ImageUtils() {
    }

    public record ImageDimensions(int width, int height) {
        public ImageDimensions scaleByWidth(int newWidth) {
            // Rounds the scaled side: 32×24 scaled to width 16 gives 16×12. With a zero width the
            // division is skipped and the height is kept as it is.
            return new ImageDimensions(newWidth, width == 0 ? height : Math.round((float) height * newWidth / width));
        }

        public ImageDimensions scaleByHeight(int newHeight) {
            return new ImageDimensions(height == 0 ? width : Math.round((float) width * newHeight / height), newHeight);
        }
    }

    /**
     * PNG, JPEG and the other raster formats are measured by ImageIO; an SVG by its root's width and
     * height, else its viewBox. Null when the size is unknown; the result is left unannotated, as
     * callers that know the file is an image use it as it is.
     */
    public static ImageDimensions getDimensions(VirtualFile file, Project project) {
        try {
            if ("svg".equalsIgnoreCase(file.getExtension())) {
                return svgDimensions(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
            }
            // Both streams are closed when the block ends, whether or not a reader was found.
            try (InputStream stream = file.getInputStream(); ImageInputStream input = ImageIO.createImageInputStream(stream)) {
                var readers = ImageIO.getImageReaders(input);
                // No registered reader knows the format, so the size is unknown.
                if (!readers.hasNext()) return null;
                ImageReader reader = readers.next();
                try {
                    reader.setInput(input);
                    return new ImageDimensions(reader.getWidth(0), reader.getHeight(0));
                } finally {
                    // Frees the reader whether the size was read or reading threw.
                    reader.dispose();
                }
            }
        } catch (IOException e) {
            // Files that cannot be read, and streams a reader fails to parse, give null, just as
            // an unknown format does.
            return null;
        }
    }

    @Nullable
    private static ImageDimensions svgDimensions(String svg) {
        Matcher root = SVG_ROOT.matcher(svg);
        if (!root.find()) return null;
        String tag = root.group();
        Float width = number(attribute(tag, "width"));
        Float height = number(attribute(tag, "height"));
        // Only the leading number of each attribute is read, so width="24px" gives 24. A
        // percentage gives null and falls through to the viewBox.
        if (width != null && height != null) return new ImageDimensions(Math.round(width), Math.round(height));
        String viewBox = attribute(tag, "viewBox");
        if (viewBox == null) return null;
        // A viewBox holds min-x, min-y, width and height, separated by spaces or commas: "0 0 24
        // 24" gives 24×24. Any other count of parts gives null.
        String[] parts = viewBox.trim().split("[\\s,]+");
        if (parts.length != 4) return null;
        return new ImageDimensions(Math.round(Float.parseFloat(parts[2])), Math.round(Float.parseFloat(parts[3])));
    }

    @Nullable
    private static String attribute(String tag, String name) {
        // The whitespace required before the name keeps width from matching inside stroke-width.
        Matcher matcher = Pattern.compile("\\s" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(tag);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Nullable
    private static Float number(@Nullable String value) {
        // A percentage depends on the container, so it gives no size.
        if (value == null || value.endsWith("%")) return null;
        Matcher matcher = NUMBER.matcher(value);
        return matcher.find() ? Float.parseFloat(matcher.group()) : null;
    }
}
