/*
 * Speaks event phrases in three languages through one shared TextToSpeech engine held in static
 * fields. speak creates the engine lazily through ensureEngine, which rebuilds it whenever the
 * engine package, language, voice name or rate preference changes. Text that arrives before
 * initialization finishes is queued and is either spoken or dropped by the init listener. speak,
 * ensureEngine, resetState and the listener synchronize on the class, and applyVoiceSettings
 * chooses the language with fallbacks, then the voice and the rate.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import java.util.UUID;

/** 语音播报：按设置的语言、语音和语速朗读事件短语。 */
public abstract class SpeechPrompts {

    /**
     * The arrays run in parallel: languageTags pairs with languageNames, and rateScales pairs with
     * rateLabels. The voiceRate preference stores an index into rateScales.
     */
    public static final String[] languageTags = { "zh-CN", "zh-TW", "en" };
    public static final String[] languageNames = { "简体中文", "繁體中文", "English" };
    public static final float[] rateScales = { 0.85f, 1.0f, 1.15f };
    public static final String[] rateLabels = { "较慢", "正常", "较快" };
    /**
     * Each phrase array holds eight entries in eventKeys order. Entry 4 takes a %s channel and
     * entry 6 takes a %d magnitude.
     */
    public static final Map phrasesByLang = new HashMap<>();
    public static final List eventKeys;
    /**
     * Filled while the engine is initializing, then spoken or discarded by the init listener, and
     * cleared by shutdownEngine.
     */
    public static final List pendingSpeech = new ArrayList<>();
    public static TextToSpeech tts;
    /**
     * The four voice preferences joined with "|". When this matches the stored settings,
     * ensureEngine keeps the current engine.
     */
    public static String lastConfig = null;
    public static boolean ready = false;
    /**
     * Once set, speak drops text instead of queueing it, until resetState runs or a settings
     * change rebuilds the engine.
     */
    public static boolean initFailed = false;

    static {
        phrasesByLang.put("zh-CN", new String[] {
            "开始运行，正在采集信号", "已停止运行，数据已保存", "对讲机已连接",
            "对讲机已断开", "当前信道，%s", "待机",
            "信号强度，负%d", "这是语音播报试听，信号强度，负八十五"
        });
        phrasesByLang.put("zh-TW", new String[] {
            "開始運行，正在採集訊號", "已停止運行，資料已儲存", "對講機已連線",
            "對講機已中斷連線", "目前頻道，%s", "待機",
            "訊號強度，負%d", "這是語音播報試聽，訊號強度，負八十五"
        });
        phrasesByLang.put("en", new String[] {
            "Survey started", "Survey stopped. Data saved", "Radio connected",
            "Radio disconnected", "Channel %s", "Standby",
            "Signal minus %d", "This is a voice preview. Signal minus eighty five"
        });
        eventKeys = Arrays.asList(
            "start", "stop", "connected", "disconnected",
            "channel", "standby", "rssi", "sample");
    }

