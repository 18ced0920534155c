import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToTheMenu() throws Exception {
        Emulator.toMenu();
        Emulator.screenshot("menu");
    }
}
