/*
 * Shows a scrollable list of phone contacts and starts a call when a row is tapped. refresh runs
 * from the constructor and is public. It clears the list, then either shows a permission button
 * and a dialer hint when READ_CONTACTS is missing, or loads up to 200 name/number pairs and adds
 * one row for each. requestPerms asks for both permissions through an Activity, or from any other
 * context opens this app's details page in settings. dial picks ACTION_CALL or ACTION_DIAL by
 * checking CALL_PHONE at tap time, and failures appear in the status line.
 */
package com.nornevo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ============================================================
 *  电话页：列出联系人，点一下拨号。
 *
 *  需要的权限（点授权按钮时申请）：
 *    READ_CONTACTS   读联系人（列表）
 *    CALL_PHONE      直接拨号
 *
 *  没联系人权限 → 显示提示 + 「点这里授权」。
 *  没拨号权限 → 点联系人会跳拨号盘让用户自己点（降级，仍可用）。
 * ============================================================
 */
public class PhonePanel extends LinearLayout {

    private static final int C_CARD = 0xFF151A23;
    private static final int C_EDGE = 0xFF232A36;
    private static final int C_TEXT = 0xFFF2F5F9;
    private static final int C_DIM = 0xFF8A93A3;
    private static final int C_ACCENT = 0xFF3B82F6;

    /**
     * Shared by refresh, requestPerms and dial, so each later message overwrites the earlier one.
     */
    private final TextView statusTv;
    private final LinearLayout listBox;

    public PhonePanel(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setPadding(20, 16, 20, 16);

        // ===== 标题 =====
        TextView title = new TextView(ctx);
        title.setText("电话");
        title.setTextColor(C_TEXT);
        title.setTextSize(26);
        addView(title);

        statusTv = new TextView(ctx);
        statusTv.setTextColor(C_DIM);
        statusTv.setTextSize(13);
        LayoutParams lpS = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpS.topMargin = 4;
        addView(statusTv, lpS);

        // ===== 列表区（可滚动）=====
        ScrollView scroll = new ScrollView(ctx);
        // Height 0 with weight 1 gives the scroll area all the space left below the title and
        // status line.
        LayoutParams lpSc = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        lpSc.topMargin = 12;
        addView(scroll, lpSc);

        listBox = new LinearLayout(ctx);
        listBox.setOrientation(VERTICAL);
        scroll.addView(listBox);

        // The list changes after a permission change only when refresh is called again.
        refresh();
    }

    private boolean has(String perm) {
        // Checks the grant at each call, so the result reflects changes made after construction.
        return getContext().checkSelfPermission(perm)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** 重新读取联系人并刷新列表 */
    public void refresh() {
        Context ctx = getContext();
        // Clearing first means repeated calls rebuild the list instead of adding duplicate rows.
        listBox.removeAllViews();

        if (!has(android.Manifest.permission.READ_CONTACTS)) {
            statusTv.setText("还没授权读联系人");
            // 授权引导
            TextView btn = new TextView(ctx);
            btn.setText("点这里允许读取联系人");
            btn.setTextColor(0xFFFFFFFF);
            btn.setTextSize(17);
            btn.setGravity(Gravity.CENTER);
            GradientDrawable bd = new GradientDrawable();
            bd.setColor(C_ACCENT);
            bd.setCornerRadius(12);
            btn.setBackground(bd);
            btn.setPadding(0, 16, 0, 16);
            btn.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { requestPerms(); }
            });
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = 10;
            listBox.addView(btn, lp);
            // 附一行拨号盘提示
            addDialer();
            return;
        }

        List<String[]> contacts = loadContacts();
        // For example, 3 contacts with CALL_PHONE granted gives "联系人 3 个 · 点一下直接拨".
        statusTv.setText("联系人 " + contacts.size() + " 个"
                + (has(android.Manifest.permission.CALL_PHONE) ? " · 点一下直接拨" : " · 点一下进拨号"));

        if (contacts.isEmpty()) {
            // Replaces the count text; the loop below then adds no rows.
            statusTv.setText("联系人是空的");
        }

