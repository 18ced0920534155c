import static org.junit.Assert.*;
import org.junit.Test;

public class ExploreTest {
    static void dump(String tag) {
        Object p1 = Emulator.get("playerOne"), p2 = Emulator.get("playerTwo");
        System.out.println(tag + " state=" + Emulator.state() + " mode=" + Emulator.get("gameMode") + " sel=" + java.util.Arrays.toString((int[]) Emulator.get("selection")) + (p1 == null ? "" : " p1 st=" + Emulator.get(p1, "stateId") + " life=" + Emulator.get(p1, "life") + " ctrl=" + Emulator.get(p1, "stance") + " ph=" + Emulator.get(p1, "phase") + " round=" + Emulator.get(p1, "hitCount") + " wins=" + Emulator.get(p1, "moveTime") + " cleared=" + Emulator.get(p1, "stagesCleared"))
            + (p2 == null ? "" : " | p2 st=" + Emulator.get(p2, "stateId") + " life=" + Emulator.get(p2, "life") + " ph=" + Emulator.get(p2, "phase") + " wins=" + Emulator.get(p2, "moveTime")));
    }
    @Test
    public void explore() throws Exception {
        Emulator.toMenu();
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 6, 5000);
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 8, 5000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 9, 5000);
        Thread.sleep(500);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 10, 5000);
        Emulator.press(Emulator.LSK);
        Emulator.waitFor(() -> Emulator.state() == 12, 5000);
        Emulator.waitFor(() -> (Integer) Emulator.get("portraitStep") == 3, 15000);
        Emulator.hold(Emulator.LSK, 300);
        long end = System.currentTimeMillis() + 240000;
        int last = -1; String lastS = "";
        while (System.currentTimeMillis() < end) {
            int s = Emulator.state();
            Object p1 = Emulator.get("playerOne"), p2 = Emulator.get("playerTwo");
            if (s == 15 && p1 != null && p2 != null && (Integer) Emulator.get(p1, "phase") == 2 && (Integer) Emulator.get(p2, "life") > 0) {
                dump("live");
                Emulator.set(p2, "life", 0);
            }
            if (s == 15 && (Integer) Emulator.get("gameMode") == 3) { Emulator.press(Emulator.LSK); Thread.sleep(1000); }
            if (s == 24) { Emulator.press(Emulator.FIRE); Emulator.press(Emulator.FIRE); }
            if (s == 22) { Emulator.hold(Emulator.LSK, 400); }
            if (s == 21 && (Integer) Emulator.get("panelY") >= 100) { Emulator.press(Emulator.LSK); }
            if (s != last) { dump("->" + s); last = s; }
            if (s == 5 && last == 5 && System.currentTimeMillis() > end - 230000) { }
            Thread.sleep(50);
        }
    }
}
