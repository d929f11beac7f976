/*
 * Rewrites the fixed phrases emitted during bundle preparation into the language of the first
 * configured locale, through parallel Russian and English tables. It also converts the
 * elapsed-time prefix and folds the exact IOException messages into one generic advice sentence.
 */
package app.bundle;

import android.content.Context;

// Translates status and error messages between Russian and English according to the device locale.
public final class MessageLocalizer
{
    public static String localize(Context context, String message)
    {
        if(message == null) return "";
        // Only the first locale counts; any language other than "ru" gets English.
        boolean ru = "ru".equals(context.getResources().getConfiguration()
                .getLocales().get(0).getLanguage());
        String[] russian = {
            "Подготовка файлов…",
            "Распаковка системных библиотек…\nЭто делается один раз.",
            "Подготовка игры — ",
            "Первый запуск.",
            "Запуск игры…",
            "Загрузка игры…\nПервый запуск может занять несколько минут.",
            "Для подготовки игры нужно около 1 ГБ свободного места."
        };
        String[] english = {
            "Preparing files…",
            "Extracting system libraries…\nThis is only needed once.",
            "Preparing game — ",
            "First launch.",
            "Starting game…",
            "Loading game…\nThe first launch may take a few minutes.",
            "About 1 GB of free storage is required to prepare the game."
        };
        if(!ru && message.startsWith("Прошло: "))
        {
            // For example, "Прошло: 12 с" becomes "Elapsed: 12 s"; this returns before any table
            // lookup.
            return "Elapsed: " + message.substring("Прошло: ".length()).replace(" с", " s");
        }
        String result = message;
        for(int index = 0; index < russian.length; ++index)
        {
            // The arrays pair up by index and replace substrings, so a composite progress line has
            // each known fragment translated while the percentage and any other text pass through
            // unchanged.
            result = result.replace(ru ? english[index] : russian[index],
                    ru ? russian[index] : english[index]);
        }
        String[] errors = {
            "Invalid bundled path",
            "Cannot create game directory",
            "Cannot invalidate bundle marker",
            "Cannot reset strings marker",
            "Bundled file missing or damaged",
            "Cannot create resource directory",
            "Unexpected resource size",
            "Resource integrity check failed",
            "Cannot publish game resource",
            "Cannot complete game preparation"
        };
        // Only a whole message equal to one of these, after translation, collapses to the generic
        // advice.
        for(String error : errors) if(result.equals(error)) return ru ? "Не удалось подготовить файлы игры. Проверьте свободное место и повторите запуск." : "Game files could not be prepared. Check free storage and launch the game again.";
        return result;
    }
}
