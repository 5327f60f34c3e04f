// Stand-in for ML Kit's LanguageIdentification: hands out identifiers backed by the optimaize language-detector.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {}
    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) { return new LanguageIdentifier(options); }
}
