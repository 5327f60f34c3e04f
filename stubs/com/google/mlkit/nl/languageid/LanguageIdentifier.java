// Stand-in for ML Kit's LanguageIdentifier: identification by the optimaize language-detector's built-in profiles.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LanguageIdentifier {
    public static final String UNDETERMINED_LANGUAGE_TAG = "und";
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "language-id");
        t.setDaemon(true);
        return t;
    });
    private static LanguageDetector detector;
    private static TextObjectFactory texts;
    private final float threshold;

    LanguageIdentifier(LanguageIdentificationOptions options) { threshold = options.getConfidenceThreshold(); }

    /** The ISO 639-1 code of the likeliest language, or "und" when none reaches the confidence threshold. */
    public Task<String> identifyLanguage(String text) {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                result.setResult(identify(text));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    /** Releases the identifier; the shared detector stays loaded for other clients. */
    public void close() {}

    private String identify(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) return UNDETERMINED_LANGUAGE_TAG;
        List<DetectedLanguage> found = detector().getProbabilities(texts.forText(text));
        DetectedLanguage best = null;
        for (DetectedLanguage d : found) if (best == null || d.getProbability() > best.getProbability()) best = d;
        // Only a bare language code comes back, while ML Kit can also return tags that name a
        // script, such as ones ending in -Latn for romanized text.
        return best == null || best.getProbability() < threshold ? UNDETERMINED_LANGUAGE_TAG : best.getLocale().getLanguage();
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
            texts = CommonTextObjectFactories.forDetectingShortCleanText();
        }
        return detector;
    }
}
