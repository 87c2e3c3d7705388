// Stand-in for ML Kit's TextRecognition (ML Kit can't run on a JVM): the recogniser hands the bitmap
// to Debian's tesseract (tesseract-ocr, tesseract-ocr-chi-sim) off the main thread and builds one
// block per tesseract block, its box taken from tesseract's TSV output.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognition {
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        String languages = options.getLanguages();
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                Bitmap bitmap = image.getBitmapInternal();
                return Tasks.call(POOL, () -> recognize(bitmap, languages));
            }

            @Override
            public void close() {}
        };
    }

    private static Text recognize(Bitmap bitmap, String languages) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("无法编码图片");
            }
            Process p = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", languages, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract 识别失败");
            return parseTsv(tsv);
        } finally {
            png.delete();
        }
    }

    // Columns: level page block par line word left top width height conf text. Level 2 rows give
    // the blocks' boxes; level 5 rows give the words, joined into lines.
    private static Text parseTsv(String tsv) {
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, Map<String, StringBuilder>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) continue;
            String block = c[1] + "/" + c[2];
            if (c[0].equals("2")) {
                int l = Integer.parseInt(c[6]), t = Integer.parseInt(c[7]);
                boxes.put(block, new Rect(l, t, l + Integer.parseInt(c[8]), t + Integer.parseInt(c[9])));
            } else if (c[0].equals("5") && !c[11].trim().isEmpty()) {
                StringBuilder line = lines.computeIfAbsent(block, k -> new LinkedHashMap<>())
                        .computeIfAbsent(c[3] + "/" + c[4], k -> new StringBuilder());
                String word = c[11].trim();
                if (line.length() > 0 && !(isCjk(line.charAt(line.length() - 1)) && isCjk(word.charAt(0)))) line.append(' ');
                line.append(word);
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        StringBuilder full = new StringBuilder();
        for (Map.Entry<String, Map<String, StringBuilder>> e : lines.entrySet()) {
            String text = String.join("\n", e.getValue().values());
            blocks.add(new Text.TextBlock(text, boxes.get(e.getKey())));
            if (full.length() > 0) full.append('\n');
            full.append(text);
        }
        return new Text(full.toString(), blocks);
    }

    private static boolean isCjk(char ch) {
        return Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN;
    }
}
