/*
 * Checks that localize follows the first locale. Under the default English it translates Russian
 * statuses and carries numbers such as 42% and 12 s across, maps extraction errors to one retry
 * sentence, and turns null into an empty string.
 */
package app.bundle;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageLocalizerTest {
    @Test
    public void statusesFollowTheFirstLocale() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Preparing game — 42%\nFirst launch.", MessageLocalizer.localize(app, "Подготовка игры — 42%\nПервый запуск."));
        assertEquals("Elapsed: 12 s", MessageLocalizer.localize(app, "Прошло: 12 с"));
        assertEquals("Game files could not be prepared. Check free storage and launch the game again.",
                MessageLocalizer.localize(app, "Bundled file missing or damaged"));
        assertEquals("", MessageLocalizer.localize(app, null));

        // The qualifier change holds for the rest of the test: English statuses now turn Russian,
        // and a status already in Russian is left unchanged.
        RuntimeEnvironment.setQualifiers("ru");
        assertEquals("Запуск игры…", MessageLocalizer.localize(app, "Starting game…"));
        assertEquals("Прошло: 12 с", MessageLocalizer.localize(app, "Прошло: 12 с"));
        assertEquals("Не удалось подготовить файлы игры. Проверьте свободное место и повторите запуск.",
                MessageLocalizer.localize(app, "Invalid bundled path"));
    }
}
