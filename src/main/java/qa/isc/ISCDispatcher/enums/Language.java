package qa.isc.ISCDispatcher.enums;

/**
 * UI language. getValue() is the culture name sent in the API cookie.
 */
public enum Language {
    English("en-US");

    private final String value;

    Language(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
