package app.device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * UI language handling: resolves and persists the selected language, looks up
 * translations in the i18n asset tables, localizes view trees and creates
 * locale-specific contexts.
 */
public abstract class Localizer {

    /** Application context used for translations without a caller context. */
    public static Context appContext;

    /** Per-language JSON cache: key -> translated value. */
    public static final Map<String, JSONObject> cache = new HashMap<>();

    /** View tag holding the refresher bound to a widget. */
    public static final class RefreshTag {
        public final Runnable runnable;
        public RefreshTag(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    /**
     * Spinner adapter whose items are converted for the language active at
     * construction and translated again whenever a view is bound.
     */
    public static final class TranslatedSpinnerAdapter extends ArrayAdapter<String> {
        public final String[] items;

        public TranslatedSpinnerAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_spinner_dropdown_item, items);
            // Works on a copy, so localizing the items never changes the caller's array.
            this.items = items.clone();
            String language = currentLanguage(context);
            for (int i = 0; i < this.items.length; i++) {
                // Stores each item as its catalog key, read back from the table of the language
                // active now; binding later translates that key into whatever language is current
                // then.
                this.items[i] = localize(context, this.items[i], language);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The superclass binds text from the original array passed to it, so it is overwritten
            // here with the translation of the stored key.
            View view = super.getDropDownView(position, convertView, parent);
            ((TextView) view).setText(translate(getContext(), items[position]));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view).setText(translate(getContext(), items[position]));
            return view;
        }
    }

    public static String localize(Context context, String text, String language) {
        return translateText(context, text, language);
    }

    /**
     * Stores the refresher as the view's tag and runs it once; later page
     * localization runs it again instead of translating the view's text.
     */
    public static void bindRefresh(TextView view, Runnable refresher) {
        view.setTag(new RefreshTag(refresher));
        refresher.run();
    }

    /**
     * Maps a translated value back to its catalog key, keeping surrounding
     * whitespace. Simplified Chinese text is returned unchanged.
     */
    public static String translateText(Context context, String text, String language) {
        // Simplified Chinese text is itself the catalog key, so there is nothing to map back.
        if ("zh-Hans".equals(language)) {
            return text;
        }
        JSONObject translations = loadTable(context, language);
        for (Iterator<String> keys = translations.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Linear scan over every key; if several keys share the same translated value, the
            // first in the table's iteration order wins.
            if (!text.trim().equals(translations.optString(key))) continue;
            String trimmed = text.trim();
            // The first occurrence of the trimmed text starts right after the leading whitespace,
            // e.g. "  OK \n" gives start 2 and keeps "  " and " \n" around the key.
            int start = text.indexOf(trimmed);
            return text.substring(0, start) + key
                + text.substring(start + trimmed.length());
        }
        return text;
    }

