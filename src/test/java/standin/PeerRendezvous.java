/*
 * Writes a second peer's registration into the account's rendezvous folder by copying the local
 * peer's file with its last token changed.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Tests' side of the peer-connection stand-in's rendezvous folder (see stubs/native/SLPF_scone_stub.c). */
public final class PeerRendezvous {

    private PeerRendezvous() {
    }

    /**
     * Another instance of the account comes up: its registration carries this process's port and pid,
     * so this process answers for it.
     */
    public static void register(File root, String email, String localPeerId, String otherPeerId) throws IOException {
        File groupDir = new File(root, SignInStandIn.userIdOf(email));
        String mine = new String(Files.readAllBytes(new File(groupDir, localPeerId).toPath()));
        // Only the last non-blank run and any whitespace after it are replaced, so "9000 42
        // mine\n" becomes "9000 42 other\n"; a file that is empty or holds only whitespace is
        // copied unchanged.
        Files.write(new File(groupDir, otherPeerId).toPath(), mine.replaceFirst("\\S+\\s*$", "other\n").getBytes());
    }
}
