package app.activation;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The reasons a blocked tunnel reports that the WireGuard line shows by name. */
public final class ResultNames {
    public static final List shownReasons = CollectionsKt.listOf(new String[]{
        "NOT_REGISTERED", "CLOSED", "START_FAILED", "START_EXCEPTION", "LIBRARY_MISSING",
        "TURN_ON_FAILED", "PROTECT_FAILED", "KEY:KEY_MISSING", "KEY:DECRYPT_FAILED", "KEY:BAD_FILE",
        "KEY:STORE_FAILED", "KEY:KEY_LOST", "KEY:NO_KEY"
    });
}
