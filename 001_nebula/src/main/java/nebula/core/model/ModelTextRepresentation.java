/*
 * Supplies a model element's raw and interpolated text, and builds its XLIFF text by interpolating
 * with local scope, rewriting escaped-percent variable markers to the "%\name%" form and then
 * unescaping HTML 4 entities.
 */
package nebula.core.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public interface ModelTextRepresentation {
    String ESCAPED_MARKER = "&#37;";
    /**
     * Matches a name of non-whitespace characters between two escaped percent markers, e.g.
     * "&#37;ver&#37;".
     */
    Pattern VARIABLE_PATTERN = Pattern.compile("%s([^\\s]+)%s".formatted(ESCAPED_MARKER, ESCAPED_MARKER));

    @NotNull
    String getRawTextContent();

    @NotNull
    String getInterpolatedText(ModelRootOwner.InterpolationVariable.Scope scope);

    /**
     * Casts this object, so calling it on an implementation that is not a ModelBaseXmlElement
     * throws ClassCastException.
     */
    default ModelBaseXmlElement<?> asModelBaseElement() {
        return (ModelBaseXmlElement<?>) this;
    }

    default String getTextContentForXLIFF() {
        var withEntities = getInterpolatedText(ModelRootOwner.InterpolationVariable.Scope.LOCAL);
        // Markers are rewritten before unescaping because unescaping turns "&#37;" into a plain
        // "%" that VARIABLE_PATTERN no longer matches; unmatched text is only unescaped.
        return StringEscapeUtils.unescapeHtml4(textIsVariable(withEntities) ? replaceVariableMarkers(withEntities) : withEntities);
    }

    private static boolean textIsVariable(final String text) {
        return VARIABLE_PATTERN.matcher(text).find();
    }

    private static String replaceVariableMarkers(final String input) {
        // "&#37;ver&#37;" becomes "%\ver%"; the doubled backslashes survive both Java and
        // replacement-string escaping as one.
        return VARIABLE_PATTERN.matcher(input).replaceAll(m -> "%\\\\" + Matcher.quoteReplacement(m.group(1)) + "%");
    }
}
