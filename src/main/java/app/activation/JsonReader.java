/*
 * Scans a JSON string with a forward-only cursor in position, which every method reads and
 * advances. consume skips whitespace and then steps over one expected character. readString does
 * not skip whitespace: it must be called with the cursor on an opening quote, and it leaves the
 * cursor just past the closing quote. Both methods report failure by returning false or null
 * rather than throwing. After a failed readString, position is left partway through the input.
 */
package app.activation;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class JsonReader {
    public final String input;
    public int position;

    public JsonReader(String input) {
        this.input = input;
    }

    /**
     * On a miss only the skipped whitespace is consumed, so a caller can try several characters in
     * turn at the same spot.
     */
    public final boolean consume(char ch) {
        skipWhitespace();
        if (this.position < this.input.length() && this.input.charAt(this.position) == ch) {
            this.position++;
            return true;
        }
        return false;
    }

    public final void skipWhitespace() {
        while (this.position < this.input.length() && StringsKt.contains(" \t\n\r", this.input.charAt(this.position), false)) {
            this.position++;
        }
    }

    public final String readString() {
        if (this.position >= this.input.length() || this.input.charAt(this.position) != '\"') {
            return null;
        }
        this.position++;
        StringBuilder builder = new StringBuilder();
        while (this.position < this.input.length()) {
            char current = this.input.charAt(this.position);
            this.position++;
            if (current == '\"') {
                return builder.toString();
            }
            // Raw characters below U+0020 end the string with null, since JSON requires them to be
            // escaped.
            if (current >= ' ') {
                if (current != '\\') {
                    builder.append(current);
                } else if (this.position >= this.input.length()) {
                    return null;
                } else {
                    char escaped = this.input.charAt(this.position);
                    this.position++;
                    if (escaped == '\"' || escaped == '\\' || escaped == '/') {
                        builder.append(escaped);
                    } else if (escaped == 'b') {
                        builder.append('\b');
                    } else if (escaped == 'f') {
                        builder.append('\f');
                    } else if (escaped == 'n') {
                        builder.append('\n');
                    } else if (escaped == 'r') {
                        builder.append('\r');
                    } else if (escaped == 't') {
                        builder.append('\t');
                    } else if (escaped != 'u') {
                        return null;
                    } else {
                        if (this.position + 4 > this.input.length()) {
                            return null;
                        }
                        String substring = this.input.substring(this.position, this.position + 4);
                        int i = 0;
                        while (true) {
                            if (i >= substring.length()) {
                                CharsKt.checkRadix(16);
                                builder.append((char) Integer.parseInt(substring, 16));
                                this.position += 4;
                                break;
                            } else if ((substring.charAt(i) >= '0' && substring.charAt(i) < ':')
                                    || (substring.charAt(i) >= 'a' && substring.charAt(i) < 'g')
                                    || (substring.charAt(i) >= 'A' && substring.charAt(i) < 'G')) {
                                i++;
                            } else {
                                return null;
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        }
        // Running out of input before a closing quote counts as failure.
        return null;
    }
}
