package com.syvotro.lightpad;

import com.syvotro.lightpad.ui.Phone;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): runs UiActivity against the stand-ins and takes the phone's touches
 * from standard input, one command a line, until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone().start();
        // Standard input opened by its name reads the session from its start, even where the
        // launcher in front of this JVM has read from the same open file.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/dev/stdin")));
        String line;
        while ((line = in.readLine()) != null) {
            String[] word = line.trim().split(" ", 3);
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                switch (word[0]) {
                    case "tap": phone.tap(word[1]); break;
                    case "type": phone.type(word[1], word.length > 2 ? word[2] : ""); break;
                    case "item": phone.item(word[1], Integer.parseInt(word[2])); break;
                    case "dialog": phone.dialog(word[1]); break;
                    case "back": phone.back(); break;
                    case "wait": phone.waitFor(Long.parseLong(word[1])); break;
                    case "text": System.out.println(phone.text().replaceAll("(?m)^", "  ")); break;
                    case "shot": phone.shot(word[1]); break;
                    default: System.out.println("  tap <id> | type <id> <text> | item <list id> <n> | dialog positive|negative|neutral | back | wait <ms> | text | shot <file.png>");
                }
            } catch (RuntimeException e) {
                System.out.println("  " + e);
            }
            System.out.println("  [" + phone.top().getClass().getSimpleName() + "]");
        }
        phone.stop();
    }
}