    /** 按语言、地区和音质挑选已安装的最佳语音；无可用语音时返回 null。 */
    public static Voice findBestVoice(TextToSpeech engine, Locale wanted) {
        // Example scores: a QUALITY_HIGH voice (400) in the wanted country scores 1400, or 900 if
        // it needs the network. Another region's local voice scores only 400, so a region match
        // outweighs the network penalty.
        Voice best = null;
        int bestScore = Integer.MIN_VALUE;
        Set<Voice> voices;
        try {
            // Any exception here counts as having no voices.
            voices = engine.getVoices();
        } catch (Exception e) {
            return null;
        }
        if (voices == null) return null;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            if (locale == null || !locale.getLanguage().equals(wanted.getLanguage())) continue;
            Set<String> features = voice.getFeatures();
            // Voices flagged notInstalled are skipped.
            if (features != null && features.contains("notInstalled")) continue;
            int score = voice.getQuality();
            if (wanted.getCountry().equalsIgnoreCase(locale.getCountry())) score += 1000;
            if (voice.isNetworkConnectionRequired()) score -= 500;
            // A strictly higher score is required, so on a tie the first voice in the set's
            // iteration order is kept.
            if (score > bestScore) {
                best = voice;
                bestScore = score;
            }
        }
        return best;
    }

    /** 按设置设定播报语言、精确语音和语速，返回最终语言标签。 */
    public static String applyVoiceSettings(TextToSpeech engine, SharedPreferences prefs) {
        String lang = prefs.getString("voiceLang", "zh-CN");
        Locale locale = toLocale(lang);
        // setLanguage returns a negative code when the language is missing or unsupported.
        int result = engine.setLanguage(locale);
        String actualLang = lang;
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            // For zh-TW, the next try is zh-HK. If that works, the returned tag stays zh-TW while
            // the HK locale is used for choosing the voice.
            if ("zh-TW".equals(lang)) {
                result = engine.setLanguage(new Locale("zh", "HK"));
                if (result >= 0) locale = new Locale("zh", "HK");
            }
            // If no language has worked yet, fall back to simplified Chinese. If even that fails,
            // return null, which the init listener treats as a failure.
            if (result < 0) {
                locale = Locale.SIMPLIFIED_CHINESE;
                actualLang = "zh-CN";
                result = engine.setLanguage(locale);
                if (result < 0) return null;
            }
        }
        Voice best = null;
        String wantedVoice = prefs.getString("voiceName", "");
        // A saved voice name is matched exactly against every voice, whatever its language. If no
        // voice matches or the lookup throws, the automatic choice is used.
        if (!wantedVoice.isEmpty()) {
            try {
                for (Voice voice : engine.getVoices()) {
                    if (voice.getName().equals(wantedVoice)) {
                        best = voice;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (best == null) best = findBestVoice(engine, locale);
        if (best != null) {
            try { engine.setVoice(best); } catch (Exception e) { }
        }
        int rateIndex = prefs.getInt("voiceRate", 1);
        // Out-of-range values are clamped, so a stored 5 becomes 2 (1.15f) and -1 becomes 0.
        rateIndex = Math.max(0, Math.min(rateScales.length - 1, rateIndex));
        engine.setSpeechRate(rateScales[rateIndex]);
        engine.setPitch(1.0f);
        return actualLang;
    }

    public static String currentLanguage(Context context) {
        String lang = context.getSharedPreferences("config", Context.MODE_PRIVATE)
            .getString("voiceLang", "zh-CN");
        // An unknown stored tag falls back to zh-CN, so a phrase array always exists.
        return phrasesByLang.containsKey(lang) ? lang : "zh-CN";
    }

    /**
     * Every tag other than zh-TW and en maps to simplified Chinese.
     */
    public static Locale toLocale(String lang) {
        if ("zh-TW".equals(lang)) return Locale.TRADITIONAL_CHINESE;
        if ("en".equals(lang)) return Locale.US;
        return Locale.SIMPLIFIED_CHINESE;
    }

    public static synchronized void ensureEngine(final Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        String config = prefs.getString("voiceEngine", "") + "|"
            + prefs.getString("voiceLang", "zh-CN") + "|"
            + prefs.getString("voiceName", "") + "|"
            + prefs.getInt("voiceRate", 1);
        if (tts != null && config.equals(lastConfig)) return;
        shutdownEngine();
        lastConfig = config;
        initFailed = false;
        ready = false;
        // An empty package selects the system default engine.
        final String enginePkg = prefs.getString("voiceEngine", "");
        Context app = ctx.getApplicationContext();
        TextToSpeech.OnInitListener listener = status -> {
            synchronized (SpeechPrompts.class) {
                // A null engine means it was shut down before this callback arrived, so the
                // callback does nothing.
                if (tts == null) return;
                if (status == TextToSpeech.SUCCESS
                        && applyVoiceSettings(tts, prefs) != null) {
                    ready = true;
                    // Queued lines are spoken in arrival order with QUEUE_ADD.
                    for (String line : (List<String>) pendingSpeech) {
                        tts.speak(line, TextToSpeech.QUEUE_ADD, null,
                            UUID.randomUUID().toString());
                    }
                    pendingSpeech.clear();
                } else {
                    initFailed = true;
                    pendingSpeech.clear();
                }
            }
        };
        // ensureEngine holds the class lock, so a callback arriving on another thread runs only
        // after this assignment.
        tts = enginePkg.isEmpty()
            ? new TextToSpeech(app, listener)
            : new TextToSpeech(app, listener, enginePkg);
    }

    /** 重新读取设置：下一次播报按需重建引擎。 */
    public static synchronized void resetState() {
        // With the engine gone and lastConfig cleared, the next speak always builds a new engine.
        shutdownEngine();
        lastConfig = null;
        initFailed = false;
    }

    /** 播报一段文本，引擎未就绪时先排队；会按“是否启用”开关过滤。 */
    public static synchronized void speak(Context ctx, String text) {
        if (text == null || text.isEmpty()) return;
        SharedPreferences prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("voiceEnabled", true)) return;
        ensureEngine(ctx);
        if (initFailed) return;
        if (!ready) {
            // Held until the init listener either speaks it or drops it.
            pendingSpeech.add(text);
            return;
        }
        // A fresh utterance id is generated for each call.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString());
    }

    public static void shutdownEngine() {
        if (tts != null) {
            try {
                // Exceptions from stop and shutdown are ignored, and the field is cleared in every
                // case.
                tts.stop();
                tts.shutdown();
            } catch (Exception e) {
            }
            tts = null;
        }
        ready = false;
        pendingSpeech.clear();
    }

    /**
     * 按当前语音包组合事件短语；信号强度播报负数的绝对值，例如“负八十五”。
     */
    public static void announce(Context ctx, String event, Object value) {
        // For example, event "rssi" with -85 in zh-CN speaks "信号强度，负85". An empty phrase is
        // ignored by speak.
        speak(ctx, formatPhrase(currentLanguage(ctx), event, value));
    }

    public static String formatPhrase(String lang, String event, Object value) {
        String[] phrases = (String[]) phrasesByLang.get(phrasesByLang.containsKey(lang) ? lang : "zh-CN");
        int index = eventKeys.indexOf(event);
        // An unknown event yields an empty string, so nothing is spoken.
        if (index < 0) return "";
        if ("rssi".equals(event)) {
            // A value that is not a Number, or is NaN or infinite, yields an empty string.
            double dBm = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            if (!Double.isFinite(dBm)) return "";
            // The value is rounded by magnitude: -85.4 gives 85 and is spoken with the "minus"
            // phrase, while a non-negative 3 is spoken as the bare number "3".
            long magnitude = Math.round(Math.abs(dBm));
            return dBm < 0 ? String.format(Locale.ROOT, phrases[6], Long.valueOf(magnitude))
                : String.valueOf(magnitude);
        }
        // The channel value goes through %s, so any object is turned into text, and null becomes
        // "null".
        if (index == 4) return String.format(Locale.ROOT, phrases[4], value);
        return phrases[index];
    }
}
