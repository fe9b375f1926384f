/*
 * Builds and launches share intents for a piece of text, a link and an optional bitmap, letting
 * the user pick email, SMS, Twitter, Facebook or Instagram from a dialog and logging completed
 * choices as Google Analytics events. ShareDownloadImage fetches an image in the background
 * through DownloadImageTask and then calls Share, which settles the final text and link from
 * string resources and shows the dialog; its click handler does all per-channel work. When an
 * image is present and a "share_template" drawable exists, the image is scaled into that square
 * template, optionally labelled with artist and song or the title, written as a JPEG to external
 * storage and exposed through a FileProvider URI. initShareIntent aims a share at the first
 * installed activity whose package or class name contains a keyword. Artist, song and caption
 * fields are read only when a dialog item is clicked, so their setters must run before the user
 * picks.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Holds one activity for its whole life and uses it for resources, preferences, the package
 * manager, dialogs and every startActivity call, so an instance should not outlive that activity.
 */
@SuppressLint("InlinedApi")
public class ShareItem {
    private Activity activity;
    /**
     * Created once in the constructor; each share branch that completes sends an event whose
     * category is the app name and whose action is "Share", with the channel as the label.
     */
    private Tracker myTracker;
    private GoogleAnalytics mGaInstance;
    /**
     * Both the email path and initShareIntent write to this single name in the external storage
     * root, so each new share replaces the previous share image.
     */
    private final String DEFAULT_SHARE_IMAGE_NAME = "shareimage.jpg";

