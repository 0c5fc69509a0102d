/*
 * Writes a one-byte marker to a target file through a temporary file in the same directory, a
 * rename over the target and a sync of the directory through KeyFiles. The result is a boolean:
 * true only when every step succeeds, false for an I/O failure.
 */
package app.activation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class AtomicFileWriter {
    public final FileBackend backend;
    public final File target;

    public AtomicFileWriter(File file) {
        // The backend is always the KeyFiles singleton; writeAtomically casts it back to KeyFiles.
        KeyFiles fileBackend = KeyFiles.INSTANCE;
        this.target = file;
        this.backend = fileBackend;
    }

    // Writes one byte to a temp file, syncs it, renames it over the target and syncs the directory
    public final boolean writeAtomically() {
        KeyFiles keyFiles = (KeyFiles) this.backend;
        File file = this.target;
        // The temp file must sit in the target's directory for the rename; a path with no parent
        // returns false at once.
        File parentFile = file.getAbsoluteFile().getParentFile();
        if (parentFile == null) {
            return false;
        }
        try {
            File tempFile = File.createTempFile(file.getName(), ".tmp", parentFile);
            boolean renamed;
            try {
                FileOutputStream stream = new FileOutputStream(tempFile);
                try {
                    stream.write(new byte[]{1});
                    FileDescriptor fd = stream.getFD();
                    Intrinsics.checkNotNullExpressionValue(fd, "getFD(...)");
                    keyFiles.getClass();
                    fd.sync();
                } catch (Throwable failure) {
                    CloseableKt.closeFinally(stream, failure);
                    throw failure;
                }
                CloseableKt.closeFinally(stream, null);
                renamed = tempFile.renameTo(file);
            } catch (Throwable failure2) {
                tempFile.delete();
                throw failure2;
            }
            // A failed rename leaves the target as it was and discards the temp file.
            if (!renamed) {
                tempFile.delete();
                return false;
            }
            try {
                tempFile.delete();
                keyFiles.fsyncDirectory(parentFile);
                return true;
            } catch (IOException e) {
                file.delete();
                return false;
            }
        } catch (IOException e2) {
            return false;
        }
    }
}
