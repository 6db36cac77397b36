package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.utils.GlobalClass;
import com.app.elralio.copter.widget.DetailGallery;
import com.app.elralio.copter.widget.ElralioGallery;
import com.app.elralio.copter.widget.FloProdItem;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The product catalogue from its fixed hosts (the catalogue stand-in, the names mapped by
 * the JVM's hosts file): the list, a product's details and pictures, the lease charges.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends Host.Fixture {
    @Test
    public void catalogueListsTheProductsWithTheirPictures() {
        Activity catalogue = catalogue();
        List<String> shown = new ArrayList<>();
        for (FloProdItem item : GlobalClass.MyProdList) {
            shown.add(texts(item));
        }
        // Each product's texts are joined by "|", and the list's toString then separates the
        // products with ", ".
        assertEquals("[1人操控|适合indoor play|Sky Mini, 2人操控|适合aerial filming|Sky Pro, 2人操控|适合field survey|Sky Cargo]",
                shown.toString());
        for (FloProdItem item : GlobalClass.MyProdList) {
            ImageView logo = (ImageView) tagged(item, "btnLogo");
            // Each product's logo starts without a bitmap; the wait passes once its picture has
            // loaded into a BitmapDrawable.
            Host.waitUntil("the picture of " + item.myProdItem.ProductModel, () -> logo.getDrawable() instanceof BitmapDrawable, 15000);
        }
        // Another key first (the volume), then back, as the screen's return button sends it: the
        // catalogue closes.
        catalogue.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(catalogue.isFinishing());
    }

    @Test
    public void aProductShowsItsDetailsAndPictures() {
        catalogue();
        tap(tagged(GlobalClass.MyProdList.get(0), "btnLogo"));
        Intent next = Host.nextStarted();
        assertEquals(AtyProdDetial.class.getName(), next.getComponent().getClassName());
        Activity detail = Host.start(next);
        // The description arrives after the screen opens, so the whole screen is read only once it
        // shows.
        Host.waitUntil("the details", () -> Host.screen(detail).contains("A small copter for flying indoors."), 15000);
        String screen = Host.screen(detail);
        assertTrue(screen, screen.contains("Sky Mini"));
        // Host.screen puts each text on its own line, so "Weight\n" matches only a text ending in
        // that word that is followed by another one.
        assertTrue(screen, screen.contains("Weight\n") && screen.contains("120 g\n") && screen.contains("Camera\n") && screen.contains("720p\n"));
        // Two pictures in the product's gallery and in the full-screen one, and the strip of their thumbnails.
        Host.waitUntil("the pictures", () -> pictures(detail.getWindow().getDecorView(), DetailGallery.class) >= 4
                && pictures(detail.getWindow().getDecorView(), ElralioGallery.class) == 2, 15000);

        // The next product's pictures bear the same names in a folder of its own: its own are shown.
        tap(tagged(GlobalClass.MyProdList.get(1), "btnLogo"));
        // The second product's screen is started alongside the first, which stays created.
        Activity second = Host.start(Host.nextStarted());
        View root = second.getWindow().getDecorView();
        Host.waitUntil("the second product's pictures", () -> pictures(root, ElralioGallery.class) == 2, 15000);
        List<Integer> shown = new ArrayList<>();
        for (ImageView thumb : images(find(root, ElralioGallery.class))) {
            Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
            // The mask keeps 5, 6 and 5 high bits of red, green and blue and drops alpha. A
            // picture decoded in 5-6-5 colour therefore gives the same value: 0x783c10 already
            // fits the mask.
            shown.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xF8FCF8);
        }
        assertEquals("the centres of CB200/1.png and 2.png", Arrays.asList(0x783c10, 0x80c0e8), shown);
    }

    @Test
    public void leaseShowsTheChargesAndTotalsThem() {
        catalogue();
        // Index 1 is Sky Pro, which opens the lease dialog instead of a new screen.
        tap(tagged(GlobalClass.MyProdList.get(1), "btnLease"));
        Dialog lease = Host.dialog();
        View root = lease.getWindow().getDecorView();
        Host.waitUntil("the charges", () -> texts(root).contains("总价:"), 15000);
        String shown = texts(root);
        assertTrue(shown, shown.startsWith("Sky Pro|"));
        assertTrue(shown, shown.contains("|day|80元|") && shown.contains("|week|400元|") && shown.contains("|month|1200元|"));
        // With one unit and the day price selected, the total equals the day price, 80.
        assertTrue(shown, shown.endsWith("租赁数量:|1|总价:|80元"));
        tagged(root, "ADD").performClick();
        // Two units at 80 give 160; the total is shown here without the currency sign.
        assertTrue(texts(root), texts(root).endsWith("租赁数量:|2|总价:|160"));
        radios(root).get(1).performClick();
        // Choosing the second period, week, resets the quantity to 1, so the total is 1 × 400.
        assertTrue(texts(root), texts(root).endsWith("租赁数量:|1|总价:|400"));
    }

    /** The host starts the catalogue; its list comes from the catalogue host. */
    private static Activity catalogue() {
        // The screen is started directly, so no launcher or home screen comes first.
        Activity catalogue = Host.start(new Intent(RuntimeEnvironment.getApplication(), AtyCatalogPage.class));
        Host.waitUntil("the product list", () -> GlobalClass.MyProdList.size() == 3, 15000);
        return catalogue;
    }

    /** A finger down and up on the view. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events are at (5, 5) in the view's own coordinates; the up comes 50 ms after the
        // down, so they make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The click runs from the up event's posted work, which this idle lets run.
        Host.idle();
    }

    /** The view under root whose tag reads as the name. */
    private static View tagged(View root, String name) {
        // The tag is compared through toString, so non-String tags can match too. The first match
        // in depth-first child order wins, and null means no view carries it.
        if (root.getTag() != null && name.equals(root.getTag().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Radio buttons are collected depth-first, so index 0 is the first choice shown.
     */
    private static List<RadioButton> radios(View root) {
        List<RadioButton> found = new ArrayList<>();
        if (root instanceof RadioButton) {
            found.add((RadioButton) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(radios(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** The non-empty texts under root in view order, joined by "|". */
    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        // Each text is written with a leading "|", and the first one is cut here. No text gives an
        // empty string.
        return sb.length() == 0 ? "" : sb.substring(1);
    }

    private static void collect(View v, StringBuilder sb) {
        // Radio buttons are left out, so the choice buttons' labels do not enter the joined text;
        // the charges come from the other text views.
        if (v instanceof TextView && !(v instanceof RadioButton) && ((TextView) v).getText().length() > 0) {
            sb.append('|').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Loaded pictures in the galleries of that type under v. */
    private static int pictures(View v, Class<? extends ViewGroup> gallery) {
        // Once a gallery of the type holds loaded pictures, its subtree is not searched again, so
        // nested galleries are not counted twice. A gallery with none is still searched for nested
        // ones.
        int n = gallery.isInstance(v) ? bitmaps(v) : 0;
        if (n == 0 && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += pictures(((ViewGroup) v).getChildAt(i), gallery);
            }
        }
        return n;
    }

    private static View find(View v, Class<? extends View> type) {
        if (type.isInstance(v)) {
            return v;
        }
        // The loop condition also stops leaf views without a cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The image views under v that show a loaded picture, in view order. */
    private static List<ImageView> images(View v) {
        List<ImageView> found = new ArrayList<>();
        // For a plain image view, bitmaps() returns 1 only when it shows a bitmap and has no
        // running animation.
        if (bitmaps(v) == 1 && v instanceof ImageView) {
            found.add((ImageView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(images(((ViewGroup) v).getChildAt(i)));
        }
        return found;
    }

    /** Image views under v that show a loaded picture (the wait image spins until then). */
    private static int bitmaps(View v) {
        // The animation check matters because a spinning wait image may already be a bitmap; it
        // counts only once the animation is gone.
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((ImageView) v).getAnimation() == null ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += bitmaps(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }
}
