package com.syvotro.lightpad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syvotro.lightpad.stubs.BleLightpad;
import com.syvotro.lightpad.stubs.LightpadDevice;
import com.syvotro.lightpad.ui.Phone;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README "Start"): runs UiActivity against the stand-ins (the cloud, and a new lightpad
 * nearby over Bluetooth that joins the Wi-Fi at the phone's loopback address) and takes the phone's
 * touches from standard input, one command a line, until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final String LPID = "0d6f3a52-7c1e-4b8a-9f20-5e4d3c2b1a09";

    @Test
    public void run() throws Exception {
        Phone phone = new Phone().start();
        new BleLightpad(LPID, "127.0.0.1");
        LightpadDevice lan = phone.pad("127.0.0.1", null, LPID);
        // Standard input opened by its name reads the session from its start, even where the
        // launcher in front of this JVM has read from the same open file.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/dev/stdin")));
        String line;
        while ((line = in.readLine()) != null) {
            String[] word = line.trim().split(" ", 3);
            String rest = line.trim().substring(word[0].length()).trim();
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                switch (word[0]) {
                    case "tap": phone.tap(rest); break;
                    // "type dialog <text>": the text field of the dialog on top, which has no id.
                    case "type": phone.type(word[1], word.length > 2 ? word[2] : ""); break;
                    // The keyboard's Done key on a text field.
                    case "done": ((TextView) phone.view(word[1])).onEditorAction(EditorInfo.IME_ACTION_DONE); break;
                    case "item": phone.item(word[1], Integer.parseInt(word[2])); break;
                    // A finger moved from one height to another (fractions of the view's); at the same height, a tap.
                    case "drag": phone.drag(word[1], Float.parseFloat(word[2].split(" ")[0]), Float.parseFloat(word[2].split(" ")[1])); break;
                    case "slide": phone.slide(word[1], Integer.parseInt(word[2])); break;
                    // A finger on the lightpad itself sets its level (0-255).
                    case "pad": lan.touch(Integer.parseInt(word[1])); break;
                    case "restart": phone.restart(); break;
                    case "dialog": phone.dialog(word[1]); break;
                    case "back": phone.back(); break;
                    // Time passes for the main looper's clock too (delayed posts, the pad's adverts).
                    case "wait":
                        for (long end = System.currentTimeMillis() + Long.parseLong(word[1]); System.currentTimeMillis() < end; ) {
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                            Thread.sleep(50);
                        }
                        break;
                    case "text": System.out.println(phone.text().replaceAll("(?m)^", "  ")); break;
                    case "shot": phone.shot(word[1]); break;
                    default: System.out.println("  tap <id>|<text> | type <id>|dialog <text> | done <id> | item <list id> <n> | drag <id> <from> <to> | slide <id> <progress> | pad <level> | restart | dialog positive|negative|neutral | back | wait <ms> | text | shot <file.png>");
                }
                phone.idle();
                shown(phone);
            } catch (Exception e) {
                System.out.println("  " + e);
            }
            System.out.println("  [" + phone.top().getClass().getSimpleName() + "]");
        }
        phone.stop();
    }

    private int toasts;

    /** What the phone shows beyond the fragment's views: the fields' errors, a new toast, the activities the app opens. */
    private void shown(Phone phone) {
        for (View field : phone.screen(v -> v instanceof TextView && ((TextView) v).getError() != null)) {
            System.out.println("  error " + field.getResources().getResourceEntryName(field.getId()) + ": " + ((TextView) field).getError());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            StringBuilder files = new StringBuilder();
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof Uri[]) {
                    for (Uri file : (Uri[]) extras.get(key)) {
                        files.append(' ').append(file.getLastPathSegment());
                    }
                }
            }
            System.out.println("  activity " + (intent.getAction() != null ? intent.getAction() + " " + intent.getData()
                    : intent.getComponent().getClassName() + files));
        }
    }
}
