// Stand-in for the host platform's multi-language text: a text per language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {
    public void setItem(String language, String text) {
        put(language, text);
    }

    /** The text of the first language set. */
    public String getLocaleValue() {
        return values().stream().findFirst().orElse(null);
    }
}
