/*
 * Turns an activation result into the Czech text shown to the user, or null when nothing should be
 * shown. Results carrying data are matched by type, ErrorType constants by equality, and several
 * errors share one text.
 */
package app.activation;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class ActivationMessages {
    public static final ActivationMessages INSTANCE = new ActivationMessages();

    /**
     * Every result kind must be handled: anything unmatched throws NoWhenBranchMatchedException instead
     * of showing nothing.
     */
    public static String messageFor(BaseState result) {
        String message;
        Intrinsics.checkNotNullParameter(result, "result");
        if (result instanceof ConfigResult || Intrinsics.areEqual(result, ErrorType.DELETED)
                || Intrinsics.areEqual(result, ErrorType.FORGOTTEN) || Intrinsics.areEqual(result, ErrorType.IDLE)
                || Intrinsics.areEqual(result, ErrorType.KEY_REPLACED)) {
            // Null means no text is shown for a ConfigResult or these four states.
            message = null;
        } else if (Intrinsics.areEqual(result, ErrorType.CODE_EMPTY)) {
            message = "Zadejte aktivační kód.";
        } else if (Intrinsics.areEqual(result, ErrorType.CODE_INVALID)) {
            message = "Kód neplatí. Zkontrolujte, že jste ho opsali přesně, a zkuste to znovu.";
        } else if (Intrinsics.areEqual(result, ErrorType.CODE_USED)) {
            message = "Kód už byl použit. Požádejte o nový kód toho, kdo vám ho dal.";
        } else if (Intrinsics.areEqual(result, ErrorType.CODE_EXPIRED)) {
            message = "Platnost kódu vypršela. Požádejte o nový kód.";
        } else if (Intrinsics.areEqual(result, ErrorType.CODE_REVOKED)) {
            message = "Kód byl zrušen. Požádejte o nový kód.";
        } else if (Intrinsics.areEqual(result, ErrorType.NETWORK_ERROR)) {
            message = "Server není dostupný. Zkontrolujte připojení k internetu a zkuste to znovu.";
        } else if (Intrinsics.areEqual(result, ErrorType.REGISTRATION_CLOSED)) {
            // This text advises retrying with the same code, unlike the used, expired and revoked
            // cases, which ask for a new one.
            message = "Server spojení odmítl – registrace je pravděpodobně zavřená. Požádejte o otevření registrace a zkuste to znovu se stejným kódem.";
        } else if (result instanceof RetryState) {
            StringBuilder stringBuilder = new StringBuilder("Server je dočasně nedostupný. Zkuste to znovu za ");
            String wait = "chvíli";
            // The wait comes from retryAfterSeconds read as whole seconds; e.g. 30 gives "za 30 s.",
            // and null falls back to "chvíli".
            Number retryAfter = ((RetryState) result).retryAfterSeconds;
            if (retryAfter != null) {
                String seconds = retryAfter.intValue() + " s";
                if (seconds != null) {
                    wait = seconds;
                }
            }
            message = stringBuilder.append(wait).append('.').toString();
        } else if (result instanceof CodeError) {
            StringBuilder stringBuilder = new StringBuilder("Příliš mnoho pokusů. Zkuste to znovu za ");
            String wait = "chvíli";
            // Same wait logic for too many attempts, but taken from the CodeError field; 12.7 would
            // be cut to 12 s by intValue.
            Number retryAfter = ((CodeError) result).retryAfterSeconds;
            if (retryAfter != null) {
                String seconds = retryAfter.intValue() + " s";
                if (seconds != null) {
                    wait = seconds;
                }
            }
            message = stringBuilder.append(wait).append('.').toString();
        } else if (result instanceof EmptyError) {
            message = "Na serveru nastala chyba. Zkuste to znovu později.";
        } else if (Intrinsics.areEqual(result, ErrorType.PIN_MISMATCH)) {
            // A pin mismatch stops activation; the text suggests another network or an app update.
            message = "Server se neprokázal správně, aktivace byla z bezpečnostních důvodů zastavena. Zkuste jinou síť (např. mobilní data místo veřejné Wi-Fi); pokud to trvá, aktualizujte aplikaci.";
        } else if (Intrinsics.areEqual(result, ErrorType.TLS13_UNSUPPORTED)) {
            message = "Tento telefon nepodporuje potřebné šifrování (TLS 1.3).";
        } else if (Intrinsics.areEqual(result, ErrorType.BAD_STATUS) || Intrinsics.areEqual(result, ErrorType.BAD_RESPONSE)
                || Intrinsics.areEqual(result, ErrorType.NOT_CONFIGURED)) {
            message = "Server odpověděl nečekaně. Zkuste to znovu později; pokud to trvá, aktualizujte aplikaci.";
        } else if (Intrinsics.areEqual(result, ErrorType.KEY_MISSING)) {
            message = "Telefon nemá použitelný klíč zařízení. Klepněte na Vytvořit nový klíč a pak aktivujte znovu.";
        } else if (Intrinsics.areEqual(result, ErrorType.DEVICE_ALREADY_REGISTERED)) {
            message = "Tento telefon už je aktivovaný. Pokud jde o omyl, obraťte se na toho, kdo vám dal kód.";
        } else if (Intrinsics.areEqual(result, ErrorType.KEY_CHANGED)) {
            message = "Klíč zařízení se během aktivace změnil. Zkuste to znovu.";
        } else if (Intrinsics.areEqual(result, ErrorType.RACE)) {
            message = "Aktivace se nepovedla kvůli souběhu. Zkuste to znovu.";
        } else if (Intrinsics.areEqual(result, ErrorType.PENDING_OTHER_KEY)) {
            message = "Rozpracovaná aktivace patří jinému klíči. Obraťte se na toho, kdo vám dal kód.";
        } else if (Intrinsics.areEqual(result, ErrorType.SAVE_FAILED) || Intrinsics.areEqual(result, ErrorType.SAVE_REJECTED)
                || Intrinsics.areEqual(result, ErrorType.RENAME_FAILED) || Intrinsics.areEqual(result, ErrorType.LOCAL_CLEAR_FAILED)
                || Intrinsics.areEqual(result, ErrorType.SEAL_FAILED)) {
            message = "Aktivaci se nepodařilo bezpečně uložit do telefonu. Zkuste to znovu.";
        } else if (Intrinsics.areEqual(result, ErrorType.ALREADY_ACTIVE)) {
            message = "Zařízení už je aktivované.";
        } else if (Intrinsics.areEqual(result, ErrorType.UNSUPPORTED_VERSION)) {
            message = "Tato verze aplikace aktivaci nepodporuje. Aktualizujte ji.";
        } else if (Intrinsics.areEqual(result, ErrorType.CANCEL_TOO_EARLY)) {
            message = "Zrušit jde až 2 minuty po posledním pokusu o aktivaci.";
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return message;
    }
}
