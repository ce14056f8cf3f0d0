/*
 * Records regex replacements and applies them in order to one text. what returns a With whose with
 * call stores the pair and returns the same builder, so calls chain. perform then runs
 * String.replaceAll once for each pair, in the order they were added.
 */
package nebula.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtils {
    private TextUtils() {
    }

    /**
     * Replaces all matches of each regular expression in turn:
     * {@code ReplaceAll.in(text).what(regex).with(s).perform()}.
     */
    public static final class ReplaceAll {
        private final CharSequence text;
        private final List<String[]> replacements = new ArrayList<>();

        private ReplaceAll(CharSequence text) {
            this.text = text;
        }

        public static ReplaceAll in(CharSequence text) {
            return new ReplaceAll(text);
        }

        public With what(String regex) {
            return replacement -> {
                replacements.add(new String[]{regex, replacement});
                return this;
            };
        }

        public CharSequence perform() {
            String result = text.toString();
            for (String[] replacement : replacements) {
                // Each pass works on the output of the one before. Replacement strings follow
                // replaceAll rules, where $ and backslash are special.
                result = result.replaceAll(replacement[0], replacement[1]);
            }
            return result;
        }

        public interface With {
            ReplaceAll with(String replacement);
        }
    }
}
