package bank;

import unnamed.ByteReader;

/**
 * An extra entry of a card list, listed after the stored cards. Stream layout: kind (string), the
 * entry's label.
 */
public final class RedirectInfo {
    public String kind;

    RedirectInfo(ByteReader reader) {
        this.kind = reader.readString();
    }
}
