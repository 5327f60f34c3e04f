// Stand-in for ML Kit's LanguageIdentificationOptions: the confidence threshold only.
package com.google.mlkit.nl.languageid;

public class LanguageIdentificationOptions {
    private final float confidenceThreshold;

    private LanguageIdentificationOptions(float confidenceThreshold) { this.confidenceThreshold = confidenceThreshold; }
    public float getConfidenceThreshold() { return confidenceThreshold; }

    public static class Builder {
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public LanguageIdentificationOptions build() { return new LanguageIdentificationOptions(confidenceThreshold); }
    }
}
