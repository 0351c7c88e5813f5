/*
 * A TextView that turns its whole text into one tappable link; a tap opens WorkMainDetail with the
 * given URL. Before that, when CommonUtil.isOwnServer accepts the URL, the current account's user
 * ID, login name, CommonUtil.appSecret and token are appended as query parameters. setLinkText
 * builds the span and installs LinkMovementMethod, while performLongClick and onTouchEvent share
 * the longPressed flag so a long press does not also fire the link.
 */
package com.ralnozo.sdkdemo.bll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkdemo.work.WorkMainDetail;

@SuppressLint("AppCompatCustomView")
public class AutoLinkTextView extends TextView {

    /**
     * Set by performLongClick and cleared only by the next ACTION_UP seen in onTouchEvent.
     */
    private boolean longPressed = false;

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkTextView(Context context) {
        super(context);
    }

    /**
     * context must be an Activity, because the click handler casts it to reach runOnUiThread; a
     * failed cast is caught and printed, so the tap does nothing. Any exception while building the
     * text is also caught, leaving the previous text in place.
     */
    public void setLinkText(String orignText, final Context context, final String url){
        try {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(orignText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                }

                @Override
                public void onClick(View widget) {
                    try {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String loadurl = url;
                                    if (CommonUtil.isOwnServer(loadurl)) {
                                        // Picks the separator so the extra parameters extend any
                                        // existing query: "page?a=1" gets "&loginUserID=...",
                                        // while "page" gets "?loginUserID=...".
                                        if (loadurl.contains("?")) {
                                            loadurl = loadurl + "&";
                                        } else {
                                            loadurl = loadurl + "?";
                                        }
                                        // Each value goes through Uri.encode so spaces or an &
                                        // inside a name cannot split the query string.
                                        loadurl = loadurl + "loginUserID=" + Uri.encode(AccountManager.getInstance().getUserId()) +
                                                "&loginUserName=" + Uri.encode(AccountManager.getInstance().getLoginName());
                                        loadurl = loadurl + "&enterprise=" + Uri.encode(CommonUtil.appSecret) +
                                                "&token=" + Uri.encode(AccountManager.getInstance().getToken());
                                    }

                                    Intent toUpdate = new Intent(context, WorkMainDetail.class);
                                    toUpdate.putExtra("loadUrl", loadurl);
                                    toUpdate.putExtra("isUseBrowser", false);
                                    context.startActivity(toUpdate);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The span runs from 0 to the text length, so the whole string is the link;
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside it.
            stringBuilder.setSpan(clickableSpan, 0, orignText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setLinksClickable(true);
            // Without LinkMovementMethod, touches would never reach the ClickableSpan's onClick.
            setMovementMethod(LinkMovementMethod.getInstance());
            setText(stringBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the press before the default long-click handling runs, so the release that follows can
     * be consumed.
     */
    public boolean performLongClick() {
        longPressed = true;
        return super.performLongClick();
    }

    // swallow the ACTION_UP that ends a long press so it does not also trigger the link
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true skips TextView's own handling of the release, which is where
        // LinkMovementMethod would fire the span.
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
