/*
 * Robolectric test used as a command-line driver for the app inside a Host. Each token of the
 * actions property is split on colons and mapped to one Host call. After each call the screen is
 * printed under the token. An unknown name or a bad argument throws, which fails the run before
 * the PNG is saved.
 */
package com.mivorio.dev316020.app332983;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.RadioServer;

/**
 * The start command (README): launches the app, carries out the actions of -Dactions (spaces
 * between them), prints the screen after each and saves the last one as -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        RadioServer.ensureStarted();
        Host host = new Host();
        host.launch();
        System.out.println("== start\n" + host.screen());
        String actions = System.getProperty("actions", "").trim();
        // The isEmpty check is needed because splitting an empty string yields one empty token,
        // which would reach default and throw. Tokens are split on any run of whitespace.
        for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
            // For example, "context:2:1" gives the parts context, 2 and 1, while "context:2"
            // passes -1 as the second number. A missing argument, as in "tap" alone, throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = action.split(":");
            switch (parts[0]) {
                case "tap":
                    host.tapRow(Integer.parseInt(parts[1]));
                    break;
                case "menu":
                    host.menu(parts[1]);
                    break;
                case "nav":
                    host.nav(Integer.parseInt(parts[1]));
                    break;
                case "link":
                    host.click(Integer.parseInt(parts[1]));
                    break;
                case "choose":
                    host.choose(Integer.parseInt(parts[1]));
                    break;
                case "press":
                    host.press(parts[1]);
                    break;
                case "context":
                    host.context(Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : -1);
                    break;
                case "dialog":
                    host.dialog(parts[1]);
                    break;
                case "rotate":
                    host.rotate();
                    break;
                case "wait":
                    host.pass(Long.parseLong(parts[1]));
                    break;
                case "back":
                    host.back();
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
            // Each screen is printed under its action token, so the output reads as a trace of the
            // run.
            System.out.println("== " + action + "\n" + host.screen());
        }
        // Without the png property, the image goes to target/screen.png.
        String png = System.getProperty("png", "target/screen.png");
        host.savePng(png);
        System.out.println("saved " + png);
    }
}