    public ShareItem(Activity activity) {
        this.activity = activity;
        // Initialize and start tracking with the Google Analytics instance.
        mGaInstance = GoogleAnalytics.getInstance(activity);
        // The tracking id comes from the R.string.GoogleAnalytics resource, so the string must be
        // present at construction time or getString throws.
        myTracker = mGaInstance.newTracker(activity.getResources().getString(R.string.GoogleAnalytics));
        myTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * A null or empty URL shares at once with no image; otherwise the download runs asynchronously
     * and Share is called from the delegate, so the dialog appears only after the download
     * finishes. No ImageView is passed because the bitmap is only forwarded, never displayed.
     */
    public void ShareDownloadImage(final String sText, final String sLink, String imageURL) {
        if (imageURL == null || imageURL.equalsIgnoreCase("")) {
            Share(sText, sLink, null);
        } else {
            new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                public void imageDownloadFinished(ImageView inWrapper, Bitmap bitmap) {
                    Share(sText, sLink, bitmap);
                }
            }).execute(imageURL);
        }
    }

    /**
     * Share resolves the final link and text, then shows the picker; all the real work runs later
     * in the dialog listener, which reads these finals plus the caption, artist and song fields
     * current at click time. Example: with shareLinkPrefix "Listen to" and sText "Song",
     * sTextFinal becomes "Listen to Song", while sTitle stays "Song".
     */
    public void Share(String sText, String sLink, final Bitmap shareImage) {
        String sLinkAlt = activity.getResources().getString(R.string.shareLink);
        // A non-empty R.string.shareLink always replaces the caller's link, so the sLink argument
        // only matters when that resource is empty.
        if (sLinkAlt != null && !sLinkAlt.equalsIgnoreCase("")) {
            sLink = sLinkAlt;
        }
        // The anonymous click listener can only capture effectively final locals, hence these
        // copies of the reassigned parameters.
        final String sLinkFinal = sLink;
        // sTitle keeps the unprefixed text (or the app name when sText is null); initShareIntent
        // reads it when printing the title on a composed image.
        sTitle = (sText != null) ? sText : activity.getResources().getString(R.string.app_name);
        String sTextAlt = activity.getResources().getString(R.string.shareLinkPrefix);
        if (sTextAlt != null && !sTextAlt.equalsIgnoreCase("")) sText = sTextAlt + " " + sText;
        else if (sText == null) sText = activity.getResources().getString(R.string.app_name);
        final String sTextFinal = sText;

        // The item order here defines the selection index handled by the switch below: 0 email, 1
        // text message, 2 Twitter, 3 Facebook, 4 Instagram.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Share via");
        builder.setItems(new CharSequence[] { "Email", "Text Message", "Twitter", "Facebook", "Instagram" },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selection) {
                        // Preferences are read on every click, so an owner Twitter handle saved
                        // after Share was called is still picked up; R.string.twitter is the
                        // default when the key is absent.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        String sTwitter = prefs.getString("OWNER_TWITTER", activity.getResources()
                                .getString(R.string.twitter));
                        Log.v(getClass().getSimpleName(), "Share via: " + selection);
                        String subjectText;
                        Bitmap scaledShareTemplate, scaledShareImage;
                        File file;
                        Uri bmpUri = null;
                        FileOutputStream out = null;
                        switch (selection) {
                        case 0:
                            subjectText = sTextFinal;
                            // The caption template replaces every "__CAPTION__" with "artist -
                            // song" when both are non-empty, otherwise with sTextFinal. Example:
                            // customCaption "Now playing __CAPTION__", artist "A", song "B" gives
                            // "Now playing A - B". The email path does not truncate to maxCaption.
                            if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                String mytargetArticle = sTextFinal;
                                if (sArtist != null
                                        && !sArtist.equalsIgnoreCase("")
                                        && sSong != null
                                        && !sSong.equalsIgnoreCase("")) mytargetArticle = sArtist + " - " + sSong;
                                subjectText = customCaption.replace("__CAPTION__", mytargetArticle);
                            }
                            // With no image the event is sent here and the handler returns, which
                            // skips the event send after the switch so the email share is logged
                            // once.
                            if (shareImage == null) {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_EMAIL, "");
                                i.putExtra(Intent.EXTRA_SUBJECT, subjectText);
                                i.putExtra(Intent.EXTRA_TEXT, sLinkFinal);
                                i.setType("message/rfc822");
                                activity.startActivity(Intent.createChooser(i, "Send email..."));
                                myTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(activity.getResources().getString(R.string.app_name))
                                        .setAction("Share").setLabel("Email").build());
                                return;
                            } else {
                                // The raw image is kept as the attachment when the template
                                // drawable is missing or fails to decode.
                                Bitmap combinedBitmap = shareImage;
                                // getIdentifier returns 0 when no drawable named share_template
                                // exists in this package, which skips the composition entirely.
                                int resID = activity.getResources().getIdentifier("share_template", "drawable",
                                        activity.getPackageName());
                                if (resID != 0) {
                                    Bitmap shareTemplate = BitmapFactory.decodeResource(activity.getResources(), resID);
                                    // These resources must hold integer strings; Integer.valueOf
                                    // throws NumberFormatException otherwise, and nothing in this
                                    // handler catches it.
                                    int shareTemplateImageDimensions = Integer.valueOf(activity.getResources()
                                            .getString(R.string.shareTemplateImageDimensions));
                                    int shareTemplateSize = Integer.valueOf(activity.getResources().getString(
                                            R.string.shareTemplateSize));
                                    if (shareTemplate != null) {
                                        // Calculate Share Template Image
                                        // Dimensions and Coordinates
                                        // (maintaining aspect ratio)
                                        int w, h, x, y;

                                        // The longer side is set to shareTemplateImageDimensions,
                                        // the other is scaled by the aspect ratio, and the short
                                        // side is centred inside that square box. Example: box
                                        // 400, image 800x600 gives w=400, h=300 and y =
                                        // shareTemplateY + 50; a 600x800 image gives h=400, w=300
                                        // and x = shareTemplateX + 50. A square image takes the
                                        // else branch with no offset.
                                        if (shareImage.getWidth() > shareImage.getHeight()) {
                                            w = shareTemplateImageDimensions;
                                            h = (int) ((float) w * ((float) shareImage.getHeight() / (float) shareImage
                                                    .getWidth()));
                                            x = Integer.valueOf(activity.getResources().getString(
                                                    R.string.shareTemplateX));
                                            y = Integer.valueOf(activity.getResources().getString(
                                                    R.string.shareTemplateY))
                                                    + (shareTemplateImageDimensions - h) / 2;
                                        } else {
                                            h = shareTemplateImageDimensions;
                                            w = (int) ((float) h * ((float) shareImage.getWidth() / (float) shareImage
                                                    .getHeight()));
                                            x = Integer.valueOf(activity.getResources().getString(
                                                    R.string.shareTemplateX))
                                                    + (shareTemplateImageDimensions - w) / 2;
                                            y = Integer.valueOf(activity.getResources().getString(
                                                    R.string.shareTemplateY));
                                        }

                                        // The template is stretched to a square of
                                        // shareTemplateSize with filtering off, so it should
                                        // already be drawn at about that size to avoid blocky
                                        // scaling.
                                        scaledShareTemplate = Bitmap.createScaledBitmap(shareTemplate,
                                                shareTemplateSize, shareTemplateSize, false);
                                        scaledShareImage = Bitmap.createScaledBitmap(shareImage, w, h, false);

                                        // Overlay Share Image on Share Template
                                        combinedBitmap = Bitmap.createBitmap(shareTemplateSize,
                                                shareTemplateSize, Bitmap.Config.ARGB_8888);
                                        // The template is drawn first and the photo second, so the
                                        // photo sits on top of the template at (x, y).
                                        Canvas canvas = new Canvas(combinedBitmap);
                                        canvas.drawBitmap(scaledShareTemplate, 0, 0, null);
                                        canvas.drawBitmap(scaledShareImage, x, y, null);

                                        // Add Text Details (optional)
                                        if (activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
                                            // Details are printed only when
                                            // R.string.sharePrintDetails is exactly "Y"
                                            // (case-sensitive); the secondary colour preference
                                            // falls back to R.string.owner_sec_color.
                                            String sSECOWNER_COLOR = prefs.getString("OWNER_SECCOLOR",
                                                    activity.getResources().getString(R.string.owner_sec_color));
                                            String sLine1 = "", sLine2 = "";
                                            Paint p = new Paint();
                                            // A null artist or song selects the title layout; an
                                            // empty but non-null artist and song still take the
                                            // artist and song branch and print blank lines.
                                            if (sArtist == null || sSong == null) {
                                                p.setColor(Color.WHITE);
                                                sLine1 = sTextFinal.toUpperCase(Locale.US);

                                                // The text box starts 41 px below the bottom of the
                                                // photo and keeps an 18 px margin on the left, right
                                                // and bottom of the template.
                                                RectF area = new RectF(18, y + h + 41, shareTemplateSize - 18,
                                                        shareTemplateSize - 18);
                                                // Passing twice the box width sizes the text to fill
                                                // roughly two lines, which the layout then wraps,
                                                // centres and limits to two lines; the size is still
                                                // capped at 40 by setTextSizeForWidth.
                                                setTextSizeForWidth(p, 2 * (shareTemplateSize - 18 - 18), sLine1);
                                                TextPaint textPaint = new TextPaint(p);
                                                // StaticLayout.Builder exists only from API level
                                                // 23, so this branch needs a device at that level or
                                                // newer.
                                                StaticLayout staticLayout = StaticLayout.Builder
                                                        .obtain(sLine1, 0, sLine1.length(), textPaint, (int) area.width())
                                                        .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(2)
                                                        .setLineSpacing(1, 1).setIncludePad(false).build();
                                                // The layout always draws at its own origin, so the
                                                // canvas is translated to the box's top-left and
                                                // restored afterwards to leave later drawing
                                                // unaffected.
                                                canvas.save();
                                                canvas.translate(area.left, area.top);
                                                staticLayout.draw(canvas);
                                                canvas.restore();
                                            } else {
                                                // Both lines are centred on the template's
                                                // horizontal midpoint; the artist baseline is 41 px
                                                // below the photo and the song baseline 41 px below
                                                // that. Example: shareTemplateSize 500 centres at
                                                // x=250 and fits each line to 464 px.
                                                p.setTextAlign(Paint.Align.CENTER);
                                                sLine1 = sArtist.toUpperCase(Locale.US);
                                                // Only a value of exactly six characters is used,
                                                // prefixed with "#"; otherwise the Paint keeps its
                                                // default black. Six characters that are not hex
                                                // make Color.parseColor throw
                                                // IllegalArgumentException.
                                                if (sSECOWNER_COLOR != null && sSECOWNER_COLOR.length() == 6) {
                                                    p.setColor(Color.parseColor("#" + sSECOWNER_COLOR));
                                                }
                                                setTextSizeForWidth(p, shareTemplateSize - 18 - 18, sLine1);
                                                canvas.drawText(sLine1, shareTemplateSize / 2, y + h + 41, p);

                                                sLine2 = sSong.toUpperCase(Locale.US);
                                                p.setColor(Color.WHITE);
                                                setTextSizeForWidth(p, shareTemplateSize - 18 - 18, sLine2);
                                                canvas.drawText(sLine2, shareTemplateSize / 2, y + h + 41 + 41, p);
                                            }
                                        }
                                    } // endif template creation was good
                                } // endif share template image found

                                // Create Temp File and Delete if Already
                                // Exists
                                file = new File(Environment.getExternalStorageDirectory(),
                                        DEFAULT_SHARE_IMAGE_NAME);
                                // Any earlier share image at the same path is removed before the
                                // new one is written.
                                if (file.exists()) {
                                    file.delete();
                                }

                                // Create Temp file
                                try {
                                    // The JPEG is written at quality 100 and flushed before the
                                    // URI is built; any exception leaves bmpUri null, and the
                                    // email is still sent, only without an attachment.
                                    out = new FileOutputStream(file);
                                    combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                    // Rebuilds the same path from a string; it names the same
                                    // location as the file just written.
                                    file = new File(Environment.getExternalStorageDirectory() + "/"
                                            + DEFAULT_SHARE_IMAGE_NAME);
                                    // FileProvider throws IllegalArgumentException unless this
                                    // authority is declared in the manifest with a path that
                                    // covers the external storage root; the exception is caught
                                    // above and only drops the attachment.
                                    bmpUri = FileProvider.getUriForFile(activity,
                                            "com.lorrolor.fileprovider", file);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } // endtry

                                try {
                                    final Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_EMAIL, "");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
                                    intent.putExtra(Intent.EXTRA_TEXT, sLinkFinal);
                                    // The read grant is added only when a URI exists, so the
                                    // receiving mail app can open the content URI without storage
                                    // permission of its own.
                                    if (bmpUri != null) {
                                        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    // The message/rfc822 type makes the chooser offer email
                                    // clients rather than every app that accepts a send.
                                    intent.setType("message/rfc822");
                                    activity.startActivity(Intent.createChooser(intent, "Send email..."));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } // endif share image not null
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(activity.getResources().getString(R.string.app_name))
                                    .setAction("Share").setLabel("Email").build());
                            break;
                        // Without a caption the link is appended after a space and newline.
                        // Example: text "Hello" and link L give "Hello \nL". With a caption the
                        // link is not added, so the template must include it if it is needed.
                        case 1:
                            String smsText;
                            try {
                                subjectText = sTextFinal;
                                if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                    String mytargetArticle = sTextFinal;
                                    if (sArtist != null
                                            && !sArtist.equalsIgnoreCase("")
                                            && sSong != null
                                            && !sSong.equalsIgnoreCase("")) mytargetArticle = sArtist + " - " + sSong;
                                    subjectText = customCaption.replace("__CAPTION__", mytargetArticle);
                                } else if (sLinkFinal != null && !sLinkFinal.equalsIgnoreCase("")) subjectText += " \n" + sLinkFinal;

                                smsText = subjectText;

                                // An ACTION_SENDTO with a bare "sms:" URI opens a messaging app
                                // with the body prefilled; if no app handles it startActivity
                                // throws ActivityNotFoundException, which lands in the catch and
                                // shows the alert.
                                Intent smsApp = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
                                smsApp.putExtra("sms_body", smsText);
                                activity.startActivity(smsApp);
                            } catch (Exception ex) {
                                // Notify user via dialog
                                AlertDialog.Builder smsAlert = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        : new AlertDialog.Builder(activity);
                                // API 21 and newer get the Material light alert theme and older
                                // devices the default; the OK listener does nothing beyond the
                                // automatic dismissal.
                                AlertDialog ad = smsAlert
                                        .setTitle("Send Message...")
                                        .setMessage("Unable to send a Text Message from this device.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                            }
                            // The event is sent whether or not the messaging app could be opened.
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(activity.getResources().getString(R.string.app_name))
                                    .setAction("Share").setLabel("Text Message").build());
                            break;
                        case 2:// Twitter
                            Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
                            subjectText = sTextFinal;
                            // The tweet text is built as text, a space and the link, then " via
                            // @handle". Example: "Hi", link L and handle "x" give "Hi L via @x".
                            if (sLinkFinal != null) subjectText += " " + sLinkFinal;
                            // An empty or "undefined" preference falls back to the
                            // R.string.twitter handle; if that is also empty, no "via" suffix is
                            // added.
                            if (sTwitter == null || sTwitter.equalsIgnoreCase("")
                                    || sTwitter.equalsIgnoreCase("undefined")) sTwitter = activity.getResources()
                                    .getString(R.string.twitter);
                            if (sTwitter != null && !sTwitter.equalsIgnoreCase("")
                                    && !sTwitter.equalsIgnoreCase("undefined")) subjectText += " via @" + sTwitter;

                            Bitmap workingTwitterImage = shareImage;
                            // Any link containing "youtube.com" drops the image so the native
                            // share is text-only.
                            if (sLinkFinal != null && sLinkFinal.contains("youtube.com")) workingTwitterImage = null;

                            if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                String mytargetArticle = sTextFinal;
                                if (sArtist != null
                                        && !sArtist.equalsIgnoreCase("")
                                        && sSong != null
                                        && !sSong.equalsIgnoreCase("")) mytargetArticle = sArtist + " - " + sSong;
                                // The article is cut so that it plus "..." is exactly maxCaption
                                // characters. Example: maxCaption 50 and a 60-character article
                                // keep 47 characters and append "...". Only the Twitter path
                                // truncates.
                                if (mytargetArticle.length() > maxCaption) mytargetArticle = mytargetArticle.substring(
                                        0, maxCaption - 3) + "...";
                                // The caption replaces the whole subject, including the link and
                                // "via" suffix built above.
                                subjectText = customCaption.replace("__CAPTION__", mytargetArticle);
                            }

                            // Attempt Native Share Pattern
                            boolean ftw = activity.getResources().getString(R.string.shareNative)
                                    .equalsIgnoreCase("N")
                                    || !initShareIntent("twitter", "", subjectText, workingTwitterImage);
                            // ftw is true when R.string.shareNative is "N" (any case), which
                            // short-circuits so initShareIntent is never called, or when no
                            // installed activity matched "twitter"; only then is the web share URL
                            // opened.
                            if (ftw) {
                                // Assemble Twitter Launch Intent URL
                                String sURLString = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.radio-app.example%2F"
                                        + activity.getResources().getString(R.string.username) + "%2F";
                                // The web fallback encodes the link and sTextFinal, not the
                                // caption; the handle is appended without encoding.
                                try {
                                    sURLString += "&url=" + URLEncoder.encode(sLinkFinal, "utf-8");
                                    sURLString += "&text=" + URLEncoder.encode(sTextFinal, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (sTwitter != null && !sTwitter.equalsIgnoreCase("")) {
                                    sURLString += "&via=" + sTwitter;
                                }
                                Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLString);
                                // ACTION_VIEW on the share URL hands it to a browser or any app
                                // that claims the URL.
                                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLString));
                                activity.startActivity(twitterIntent);
                            }
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(activity.getResources().getString(R.string.app_name))
                                    .setAction("Share").setLabel("Twitter").build());
                            break;

                        case 3:// FACEBOOK
                            Log.i(getClass().getSimpleName(), "Share Article on Facebook: " + sTextFinal + " /  URL: "
                                    + sLinkFinal);

                            // Whenever the link is non-empty the image is dropped, so the native
                            // Facebook share carries an image only for posts without a link.
                            workingTwitterImage = shareImage;
                            if (sLinkFinal != null && !sLinkFinal.equalsIgnoreCase("")) workingTwitterImage = null;

                            // The message is the caption (or sTextFinal), then a newline, then the
                            // link, and is passed as the share body.
                            String tmsg = sTextFinal;
                            if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                String mytargetArticle = sTextFinal;
                                if (sArtist != null
                                        && !sArtist.equalsIgnoreCase("")
                                        && sSong != null
                                        && !sSong.equalsIgnoreCase("")) mytargetArticle = sArtist + " - " + sSong;
                                tmsg = customCaption.replace("__CAPTION__", mytargetArticle);
                            }
                            // Attempt Native Share Pattern
                            boolean ffb = activity.getResources().getString(R.string.shareNative)
                                    .equalsIgnoreCase("N")
                                    || !initShareIntent("facebook", "", tmsg + "\n" + sLinkFinal, workingTwitterImage);
                            // The web fallback passes the encoded link and sTextFinal to
                            // sharer.php, again ignoring the caption.
                            if (ffb) {
                                try {
                                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://www.facebook.com/sharer.php?u="
                                                    + URLEncoder.encode(sLinkFinal, "utf-8") + "&t="
                                                    + URLEncoder.encode(sTextFinal, "utf-8")));
                                    activity.startActivity(facebookIntent);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } // endif native facebook share didn't work

                            // The Facebook event is sent whether the native or the web path was
                            // used.
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(activity.getResources().getString(R.string.app_name))
                                    .setAction("Share").setLabel("Facbeook").build());
                            break;
                        // Instagram
                        case 4:
                            // Instagram sharing needs an image
                            if (shareImage == null) {
                                // Notify user via dialog
                                AlertDialog.Builder noImageAlert = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        : new AlertDialog.Builder(activity);
                                // Instagram is offered only with an image; without one this alert
                                // is shown and the handler leaves before logging any event.
                                AlertDialog ad = noImageAlert
                                        .setTitle("No Image To Share")
                                        .setMessage("This post does not have an image associated with it.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                                break;
                            }
                            // The subject is the caption or sTextFinal; no link is added for
                            // Instagram.
                            subjectText = sTextFinal;
                            if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                String mytargetArticle = sTextFinal;
                                if (sArtist != null
                                        && !sArtist.equalsIgnoreCase("")
                                        && sSong != null
                                        && !sSong.equalsIgnoreCase("")) mytargetArticle = sArtist + " - " + sSong;
                                subjectText = customCaption.replace("__CAPTION__", mytargetArticle);
                            }
                            Log.i(getClass().getSimpleName(), "Share Instagram: " + subjectText);

                            // Unlike Twitter and Facebook, the shareNative setting is ignored here
                            // and the native share is always tried; a false result shows an alert
                            // and breaks before the event, so only successful hand-offs are
                            // logged.
                            boolean fig = initShareIntent("instagram", "", subjectText, shareImage);
                            if (!fig) {
                                // Notify user via dialog
                                AlertDialog.Builder noInstagramAlert = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        : new AlertDialog.Builder(activity);
                                AlertDialog ad = noInstagramAlert
                                        .setTitle("Instagram Not Available")
                                        .setMessage("Unable to share to Instagram from this device.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                                break;
                            } // endif native instagram
                              // share didn't work

                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(activity.getResources().getString(R.string.app_name))
                                    .setAction("Share").setLabel("Instagram").build());
                            break;
                        default:
                            break;
                        }
                    }
                });
        // show returns at once; nothing is shared until the user taps an item, and dismissing the
        // dialog shares nothing.
        AlertDialog alert = builder.show();
    }

    /**
     * Looks for activities that accept an image/jpeg ACTION_SEND and takes the first, in
     * package-manager order, whose lower-cased package or class name contains type. It then sends
     * either text only or a composed image to that package and returns true; it returns false when
     * no activity matches. Apps that accept only text/plain are never candidates, even for
     * text-only shares.
     */
    private boolean initShareIntent(String type, String sSubject, String sBody, Bitmap shareImage) {
        boolean found = false;
        Bitmap scaledShareTemplate, scaledShareImage;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
        // queryIntentActivities returns an empty list, not null, when nothing matches, so the loop
        // is skipped and false is returned.
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // This is a plain substring test, so any package such as
                // "com.example.twitterclient" also matches; the first match ends the search.
                if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(type)
                        || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(type)) {
                    String packageName = info.activityInfo.packageName;

                    Log.v(getClass().getSimpleName(), "Share to Package: " + packageName);

                    // Without an image the type switches to text/plain and setPackage limits the
                    // chooser to the matched app.
                    if (shareImage == null) {
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                        share.putExtra(Intent.EXTRA_TEXT, sBody);
                        share.setPackage(packageName);
                        activity.startActivity(Intent.createChooser(share, "Share via"));
                    } else {
                        // The composition mirrors the email path: the photo is fitted and centred
                        // in the template and the parameter is reassigned to the composed bitmap,
                        // which is what gets written out below.
                        int resID = activity.getResources().getIdentifier("share_template", "drawable",
                                activity.getPackageName());
                        if (resID != 0) {
                            Bitmap shareTemplate = BitmapFactory.decodeResource(activity.getResources(), resID);
                            int shareTemplateImageDimensions = Integer.valueOf(activity.getResources().getString(
                                    R.string.shareTemplateImageDimensions));
                            int shareTemplateSize = Integer.valueOf(activity.getResources().getString(
                                    R.string.shareTemplateSize));
                            if (shareTemplate != null) {
                                // Calculate Share Template Image Dimensions and
                                // Coordinates (maintaining aspect ratio)
                                int w, h, x, y;

                                if (shareImage.getWidth() > shareImage.getHeight()) {
                                    w = shareTemplateImageDimensions;
                                    h = (int) ((float) w * ((float) shareImage.getHeight() / (float) shareImage
                                            .getWidth()));
                                    x = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
                                    y = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY))
                                            + (shareTemplateImageDimensions - h) / 2;
                                } else {
                                    h = shareTemplateImageDimensions;
                                    w = (int) ((float) h * ((float) shareImage.getWidth() / (float) shareImage
                                            .getHeight()));
                                    x = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX))
                                            + (shareTemplateImageDimensions - w) / 2;
                                    y = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
                                }

                                scaledShareTemplate = Bitmap.createScaledBitmap(shareTemplate, shareTemplateSize,
                                        shareTemplateSize, false);
                                scaledShareImage = Bitmap.createScaledBitmap(shareImage, w, h, false);

                                // Overlay Share Image on Share Template
                                shareImage = Bitmap.createBitmap(shareTemplateSize, shareTemplateSize,
                                        Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(shareImage);
                                canvas.drawBitmap(scaledShareTemplate, 0, 0, null);
                                canvas.drawBitmap(scaledShareImage, x, y, null);

                                // Add Text Details (optional)
                                if (activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
                                    // Read directly from the default preferences here because this
                                    // method does not receive the listener's prefs object.
                                    String sSECOWNER_COLOR = PreferenceManager.getDefaultSharedPreferences(activity)
                                            .getString("OWNER_SECCOLOR",
                                                    activity.getResources().getString(R.string.owner_sec_color));
                                    String sLine1 = "", sLine2 = "";
                                    Paint p = new Paint();
                                    // The title layout here prints sTitle, the unprefixed text
                                    // saved by Share, while the email path prints the prefixed
                                    // sTextFinal.
                                    if (sArtist == null || sSong == null) {
                                        p.setColor(Color.WHITE);
                                        sLine1 = sTitle.toUpperCase(Locale.US);

                                        RectF area = new RectF(18, y + h + 41, shareTemplateSize - 18,
                                                shareTemplateSize - 18);
                                        setTextSizeForWidth(p, 2 * (shareTemplateSize - 18 - 18), sLine1);
                                        TextPaint textPaint = new TextPaint(p);
                                        StaticLayout staticLayout = StaticLayout.Builder
                                                .obtain(sLine1, 0, sLine1.length(), textPaint, (int) area.width())
                                                .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(2).setLineSpacing(1, 1)
                                                .setIncludePad(false).build();
                                        canvas.save();
                                        canvas.translate(area.left, area.top);
                                        staticLayout.draw(canvas);
                                        canvas.restore();
                                    } else {
                                        p.setTextAlign(Paint.Align.CENTER);
                                        sLine1 = sArtist.toUpperCase(Locale.US);
                                        if (sSECOWNER_COLOR != null && sSECOWNER_COLOR.length() == 6) {
                                            p.setColor(Color.parseColor("#" + sSECOWNER_COLOR));
                                        }
                                        setTextSizeForWidth(p, shareTemplateSize - 18 - 18, sLine1);
                                        canvas.drawText(sLine1, shareTemplateSize / 2, y + h + 41, p);

                                        sLine2 = sSong.toUpperCase(Locale.US);
                                        p.setColor(Color.WHITE);
                                        setTextSizeForWidth(p, shareTemplateSize - 18 - 18, sLine2);
                                        canvas.drawText(sLine2, shareTemplateSize / 2, y + h + 41 + 41, p);
                                    }
                                }
                            }
                        }

                        // Create Temp File and Delete if Already Exists
                        FileOutputStream out = null;
                        Uri bmpUri = null;
                        // Uses the same file as the email path, so a share here overwrites any
                        // image left from an earlier email share.
                        File file = new File(Environment.getExternalStorageDirectory(), DEFAULT_SHARE_IMAGE_NAME);
                        if (file.exists()) {
                            file.delete();
                        }

                        // Create Temp file
                        try {
                            out = new FileOutputStream(file);
                            shareImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            file = new File(Environment.getExternalStorageDirectory() + "/"
                                    + DEFAULT_SHARE_IMAGE_NAME);
                            // The authority is derived from the running package name plus
                            // ".fileprovider", so it follows the application id; a failure is
                            // caught and leaves bmpUri null.
                            bmpUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } // endtry

                        try {
                            share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                            share.putExtra(Intent.EXTRA_TEXT, sBody);
                            share.setPackage(packageName);
                            if (bmpUri != null) {
                                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                share.setType("image/*");
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else share.setType("text/plain");
                            activity.startActivity(Intent.createChooser(share, "Share to"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } // endif share image is null
                    // found is set once a matching activity was chosen, even if starting it threw
                    // inside the try above, so callers' fallbacks run only when no package
                    // matched.
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Sets the paint's text size so that the given string fills the given
     * width, capped at 40.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        // Compute the size
        final float testTextSize = 48f;
        // 48 serves as a reference size; text width scales linearly with size, so the ratio of
        // desired to measured width gives the size that fills the target. Example: text measuring
        // 240 px at 48 with a desired width of 120 gives 24.
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // A measured width of 0 (empty text) makes this positive float division Infinity, which
        // the cap then turns into 40.
        float desiredTextSize = testTextSize * desiredWidth / paint.measureText(text);
        // Any result above 40 is capped. Example: 48 * 464 / 240 = 92.8 becomes 40, so short
        // strings never grow past 40.
        if (desiredTextSize > 40) desiredTextSize = 40;
        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }

    /**
     * @param sArtist
     *            the sArtist to set
     */
    public void setArtist(String sArtist) {
        // Read at click time; null for either artist or song makes printed details fall back to
        // the title layout, and both must be non-empty for captions to use "artist - song".
        this.sArtist = sArtist;
    }

    /**
     * @param sSong
     *            the sSong to set
     */
    public void setSong(String sSong) {
        // Pairs with setArtist; both values are needed together for the artist and song layouts
        // and captions.
        this.sSong = sSong;
    }

    /**
     * Stores the template and a length limit used only by the Twitter path. A null, empty or
     * unparseable limit becomes 50. Example: "140" gives 140, and "abc" throws
     * NumberFormatException, which the catch turns into 50.
     */
    public void setCustomCaption(String customCaption, String sMaxCaption) {
        this.customCaption = customCaption;
        try {
            if (sMaxCaption == null || sMaxCaption.equalsIgnoreCase("")) {
                this.maxCaption = 50;
            } else {
                maxCaption = Integer.parseInt(sMaxCaption);
                if (Float.isNaN(maxCaption)) maxCaption = 50;
            }
        } catch (Exception ex) {
            maxCaption = 50;
            ex.printStackTrace();
        }
    }

    /**
     * A template in which every "__CAPTION__" is replaced; null or empty disables captions for all
     * channels.
     */
    private String customCaption;
    /**
     * Stays 0 until setCustomCaption runs, which is harmless because the truncation is reached
     * only when customCaption is non-empty, and that setter assigns both.
     */
    private int maxCaption;
    private String sArtist;
    private String sSong;
    /**
     * Written by Share before the dialog appears and read by initShareIntent when printing the
     * title on a composed image.
     */
    private String sTitle;
}