    /** Binds the copyright line with a clickable company-website span. */
    public static void setCopyrightText(TextView view, ClickableSpan site) {
        // The whole text and the span offsets are rebuilt on each run, because the translated
        // parts change length between languages.
        bindRefresh(view, () -> {
            Context context = view.getContext();
            String before = "© 2026 " + translate(context, "智联慧通") + " · "
                + translate(context, "RSSI信号测试") + " · ";
            String siteName = translate(context, "公司网站");
            SpannableString text = new SpannableString(before + siteName);
            text.setSpan(site, before.length(), before.length() + siteName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(text);
        });
    }

    /** Creates an adapter over Spinner items translated for the active language. */
    public static ArrayAdapter<String> createAdapter(Context context, String[] items) {
        return new TranslatedSpinnerAdapter(context, items);
    }

    /**
     * Resolves the effective language code from the saved choice and the
     * first system locale.
     */
    public static String currentLanguage(Context context) {
        // Uses the device locale from the system resources, not the app's own configuration, which
        // createLocalizedContext may already have overridden.
        return LanguageResolver.resolveLanguage(
            getSavedLanguage(context),
            Resources.getSystem().getConfiguration().getLocales().get(0));
    }

    /** Loads and caches the i18n asset table of a language; empty if it cannot be read. */
    public static synchronized JSONObject loadTable(Context context, String language) {
        JSONObject cached = cache.get(language);
        if (cached != null) return cached;
        JSONObject table;
        try (InputStream input = context.getAssets().open("i18n/" + language + ".json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            table = new JSONObject(output.toString("UTF-8"));
        } catch (Exception e) {
            // A missing asset or malformed JSON yields an empty table, so lookups pass text
            // through unchanged.
            table = new JSONObject();
        }
        // Failures are cached too, so a table that cannot be read is not reopened for that
        // language.
        cache.put(language, table);
        return table;
    }

    /**
     * Localizes a view tree: bound refreshers are re-run, translated Spinner
     * adapters are refreshed, and plain text views (keeping their clickable
     * spans) and content descriptions are translated.
     */
    public static void translateView(View root, String language) {
        Context context = root.getContext();

        Object tag = root.getTag();
        // A bound refresher owns the view's text, so the plain text translation below is skipped
        // for such views.
        if (tag instanceof RefreshTag) {
            ((RefreshTag) tag).runnable.run();
        }

        // Rebind Spinner items so they show in the newly active locale.
        if (root instanceof Spinner && ((Spinner) root).getAdapter() instanceof TranslatedSpinnerAdapter) {
            TranslatedSpinnerAdapter adapter = (TranslatedSpinnerAdapter) ((Spinner) root).getAdapter();
            // Rebinding makes the adapter call translate again for each visible item.
            adapter.notifyDataSetChanged();
        }

        if (!(tag instanceof RefreshTag) && root instanceof TextView && !(root instanceof EditText)) {
            TextView textView = (TextView) root;
            CharSequence text = textView.getText();
            // Map the current text back to its key, then translate it into the active language.
            String translated = translate(context,
                translateText(context, text.toString(), language));
            // Unchanged text is left alone, so its existing spans stay in place.
            if (!translated.equals(text.toString())) {
                if (text instanceof Spanned) {
                    SpannableString spannable = new SpannableString(translated);
                    // Only clickable spans are carried over; other span types are dropped with the
                    // old text.
                    for (ClickableSpan span : ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class)) {
                        String spanText = translate(context,
                            translateText(context, text.subSequence(((Spanned) text).getSpanStart(span),
                                ((Spanned) text).getSpanEnd(span)).toString(), language));
                        // Each span is placed on the first occurrence of its translated text, and
                        // it is dropped if that text no longer appears.
                        int start = translated.indexOf(spanText);
                        if (start >= 0) {
                            spannable.setSpan(span, start, start + spanText.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    textView.setText(spannable);
                } else {
                    textView.setText(translated);
                }
            }
        }

        // Content descriptions take the same back-to-key round trip as the text.
        if (root.getContentDescription() != null) {
            root.setContentDescription(translate(context,
                translateText(context, root.getContentDescription().toString(), language)));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Walks the whole tree recursively, so nesting depth adds stack depth.
                translateView(((ViewGroup) root).getChildAt(i), language);
            }
        }
    }

    public static boolean saveLanguage(Context context, String code) {
        // Unsupported codes are rejected without touching the stored preference.
        if (!LanguageResolver.isSupportedLanguage(code)) return false;
        // commit writes synchronously and reports whether the write succeeded.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE)
            .edit().putString("uiLanguage", code).commit();
    }

    public static String getSavedLanguage(Context context) {
        String saved = context.getSharedPreferences("config", Context.MODE_PRIVATE)
            .getString("uiLanguage", "system");
        // Any stored value that is no longer supported falls back to following the system
        // language.
        return LanguageResolver.isSupportedLanguage(saved) ? saved : "system";
    }

    /** Status messages: static fragments localize, values stay raw. */
    public static String translateMessage(String value) {
        // Tries an exact translation first, then translates only the fixed fragments and keeps
        // embedded values raw.
        if (value == null) return null;
        String exact = translateStatic(value);
        if (!exact.equals(value)) return exact;
        for (String prefix : new String[]{
            "启动失败：", "服务器同步：失败，已保留待补传 · "
        }) {
            if (value.startsWith(prefix)) {
                // Only the prefix is translated; the trailing detail is appended exactly as
                // received.
                return translateStatic(prefix) + value.substring(prefix.length());
            }
        }
        Matcher success = Pattern.compile("^服务器同步：成功 · 本批 (\\d+) 条$").matcher(value);
        if (success.matches()) {
            // The batch count stays as digits between the translated fragments on either side of
            // it.
            return translateStatic("服务器同步：成功 · 本批 ") + success.group(1)
                + translateStatic(" 条");
        }
        Matcher interval = Pattern.compile("^测试模式：每(\\d+)秒触发，持续(\\d+)秒$").matcher(value);
        if (interval.matches()) {
            return translateStatic("测试模式：每") + interval.group(1)
                + translateStatic("秒触发，持续") + interval.group(2)
                + translateStatic("秒");
        }
        return value.startsWith("已连接 · 对讲机 ID ")
            ? translateStatic("已连接 · 对讲机 ID ") + value.substring("已连接 · 对讲机 ID ".length())
            : value;
    }

    public static String translate(Context context, String value) {
        if (value == null) return null;
        String language = currentLanguage(context);
        if ("zh-Hans".equals(language)) return value;
        JSONObject strings = loadTable(context, language);
        // Whitespace is trimmed for the lookup and restored around the translation.
        String key = value.trim();
        if (!strings.has(key)) return value;
        int start = value.indexOf(key);
        return value.substring(0, start) + strings.optString(key, key)
            + value.substring(start + key.length());
    }

    public static String translateStatic(String value) {
        // Until createLocalizedContext has set appContext, messages are returned unchanged.
        return appContext == null ? value : translate(appContext, value);
    }

    /**
     * Creates a {@link Context} localized to the effective language and
     * updates the static application context.
     */
    public static Context createLocalizedContext(Context base) {
        // Prefers the application context for the static field, so a short-lived context is not
        // held when another one exists.
        appContext = base.getApplicationContext() != null ? base.getApplicationContext() : base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(currentLanguage(base)));
        return base.createConfigurationContext(configuration);
    }

    public static String getLanguageNames(Context context) {
        String selected = getSavedLanguage(context);
        String[] names = {
            translate(context, "跟随系统"), "简体中文", "繁體中文", "English", "ไทย",
            "Русский", "Tiếng Việt", "Deutsch", "日本語", "한국어"
        };
        // The name array must keep the same order as LanguageResolver.SUPPORTED; only the first name is
        // translated, and the others are shown in their own language.
        return names[java.util.Arrays.asList(LanguageResolver.SUPPORTED).indexOf(selected)];
    }
}
