// Stand-in for ML Kit's Chinese recogniser options: the stand-in recogniser reads Chinese and Latin.
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {
    final String languages = "chi_sim+eng";

    private ChineseTextRecognizerOptions() {}

    public String getLanguages() {
        return languages;
    }

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
