package unnamed;

/**
 * Carries suggestion text in a package-visible field that callers set directly.
 */
public class SuggestionText extends NotificationStyle {
    CharSequence text;
}