        for (String[] c : contacts) {
            listBox.addView(row(c[0], c[1]));
        }
    }

    /** 弹系统权限框（不是 Activity 时弹不了，就跳应用详情页让用户手动开） */
    private void requestPerms() {
        Context ctx = getContext();
        // Only an Activity can show the system permission dialog; 1001 is the request code passed
        // with it.
        if (ctx instanceof Activity) {
            ((Activity) ctx).requestPermissions(new String[]{
                    android.Manifest.permission.READ_CONTACTS,
                    android.Manifest.permission.CALL_PHONE
            }, 1001);
        } else {
            statusTv.setText("车机上点不了授权框，正在打开手机的权限页…");
            try {
                // The package: URI targets this app's own details page; FLAG_ACTIVITY_NEW_TASK is
                // required when starting an activity from a context that is not an Activity.
                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable e) {
                AppLog.i("跳权限页失败: " + e);
            }
        }
    }

    // ============================================================
    //  读联系人
    // ============================================================

    private List<String[]> loadContacts() {
        List<String[]> out = new ArrayList<String[]>();
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Queries phone data rows, one per number, so a contact with two numbers yields two
            // entries; the database already orders them by display name.
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    }, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            if (cur != null) {
                // moveToNext is evaluated before the size check, and the loop stops once 200 pairs
                // are collected; rows with a null name or number are skipped and not counted.
                while (cur.moveToNext() && out.size() < 200) {
                    String name = cur.getString(0);
                    String num = cur.getString(1);
                    if (name == null || num == null) continue;
                    out.add(new String[]{name, num});
                }
                cur.close();
            }
        } catch (Throwable t) {
            // On any failure the method still returns whatever pairs were collected, possibly
            // none.
            AppLog.i("读联系人失败: " + t);
        }
        // 按名字排一下（简单）
        Collections.sort(out, new Comparator<String[]>() {
            // String.compareTo orders by UTF-16 code units, so uppercase sorts before lowercase
            // (for example "Z" before "a"), which can differ from the database's order.
            @Override public int compare(String[] a, String[] b) { return a[0].compareTo(b[0]); }
        });
        return out;
    }

    // ============================================================
    //  列表行
    // ============================================================

    private View row(final String name, final String number) {
        // Final so the click listener can pass it to dial.
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(18, 14, 18, 14);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_CARD);
        bg.setCornerRadius(12);
        bg.setStroke(1, C_EDGE);
        row.setBackground(bg);
        LayoutParams lpR = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpR.bottomMargin = 8;

        LinearLayout left = new LinearLayout(getContext());
        left.setOrientation(VERTICAL);
        TextView nameTv = new TextView(getContext());
        nameTv.setText(name);
        nameTv.setTextColor(C_TEXT);
        nameTv.setTextSize(18);
        left.addView(nameTv);
        TextView numTv = new TextView(getContext());
        numTv.setText(number);
        numTv.setTextColor(C_DIM);
        numTv.setTextSize(13);
        left.addView(numTv);
        // Width 0 with weight 1 lets the name column take the remaining width, which pushes the
        // call label to the right edge.
        row.addView(left, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView call = new TextView(getContext());
        call.setText("拨号");
        call.setTextColor(C_ACCENT);
        call.setTextSize(16);
        call.setPadding(16, 8, 16, 8);
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(0xFF1E2735);
        cb.setCornerRadius(10);
        call.setBackground(cb);
        // The label has no listener of its own and is not clickable, so a tap on it reaches the
        // row's listener.
        row.addView(call);

        row.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { dial(number, row); }
        });
        row.setLayoutParams(lpR);
        return row;
    }

    // ============================================================
    //  拨号
    // ============================================================

    private void dial(String number, View anchor) {
        try {
            Context ctx = getContext();
            Intent it;
            if (has(android.Manifest.permission.CALL_PHONE)) {
                // Uri.encode escapes characters such as #, + and spaces so that they survive
                // inside the tel: URI.
                it = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + Uri.encode(number)));
            } else {
                it = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + Uri.encode(number)));
            }
            // Needed because the context may not be an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            // Checks the permission again only to choose the log suffix.
            AppLog.i("拨号: " + number + (has(android.Manifest.permission.CALL_PHONE) ? "（直接拨）" : "（转拨号盘）"));
        } catch (Throwable t) {
            AppLog.i("拨号失败: " + t);
            // getMessage may be null, in which case the status reads "拨号失败：null".
            statusTv.setText("拨号失败：" + t.getMessage());
        }
    }

    // 没读联系人权限时，提示去手机拨号盘里拨
    private void addDialer() {
        // Added to listBox under the permission button, so the next refresh clears it along with
        // the rest.
        TextView hint = new TextView(getContext());
        hint.setText("或者在手机的拨号盘里拨 —— 这里只是车机镜像");
        hint.setTextColor(C_DIM);
        hint.setTextSize(13);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = 16;
        listBox.addView(hint, lp);
    }
}
