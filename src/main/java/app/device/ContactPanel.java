/*
 * Builds a contact and about section of a screen entirely in code. addAboutContent fills a given
 * LinearLayout with text rows, buttons and two QR cards. Their click handlers lead to openUrl, to
 * the QR or notice dialogs, or to copyToClipboard. Every view and dialog is created from the one
 * activity field, which also supplies resources for dp conversion and the system services. openUrl
 * checks connectivity before firing an Intent and falls back to showLinkDialog, which shows the
 * link for copying and, for the two account links, offers the bundled QR image. Most visible
 * strings pass through Localizer.translate, while account names and the email address are appended
 * untranslated.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public final class ContactPanel {
    /**
     * Shared palette: colorPrimary is used for bold titles and detail text, colorSecondary for
     * regular rows in addTextView, and colorAccent for button text and card subtitles.
     */
    public static final int colorPrimary = Color.rgb(24, 40, 56);
    public static final int colorSecondary = Color.rgb(75, 95, 110);
    public static final int colorAccent = Color.rgb(0, 113, 101);
    /**
     * Every view, dialog, asset read, system service and density lookup goes through this
     * activity, so it must still be usable whenever any method here runs.
     */
    public final Activity activity;

    public ContactPanel(Activity activity) { this.activity = activity; }

    /**
     * Wraps the activity in a new panel and appends the about content to parent; the click
     * listeners capture that panel, so it lives as long as the views do.
     */
    public static void populate(Activity activity, LinearLayout parent) {
        new ContactPanel(activity).addAboutContent(parent);
    }

    public void openEmail() { openUrl("mailto:info@company.example"); }
    public void openWebsite() { openUrl("https://www.company.example/"); }
    public void openWechatLink() { openUrl("http://weixin.qq.com/r/mp/example-account"); }
    public void showWechatQr() { showQrDialog(true); }
    public void openDouyinLink() { openUrl("https://v.douyin.com/example-account/"); }
    public void showDouyinQr() { showQrDialog(false); }
    public void copyCompanyName() { copyToClipboard("示例服务号"); }
    /**
     * The dialog and which arguments are ignored; the signature only lets the button lambda in
     * showLinkDialog forward here.
     */
    public void copyFromDialog(String value, android.content.DialogInterface dialog, int which) {
        copyToClipboard(value);
    }
    /**
     * The image is chosen from the link value: only an exact match with the wechat URL shows the
     * wechat image, and any other value, including the douyin link, shows the douyin one.
     */
    public void showQrFromDialog(String value, android.content.DialogInterface dialog, int which) {
        showQrDialog("http://weixin.qq.com/r/mp/example-account".equals(value));
    }

    public void openPrivacyLaw() {
        openUrl("https://www.cac.gov.cn/2021-08/20/c_1631050028355286.htm");
    }
    public void openRadioRegulation() {
        openUrl("https://www.miit.gov.cn/zwgk/zcwj/flfg/art/2020/art_9d66759198324b83a9dfbb44eb292b79.html");
    }
    /**
     * Copies the same name as copyCompanyName, but with a shape that a dialog button listener can
     * forward to; both arguments are unused.
     */
    public void copyAccountName(android.content.DialogInterface dialog, int which) {
        copyToClipboard("示例服务号");
    }

    /**
     * mailto links skip the network check because ACTION_SENDTO hands them to a local mail app.
     * Every other scheme needs a validated internet connection, and otherwise the link dialog
     * explains the problem while still offering the URL for copying. For example, an https link
     * opened with no network never reaches startActivity.
     */
    public void openUrl(String value) {
        android.net.Uri uri = android.net.Uri.parse(value);
        boolean mail = "mailto".equals(uri.getScheme());
        if (!mail && !isNetworkAvailable()) {
            showLinkDialog(Localizer.translate(activity, "当前没有可用互联网连接，请联网后重试。"), value);
            return;
        }
        try {
            activity.startActivity(new Intent(mail ? Intent.ACTION_SENDTO
                    : Intent.ACTION_VIEW, uri));
        } catch (android.content.ActivityNotFoundException | SecurityException error) {
            showLinkDialog(Localizer.translate(activity, "未找到可打开此链接的应用，可复制链接后手动打开。"), value);
        }
    }

    /**
     * Message and value share one selectable text view inside a ScrollView, so long URLs can be
     * read and selected. The positive button copies value and the negative button only dismisses.
     */
    public void showLinkDialog(String message, String value) {
        TextView text = new TextView(activity);
        text.setPadding(dp(24), dp(12), dp(24), dp(12));
        text.setText(message + "\n\n" + value);
        text.setTextIsSelectable(true);
        text.setTextColor(colorPrimary);
        text.setTextSize(15);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(Localizer.translate(activity, "无法打开链接"))
                .setView(scroll)
                .setPositiveButton(Localizer.translate(activity, "复制链接"),
                        (dialog, which) -> copyFromDialog(value, dialog, which))
                .setNegativeButton(Localizer.translate(activity, "关闭"), null);
        // Only the two account links get a third button, because only they have a bundled QR image
        // to fall back to; any other URL gets a two-button dialog.
        if ("https://v.douyin.com/example-account/".equals(value)
                || "http://weixin.qq.com/r/mp/example-account".equals(value)) {
            builder.setNeutralButton(Localizer.translate(activity, "查看二维码"),
                    (dialog, which) -> showQrFromDialog(value, dialog, which));
        }
        builder.show();
    }

    /**
     * Each row from RadioNotices.noticeTable is read as a title at index 0 and a detail at index
     * 1, so every row needs at least two entries. The notice text is local and readable offline;
     * only the two source buttons at the end need a network, through openUrl.
     */
    public void showNoticeDialog() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = newVerticalLayout();
        body.setPadding(dp(22), dp(8), dp(22), dp(18));
        scroll.addView(body);
        for (String[] row : RadioNotices.noticeTable(activity)) {
            addTextView(body, row[0], 16, true);
            TextView detail = addTextView(body, row[1], 15, false);
            detail.setTextColor(colorPrimary);
            detail.setTextIsSelectable(true);
            // Adds 4 dp between lines while keeping the multiplier at 1, to space out the long
            // selectable paragraphs.
            detail.setLineSpacing(dp(4), 1f);
        }
        addTextView(body, Localizer.translate(activity, "说明版本：") + "2026-10-10", 12, false);
        addTextView(body, Localizer.translate(activity, "法规来源（需联网）"), 13, true);
        addButton(body, Localizer.translate(activity, "中华人民共和国无线电管理条例（2016年修订）"),
                () -> openRadioRegulation());
        addButton(body, Localizer.translate(activity, "中华人民共和国个人信息保护法"),
                () -> openPrivacyLaw());
        new AlertDialog.Builder(activity)
                .setTitle(Localizer.translate(activity, "注意事项与合规使用"))
                .setView(scroll)
                .setPositiveButton(Localizer.translate(activity, "关闭"), null)
                .show();
    }

    /**
     * wechat picks both the dialog title and the asset file; the image is decoded from the app
     * assets again each time the dialog opens.
     */
    public void showQrDialog(boolean wechat) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = newVerticalLayout();
        body.setPadding(dp(22), dp(8), dp(22), dp(18));
        scroll.addView(body);
        ImageView qr = new ImageView(activity);
        String title = Localizer.translate(activity, wechat ? "微信公众号" : "抖音官方账号");
        qr.setContentDescription(title);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Any failure to open or decode the asset is swallowed; the check below then finds no
        // drawable and shows a text message instead of the image.
        try (InputStream input = activity.getAssets()
                .open(wechat ? "company/wechat.png" : "company/douyin.jpg")) {
            qr.setImageDrawable(Drawable.createFromStream(input, null));
        } catch (Exception ignored) { }
        // A fixed 260 dp height with FIT_CENTER keeps the whole code visible whatever the image's
        // own size.
        if (qr.getDrawable() != null) body.addView(qr,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
        else addTextView(body, Localizer.translate(activity, "二维码加载失败"), 14, false);
        String instruction = Localizer.translate(activity,
                "请使用微信或抖音扫描对应二维码，或搜索：");
        // The account name is appended after translation, so it stays identical in every language
        // and matches what users search for.
        addTextView(body, instruction + "示例服务号", 15, true);
        addTextView(body, Localizer.translate(activity, "二维码保存在应用内，可离线查看；访问官方账号需要联网。"),
                14, false);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(Localizer.translate(activity, "复制账号名称"),
                        (dialog, which) -> copyAccountName(dialog, which))
                .setNegativeButton(Localizer.translate(activity, "关闭"), null)
                .show();
    }

    /**
     * Bold rows get colorPrimary and a bold typeface, and regular rows get colorSecondary. Every
     * row spans the parent width with 8 dp above and 6 dp below. The view is returned so callers
     * can override its gravity, color or accessibility.
     */
    public TextView addTextView(LinearLayout parent, String value, int sp, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(bold ? colorPrimary : colorSecondary);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        params.bottomMargin = dp(6);
        parent.addView(text, params);
        return text;
    }

    /**
     * All buttons share one look: accent text, a minimum height of 48 dp for touch, and a light 10
     * dp rounded background inside a ripple. The Runnable runs on each click.
     */
    public Button addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(colorAccent);
        button.setMinHeight(dp(48));
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        // 0x22007165 is colorAccent (0x007165) at alpha 0x22, so the press ripple is a faint tint
        // of the accent.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007165),
                roundedBackground(Color.rgb(232, 245, 242), 10), null));
        button.setOnClickListener((View view) -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(button, params);
        return button;
    }

    /**
     * A card is an outer shell holding a clickable container (image, title, subtitle) with a
     * separate button below it; tapping the container runs openAction and the button runs
     * qrAction. With fullWidth the card fills its row. Otherwise it gets width 0 and weight 1, so
     * two cards in a horizontal row split the width equally.
     */
    public void addQrCard(LinearLayout parent, String title, String assetPath, String subtitle,
            Runnable openAction, Runnable qrAction, boolean fullWidth) {
        LinearLayout shell = newVerticalLayout();
        LinearLayout container = newVerticalLayout();
        shell.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        container.setPadding(dp(8), dp(12), dp(8), dp(12));
        container.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007165),
                roundedBackground(Color.rgb(245, 248, 249), 12), null));
        container.setClickable(true);
        container.setFocusable(true);
        // The container carries one combined description, and its children are hidden from
        // accessibility, so a screen reader announces the card once as "title · subtitle" instead
        // of three separate items.
        container.setContentDescription(title + " · " + subtitle);
        // 让无障碍服务把整张卡片当作按钮朗读
        container.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        container.setOnClickListener((View view) -> openAction.run());
        LinearLayout.LayoutParams cardParams = fullWidth
                ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // 3 dp on each side gives 6 dp between two side-by-side cards; the 10 dp bottom margin
        // separates stacked cards.
        cardParams.setMargins(dp(3), 0, dp(3), dp(10));
        parent.addView(shell, cardParams);

        ImageView qr = new ImageView(activity);
        qr.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackgroundColor(Color.WHITE);
        // Same loading pattern as showQrDialog: any error leaves no drawable, and a centered
        // failure text replaces the image.
        try (InputStream input = activity.getAssets().open(assetPath)) {
            qr.setImageDrawable(Drawable.createFromStream(input, null));
        } catch (Exception ignored) { }
        // The image is 180 dp tall when the card is full width and 144 dp when it shares the row.
        if (qr.getDrawable() != null) container.addView(qr,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(fullWidth ? 180 : 144)));
        else {
            TextView failure = addTextView(container,
                    Localizer.translate(activity, "二维码加载失败"), 14, false);
            failure.setGravity(android.view.Gravity.CENTER);
            failure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TextView titleText = addTextView(container, title, 14, true);
        titleText.setGravity(android.view.Gravity.CENTER);
        titleText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        TextView subtitleText = addTextView(container, subtitle, 12, false);
        subtitleText.setGravity(android.view.Gravity.CENTER);
        subtitleText.setTextColor(colorAccent);
        subtitleText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The QR button goes into shell, not container, so it sits beside the clickable area and
        // its tap does not also run openAction. Its description is prefixed with the card title so
        // a screen reader can tell the two QR buttons apart.
        Button qrButton = addButton(shell, Localizer.translate(activity, "查看二维码"), qrAction);
        qrButton.setContentDescription(title + " · "
                + Localizer.translate(activity, "查看二维码"));
    }

    public void addAboutContent(LinearLayout parent) {
        LinearLayout body = newVerticalLayout();
        body.setPadding(dp(18), dp(20), dp(18), dp(16));
        body.setBackground(roundedBackground(Color.WHITE, 16));
        parent.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addTextView(body, "示例企业", 16, true);
        addTextView(body, Localizer.translate(activity, "产品咨询与技术支持"), 13, false);
        addButton(body, "info@company.example", () -> openEmail());
        addButton(body, Localizer.translate(activity, "公司网站"), () -> openWebsite());

        Configuration config = activity.getResources().getConfiguration();
        // 小屏或字号调大时改为上下布局。
        boolean stack = config.screenWidthDp < 380 || config.fontScale > 1.20f;
        // stack also becomes fullWidth for both cards. For example, a 360 dp wide screen gives a
        // vertical row of full-width cards, and 411 dp at fontScale 1.0 gives two half-width cards
        // side by side. A fontScale of 1.3 stacks the cards even on wide screens.
        LinearLayout qrRow = new LinearLayout(activity);
        qrRow.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        qrRow.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(16);
        body.addView(qrRow, rowParams);
        addQrCard(qrRow, Localizer.translate(activity, "微信公众号"), "company/wechat.png",
                Localizer.translate(activity, "尝试打开微信链接"),
                () -> openWechatLink(), () -> showWechatQr(), stack);
        addQrCard(qrRow, Localizer.translate(activity, "抖音官方账号"), "company/douyin.jpg",
                Localizer.translate(activity, "打开抖音官方账号"),
                () -> openDouyinLink(), () -> showDouyinQr(), stack);

        addTextView(body, Localizer.translate(activity,
                "点击二维码打开官方链接，需联网；也可使用另一台设备扫码。"), 12, false);
        addTextView(body, Localizer.translate(activity, "请用微信扫码或搜索：") + "示例服务号", 12, false);
        addButton(body, Localizer.translate(activity, "复制账号名称"), () -> copyCompanyName());
        addTextView(body, RadioNotices.usageNotice(activity), 13, false);
        addButton(body, Localizer.translate(activity, "注意事项与合规使用") + " · "
                + Localizer.translate(activity, "离线可读"), () -> showNoticeDialog());
        addTextView(body, "© 2026 示例企业", 12, false).setGravity(android.view.Gravity.CENTER);
        addTextView(body, Localizer.translate(activity, "版权所有"), 12, false).setGravity(android.view.Gravity.CENTER);
    }

    /**
     * radius is in dp and is converted here, so at density 2 a radius of 16 becomes 32 px.
     */
    public GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public LinearLayout newVerticalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Does nothing when no clipboard service is returned, and no confirmation is shown either way.
     */
    public void copyToClipboard(String value) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(
                ClipData.newPlainText("RSSI", value));
    }

    /**
     * The device counts as online only when the active network reports both the internet and the
     * validated capability, so a network that failed validation counts as offline. A null network
     * or null capabilities gives false, and so does any exception, such as a missing service.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                    manager.getActiveNetwork());
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Converts dp to pixels with the current density and rounds to the nearest pixel: 24 dp is 66
     * px at density 2.75 and 36 px at density 1.5.
     */
    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
